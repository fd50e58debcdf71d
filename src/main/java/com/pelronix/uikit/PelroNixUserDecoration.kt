package com.pelronix.uikit

import android.content.Context
import android.view.View
import android.widget.TextView

/**
 * Host styling of one user: the avatar outline and an overlay frame, the name colour, and a view
 * after the name. Null fields keep the default look.
 */
data class PelroNixUserDecoration(
    val avatarStyle: PelroNixAvatarStyle? = null,
    val avatarCornerRadiusDp: Float? = null,
    val nameColor: Int? = null,
    val avatarFrameBuilder: ((Context, PelroNixUserDecorationTarget) -> View?)? = null,
    val trailingBuilder: ((Context, PelroNixUserDecorationTarget) -> View?)? = null,
)

/**
 * Applies the decoration's name styling to [name]. Callers set the plain style first, so a null
 * decoration leaves that style in place.
 */
fun applyUserDecoration(name: TextView, decoration: PelroNixUserDecoration?) {
    decoration?.nameColor?.let(name::setTextColor)
}
