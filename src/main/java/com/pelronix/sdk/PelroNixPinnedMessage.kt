package com.pelronix.sdk

class PelroNixPinnedMessage(json: String) : PelroNixRecord(json) {
    val id: String get() = string("id") ?: ""
    val conversationId: String get() = string("conversationId") ?: ""
    val clientMessageId: String get() = string("clientMsgId") ?: ""
    val sequence: Long? get() = integer("seq")
    val contentType: String get() = string("contentType") ?: "txt"
    val content: String get() = string("content") ?: ""
    val senderId: String? get() = string("senderId")
    val senderName: String? get() = string("senderName")
    val operatorId: String? get() = string("operatorId")
    val pinnedAt: Long? get() = integer("pinTime")

    // Only rebuilt when the record carries the full message fields; status 2 marks a failed send.
    val sourceMessage: PelroNixMessage?
        get() = if (integer("sendTime") != null && integer("status") != null && integer("conversationType") != null && conversationId.isNotBlank() && clientMessageId.isNotBlank()) {
            // Arguments are positional and must follow PelroNixMessage's parameter order;
            // revokeInfo and failureCode are not passed. Any status other than 2 maps to "sent".
            PelroNixMessage(conversationId, clientMessageId, content, integer("sendTime") ?: 0, senderId, string("receiverId"), string("groupId"), contentType, sequence, if (integer("status") == 2L) "failed" else "sent", string("serverMsgId"), string("ex"), string("quote"), senderName, string("senderAvatar"))
        } else null

    companion object {
        /**
         * Lets Java callers write PelroNixPinnedMessage.fromJson without going through Companion.
         */
        @JvmStatic
        fun fromJson(json: String): PelroNixPinnedMessage = PelroNixPinnedMessage(json)
    }
}
