/*
 * Turns JSON text into SDK models: two JSONObject helpers read optional fields, messageFromJson
 * maps wire keys onto PelroNixMessage, and jsonList decodes each element of an array.
 */
package com.pelronix.sdk

import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.toLongOrNull

/**
 * A missing key and a JSON null both give null; any other value, including a number or a nested
 * object, comes back as its toString text.
 */
internal fun JSONObject.nullableString(key: String): String? = if (has(key) && !isNull(key)) get(key).toString() else null

/**
 * A non-integer value such as 1.5 gives null instead of throwing.
 */
internal fun JSONObject.exactLong(key: String): Long? = nullableString(key)?.toLongOrNull()

internal fun messageFromJson(json: String): PelroNixMessage {
    val value = JSONObject(json)
    // getString throws when conversationId or clientMsgId is missing; every other absent field
    // falls back to null or a default.
    return PelroNixMessage(
        conversationId = value.getString("conversationId"),
        clientMessageId = value.getString("clientMsgId"),
        content = value.optString("content", ""),
        sentAt = value.exactLong("sendTime") ?: 0,
        senderId = value.nullableString("senderId"),
        receiverId = value.nullableString("receiverId"),
        groupId = value.nullableString("groupId"),
        contentType = value.optString("contentType", "txt"),
        sequence = value.exactLong("seq"),
        status = value.nullableString("sdkStatus") ?: "sent",
        serverMessageId = value.nullableString("serverMsgId"),
        extraJson = value.nullableString("ex"),
        quoteJson = value.nullableString("quote"),
        senderName = value.nullableString("senderName"),
        senderAvatar = value.nullableString("senderAvatar"),
        revokeInfoJson = value.nullableString("revokeInfo"),
        failureCode = value.nullableString("failureCode")
    )
}

internal fun <T> jsonList(json: String, decode: (String) -> T): List<T> {
    val array = JSONArray(json)
    // Each element must be an object; it is serialized back to a string so that string-based
    // decoders can be reused.
    return List(array.length()) { index -> decode(array.getJSONObject(index).toString()) }
}
