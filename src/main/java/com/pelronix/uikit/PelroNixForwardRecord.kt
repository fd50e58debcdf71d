/*
 * Decodes a merged-history message into a PelroNixForwardRecord and derives the sender names and
 * title shown for it. pelroNixDecodeForwardRecord parses the message content, which may be JSON
 * nested inside JSON strings, and reads each inner record through lists of alternative key names.
 * It then normalizes type and status, sorts the messages by sentAt, and computes the group flag
 * and title. resolvingUsers can later fill in missing sender names and avatars from one-to-one
 * conversations and the current user, then rebuild the title. Every name candidate passes through
 * pelroNixForwardVisibleName, and the private JSON helpers keep no state.
 */
package com.pelronix.uikit

import android.content.Context
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** A merged-history ("forward") message, decoded: its title, its messages by time, and whether they come from a group. */
data class PelroNixForwardRecord(
  val title: String,
  val messages: List<PelroNixMessage>,
  val isGroup: Boolean,
)

/**
 * Values matched by the when are looked up through PelroNixLocalization.text; any other value is
 * returned unchanged.
 */
fun pelroNixForwardDisplayName(context: Context, value: String): String {
  return when (value) {
    "" -> PelroNixLocalization.text(context, "")
    "", "", "", "" -> PelroNixLocalization.text(context, value)
    else -> value
  }
}

/**
 * Precedence is: an explicit title accepted by titleBase, then the fixed group title, then a title
 * built from the first two distinct visible names, then a one-name title, then a fallback.
 */
internal fun pelroNixForwardTitle(
  explicitTitle: String?,
  messages: List<PelroNixMessage>,
  isGroup: Boolean,
  names: List<String> = emptyList(),
): String {
  explicitTitle.titleBase()?.let { explicit ->
    if (explicit.isNotEmpty()) return explicit
  }
  if (isGroup) return "\u7fa4\u804a\u7684\u804a\u5929\u8bb0\u5f55"
  // Names passed in come before sender names, and distinct keeps the first occurrence, so payload
  // participants win. For example, names ["Ann"] with senders Bob and Ann give ["Ann","Bob"],
  // which takes the two-name branch.
  val orderedNames =
    (names + messages.mapNotNull { pelroNixForwardVisibleName(it.senderName, it.senderId) })
      .distinct()
  if (orderedNames.size >= 2) {
    return orderedNames[0] + "" + orderedNames[1] + ""
  }
  if (orderedNames.size == 1) return orderedNames[0] + ""
  return ""
}

/**
 * A message's own visible sender name wins. Otherwise the current user's name is used when the ids
 * match, and after that the name of a non-group conversation whose targetId equals the sender id.
 * The title is rebuilt without the payload participant names, so only the resolved sender names
 * feed its fallback.
 */
fun PelroNixForwardRecord.resolvingUsers(
  conversations: List<PelroNixConversation>,
  currentUserId: String,
  currentUserName: String? = null,
): PelroNixForwardRecord {
  // The map goes from trimmed targetId to a (visible name, non-blank avatar) pair; toMap keeps the
  // last entry when targetIds repeat.
  val conversationUsers =
    conversations
      .asSequence()
      .filterNot(PelroNixConversation::isGroup)
      .mapNotNull { conversation ->
        val targetId = conversation.targetId.trim()
        // Skipping blank ids means a lookup with an empty senderId finds no conversation.
        if (targetId.isEmpty()) return@mapNotNull null
        targetId to
          (
            pelroNixForwardVisibleName(conversation.name, targetId) to
              conversation.avatar?.trim()?.takeIf(String::isNotEmpty)
          )
      }
      .toMap()
  val resolvedMessages =
    messages.map { message ->
      val senderId = message.senderId?.trim().orEmpty()
      val conversationUser = conversationUsers[senderId]
      message.copy(
        senderName =
          pelroNixForwardVisibleName(message.senderName, senderId)
            ?: when {
              // The current-user branch is checked before the conversation lookup, so
              // currentUserName takes priority for the user's own messages.
              senderId == currentUserId.trim() -> pelroNixForwardVisibleName(currentUserName, currentUserId)
              conversationUser != null -> conversationUser.first
              else -> null
            },
        senderAvatar =
          message.senderAvatar?.trim()?.takeIf(String::isNotEmpty)
            ?: conversationUser?.second,
      )
    }
  // copy leaves isGroup untouched; only title and messages change.
  return copy(
    title = pelroNixForwardTitle(title, resolvedMessages, isGroup),
    messages = resolvedMessages,
  )
}

