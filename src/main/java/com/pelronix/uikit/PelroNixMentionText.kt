/*
 * Creates annotated mention tokens and later reads the intact ones back into a JSON mentions list;
 * the annotation key prefix and the stored text link the two functions.
 */
package com.pelronix.uikit

import android.text.Annotation
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned

import org.json.JSONArray
import org.json.JSONObject

internal fun mentionToken(id: String, name: String): SpannableString {
    val value = SpannableString("@$name ")
    // Exclusive-exclusive span, so text typed at either edge of the token is not absorbed into it.
    value.setSpan(
        Annotation("pelronix.mention:$id", value.toString()),
        0,
        value.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    return value
}

internal fun mentionExtra(text: CharSequence): String? {
    val value = text as? Spanned ?: return null
    val mentions = value
        .getSpans(0, value.length, Annotation::class.java)
        .filter { annotation ->
            val start = value.getSpanStart(annotation)
            val end = value.getSpanEnd(annotation)
            // A token counts only while its span is non-empty and still covers exactly the text
            // stored at creation, so edited tokens drop out.
            annotation.key.startsWith("pelronix.mention:") && start >= 0 && end > start && value.subSequence(start, end).toString() == annotation.value
        }
        .map { it.key.removePrefix("pelronix.mention:") }
        .filter(String::isNotBlank)
        .distinct()
    if (mentions.isEmpty()) {
        return null
    }
    // If any id is "-1", the result holds only that id.
    val normalized = if (mentions.contains("-1")) {
        listOf("-1")
    } else {
        mentions
    }
    return JSONObject().put("mentions", JSONArray(normalized)).toString()
}
