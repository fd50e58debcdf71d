/*
 * Adds the poll plugin to chat: a group-poll action tagged poll.create, and a title label for
 * valid x.poll.card messages that opens the poll by id on tap.
 */
package com.pelronix.uikit

import android.content.Context
import android.view.View
import android.widget.TextView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPluginContext

internal class PelroNixPluginExamplesPollExtension(
    private val scope: PelroNixPluginContext,
    private val service: PelroNixPollPluginService,
) : PelroNixUIKitExtension {
        override val id: String = "poll"

        override fun buildChatActions(context: Context, conversation: PelroNixConversation, theme: PelroNixTheme): List<PelroNixChatAction> =
            PelroNixPluginExamples.pollActions(scope, service, conversation) { theme.featureEnabled("poll.create") }
                .map { it.apply { featureId = "poll.create" } }

        override fun buildMessageContent(
            context: Context,
            message: PelroNixMessage,
            isSelf: Boolean,
            theme: PelroNixTheme,
        ): View? {
            if (!scope.active || message.status == "revoked" || message.contentType != "x.poll.card") return null
            // pollBody also rejects bodies without schemaVersion 1 or a non-blank id.
            val poll = PelroNixPluginExamples.pollBody(message) ?: return null
            return TextView(context).apply {
                // Shows the fallback label when the body has no title.
                text = poll.optString("title", "[群投票]")
                // The id was checked as non-blank by pollBody when the view was built.
                setOnClickListener { if (scope.active) service.open(poll.optString("id")) }
            }
        }
    }
