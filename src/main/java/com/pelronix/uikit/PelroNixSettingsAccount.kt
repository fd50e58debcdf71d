/*
 * Holds one account entry: id, names, current-account flag and optional avatar bitmap.
 */
package com.pelronix.uikit

import android.graphics.Bitmap

data class PelroNixSettingsAccount(
    val id: String,
    val displayName: String,
    val account: String,
    val isCurrent: Boolean = false,
    val avatar: Bitmap? = null
)
