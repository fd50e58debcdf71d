/*
 * Connects the room with the token from args, then publishes the local microphone.
 */
package com.pelronix.call

import io.livekit.android.room.Room

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun connectMicrophone(
  room: Room,
  binding: LiveKitMedia.Binding,
  args: JSONObject,
  media: LiveKitMedia,
  id: String,
) {
  room.connect(binding.url, args.getString("token"))
  // The call may have been stopped or rebound while connect suspended; throwing here avoids
  // publishing into a stale call.
  if (id in media.stopped || media.rooms[id] !== binding) throw CancellationException()
  if (!room.localParticipant.setMicrophoneEnabled(true))
    throw PelroNixCallError("microphone_publish_failed")
}
