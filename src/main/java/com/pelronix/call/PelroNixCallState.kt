/*
 * Wraps a JSON call-state snapshot and parses it anew on each property read.
 */
package com.pelronix.call

import org.json.JSONObject

data class PelroNixCallState internal constructor(
    /** JSON 快照 */
    val json: String,
) {
    private val jsonData: JSONObject get() = JSONObject(json)
    /**
     * A missing or unrecognized status reads as `idle`.
     */
    val status: PelroNixCallStatus
        get() = runCatching { PelroNixCallStatus.valueOf(jsonData.optString("status")) }
            .getOrDefault(PelroNixCallStatus.idle)
    val callId: String? get() = jsonData.optString("callId").ifEmpty { null }
    /**
     * For example, `connecting` gives true, while `idle`, `ended` and `failed` give false.
     */
    val active: Boolean get() = status !in setOf(PelroNixCallStatus.idle, PelroNixCallStatus.ended, PelroNixCallStatus.failed)
}
