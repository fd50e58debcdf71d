/*
 * Watches a LiveKit room's event stream for up to sixty seconds and records each reconnect event
 * through the media runtime, tagged with the call's id. After the watch ends it cancels the
 * observation scope it was given.
 */
package com.pelronix.realmedia

import com.pelronix.call.PelroNixCallSdk

import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.ReconnectType
import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

internal suspend fun observeRoomEvents(
  observation: CoroutineScope,
  room: Room,
  runtime: MediaRuntime,
  call: PelroNixCallSdk,
) {
  try {
    // Collection never completes on its own; the timeout bounds how long reconnect events are watched.
    withTimeout(60_000L) {
      room.events.collect { event ->
        if (event is RoomEvent.Reconnecting || event is RoomEvent.Reconnected) {
          // Only Reconnecting and Reconnected are recorded. Their type field is the event's simple
          // class name, for example "Reconnected".
          runtime.record(
            "consumer_media_reconnect_event",
            JSONObject()
              .put("callId", call.state.callId)
              .put("type", event::class.java.simpleName),
          )
        }
        if (event is RoomEvent.Reconnected) {
          room.setReconnectionType(ReconnectType.DEFAULT)
        }
      }
    }
  } finally {
    // This runs on timeout, failure or outside cancellation alike, so the observation scope never
    // outlives this watch.
    observation.cancel()
  }
}
