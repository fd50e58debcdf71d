package com.pelronix.sdk

/** 正在输入事件。 */
data class PelroNixTypingEvent(
    val accountId: String,
    val conversationId: String,
    val senderId: String,
    val isTyping: Boolean,
    val occurredAt: Long,
    val expiresAt: Long? = null,
)
