package com.pelronix.uikit

/**
 * Message-bubble style override. Fields left null are not overridden.
 */
public data class PelroNixMessageStyle(
    val backgroundColor: Int? = null,
    val borderColor: Int? = null,
    val borderWidthDp: Float? = null,
    val bubbleRadiusDp: Float? = null,
    val paddingHorizontalDp: Float? = null,
    val paddingVerticalDp: Float? = null,
    val maxWidthFraction: Float? = null,
    val showAvatar: Boolean? = null,
    val showSenderName: Boolean? = null,
    val showMetadata: Boolean? = null,
)
