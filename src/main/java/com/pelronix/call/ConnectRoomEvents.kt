/*
 * Passes every room event to a RoomEventCollector; it never returns normally.
 */
package com.pelronix.call

import io.livekit.android.room.Room

internal suspend fun connectRoomEvents(
  room: Room,
  media: LiveKitMedia,
  id: String,
  binding: LiveKitMedia.Binding,
): Nothing = room.events.events.collect(RoomEventCollector(media, id, binding))
