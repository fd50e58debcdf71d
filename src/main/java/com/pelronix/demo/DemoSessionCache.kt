/*
 * Offers two caching helpers for IM data. One trims a conversation-list JSON array to a bounded
 * snapshot. The other rebuilds a cached session only when it matches the current user, device and
 * platform and has not expired.
 */
package com.pelronix.demo

import com.pelronix.sdk.PelroNixSession
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks at most the first 100 entries, including ones skipped for a blank conversationId. It
 * stops at the first entry that would push the total past 262144 bytes: with 100000-byte items,
 * two are kept, since a third would reach 300000. Malformed JSON returns null.
 */
internal fun demoConversationSnapshot(json: String): String? {
    return runCatching {
        val source = JSONArray(json)
        val snapshot = JSONArray()
        var bytes = 0
        for (i in 0 until minOf(source.length(), 100)) {
            val item = source.getJSONObject(i)
            if (item.optString("conversationId").isBlank()) continue
            val itemBytes = item.toString().toByteArray().size
            if (bytes + itemBytes > 262144) break
            snapshot.put(item)
            bytes += itemBytes
        }
        snapshot.toString()
    }.getOrNull()
}

internal fun demoCachedImSession(
    raw: JSONObject?,
    userId: String,
    deviceCode: String,
    platform: String,
    now: Long
): PelroNixSession? =
    raw?.takeIf {
        // Every check must pass. An expiresAt equal to now counts as expired, and a missing
        // expiresAt reads as 0.
        it.optString("userId") == userId &&
            it.optString("deviceCode") == deviceCode &&
            it.optString("platform") == platform &&
            it.optString("accessToken").isNotBlank() &&
            it.optLong("expiresAt") > now
    }?.let {
        PelroNixSession(
            userId,
            it.getString("accessToken"),
            deviceCode,
            it.getLong("expiresAt")
        )
    }
