/*
 * Stand-in for livekit-android's Room (2.26.0 API, only the members the call kit and the acceptance
 * runner call): the real library's WebRTC natives load only on Android, and no LiveKit server can
 * be had. connect verifies the token against com.pelronix.stubs.livekit.LiveKitServer and joins
 * its room of this process; the other members appear as remote participants, and what they
 * publish, mute or leave arrives as room events. No media flows.
 */
package io.livekit.android.room

import android.content.Context
import com.pelronix.stubs.livekit.LiveKitServer
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.EglBase

class Room internal constructor(context: Context) {
    @JvmInline value class Sid(val sid: String)

    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus.asSharedFlow()
    }
    @Volatile var state: State = State.DISCONNECTED
        private set
    @Volatile var sid: Sid? = null
        private set
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { LinkedHashMap(remotes) }
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler(context)
    val lkObjects = LKObjects(EglBase.create())
    internal val engine = RTCEngine()
    private var reconnectType = ReconnectType.DEFAULT

    suspend fun connect(url: String, token: String) {
        val grant = LiveKitServer.verify(token) ?: throw IllegalArgumentException("invalid token")
        state = State.CONNECTING
        engine.token = token
        localParticipant.joined(grant.identity, grant.name)
        val (roomSid, others) = LiveKitServer.join(url, grant, this)
        others.forEach { other ->
            remoteJoined(other.localParticipant, announce = false)
            other.remoteJoined(localParticipant, announce = true)
        }
        sid = Sid(roomSid)
        state = State.CONNECTED
    }

    suspend fun getSid(): Sid = sid ?: throw IllegalStateException("not connected")

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        LiveKitServer.peers(this).forEach { it.remoteLeft(localParticipant) }
        LiveKitServer.leave(this)
        left(DisconnectReason.CLIENT_INITIATED)
    }

    fun release() {
        disconnect()
        audioSwitchHandler?.stop()
        lkObjects.eglBase.release()
    }

    fun setReconnectionType(reconnectType: ReconnectType) {
        this.reconnectType = reconnectType
    }

    /** A reconnect keeps the membership here: only the events of one are raised. */
    private fun reconnect() {
        if (state != State.CONNECTED) return
        state = State.RECONNECTING
        bus.tryEmit(RoomEvent.Reconnecting(this))
        state = State.CONNECTED
        bus.tryEmit(RoomEvent.Reconnected(this))
    }

    /** Told by the server that the same identity joined elsewhere. */
    internal fun kicked() {
        LiveKitServer.peers(this).forEach { it.remoteLeft(localParticipant) }
        left(DisconnectReason.DUPLICATE_IDENTITY)
    }

    private fun left(reason: DisconnectReason) {
        state = State.DISCONNECTED
        sid = null
        synchronized(remotes) { remotes.clear() }
        bus.tryEmit(RoomEvent.Disconnected(this, null, reason))
    }

    internal fun remoteJoined(peer: LocalParticipant, announce: Boolean) {
        val identity = peer.identity ?: return
        val remote = RemoteParticipant(identity, peer.name)
        synchronized(remotes) { remotes[identity] = remote }
        if (announce) bus.tryEmit(RoomEvent.ParticipantConnected(this, remote))
        peer.trackPublications.values.forEach { remoteTrack(peer, it.source, it.muted, announce) }
    }

    internal fun remoteLeft(peer: LocalParticipant) {
        val remote = synchronized(remotes) { peer.identity?.let(remotes::remove) } ?: return
        bus.tryEmit(RoomEvent.ParticipantDisconnected(this, remote))
    }

    /** Mirrors a publication of [peer] (new, muted or unmuted) and raises its event. */
    internal fun remoteTrack(peer: LocalParticipant, source: Track.Source, muted: Boolean, announce: Boolean = true) {
        val remote = synchronized(remotes) { remotes[peer.identity] } ?: return
        val published = peer.getTrackPublication(source) ?: return
        val (publication, added) = remote.mirror(published.sid, source, muted)
        if (!announce) return
        bus.tryEmit(
            when {
                added -> RoomEvent.TrackPublished(this, publication, remote)
                muted -> RoomEvent.TrackMuted(this, publication, remote)
                else -> RoomEvent.TrackUnmuted(this, publication, remote)
            },
        )
    }

    /** Called by the local participant after it published or muted a track. */
    internal fun published(source: Track.Source, muted: Boolean) {
        LiveKitServer.peers(this).forEach { it.remoteTrack(localParticipant, source, muted) }
    }
}

enum class ReconnectType { DEFAULT, FORCE_SOFT_RECONNECT, FORCE_FULL_RECONNECT }

/** The shared WebRTC objects of a room; only the EGL context is used here. */
class LKObjects internal constructor(val eglBase: EglBase)

/** The room's signalling engine; it only keeps the token that a refresh hands it. */
internal class RTCEngine {
    @Volatile var token: String = ""

    fun onRefreshToken(token: String) {
        this.token = token
    }
}
