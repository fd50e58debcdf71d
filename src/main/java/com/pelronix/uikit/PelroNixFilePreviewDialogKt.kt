/*
 * Derives a file message's display name and MIME type from JSON whose key names vary. The name
 * comes from explicit name fields first, then from the last path segment of a URL or path field,
 * then from a fixed fallback. The MIME type uses a declared type first, then a lookup by the
 * name's extension.
 */
@file:JvmName("PelroNixFilePreviewDialogKt")

package com.pelronix.uikit

import android.webkit.MimeTypeMap
import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * Backslashes are normalized first, so "C:\docs\a.pdf" gives "a.pdf".
 */
private fun trimmedFileName(value: String): String =
    value.replace('\\', '/').substringAfterLast('/').trim()

fun fileMessageName(body: JSONObject): String {
    listOf("name", "fileName", "file_name", "filename", "originalName", "original_name").forEach {
        (body.opt(it) as? String)?.let(::trimmedFileName)?.takeIf(String::isNotBlank)?.let { name -> return name }
    }
    listOf("url", "fileUrl", "file_url", "downloadUrl", "download_url", "mediaUrl", "media_url", "path", "filePath")
        .firstNotNullOfOrNull { key ->
            (body.opt(key) as? String)
                ?.let { raw -> runCatching { URI(raw).path }.getOrElse { raw } }
                ?.let(::trimmedFileName)
                ?.takeIf(String::isNotBlank)
        }
        ?.let { return trimmedFileName(it) }
    return "文件"
}

fun fileMessageMime(body: JSONObject): String {
    listOf("mime", "mimeType", "mime_type").forEach {
        // Parameters and case are dropped: "Text/Plain; charset=utf-8" becomes "text/plain".
        val mime = (body.opt(it) as? String)
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        // Generic octet-stream types are skipped so that the extension lookup can find something
        // more specific.
        if ('/' in mime && mime !in setOf("application/octet-stream", "binary/octet-stream")) return mime
    }
    // A name with no extension looks up an empty string, which falls through to octet-stream.
    return MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(fileMessageName(body).substringAfterLast('.', "").lowercase(Locale.ROOT))
        ?: "application/octet-stream"
}
