/*
 * Draws a bar 2 dp tall across the bottom of the bounds, over a transparent fill, inset 12 dp on
 * each side; density turns those dp values into pixels.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable

internal class TabUnderlineDrawable(
    private val color: Int,
    private val density: Float,
) : ColorDrawable(Color.TRANSPARENT) {
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // A transparent color skips the bar entirely.
        if (color == Color.TRANSPARENT) return
        val paint = Paint().apply { this.color = this@TabUnderlineDrawable.color }
        canvas.drawRect(
            bounds.left + 12f * density,
            bounds.bottom - 2f * density,
            bounds.right - 12f * density,
            bounds.bottom.toFloat(),
            paint,
        )
    }
}
