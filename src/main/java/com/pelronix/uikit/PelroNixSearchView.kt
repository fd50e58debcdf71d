package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage
import org.json.JSONObject

/**
 * Content types are trimmed and lowercased before matching, so " System" is also excluded.
 */
fun isSearchableChatHistoryMessage(message: PelroNixMessage): Boolean =
    message.contentType.trim().lowercase() !in setOf("system", "ntf.system", "15")

/**
 * Tries to keep the JSON within 220 characters. The preview starts at up to 72 code points and
 * shrinks by 8 (72, 64, …, 0). Then senderName and then senderId are dropped. clientMessageId and
 * contentType are always kept, so the result can still exceed 220.
 */
fun PelroNixMessage.compactQuoteJson(): String {
    // Cuts by code points so a surrogate pair is never split.
    fun prefixScalars(value: String, maximum: Int): String {
        val end = value.offsetByCodePoints(0, minOf(maximum, value.codePointCount(0, value.length)))
        return value.substring(0, end)
    }
    val object_ = JSONObject().put("clientMessageId", clientMessageId).put("contentType", contentType)
    senderId?.trim()?.takeIf(String::isNotEmpty)?.let { object_.put("senderId", it) }
    senderName?.trim()?.takeIf(String::isNotEmpty)?.let { object_.put("senderName", prefixScalars(it, 16)) }
    val text = preview(this).toString().trim()
    var remaining = minOf(text.codePointCount(0, text.length), 72)
    if (remaining > 0) object_.put("preview", prefixScalars(text, remaining))
    while (object_.toString().length > 220 && remaining > 0) {
        remaining = if (remaining > 8) remaining - 8 else 0
        if (remaining == 0) object_.remove("preview") else object_.put("preview", prefixScalars(text, remaining))
    }
    if (object_.toString().length > 220) object_.remove("senderName")
    if (object_.toString().length > 220) object_.remove("senderId")
    return object_.toString()
}
