/*
 * Avatar appearance settings: a circle by default, with optional radius, border and background.
 */
package com.pelronix.uikit

data class PelroNixAvatarStyle(
    val shape: PelroNixAvatarShape = PelroNixAvatarShape.CIRCLE,
    val cornerRadiusDp: Float? = null,
    val borderColor: Int? = null,
    val borderWidthDp: Float = 0f,
    val backgroundColor: Int? = null
)
