package com.pelronix.uikit

/**
 * Size of an image or video bubble in dp, as [pelroNixMediaBubbleSize] fits it.
 */
internal data class PelroNixMediaBubbleSize(val width: Int, val height: Int)
