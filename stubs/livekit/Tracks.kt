/*
 * Stand-in for livekit-android's tracks and publications (2.26.0 API, the members the call kit
 * calls). A video track keeps the renderers added to it; no frames reach them, since no media
 * flows here, and a track's RTC stats hold no entries.
 */
package io.livekit.android.room.track

import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoSink

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNRECOGNIZED }

    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }

    @Volatile var enabled: Boolean = true

    open suspend fun getRTCStats(): RTCStatsReport? = RTCStatsReport(System.nanoTime() / 1000.0, emptyMap())
}

abstract class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    open fun addRenderer(renderer: VideoSink) {
        sinks.addIfAbsent(renderer)
    }

    open fun removeRenderer(renderer: VideoSink) {
        sinks.remove(renderer)
    }
}

class LocalVideoTrack internal constructor(name: String) : VideoTrack(name) {
    /** Which camera is capturing; a switch flips between the front and the back one. */
    @Volatile var frontFacing = true
        private set

    fun switchCamera(deviceId: String? = null) {
        frontFacing = !frontFacing
    }
}

class RemoteVideoTrack internal constructor(name: String) : VideoTrack(name)

abstract class AudioTrack(name: String) : Track(name, Kind.AUDIO)

class LocalAudioTrack internal constructor(name: String) : AudioTrack(name)

class RemoteAudioTrack internal constructor(name: String) : AudioTrack(name)

open class TrackPublication internal constructor(
    val sid: String,
    val source: Track.Source,
    val kind: Track.Kind,
    @Volatile var muted: Boolean,
    open val track: Track?,
)