/**
 * Returns null only when the content cannot be decoded to a JSON object. A missing or undecodable
 * messages array yields a record with no messages.
 */
fun pelroNixDecodeForwardRecord(message: PelroNixMessage): PelroNixForwardRecord? {
  val body = message.content.decodedObject() ?: return null
  val rawMessages = body.forwardValue("messages", "message").decodedArray() ?: JSONArray()
  val decodedMessages =
    buildList {
      // Entries that are not objects are skipped, but the index still counts. A generated id
      // therefore reflects the original position, for example "forward-detail-<first 24 chars of
      // clientMessageId>-3".
      for (index in 0 until rawMessages.length()) {
        val record = rawMessages.opt(index).decodedObject() ?: continue
        add(
          PelroNixMessage(
            conversationId = record.forwardString("conversationId", "conversation_id") ?: message.conversationId,
            clientMessageId =
              record.forwardString("clientMsgId", "clientMessageId", "client_message_id")
                ?: "forward-detail-${message.clientMessageId.take(24)}-$index",
            content =
              record
                .forwardValue("content", "messageContent", "body")
                .payloadString(),
            contentType =
              record
                .forwardValue("contentType", "msgType", "messageType", "type")
                .normalizeForwardType(),
            sentAt =
              record
                .forwardLong("sendTime", "sentAt", "timestamp", "createTime")
                ?: 0L,
            senderId = record.forwardString("senderId", "senderUid", "fromUserId", "userId"),
            senderName =
              record.forwardString(
                "senderName",
                "nicknameInGroup",
                "nickname",
                "nickName",
                "userName",
                "fromName",
              ),
            senderAvatar = record.forwardString("senderAvatar", "avatar", "portrait", "portraitUri"),
            sequence = record.forwardLong("seq", "sequence"),
            serverMessageId = record.forwardString("serverMsgId", "serverMessageId"),
            status = record.normalizeForwardStatus(),
            quoteJson =
              record
                .forwardValue("quote", "quoteJson")
                .payloadString()
                .takeIf(String::isNotBlank),
            extraJson =
              record
                .forwardValue("", "extra", "extraJson")
                .payloadString()
                .takeIf(String::isNotBlank),
            groupId = record.forwardString("groupId", "groupUid"),
            receiverId = record.forwardString("receiverId", "receiverUid", ""),
            revokeInfoJson =
              record
                .forwardValue("revokeInfo", "revoke")
                .payloadString()
                .takeIf(String::isNotBlank),
          ),
        )
      }
    }.sortedBy(PelroNixMessage::sentAt)
  // The record counts as a group when chatType or conversationType is exactly 2, or when any
  // decoded message passes the per-message check, such as having a non-blank groupId.
  val grouped =
    body.forwardLong("chatType", "conversationType") == 2L ||
      decodedMessages.any { candidate ->
        !candidate.groupId.isNullOrBlank() || candidate.conversationId.startsWith("")
      }
  // Participant names are collected from the body before the title is built, so they can name a
  // one-to-one record even when senders lack names.
  val names = body.participantNames(decodedMessages)
  val explicitTitle = body.forwardString("title")
  return PelroNixForwardRecord(
    title = pelroNixForwardTitle(explicitTitle, decodedMessages, grouped, names),
    messages = decodedMessages,
    isGroup = grouped,
  )
}

