/*
 * Defines the sample map and poll plugins, whose factories build UIKit extensions from services
 * looked up in the plugin scope, plus helpers those extensions share. The action helpers check the
 * scope and the caller's allowed() gate when the action runs, and again inside the service
 * callback, because the scope may become inactive or the feature may be disabled while the picker
 * or poll creator is open. pollBody checks incoming poll messages before they are drawn.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPlugin
import com.pelronix.sdk.PelroNixPluginContext
import org.json.JSONObject

object PelroNixPluginExamples {
    /**
     * The factory casts scope.service("map"). A service that does not implement
     * PelroNixMapPluginService throws ClassCastException.
     */
    fun map(): PelroNixPlugin<PelroNixUIKitExtension> =
        PelroNixPlugin("map", "1.0.0", { scope ->
            PelroNixPluginExamplesMapExtension(scope, scope.service("map") as PelroNixMapPluginService)
        },
            capabilities = listOf("map"),
            actionIds = listOf("map.pick"),
        )

    /**
     * Same cast rule as map: the "poll" service must implement PelroNixPollPluginService.
     */
    fun poll(): PelroNixPlugin<PelroNixUIKitExtension> =
        PelroNixPlugin("poll", "1.0.0", { scope ->
            PelroNixPluginExamplesPollExtension(scope, scope.service("poll") as PelroNixPollPluginService)
        },
            capabilities = listOf("poll"),
            messageTypes = listOf("x.poll.card"),
            actionIds = listOf("poll.create"),
        )

    internal fun mapAction(scope: PelroNixPluginContext, service: PelroNixMapPluginService, conversation: PelroNixConversation, allowed: () -> Boolean = { true }) =
        PelroNixChatAction("位置") {
            scope.assertActive()
            if (!allowed()) return@PelroNixChatAction
            service.pick { location ->
            if (!scope.active || !allowed()) return@pick
            // A null location sends nothing.
            location?.let { service.send(conversation, "loc", it) }
            }
        }

    internal fun pollActions(scope: PelroNixPluginContext, service: PelroNixPollPluginService, conversation: PelroNixConversation, allowed: () -> Boolean = { true }): List<PelroNixChatAction> {
        // Returns no action for an inactive scope, a disabled feature, or a conversation whose
        // groupId is null or blank.
        if (!scope.active || !allowed() || conversation.groupId.isNullOrBlank()) return emptyList()
        return listOf(PelroNixChatAction("群投票") {
            scope.assertActive()
            if (!allowed()) return@PelroNixChatAction
            // The non-null assertion relies on the groupId check made when the list was built.
            service.create(conversation.groupId!!) { content ->
            if (!scope.active || !allowed()) return@create
            content?.let {
                // Parsing the string form makes a new object, so the service's object stays
                // unchanged; schemaVersion 1 is the value pollBody requires.
                val body = JSONObject(it.toString()).put("schemaVersion", 1)
                service.send(conversation, "x.poll.card", body)
            }
            }
        })
    }

    internal fun pollBody(message: PelroNixMessage): JSONObject? {
        if (message.status == "revoked" || message.contentType != "x.poll.card") return null
        // Null content parses as an empty object and then fails the id check; malformed JSON
        // returns null.
        val body = runCatching { JSONObject(message.content ?: "{}") }.getOrNull() ?: return null
        // optInt yields 0 when the key is missing, so {"id":"p1"} is rejected while
        // {"schemaVersion":1,"id":"p1"} passes.
        if (body.optInt("schemaVersion") != 1 || body.optString("id").isBlank()) return null
        return body
    }
}
