package com.pelronix.uikit

import org.json.JSONObject

/**
 * A place on the map: the body of a "loc" message. The JSON keys are latitude, longitude, name and
 * address; fromJson also takes lat, lng/lon and title, as hosts write them.
 */
data class PelroNixLocation(
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val address: String? = null,
) {
    fun toJson(): String = JSONObject()
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("name", name)
        .put("address", address)
        .toString()

    companion object {
        /** Null for unreadable JSON or coordinates that are missing or out of range. */
        fun fromJson(json: String?): PelroNixLocation? {
            val body = runCatching { JSONObject(json.orEmpty()) }.getOrNull() ?: return null
            fun number(vararg keys: String) = keys.firstNotNullOfOrNull { key ->
                body.opt(key)?.toString()?.toDoubleOrNull()?.takeIf(Double::isFinite)
            }
            fun text(vararg keys: String) = keys.firstNotNullOfOrNull { key ->
                body.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
            }
            val latitude = number("latitude", "lat")?.takeIf { it in -90.0..90.0 } ?: return null
            val longitude = number("longitude", "lng", "lon")?.takeIf { it in -180.0..180.0 } ?: return null
            val address = text("address")
            return PelroNixLocation(latitude, longitude, text("name", "title") ?: address ?: "位置", address)
        }
    }
}
