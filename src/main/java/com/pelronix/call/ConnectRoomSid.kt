/*
 * Suspends on the room's getSid call and returns its sid string.
 */
package com.pelronix.call

import io.livekit.android.room.Room

internal suspend fun connectRoomSid(room: Room): String = room.getSid().sid
