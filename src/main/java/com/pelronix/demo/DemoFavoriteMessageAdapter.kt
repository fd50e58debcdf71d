/*
 * Converts a favorited-item JSON record into a PelroNixMessage, returning null whenever no message
 * can be built or parsed. message() first tries an embedded snapshot and keeps it only if its
 * contentType matches the type derived by contentType(). Otherwise it assembles message JSON from
 * the item's fields, passing the content through a per-type normalizer that fills in defaults such
 * as url, size and mime. Normalizers edit copies, never the input objects. Forward bodies recurse
 * through normalizeForwardItem, which runs contentType and normalizeContent again for each nested
 * message.
 */
package com.pelronix.demo

import com.pelronix.sdk.PelroNixMessage
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal object DemoFavoriteMessageAdapter {
  /**
   * Reads contentType, falling back to type when blank, trimmed and lowercased. Numeric codes and
   * a few names map to type strings, unknown non-blank values pass through unchanged, and a
   * missing value becomes "txt": "1" or " Image " gives "img", "custom" stays "custom".
   */
  fun contentType(item: JSONObject): String {
    val value = item.optString("contentType").trim().lowercase()
      .ifBlank { item.optString("type").trim().lowercase() }
    return when (value) {
      "0" -> "txt"
      "1", "image" -> "img"
      "2" -> "voice"
      "location" -> ""
      "5" -> "file"
      "6" -> "video"
      "7", "card" -> "x.mixin.card"
      "8" -> ""
      "11" -> "forward"
      "13" -> "call"
      "15" -> "ntf.system"
      "20" -> "ntf.group"
      "91" -> "cmd.revoke"
      "101" -> "cmd.delete"
      else -> value.ifBlank { "txt" }
    }
  }

  /**
   * Content may be an embedded object or a JSON string. A string that is not a valid JSON object
   * yields null, which the normalizers treat as "no body" so they fall back to the raw text.
   */
  fun body(item: JSONObject): JSONObject? {
    val content = item.opt("content")
    return when (content) {
      is JSONObject -> content
      is String -> runCatching { JSONObject(content) }.getOrNull()
      else -> null
    }
  }

  /**
   * Missing and JSON null both give an empty string. Non-string values are serialized, so an
   * embedded object becomes its JSON text.
   */
  fun rawContent(item: JSONObject): String {
    val value = item.opt("content")
    if (value == null || value == JSONObject.NULL) return ""
    return if (value is String) value else value.toString()
  }

  fun message(item: JSONObject): PelroNixMessage? {
    val type = contentType(item)
    // A snapshot is discarded when it fails to parse or its type disagrees with the item's derived
    // type, so such items are rebuilt from their fields instead.
    val snapshot = snapshot(item)?.let { text ->
      runCatching { PelroNixMessage.fromJson(text) }.getOrNull()?.takeIf { it.contentType == type }
    }
    if (snapshot != null) return snapshot

    val fingerprint = firstString(item, "", "fingerprint") ?: return null
    val clientMessageId = firstString(item, "fingerprint") ?: "favorite_$fingerprint"
    val raw = JSONObject()
      .put("conversationId", "favorite_$fingerprint")
      .put("clientMsgId", clientMessageId)
      .put("content", normalizeContent(type, rawContent(item), body(item)))
      .put("sendTime", timestamp(item.opt("createTime")))
      .put("senderId", nullableString(item.opt("fromUid")))
      .put("senderName", nullableString(item.opt("fromName")))
      .put("contentType", type)
      .put("sdkStatus", "sent")
    // A parse failure yields null instead of propagating.
    return runCatching { PelroNixMessage.fromJson(raw.toString()) }.getOrNull()
  }

  /**
   * A blank snapshot string counts as absent.
   */
  private fun snapshot(item: JSONObject): String? = when (val value = item.opt("message")) {
    is JSONObject -> value.toString()
    is String -> value.trim().takeIf { it.isNotEmpty() }
    else -> null
  }

  /**
   * Types without a normalizer keep the parsed body re-serialized, or the raw text when content
   * was not a JSON object.
   */
  private fun normalizeContent(type: String, raw: String, body: JSONObject?): String = when (type) {
    "txt" -> normalizeText(raw, body)
    "img" -> normalizeImage(raw, body)
    "voice" -> normalizeVoice(raw, body)
    "video" -> normalizeVideo(raw, body)
    "file" -> normalizeFile(raw, body)
    "loc" -> normalizeLocation(raw, body)
    "forward" -> normalizeForward(raw, body)
    else -> body?.toString() ?: raw
  }

  /**
   * A body with a non-blank text is kept whole. Otherwise only a new {"text":…} object is
   * returned, so {"message":"hi","x":1} becomes {"text":"hi"}.
   */
  private fun normalizeText(raw: String, body: JSONObject?): String {
    val value = copy(body ?: JSONObject())
    if (firstString(value, "text") != null) return value.toString()
    val text = firstString(value, "message", "description", "content") ?: raw
    return JSONObject().put("text", text).toString()
  }

  private fun normalizeImage(raw: String, body: JSONObject?): String {
    val value = copy(body ?: JSONObject())
    // When a body exists but lacks every url key, the url is empty rather than raw. Raw text is
    // used only when content was not a JSON object, which lets a bare URL string work as content.
    val url = firstString(value, "url", "imageUrl", "fileUrl") ?: body?.let { "" } ?: raw.trim()
    val urlSize = urlDimensions(url)
    value.put("url", url)
    // Dimensions come from the body first, then from numeric query parameters of the URL, and
    // default to 1 when neither has a valid non-negative number.
    value.put("width", number(value.opt("width")) ?: urlSize.first ?: 1)
    value.put("height", number(value.opt("height")) ?: urlSize.second ?: 1)
    // Size falls back to fileLength, then 0.
    value.put("size", number(value.opt("size")) ?: number(value.opt("fileLength")) ?: 0)
    value.put("mime", firstString(value, "mime") ?: "image/*")
    return value.toString()
  }

  private fun normalizeVoice(raw: String, body: JSONObject?): String {
    val value = copy(body ?: JSONObject())
    val url = firstString(value, "url", "voiceUrl", "fileUrl", "path") ?: body?.let { "" } ?: raw.trim()
    value.put("url", url)
    // Duration falls back to voiceDuration, then to 1.
    value.put("duration", number(value.opt("duration")) ?: number(value.opt("voiceDuration")) ?: 1)
    value.put("size", number(value.opt("size")) ?: number(value.opt("fileLength")) ?: 0)
    value.put("mime", firstString(value, "mime") ?: "audio/*")
    return value.toString()
  }

  private fun normalizeVideo(raw: String, body: JSONObject?): String {
    val value = copy(body ?: JSONObject())
    val url = firstString(value, "url", "videoUrl", "fileUrl") ?: body?.let { "" } ?: raw.trim()
    val urlSize = urlDimensions(url)
    value.put("url", url)
    // Without an explicit cover, one is derived from the video URL itself.
    value.put("coverUrl", firstString(value, "coverUrl", "thumbnailUrl", "imageUrl") ?: videoCoverUrl(url))
    value.put("duration", number(value.opt("duration")) ?: 1)
    value.put("width", number(value.opt("width")) ?: urlSize.first ?: 1)
    value.put("height", number(value.opt("height")) ?: urlSize.second ?: 1)
    value.put("size", number(value.opt("size")) ?: number(value.opt("fileLength")) ?: 0)
    value.put("mime", firstString(value, "mime") ?: "video/*")
    return value.toString()
  }

  private fun normalizeFile(raw: String, body: JSONObject?): String {
    val value = copy(body ?: JSONObject())
    val url = firstString(value, "url", "fileUrl", "path", "filePath") ?: body?.let { "" } ?: raw.trim()
    // The name falls back to the decoded last path segment of the URL, then to an empty string.
    val name = firstString(value, "name", "fileName") ?: fileNameFromUrl(url) ?: ""
    value.put("url", url)
    value.put("name", name)
    value.put("size", number(value.opt("size")) ?: number(value.opt("fileLength")) ?: 0)
    value.put("mime", firstString(value, "mime") ?: "application/octet-stream")
    return value.toString()
  }

  private fun normalizeLocation(raw: String, body: JSONObject?): String {
    val value = copy(body ?: JSONObject())
    val name = firstString(value, "name", "title") ?: ""
    // Coordinates accept short aliases and become 0 when missing.
    value.put("latitude", number(value.opt("latitude")) ?: number(value.opt("lat")) ?: 0)
    value.put("longitude", number(value.opt("longitude")) ?: number(value.opt("lng")) ?: number(value.opt("lon")) ?: 0)
    value.put("name", name)
    // Address defaults to the name.
    value.put("address", firstString(value, "address") ?: name)
    return value.toString()
  }

  private fun normalizeForward(raw: String, body: JSONObject?): String {
    // Content that is not a JSON object is returned unchanged.
    val source = body ?: return raw
    val value = copy(source)
    // Only a JSONArray is used; non-object entries are skipped, and any other shape leaves
    // messages as an empty array.
    val messages = source.opt("messages") ?: source.opt("message")
    val result = JSONArray()
    if (messages is JSONArray) {
      for (index in 0 until messages.length()) {
        val item = messages.optJSONObject(index) ?: continue
        result.put(normalizeForwardItem(item))
      }
    }
    value.put("title", firstString(value, "title") ?: legacyForwardTitle(value))
    value.put("messages", result)
    return value.toString()
  }

  /**
   * Each nested entry is normalized like a top-level one, so nested forwards recurse. Unlike
   * message(), sendTime here is the first present raw value, copied without conversion.
   */
  private fun normalizeForwardItem(item: JSONObject): JSONObject {
    val type = contentType(item)
    val value = copy(item)
    val raw = rawContent(item)
    value.put("conversationId", firstString(value, "conversationId") ?: "")
    value.put("clientMsgId", firstString(value, "clientMsgId", "") ?: "")
    value.put("contentType", type)
    value.put("content", normalizeContent(type, raw, body(item)))
    value.put("sendTime", item.opt("sendTime") ?: item.opt("sentAt") ?: item.opt("createTime") ?: 0)
    return value
  }

  /**
   * Returns an empty title when either name is missing; otherwise the two names are joined with no
   * separator.
   */
  private fun legacyForwardTitle(body: JSONObject): String {
    val sender = firstString(body, "fromName") ?: return ""
    val receiver = firstString(body, "toName") ?: return ""
    return "$sender$receiver"
  }

  /**
   * Returns the value of the first key that holds a usable string, tried in argument order.
   */
  private fun firstString(value: JSONObject, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> nullableString(value.opt(key)) }

  /**
   * Non-string values are stringified. Blank text and a literal "null" in any letter case count as
   * absent.
   */
  private fun nullableString(value: Any?): String? {
    if (value == null || value == JSONObject.NULL) return null
    val text = value.toString().trim()
    if (text.isEmpty() || text.equals("null", ignoreCase = true)) return null
    return text
  }

  /**
   * Accepts numbers or numeric strings and rejects NaN, infinities and negatives. Whole values
   * come back as Long, so "3.0" gives 3 and JSON writes 3 rather than 3.0, while 2.5 stays a
   * Double.
   */
  private fun number(value: Any?): Number? {
    val number = when (value) {
      is Number -> value.toDouble()
      else -> value?.toString()?.toDoubleOrNull()
    } ?: return null
    if (!number.isFinite() || number < 0.0) return null
    val integer = number.toLong()
    return if (number == integer.toDouble()) integer else number
  }

  private fun urlDimensions(url: String): Pair<Number?, Number?> {
    // A URL that cannot be parsed, or has no query, gives (null, null).
    val query = runCatching { URI(url).rawQuery }.getOrNull() ?: return null to null
    val pairs = query.split(*CharArray(0)).mapNotNull { item ->
      val parts = item.split(*CharArray(0), limit = 2)
      if (parts.size != 2) return@mapNotNull null
      parts[0] to parts[1]
    }
    fun value(name: String): Number? {
      val raw = pairs.firstOrNull { it.first == name }?.second ?: return null
      // A value that fails to decode is used as it stands.
      val decoded = runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8.name()) }.getOrDefault(raw)
      return number(decoded)
    }
    return value("") to value("")
  }

  /**
   * Picks "?" when the URL has no query, nothing when it already ends in ? or &, else "&":
   * "a.mp4?x=1" becomes "a.mp4?x=1&x-oss-process=…".
   */
  private fun videoCoverUrl(url: String): String {
    val separator = when {
      '?' !in url -> "?"
      url.endsWith('?') || url.endsWith('&') -> ""
      else -> "&"
    }
    return "$url${separator}x-oss-process=video/snapshot,t_1000,f_jpg,m_fast,ar_auto"
  }

  /**
   * Any parse or decode exception gives null, as does an empty last segment such as a trailing
   * slash.
   */
  private fun fileNameFromUrl(url: String): String? = runCatching {
    val path = URI(url).path ?: return@runCatching null
    val encoded = path.substringAfterLast('/')
    if (encoded.isBlank()) return@runCatching null
    URLDecoder.decode(encoded, StandardCharsets.UTF_8.name()).trim().ifBlank { null }
  }.getOrNull()

  private fun timestamp(value: Any?): Long {
    val text = nullableString(value) ?: return 0
    // Positive numbers below 1e11 are taken as seconds, larger ones as milliseconds.
    text.toLongOrNull()?.takeIf { it > 0 }?.let { number ->
      return if (number < 100000000000L) number * 1000 else number
    }
    // Text that is not a positive integer is tried as an ISO instant with offset, then as a local
    // date-time in the system default zone, and becomes 0 if both fail.
    return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
      ?: runCatching {
        LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
          .atZone(ZoneId.systemDefault())
          .toInstant()
          .toEpochMilli()
      }.getOrNull()
      ?: 0
  }

  /**
   * Deep copy by re-parsing the serialized JSON, so later puts leave the caller's object
   * untouched.
   */
  private fun copy(source: JSONObject): JSONObject = JSONObject(source.toString())
}
