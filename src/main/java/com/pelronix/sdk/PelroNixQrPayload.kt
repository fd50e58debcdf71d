package com.pelronix.sdk

import org.json.JSONObject

data class PelroNixQrPayload(val type: Int, val content: String) {
    init {
        // Only types 1 and 2 with non-blank content pass; decode turns this exception into null.
        if (type !in 1..2 || content.isBlank()) throw IllegalArgumentException("invalid_qr_payload")
    }
    fun encode(): String = JSONObject().put("type", type).put("content", content).toString()
    companion object {
        // Returns null when the text is not valid JSON or not a valid payload.
        fun decode(raw: String): PelroNixQrPayload? = runCatching { JSONObject(raw).let { PelroNixQrPayload(it.getInt("type"), it.getString("content")) } }.getOrNull()
    }
}
