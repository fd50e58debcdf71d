/*
 * Pairs a picked bitmap with an optional URL for feedback attachments.
 */
package com.pelronix.uikit

import android.graphics.Bitmap

data class PelroNixFeedbackImage(
    val bitmap: Bitmap,
    val url: String = "",
)
