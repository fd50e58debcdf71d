/*
 * Stand-in for the LiveKit-prefixed WebRTC classes the call kit calls (livekit.org.webrtc): an EGL
 * context handle, a renderer view that draws nothing (no frames flow here) and the stats types.
 */
package livekit.org.webrtc

import android.content.Context
import android.view.SurfaceView

interface EglBase {
    interface Context

    val eglBaseContext: Context

    fun release()

    companion object {
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
            override fun release() = Unit
        }
    }
}

interface VideoSink

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    var eglContext: EglBase.Context? = null
        private set
    var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        eglContext = sharedContext
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun setEnableHardwareScaler(enabled: Boolean) = Unit

    fun release() {
        eglContext = null
    }
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)
