/*
 * Wraps one conversation's JSON as a record whose properties read fields on each access, with
 * fallbacks for missing values. Instances come only from fromJson, which rejects a missing or
 * blank conversationId.
 */
package com.pelronix.sdk

import org.json.JSONObject

class PelroNixConversation private constructor(json: String) : PelroNixRecord(json) {
  val conversationId: String get() = string("conversationId").orEmpty()
  /**
   * Prefers "userId", then "targetId", then an empty string.
   */
  val targetId: String get() = string("userId") ?: string("targetId").orEmpty()
  val groupId: String? get() = string("groupId")
  val isGroup: Boolean get() = integer("conversationType") == 2L
  val name: String? get() = string("name") ?: string("groupName")
  val avatar: String? get() = string("avatar")
  val lastMessage: String? get() = string("lastMessage")
  val lastMessageType: String get() = string("lastMessageType") ?: "txt"
  val lastMessageTime: Long? get() = integer("lastMessageTime")
  val minSeq: Long get() = integer("minSeq") ?: 0
  val maxSeq: Long get() = integer("maxSeq") ?: 0
  val readSeq: Long get() = integer("readSeq") ?: 0
  /**
   * Example: maxSeq 10 and readSeq 7 give 3, and readSeq 12 gives 0. A negative readSeq counts as
   * 0, so maxSeq 5 with readSeq -3 gives 5.
   */
  val unreadCount: Long get() = if (maxSeq > readSeq) maxSeq - readSeq.coerceAtLeast(0) else 0
  val pinned: Boolean get() = integer("isPinned") == 1L
  val muted: Boolean get() = (integer("receiveMsgOpt") ?: 0) != 0L
  /**
   * A missing or unrecognised state falls back to "active".
   */
  val lifecycleState: String get() = value.optJSONObject("groupLifecycle")?.nullableString("state")
    ?.takeIf { it in setOf("active", "left", "removed", "dissolved") } ?: "active"
  val isReadOnly: Boolean get() = lifecycleState != "active"
  val lifecycleText: String get() = when (lifecycleState) {
    "left" -> "你已退出群聊"
    "removed" -> "你已被移出群聊"
    "dissolved" -> "群聊已解散"
    else -> if (isReadOnly) "该群聊已不可用" else ""
  }

  internal companion object {
    @JvmStatic
    fun fromJson(json: String): PelroNixConversation {
      val value = JSONObject(json)
      // JSONObject throws on malformed text, and a null or blank id throws
      // IllegalArgumentException.
      requireNotNull(value.nullableString("conversationId")?.takeIf(String::isNotBlank)) {
        "conversationId is required"
      }
      return PelroNixConversation(value.toString())
    }
  }
}
