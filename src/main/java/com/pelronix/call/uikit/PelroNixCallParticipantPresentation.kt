/*
 * Builds display fields for a call peer from a JSON object of peers keyed by id. Each field falls
 * back through several JSON keys, and a lookup can find a peer whose userId differs from its key.
 */
package com.pelronix.call.uikit

import org.json.JSONObject

internal data class PelroNixCallParticipantPresentation(
    val userId: String,
    val displayName: String,
    val avatar: String,
) {
    companion object {
        /**
         * userId comes from the "userId" field or else the trimmed key. displayName takes the
         * first filled name field and otherwise falls back to that userId. avatar may end up
         * empty.
         */
        fun from(key: String, peer: JSONObject) = PelroNixCallParticipantPresentation(
            userId = peer.text("userId").ifBlank { key.trim() },
            displayName = peer.firstText("displayName", "nickname", "name").ifBlank {
                peer.text("userId").ifBlank { key.trim() }
            },
            avatar = peer.firstText("avatar", "userAvatar"),
        )

        /**
         * Returns null for a blank id. A direct key hit counts only if its resolved userId
         * matches. Otherwise every entry is scanned. For example, key "k1" holding userId "u7" is
         * found by find(peers, "u7") in the scan.
         */
        fun find(peers: JSONObject, userId: String): PelroNixCallParticipantPresentation? {
            val target = userId.trim()
            if (target.isEmpty()) return null
            peers.optJSONObject(target)?.let {
                val value = from(target, it)
                if (value.userId == target) return value
            }
            val names = peers.keys()
            while (names.hasNext()) {
                val key = names.next()
                val peer = peers.optJSONObject(key) ?: continue
                val value = from(key, peer)
                if (value.userId == target) return value
            }
            return null
        }

        /**
         * Returns the first cleaned non-empty value in the order the keys are given, or "" if none
         * of them has one.
         */
        private fun JSONObject.firstText(vararg keys: String) =
            keys.asSequence().map { key -> text(key) }.firstOrNull { it.isNotEmpty() }.orEmpty()

        // A literal "null" string is treated as a missing value.
        private fun JSONObject.text(key: String) =
            optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()
    }
}
