/*
 * Reads a conversation search hit from JSON: conversation id, match count (0 when absent) and
 * latest message.
 */
package com.pelronix.sdk

class PelroNixConversationSearchResult internal constructor(json: String) : PelroNixRecord(json) {
  val conversationId: String get() = string("conversationId").orEmpty()
  val matchCount: Long get() = integer("matchCount") ?: 0
  val latestMessage: PelroNixMessage? get() = value.optJSONObject("latestMessage")?.toString()
    ?.let(::messageFromJson)
}
