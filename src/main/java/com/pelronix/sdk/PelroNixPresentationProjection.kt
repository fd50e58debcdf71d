/*
 * Turns message content into plain text by finding the first present text-like field of a JSON
 * object, or of a string holding one. It then unwraps nested objects and JSON-encoded strings up
 * to a fixed depth, and arrays yield empty text.
 */
package com.pelronix.sdk

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private fun summaryScalar(value: Any?): String = if (value != null && value != JSONObject.NULL) value.toString() else ""
private fun JSONObject.summaryField(key: String): Any? = if (has(key) && !isNull(key)) opt(key) else null
@PublishedApi
internal fun Any?.summaryObject(): JSONObject? = when (this) { is JSONObject -> this; is String -> runCatching { JSONTokener(this).nextValue() as? JSONObject }.getOrNull(); else -> null }
private fun summaryValue(raw: Any?, depth: Int = 0): String {
    // Levels 0 to 3 are unwrapped, and anything deeper gives an empty string.
    if (raw == null || raw == JSONObject.NULL || depth > 3) return ""
    if (raw is JSONArray) return ""
    if (raw is JSONObject) return summaryValue(raw.summaryField("text") ?: raw.summaryField("title") ?: raw.summaryField("value") ?: raw.summaryField("message") ?: raw.summaryField("description") ?: raw.summaryField("introduce"), depth + 1)
    val text = summaryScalar(raw)
    if (text.isEmpty()) return ""
    val trimmed = text.trim()
    // A string that looks like an object or a quoted string is parsed and unwrapped again, e.g.
    // "\"Hi\"" becomes Hi. Text that fails to parse is kept as it is.
    if ((trimmed.startsWith("{") && trimmed.endsWith("}")) || (trimmed.startsWith("\"") && trimmed.endsWith("\""))) {
        val nested = runCatching { JSONTokener(text).nextValue() }.getOrNull()
        if (nested is JSONObject || nested is JSONArray || nested is String) return summaryValue(nested, depth + 1)
    }
    return text
}

/** Projects message content to a plain summary text. */
public fun summaryText(content: Any?): String {
    val text = when (content) { null, JSONObject.NULL -> ""; is String -> content; else -> content.toString() }
    val object_ = content.summaryObject() ?: return text
    // Only the top level also checks content. An object with none of these fields gives an empty
    // string, not its raw text.
    return summaryValue(object_.summaryField("text") ?: object_.summaryField("content") ?: object_.summaryField("title") ?: object_.summaryField("value") ?: object_.summaryField("message") ?: object_.summaryField("description") ?: object_.summaryField("introduce"))
}
