package com.pelronix.sdk

/**
 * Holds the userId, deviceCode and platform handed to PelroNixSessionProvider.renew.
 */
data class PelroNixSessionBinding(val userId: String, val deviceCode: String, val platform: String) {
    override fun toString(): String = "PelroNixSessionBinding(userId=$userId, deviceCode=$deviceCode, platform=$platform)"
}
