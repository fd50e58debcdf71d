/*
 * Sends upload and access refresh calls through the manager, wrapping each raw result in a typed
 * object for the callback.
 */
package com.pelronix.sdk

import java.io.File

class PelroNixAttachments internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    @JvmOverloads
    fun upload(file: File, callback: PelroNixCallback<PelroNixUploadedAttachment>, fileName: String? = null, mimeType: String? = null, clientTag: String? = null) =
        read("attachments.upload", params(
            "filePath" to file.absolutePath,
            "fileName" to fileName,
            "mimeType" to mimeType,
            "clientTag" to clientTag
        ), callback) { PelroNixUploadedAttachment(it) }

    fun refreshAccess(conversationId: String, clientMessageId: String, attachmentId: String, callback: PelroNixCallback<PelroNixRecord>) =
        read("attachments.refreshAccess", params(
            "conversationId" to conversationId,
            "clientMessageId" to clientMessageId,
            "attachmentId" to attachmentId
        ), callback) { PelroNixRecord(it) }
}
