/*
 * Gathers WebRTC counters for each participant's microphone and camera tracks and returns one JSON
 * object per track. All stats fetches run concurrently as async children of coroutineScope.
 * awaitAll returns the results in participant order, then microphone before camera. If one fetch
 * fails, the whole call fails.
 */
package com.pelronix.call

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun collectTrackStats(
  participants: List<Participant>,
  binding: LiveKitMedia.Binding,
) = coroutineScope {
  participants
    .flatMap { participant ->
      listOf(Track.Source.MICROPHONE, Track.Source.CAMERA).mapNotNull { source ->
        val publication = participant.getTrackPublication(source) ?: return@mapNotNull null
        // A publication with no track produces no entry, so the result can be shorter than two per
        // participant.
        val track = publication.track ?: return@mapNotNull null
        async {
          val counters =
            JSONArray().apply {
              // Null stats give an empty counters array; the track is still reported.
              track.getRTCStats()?.statsMap.orEmpty().values.forEach { stats ->
                if (
                  stats.type in
                    setOf("inbound-rtp", "outbound-rtp", "remote-inbound-rtp", "media-source")
                )
                  put(
                    JSONObject().put("type", stats.type).apply {
                      // Only members whose values are Numbers are copied. Missing or non-numeric
                      // keys are left out, so each counter object holds "type" plus whatever
                      // numeric fields that report carried.
                      listOf(
                          "bytesReceived",
                          "bytesSent",
                          "packetsReceived",
                          "packetsSent",
                          "packetsLost",
                          "framesDecoded",
                          "framesEncoded",
                          "framesReceived",
                          "framesSent",
                          "frameWidth",
                          "frameHeight",
                          "framesPerSecond",
                          "audioLevel",
                          "totalAudioEnergy",
                          "totalSamplesReceived",
                          "totalSamplesDuration",
                          "jitter",
                          "roundTripTime",
                          "freezeCount",
                        )
                        .forEach { key ->
                          (stats.members[key] as? Number)?.let { put(key, it) }
                        }
                    }
                  )
              }
            }
          // A null identity becomes an empty userId. "local" is true only when this participant is
          // the same object as the room's local participant.
          JSONObject()
            .put("userId", participant.identity?.value ?: "")
            .put("local", participant === binding.room.localParticipant)
            .put("source", source.name.lowercase())
            .put("trackSid", publication.sid)
            .put("enabled", track.enabled)
            .put("counters", counters)
        }
      }
    }
    .awaitAll()
}
