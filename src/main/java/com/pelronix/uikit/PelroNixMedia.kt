/*
 * Reads media locations and metadata from a message's JSON content and its extra JSON, and falls
 * back to plain non-JSON content as a URI. Remote URL candidates, local files and content URIs are
 * resolved separately. mediaCanOpen combines all three to decide whether a message has anything it
 * can open.
 */
package com.pelronix.uikit

import android.net.Uri
import com.pelronix.sdk.PelroNixMessage
import java.io.File
import org.json.JSONObject

/**
 * Content that can't be parsed yields an empty object, so lookups return defaults instead of
 * throwing.
 */
internal fun mediaBody(message: PelroNixMessage): JSONObject =
    runCatching { JSONObject(message.content) }.getOrDefault(JSONObject())

private fun mediaExtra(message: PelroNixMessage): JSONObject =
    runCatching { JSONObject(message.extraJson ?: "{}") }.getOrDefault(JSONObject())

/**
 * Values from content come before values from extra, and missing or blank entries are dropped
 * after trimming.
 */
internal fun mediaFields(message: PelroNixMessage, key: String): List<String> = listOf(mediaBody(message).optString(key), mediaExtra(message).optString(key)).map(String::trim).filter(String::isNotEmpty)

/**
 * Only content that doesn't look like JSON counts as a raw value, such as a bare URL or a bare
 * path.
 */
private fun mediaRawContent(message: PelroNixMessage): String? = message.content.trim().takeIf { it.isNotEmpty() && !it.startsWith("{") && !it.startsWith("[") }

private fun mediaRemote(value: String) = value.startsWith("http://", true) || value.startsWith("https://", true)

private fun mediaLocalValues(message: PelroNixMessage, thumbnail: Boolean): List<String> {
    // A video thumbnail only falls back to the full local video when no remote preview URL exists.
    val previewOnly = listOf("thumbnailUrl", "coverUrl", "imageUrl").any { mediaFields(message, it).isNotEmpty() }
    val fields = if (thumbnail && message.contentType == "video") {
        if (previewOnly) listOf("localPreviewPath") else listOf("localPreviewPath", "localPath")
    } else {
        listOf("localPath")
    }.flatMap { mediaFields(message, it) }
    // The raw content value is appended last, and only when it is a file or content URI.
    return fields + listOfNotNull(mediaRawContent(message)?.takeIf {
        it.startsWith("file://", true) || it.startsWith("content://", true)
    })
}

/**
 * Key order sets the priority: for an image thumbnail, thumbnailUrl comes before imageUrl, url and
 * fileUrl. Values repeated across content and extra collapse through distinct.
 */
fun mediaCandidates(message: PelroNixMessage, thumbnail: Boolean): List<String> = when {
    thumbnail && message.contentType == "video" -> listOf("thumbnailUrl", "coverUrl", "imageUrl", "url", "videoUrl")
    thumbnail -> listOf("thumbnailUrl", "imageUrl", "url", "fileUrl")
    message.contentType == "file" -> listOf(
        "url",
        "fileUrl",
        "file_url",
        "downloadUrl",
        "download_url",
        "mediaUrl",
        "media_url",
        "ossUrl",
        "oss_url"
    )
    else -> listOf("url", if (message.contentType == "img") "imageUrl" else "videoUrl", "fileUrl", "imageUrl")
}.flatMap { mediaFields(message, it) }.plus(listOfNotNull(mediaRawContent(message)?.takeIf(::mediaRemote))).distinct()

fun mediaLocalPath(message: PelroNixMessage, thumbnail: Boolean): File? = mediaLocalValues(message, thumbnail)
    .filterNot { it.startsWith("content://", true) }
    .mapNotNull { value ->
        if (value.startsWith("file://", true)) Uri.parse(value).path?.let(::File) else File(value)
    }.firstOrNull { it.isFile && it.length() > 0 }

fun mediaLocalContentUri(message: PelroNixMessage, thumbnail: Boolean): Uri? = mediaLocalValues(message, thumbnail)
    .firstOrNull { it.startsWith("content://", true) }?.let { Uri.parse(it) }

fun mediaCanOpen(message: PelroNixMessage): Boolean = mediaLocalPath(message, false) != null || mediaLocalContentUri(message, false) != null || mediaCandidates(message, false).any(::mediaRemote)

/**
 * A positive duration in content wins; otherwise the value in extra is used, and a negative result
 * becomes 0.
 */
fun mediaDuration(message: PelroNixMessage): Int = (mediaBody(message).optInt("duration", 0).takeIf { it > 0 }
    ?: mediaExtra(message).optInt("duration", 0)).coerceAtLeast(0)

/**
 * The subtraction is done in Long; for example, 65,500 ms in total at position 4,000 ms gives 61.
 */
fun voiceRemainingSeconds(durationMs: Int, positionMs: Int): Int = ((durationMs.toLong() - positionMs).coerceAtLeast(0) / 1000).toInt()
internal fun mediaAttachmentId(message: PelroNixMessage): String? = mediaFields(message, "ossId").firstOrNull()
internal fun mediaRefreshKey(accountKey: String, message: PelroNixMessage, attachmentId: String?) = "$accountKey/${message.conversationId}/${message.clientMessageId}/$attachmentId"

/**
 * For example, 125 seconds formats as 2:05.
 */
fun formatMediaDuration(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

/**
 * 100L shl 20 is 104,857,600 bytes.
 */
internal fun mediaByteLimit(message: PelroNixMessage, thumbnail: Boolean): Long = when {
    thumbnail && message.contentType == "video" && mediaFields(message, "thumbnailUrl").isEmpty() &&
        mediaFields(message, "coverUrl").isEmpty() && mediaFields(message, "imageUrl").isEmpty() -> 100L shl 20
    !thumbnail && message.contentType == "video" -> 100L shl 20
    message.contentType in listOf("voice", "file") -> 100L shl 20
    else -> 100L shl 20
}
