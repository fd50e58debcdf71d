/*
 * Opens a gallery of image and video messages that starts at the selected message. A single loader
 * is created in the constructor and shared by every gallery this object opens. close shuts the
 * current presentation and then the loader.
 */
package com.pelronix.uikit

import android.content.Context
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import java.io.Closeable

class PelroNixFavoriteMediaPreviewer(
    private val context: Context,
    sdk: PelroNixSdk,
    accountScope: String = "",
) : Closeable {
    private val loader = PelroNixMediaLoader(context, sdk, accountScope)
    private var presentation: PelroNixMediaPresentation? = null

    fun open(
        messages: List<PelroNixMessage>,
        selected: PelroNixMessage,
        onError: (String) -> Unit = {},
    ) {
        if (!mediaCanOpen(selected)) {
            onError("媒体地址无效或尚未上传")
            return
        }
        // Keeps only non-revoked image or video messages whose media can be opened.
        val entries = messages
            .filter { message ->
                message.status != "revoked" &&
                    message.contentType in listOf("img", "video") &&
                    mediaCanOpen(message)
            }
            .toMutableList()
        // Adds the selected message if the filter dropped it or it was never in the list, so the
        // gallery can start on it.
        if (entries.none { it.clientMessageId == selected.clientMessageId }) entries += selected
        if (entries.isEmpty()) {
            onError("没有可预览的媒体")
            return
        }
        // Closes the previous gallery first, so only one presentation is open at a time.
        presentation?.close()
        presentation = PelroNixMediaPresentation(context, null, onError).apply {
            showGallery(entries, selected, loader)
        }
    }

    override fun close() {
        presentation?.close()
        presentation = null
        loader.close()
    }
}
