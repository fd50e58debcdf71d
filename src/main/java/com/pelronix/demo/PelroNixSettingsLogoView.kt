/*
 * Shows the app icon drawable scaled to fit the view, with a fixed content description.
 */
package com.pelronix.demo

import android.content.Context
import android.widget.ImageView

internal class PelroNixSettingsLogoView(context: Context) : ImageView(context) {
    init {
        scaleType = ScaleType.FIT_CENTER
        setImageResource(R.drawable.pelronix_app_icon)
        contentDescription = "密信品牌图标"
    }
}
