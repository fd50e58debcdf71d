/*
 * Adds the map plugin to chat: a location action, gated by the theme's map.pick feature flag, and
 * a tappable label for loc messages. Both stop acting once the plugin scope becomes inactive.
 */
package com.pelronix.uikit

import android.content.Context
import android.view.View
import android.widget.TextView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPluginContext
import org.json.JSONObject

internal class PelroNixPluginExamplesMapExtension(
    private val scope: PelroNixPluginContext,
    private val service: PelroNixMapPluginService,
) : PelroNixUIKitExtension {
        override val id: String = "map"

        override fun buildChatActions(context: Context, conversation: PelroNixConversation, theme: PelroNixTheme): List<PelroNixChatAction> =
            listOf(PelroNixPluginExamples.mapAction(scope, service, conversation) { theme.featureEnabled("map.pick") }.apply {
                featureId = "map.pick"
            })

        override fun buildMessageContent(
            context: Context,
            message: PelroNixMessage,
            isSelf: Boolean,
            theme: PelroNixTheme,
        ): View? {
            // Returning null means this extension draws nothing for the message.
            if (!scope.active || message.status == "revoked" || message.contentType != "loc") return null
            return TextView(context).apply {
                text = "[位置]"
                setTextColor(theme.text)
                setOnClickListener {
                    // Content is parsed at tap time: unparseable content skips open, while null
                    // content opens with an empty object.
                    if (scope.active) runCatching { JSONObject(message.content ?: "{}") }.getOrNull()?.let(service::open)
                }
            }
        }
    }
