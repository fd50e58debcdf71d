/*
 * Holds one call participant, whose display name defaults to its user id, and renders it as JSON.
 */
package com.pelronix.call

import org.json.JSONObject

data class PelroNixCallParticipant @JvmOverloads constructor(
    val userId: String,
    val displayName: String = userId,
    val avatar: String = "",
) {
    internal fun json(): JSONObject = JSONObject()
        .put("userId", userId)
        .put("displayName", displayName)
        .put("avatar", avatar)
}
