/*
 * Turns a raw message type and content into a PelroNixMessageSummary. It normalizes the type name
 * and reads the operation, actor, targets and a payload copy from the content's JSON object,
 * falling back to an empty object.
 */
package com.pelronix.sdk

import org.json.JSONObject

object PelroNixMessagePresentation {
    fun summary(type: String?, content: String?): PelroNixMessageSummary {
        // Legacy and empty types are mapped onto their current names.
        val kind = when (type) {
            // Unlisted types pass through unchanged.
            null, "" -> "txt"
            "15", "system" -> "ntf.system"
            "evt.legacy.100" -> "cmd.revoke"
            else -> type
        }
        val body = content.summaryObject() ?: JSONObject()
        // Operation is read only when oprUserUid, targetMembers or groupId exists, so
        // {"groupId":1,"type":"3"} yields 3 but {"type":"3"} yields null.
        return PelroNixMessageSummary(
            kind = kind,
            text = summaryText(content),
            operation = body.takeIf { json ->
                listOf("oprUserUid", "targetMembers", "groupId").any { json.has(it) }
            }?.opt("type")?.toString()?.toIntOrNull(),
            actorId = body.opt("oprUserUid")?.toString(),
            targetIds = body.optJSONArray("targetMembers")?.let { targets ->
                (0 until targets.length()).mapNotNull { index ->
                    targets.optJSONObject(index)?.opt("userId")?.toString()
                }
            }.orEmpty(),
            payload = JSONObject(body.toString()),
        )
    }
}