// Rejects names equal to the user id or that look like a numeric account id.
internal fun pelroNixForwardVisibleName(
  value: String?,
  userId: String? = null,
): String? {
  // Trimmed input is compared with the trimmed userId, so a name that merely repeats the id is
  // dropped.
  val name = value.visibleString() ?: return null
  if (name == userId.visibleString()) return null
  val compact = name.filterNot(Char::isWhitespace)
  val digitCount = compact.count(Char::isDigit)
  // Whitespace is ignored when counting digits. "12345 ab" becomes "12345ab": 5 digits and 10 >=
  // 7, so it is rejected. "Anna2024x" has only 4 digits and is kept.
  val looksLikeNumericId =
    compact.matches(Regex("")) ||
      (digitCount >= 5 && digitCount * 2 >= compact.length)
  return name.takeUnless { looksLikeNumericId }
}

/**
 * The fallback chain runs: the message's visible sender name, then the current user's name when
 * they sent it, then a fixed string chosen by case.
 */
fun pelroNixForwardSenderName(
  message: PelroNixMessage,
  currentUserId: String,
  isGroup: Boolean,
  currentUserName: String? = null,
): String {
  val senderId = message.senderId?.trim().orEmpty()
  // The isNotBlank guard stops a blank currentUserId from matching a message that has no sender
  // id.
  val currentUserIsSender = senderId == currentUserId.trim() && currentUserId.isNotBlank()
  val currentUserName =
    if (currentUserIsSender) {
      pelroNixForwardVisibleName(currentUserName, currentUserId)
    } else {
      null
    }
  return pelroNixForwardVisibleName(message.senderName, message.senderId)
    ?: currentUserName
    ?: when {
      senderId == currentUserId.trim() && currentUserId.isNotBlank() -> ""
      isGroup -> ""
      else -> ""
    }
}

/**
 * Maps numeric legacy type codes to type strings; a number missing here becomes "unknown".
 */
private val legacyForwardTypes =
  mapOf(
    0 to "txt",
    1 to "img",
    2 to "voice",
    5 to "file",
    6 to "video",
    7 to "x.mixin.card",
    8 to "",
    11 to "forward",
    13 to "call",
    15 to "ntf.system",
    20 to "ntf.group",
    91 to "cmd.revoke",
    101 to "cmd.delete",
  )

private fun Any?.normalizeForwardType(): String {
  // A missing or blank type defaults to "txt", and lowercasing lets "IMAGE" match the "image"
  // alias.
  val raw = (visibleString()?.lowercase() ?: "").ifEmpty { "txt" }
  // Numeric strings go only through the legacy table: "6" gives "video" and "42" gives "unknown".
  raw.toIntOrNull()?.let { return legacyForwardTypes[it] ?: "unknown" }
  // Recognized aliases are mapped; any other text passes through lowercased.
  return when (raw) {
    "audio" -> "voice"
    "image", "picture" -> "img"
    "document" -> "file"
    "location" -> ""
    "card" -> "x.mixin.card"
    "text", "message" -> "txt"
    "system" -> "ntf.system"
    "group_notice" -> "ntf.group"
    "merged", "multiforward", "multi_forward", "combine" -> "forward"
    "delete" -> "cmd.delete"
    "revoke" -> "cmd.revoke"
    else -> raw
  }
}

/**
 * Status resolves in this order: sdkStatus text, then numeric status (0 is pending, 2 is failed,
 * any other number is sent), then non-numeric status text, then "sent". For example, status
 * "failed" is not numeric and comes back as "failed".
 */
private fun JSONObject.normalizeForwardStatus(): String =
  forwardString("sdkStatus")
    ?: forwardLong("status")?.let { status ->
      when (status) {
        0L -> "pending"
        2L -> "failed"
        else -> "sent"
      }
    }
    ?: forwardString("status")
    ?: "sent"

/**
 * Fixed titles are returned as they are. Any other title is stripped of suffixes and must pass
 * pelroNixForwardVisibleName, so a title made of an account id yields null and the caller falls
 * back.
 */
