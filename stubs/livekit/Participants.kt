/*
 * Stand-in for livekit-android's participants (2.26.0 API, the members the call kit calls): the
 * local participant publishes and mutes its microphone and camera in the stand-in Room, which
 * mirrors them at the other members as remote participants. No audio flows, so nobody speaks.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.UUID

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant internal constructor(identity: Identity?, name: String?) {
    @JvmInline value class Identity(val value: String)

    @Volatile var identity: Identity? = identity
        internal set
    @Volatile var name: String? = name
        internal set
    val isSpeaking: Boolean get() = false
    val connectionQuality: ConnectionQuality get() = if (identity == null) ConnectionQuality.UNKNOWN else ConnectionQuality.EXCELLENT
    protected val publications = LinkedHashMap<String, TrackPublication>()
    val trackPublications: Map<String, TrackPublication> get() = synchronized(publications) { LinkedHashMap(publications) }
    val isCameraEnabled: Boolean get() = getTrackPublication(Track.Source.CAMERA)?.muted == false
    val isMicrophoneEnabled: Boolean get() = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        synchronized(publications) { publications.values.firstOrNull { it.source == source } }
}

class LocalParticipant internal constructor(private val room: Room) : Participant(null, null) {
    internal fun joined(identity: String, name: String) {
        this.identity = Identity(identity)
        this.name = name
        synchronized(publications) { publications.clear() }
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.CAMERA, enabled)

    /** Publishes the source's track the first time it is enabled; later calls mute or unmute it. */
    private fun setTrackEnabled(source: Track.Source, enabled: Boolean): Boolean {
        if (room.state != Room.State.CONNECTED) return false
        val publication = getTrackPublication(source) ?: if (!enabled) return true else {
            val track = if (source == Track.Source.CAMERA) LocalVideoTrack("camera") else LocalAudioTrack("microphone")
            TrackPublication("TR_" + UUID.randomUUID().toString().take(8), source, track.kind, false, track)
                .also { synchronized(publications) { publications[it.sid] = it } }
        }
        publication.muted = !enabled
        publication.track?.enabled = enabled
        room.published(source, !enabled)
        return true
    }
}

class RemoteParticipant internal constructor(identity: Identity, name: String?) : Participant(identity, name) {
    /** The mirror of a peer's publication, subscribed at once; the pair's second is true when new. */
    internal fun mirror(sid: String, source: Track.Source, muted: Boolean): Pair<TrackPublication, Boolean> = synchronized(publications) {
        val existing = publications[sid]
        val publication = existing ?: run {
            val track = if (source == Track.Source.CAMERA) RemoteVideoTrack("camera") else RemoteAudioTrack("microphone")
            TrackPublication(sid, source, track.kind, muted, track).also { publications[sid] = it }
        }
        publication.muted = muted
        publication.track?.enabled = !muted
        publication to (existing == null)
    }
}
