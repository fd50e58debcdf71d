/*
 * Draws a navigation-bar background by filling the bounds with the surface color and drawing a
 * hairline along the top edge in the divider color. Alpha and color filter are applied to both
 * paints, so the fill and the line fade and tint together.
 */
package com.pelronix.demo

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class DemoNavigationBarBackground(
    private val surface: Int,
    private val divider: Int,
    density: Float
) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.FILL
        it.color = surface
    }
    private val hairline = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
        // Half a density-independent pixel, so at density 2.0 the stroke is 1 px wide.
        it.strokeWidth = 0.5f * density
        it.color = divider
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, fill)
        // A stroke is centred on its path, so shifting it down by half its width keeps the whole
        // hairline inside the bounds; a 1 px line sits at top + 0.5.
        val y = bounds.top + hairline.strokeWidth / 2f
        canvas.drawLine(bounds.left.toFloat(), y, bounds.right.toFloat(), y, hairline)
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        hairline.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        hairline.colorFilter = colorFilter
    }

    @Deprecated("Drawable compatibility")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
