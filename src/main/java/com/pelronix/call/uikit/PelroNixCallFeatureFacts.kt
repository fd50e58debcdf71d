/*
 * Capability flags for a feature key; each defaults to true, so an unset fact passes.
 */
package com.pelronix.call.uikit

data class PelroNixCallFeatureFacts(
    val installed: Boolean = true,
    val platformSupported: Boolean = true,
    val eligible: Boolean = true,
    val permissionGranted: Boolean = true,
    val enabled: Boolean = true,
)
