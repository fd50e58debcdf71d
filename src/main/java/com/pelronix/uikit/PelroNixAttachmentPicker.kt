/*
 * A callback-based source of attachment files; only pick is required. By default, media picking
 * reuses pick and capture reports nulls.
 */
package com.pelronix.uikit

import java.io.File

interface PelroNixAttachmentPicker {
    val supportsMediaCapture: Boolean
        get() = false

    fun pick(completion: (File?, String?, String?) -> Unit)

    fun pickMedia(completion: (File?, String?, String?) -> Unit) {
        pick(completion)
    }

    /**
     * maximumCount is ignored here, and the list holds at most one file.
     */
    fun pickMedia(maximumCount: Int, completion: (List<PelroNixPickedAttachment>) -> Unit) {
        pickMedia { file, fileName, mimeType ->
            completion(file?.let { listOf(PelroNixPickedAttachment(it, fileName, mimeType)) } ?: emptyList())
        }
    }

    fun captureMedia(completion: (File?, String?, String?) -> Unit) {
        completion(null, null, null)
    }

    fun release(file: File) = Unit
}
