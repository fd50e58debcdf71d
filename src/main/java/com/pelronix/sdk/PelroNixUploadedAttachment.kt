/*
 * Wraps an attachment upload response, reads its fields with defaults and builds the two JSON
 * strings that a Mixin file message needs: the content and the extra part. fromJson parses the
 * text first, so only text that org.json accepts as an object becomes a record.
 */
package com.pelronix.sdk

import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

@Suppress("TooManyFunctions")
/** Attachment upload response. */
class PelroNixUploadedAttachment internal constructor(json: String) : PelroNixRecord(json) {
    /**
     * May be null; org.json drops a key that is put with a null value, so fileContentJson then has
     * no ossId.
     */
    val attachmentId: String? get() = string("attachmentId")
    val url: String get() = string("url").orEmpty()
    val fileName: String get() = string("fileName").orEmpty()
    val originalName: String get() = string("originalName") ?: fileName
    /**
     * A missing size becomes 0 in both built strings.
     */
    val size: Long get() = integer("size") ?: 0
    val mimeType: String get() = string("mimeType") ?: "application/octet-stream"
    val service: String? get() = string("service")

    /** Build a Mixin file attachment JSON string. */
    fun fileContentJson(): String = JSONObject()
        .put("ossId", attachmentId)
        .put("url", url)
        .put("name", originalName)
        .put("size", size)
        .put("mime", mimeType)
        .toString()

    /** Build the matching Mixin file extension JSON string. */
    fun fileExtraJson(): String = JSONObject()
        .put("fileName", originalName)
        .put("fileSize", size)
        .toString()

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        /** Parse from JSON. */
        fun fromJson(json: String): PelroNixUploadedAttachment {
            // Throws JSONException unless the text is a JSON object; the record keeps this
            // re-serialized form.
            val json = JSONObject(json).toString()
            return PelroNixUploadedAttachment(json)
        }
    }
}
