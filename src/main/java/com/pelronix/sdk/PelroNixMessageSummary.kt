/*
 * Holds one message's normalized kind, text, parsed operation fields and payload.
 */
package com.pelronix.sdk

import org.json.JSONObject

data class PelroNixMessageSummary(
    val kind: String,
    val text: String,
    val operation: Int?,
    val actorId: String?,
    val targetIds: List<String>,
    val payload: JSONObject,
)
