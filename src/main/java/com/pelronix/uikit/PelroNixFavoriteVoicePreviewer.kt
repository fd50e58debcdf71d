/*
 * Plays one voice message at a time. If presentation.toggleVoice returns true for the message,
 * nothing is downloaded. Otherwise the clip is downloaded and then played. A generation counter is
 * raised by each download and by close, which lets a late download callback see that it has been
 * replaced and release its file instead of playing it. Playback state from the presentation is
 * passed on to onPlaybackStateChanged.
 */
package com.pelronix.uikit

import android.content.Context
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import java.io.Closeable
import java.io.IOException

class PelroNixFavoriteVoicePreviewer(
    context: Context,
    sdk: PelroNixSdk,
    accountScope: String = "",
) : Closeable {
    private val loader = PelroNixMediaLoader(context.applicationContext, sdk, accountScope)
    /**
     * The lambda reads the error property when it runs, so presentation errors go to the onError
     * stored by the latest toggle.
     */
    private val presentation = PelroNixMediaPresentation(context, null, error = { error(it) })
    private var request: Closeable? = null
    private var generation = 0
    private var error: (String) -> Unit = {}

    var onPlaybackStateChanged: ((String?, Boolean, Int) -> Unit)? = null

    init {
        presentation.onVoiceState = { id, playing, position ->
            onPlaybackStateChanged?.invoke(id, playing, position)
        }
    }

    @Throws(IOException::class)
    fun toggle(
        message: PelroNixMessage,
        onError: (String) -> Unit = {},
    ) {
        error = onError
        if (message.status == "revoked" || message.contentType != "voice") {
            onError("该语音无法播放")
            return
        }
        if (!mediaCanOpen(message)) {
            onError("媒体地址无效或尚未上传")
            return
        }
        if (presentation.toggleVoice(message.clientMessageId)) return

        // Example: toggling A gets generation 1, then toggling B gets 2. When A's download
        // finishes it sees 1 ≠ 2 and releases its file.
        val requestGeneration = ++generation
        request?.close()
        // Before a new download starts, the pending request is cancelled and any current playback
        // is closed.
        presentation.close()
        request = loader.download(message = message) { file, failure ->
            // A newer toggle or close() has superseded this download.
            if (requestGeneration != generation) {
                file?.let(loader::release)
                return@download
            }
            request = null
            if (file == null) onError(failure?.message ?: "语音无法读取")
            else presentation.playVoice(message.clientMessageId, file) { loader.release(file) }
        }
    }

    override fun close() {
        // Raising the generation makes any download still in flight release its file when it
        // completes.
        generation++
        request?.close()
        request = null
        presentation.close()
        loader.close()
    }
}