private fun String?.titleBase(): String? {
  val value = visibleString() ?: return null
  if (value == "") return ""
  if (value == "" || value == "\u7fa4\u804a\u7684\u804a\u5929\u8bb0\u5f55") return value
  val base = value.removeSuffix("").removeSuffix("").trimEnd()
  return base.takeIf { it.isNotEmpty() && pelroNixForwardVisibleName(it) != null }?.let { it + "" }
}

private fun JSONObject.participantNames(messages: List<PelroNixMessage>): List<String> =
  buildList {
    // Names are gathered in a fixed order: fromName, toName, the name list, then message senders,
    // with duplicates removed at the end.
    listOf("fromName", "toName").mapNotNullTo(this) { key ->
      pelroNixForwardVisibleName(forwardString(key))
    }
    val names = forwardValue("nameList", "participantNames").decodedArray()
    if (names != null) {
      for (index in 0 until names.length()) {
        pelroNixForwardVisibleName(names.opt(index).visibleString())?.let(::add)
      }
    }
    messages.mapNotNullTo(this) { pelroNixForwardVisibleName(it.senderName, it.senderId) }
  }.distinct()

private fun JSONObject.forwardString(vararg keys: String): String? =
  forwardValue(*keys).visibleString()

/**
 * The first key that is present and non-null wins, even if its value is blank. So
 * {"senderName":"","nickname":"Bo"} makes forwardString return null, not Bo.
 */
private fun JSONObject.forwardValue(vararg keys: String): Any? =
  keys.firstNotNullOfOrNull { key ->
    if (has(key) && !isNull(key)) opt(key) else null
  }

private fun JSONObject.forwardLong(vararg keys: String): Long? =
  forwardValue(*keys).exactLong()

/**
 * Doubly encoded JSON is handled by parsing a string that decodes to another string again, up to
 * depth 4. Parse errors give null instead of throwing.
 */
private fun Any?.decodedObject(depth: Int = 0): JSONObject? {
  if (this == null || this == JSONObject.NULL || depth > 4) return null
  if (this is JSONObject) return this
  if (this !is String || isBlank()) return null
  return when (val decoded = runCatching { JSONTokener(this).nextValue() }.getOrNull()) {
    is JSONObject -> decoded
    is String -> decoded.decodedObject(depth + 1)
    else -> null
  }
}

/**
 * Works like decodedObject but accepts arrays.
 */
private fun Any?.decodedArray(depth: Int = 0): JSONArray? {
  if (this == null || this == JSONObject.NULL || depth > 4) return null
  if (this is JSONArray) return this
  if (this !is String || isBlank()) return null
  return when (val decoded = runCatching { JSONTokener(this).nextValue() }.getOrNull()) {
    is JSONArray -> decoded
    is String -> decoded.decodedArray(depth + 1)
    else -> null
  }
}

/**
 * Non-string values go through toString, and the text "null" in any letter case counts as missing.
 */
private fun Any?.visibleString(): String? =
  (if (this == null || this == JSONObject.NULL) {
      null
    } else {
      toString().trim()
    }
  )?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

/**
 * Objects and arrays are serialized back to JSON text. A missing value becomes an empty string,
 * which callers discard with isNotBlank.
 */
private fun Any?.payloadString(): String =
  if (this == null || this == JSONObject.NULL) {
    ""
  } else if (this is JSONObject || this is JSONArray) {
    toString()
  } else {
    toString()
  }

// Accepts integer strings and finite doubles without a fractional part.
private fun Any?.exactLong(): Long? {
  // "1700000000000" parses directly. "1.7E12" passes the whole-number check and gives
  // 1700000000000, while "12.5" gives null.
  val raw = visibleString() ?: return null
  raw.toLongOrNull()?.let { return it }
  val decimal = raw.toDoubleOrNull()?.takeIf { it.isFinite() && it == it.toLong().toDouble() }
  return decimal?.toLong()
}
