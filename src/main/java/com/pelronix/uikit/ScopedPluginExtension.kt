/*
 * Wraps another extension so that its page actions, chat actions, message content and tap handling
 * run only while the plugin scope is active, returning an empty list, null or false otherwise.
 * Messages whose status is "revoked" get no custom content and no tap handling. Actions are
 * rebuilt so that the scope and feature checks run again when the user picks one.
 */
package com.pelronix.uikit

import android.content.Context
import android.view.View
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPluginScope
import org.json.JSONObject

internal class ScopedPluginExtension(
    private val scope: PelroNixPluginScope<PelroNixUIKitExtension>,
    private val extension: PelroNixUIKitExtension,
) : PelroNixUIKitExtension {
    override val id: String
        get() = extension.id

    override fun buildPageActions(
        context: Context,
        point: String,
        entity: JSONObject,
        theme: PelroNixTheme,
    ): List<PelroNixChatAction> {
        if (!scope.active) return emptyList()
        return extension.buildPageActions(context, point, entity, theme).map { action ->
            PelroNixChatAction(action.title) {
                // Checked again at selection time because the built list can be held and used
                // after it was made; an action with a null featureId passes, otherwise
                // theme.featureEnabled must return true.
                if (scope.active && action.featureId?.let(theme::featureEnabled) ?: true) action.onSelected()
            }.also { it.featureId = action.featureId }
        }
    }

    override fun buildMessageContent(context: Context, message: PelroNixMessage, isSelf: Boolean, theme: PelroNixTheme): View? {
        if (!scope.active || message.status == "revoked") return null
        return extension.buildMessageContent(context, message, isSelf, theme)
    }

    override fun handleMessageTap(message: PelroNixMessage, conversation: PelroNixConversation): Boolean {
        // Short-circuits, so the wrapped extension is asked only for an active scope and an
        // unrevoked message; otherwise the tap reports false.
        return scope.active && message.status != "revoked" && extension.handleMessageTap(message, conversation)
    }

    override fun buildChatActions(context: Context, conversation: PelroNixConversation, theme: PelroNixTheme): List<PelroNixChatAction> {
        if (!scope.active) return emptyList()
        return extension.buildChatActions(context, conversation, theme).map { action ->
            PelroNixChatAction(action.title) {
                if (scope.active && action.featureId?.let(theme::featureEnabled) ?: true) action.onSelected()
            }.also { it.featureId = action.featureId }
        }
    }
}
