/*
 * Holds one chat message's fields and converts them to and from JSON: toJson serializes through
 * json(), and fromJson hands parsing to messageFromJson.
 */
package com.pelronix.sdk

import org.json.JSONObject

data class PelroNixMessage @JvmOverloads constructor(
    val conversationId: String,
    val clientMessageId: String,
    val content: String,
    val sentAt: Long,
    val senderId: String? = null,
    val receiverId: String? = null,
    val groupId: String? = null,
    val contentType: String = "txt",
    val sequence: Long? = null,
    val status: String = "pending",
    val serverMessageId: String? = null,
    val extraJson: String? = null,
    val quoteJson: String? = null,
    val senderName: String? = null,
    val senderAvatar: String? = null,
    val revokeInfoJson: String? = null,
    val failureCode: String? = null,
) {
    fun toJson(): String = json().toString()

    /**
     * Writes properties under wire keys that differ from their names, such as clientMsgId,
     * sendTime, seq, sdkStatus and ex. A null String removes its key, while a null seq or
     * revokeInfo is written as explicit JSON null. revokeInfoJson is parsed into a nested object,
     * so malformed text throws JSONException.
     */
    internal fun json(): JSONObject = JSONObject()
        .put("conversationId", conversationId)
        .put("clientMsgId", clientMessageId)
        .put("content", content)
        .put("sendTime", sentAt)
        .put("senderId", senderId)
        .put("receiverId", receiverId)
        .put("groupId", groupId)
        .put("contentType", contentType)
        .put("seq", sequence ?: JSONObject.NULL)
        .put("sdkStatus", status)
        .put("serverMsgId", serverMessageId)
        .put("ex", extraJson)
        .put("quote", quoteJson)
        .put("senderName", senderName)
        .put("senderAvatar", senderAvatar)
        .put("revokeInfo", revokeInfoJson?.let(::JSONObject) ?: JSONObject.NULL)
        .put("failureCode", failureCode)

    companion object {
        // JvmStatic lets Java call fromJson directly on PelroNixMessage.
        @JvmStatic
        fun fromJson(json: String): PelroNixMessage = messageFromJson(json)
    }

}
