package com.pelronix.uikit

import android.content.Context
import android.view.View
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import org.json.JSONObject

/**
 * What a plugin adds to the UI kit: composer actions, message bubbles, page actions at the plugin
 * points ("conversation.menu", "group.detail", ...) and message taps. Each hook defaults to adding
 * nothing.
 */
interface PelroNixUIKitExtension {
    val id: String

    fun buildChatActions(context: Context, conversation: PelroNixConversation, theme: PelroNixTheme): List<PelroNixChatAction> =
        emptyList()

    /** A view for [message], or null when this extension does not render it. */
    fun buildMessageContent(context: Context, message: PelroNixMessage, isSelf: Boolean, theme: PelroNixTheme): View? = null

    fun buildPageActions(context: Context, point: String, entity: JSONObject, theme: PelroNixTheme): List<PelroNixChatAction> =
        emptyList()

    /** True when the extension handled the tap. */
    fun handleMessageTap(message: PelroNixMessage, conversation: PelroNixConversation): Boolean = false
}
