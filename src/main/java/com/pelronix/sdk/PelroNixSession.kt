/*
 * Carries a user's session credentials and writes them as JSON tagged with a fixed android
 * platform.
 */
package com.pelronix.sdk

import org.json.JSONObject

data class PelroNixSession @JvmOverloads constructor(val userId: String, val accessToken: String, val deviceCode: String, val expiresAt: Long? = null, val nickname: String? = null, val avatar: String? = null) {
    /**
     * expiresAt becomes JSONObject.NULL so its key stays present, while a null nickname or avatar
     * drops that key.
     */
    internal fun json(): JSONObject = JSONObject()
        .put("userId", userId)
        .put("accessToken", accessToken)
        .put("deviceCode", deviceCode)
        .put("platform", "android")
        .put("expiresAt", expiresAt ?: JSONObject.NULL)
        .put("nickname", nickname)
        .put("avatar", avatar)

    /**
     * Keeps accessToken out of the string form.
     */
    override fun toString(): String = "PelroNixSession(userId=$userId, deviceCode=$deviceCode)"
}
