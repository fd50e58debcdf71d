package com.pelronix.uikit

/**
 * The outline an avatar is drawn with, chosen through PelroNixAvatarStyle.shape.
 */
enum class PelroNixAvatarShape {
    CIRCLE,
    ROUNDED_RECTANGLE,
    RECTANGLE
}
