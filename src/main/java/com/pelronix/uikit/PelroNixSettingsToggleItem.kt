/*
 * Holds one on/off setting as an immutable key, label and value, compared by all three.
 */
package com.pelronix.uikit

data class PelroNixSettingsToggleItem(
    val key: String,
    val label: String,
    val value: Boolean
)
