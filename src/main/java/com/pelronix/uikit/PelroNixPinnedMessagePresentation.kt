/*
 * Turns a pinned message into preview text, returning an empty string where conversationPreview
 * returns null.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixPinnedMessage

internal fun pinnedPreview(item: PelroNixPinnedMessage, currentUserId: String, isGroup: Boolean): String =
    conversationPreview(item.contentType, item.content, isGroup, currentUserId).orEmpty()
