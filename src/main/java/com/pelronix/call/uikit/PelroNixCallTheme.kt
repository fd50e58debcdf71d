/*
 * Carries the colours, string overrides and feature policy for the call UI. hangup and reject are
 * always enabled and visible, and cleanup is always enabled, whatever the policy says. Every other
 * key is decided by featurePolicy.resolve.
 */
package com.pelronix.call.uikit

import android.graphics.Color

data class PelroNixCallTheme(
    val background: Int = Color.rgb(16, 26, 43),
    val surface: Int = Color.rgb(27, 41, 64),
    val text: Int = Color.WHITE,
    val secondary: Int = Color.rgb(182, 186, 195),
    val strings: Map<String, String> = emptyMap(),
    val formatText: ((String) -> String)? = null,
    val featurePolicy: PelroNixCallFeaturePolicy = PelroNixCallFeaturePolicy()
) {
    fun featureEnabled(key: String): Boolean {
        return key in setOf("hangup", "reject", "cleanup") || featurePolicy.resolve(key).enabled
    }

    fun featureVisible(key: String): Boolean {
        return key in setOf("hangup", "reject") || featurePolicy.resolve(key).visible
    }

    fun string(value: String): String {
        // The lookup order is the strings map, then formatText, then the key itself. A null result
        // or an exception from formatText falls through to the key.
        return strings[value] ?: runCatching { formatText?.invoke(value) }.getOrNull() ?: value
    }
}
