/*
 * Exposes pinned-message operations through the inherited read and write helpers, each keyed by
 * conversation, with pin and cancel also naming the client message id.
 */
package com.pelronix.sdk

class PelroNixPinnedMessages internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    fun list(conversationId: String, callback: PelroNixCallback<List<PelroNixPinnedMessage>>) =
        read("pinnedMessages.list", params("conversationId" to conversationId), callback) {
            // Decodes the returned JSON array into one PelroNixPinnedMessage per element.
            jsonList(it, PelroNixPinnedMessage::fromJson)
        }

    /**
     * pin and cancel send the same parameters and differ only in the operation name.
     */
    fun pin(conversationId: String, clientMessageId: String, callback: PelroNixCallback<String>) =
        write(
            "pinnedMessages.pin",
            params("conversationId" to conversationId, "clientMessageId" to clientMessageId),
            callback
        )

    fun cancel(conversationId: String, clientMessageId: String, callback: PelroNixCallback<String>) =
        write(
            "pinnedMessages.cancel",
            params("conversationId" to conversationId, "clientMessageId" to clientMessageId),
            callback
        )
}
