/*
 * Turns room events into LiveKitMedia callbacks. A disconnect is reported unless the id was
 * stopped; any other event pushes a fresh snapshot.
 */
package com.pelronix.call

import io.livekit.android.events.RoomEvent

import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector(
  private val media: LiveKitMedia,
  private val id: String,
  private val binding: LiveKitMedia.Binding,
) : FlowCollector<RoomEvent> {
  override suspend fun emit(value: RoomEvent) {
    // Events from a binding that has since been replaced for this id are ignored.
    if (media.rooms[id] !== binding) return
    if (value is RoomEvent.Disconnected) {
      if (id !in media.stopped) media.onDisconnected(id)
    } else {
      media.onSnapshot(media.snapshot(binding))
    }
  }
}
