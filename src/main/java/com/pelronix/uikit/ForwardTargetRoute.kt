/*
 * Plain value type pairing a conversation id with optional receiver and group ids.
 */
package com.pelronix.uikit

internal data class ForwardTargetRoute(
    val conversationId: String,
    val receiverId: String?,
    val groupId: String?,
)
