/*
 * Draws a round selection marker: a filled circle with a border, plus a white tick when selected.
 * The marker sits at the left of its bounds and is pushed down by topInset.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class PelroNixSelectionIcon(
    private val selected: Boolean,
    private val primary: Int,
    private val surface: Int,
    private val tertiary: Int,
    private val diameter: Float,
    private val topInset: Float
) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f }
    private val check = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // The circle's size is the smallest of diameter, the bounds width and the height left
        // after topInset, and never negative; for example, diameter 24 in 20 by 30 bounds with
        // topInset 4 gives 20.
        val scale = minOf(diameter, minOf(bounds.width().toFloat(), bounds.height() - topInset)).coerceAtLeast(0f)
        val left = bounds.left.toFloat(); val top = bounds.top + topInset
        val cx = left + scale / 2f; val cy = top + scale / 2f
        fill.color = if (selected) primary else surface
        // Setting a colour resets alpha, so the alpha last passed to setAlpha, still held by the
        // tick paint, is multiplied in here; an opaque colour after setAlpha(128) draws at 128.
        fill.alpha = fill.alpha * check.alpha / 255
        border.color = if (selected) primary else tertiary
        border.alpha = border.alpha * check.alpha / 255
        // Insetting by half the stroke width keeps the border inside the circle's square.
        canvas.drawCircle(cx, cy, scale / 2f - border.strokeWidth / 2f, fill)
        canvas.drawCircle(cx, cy, scale / 2f - border.strokeWidth / 2f, border)
        if (selected) {
            val mark = Path().apply {
                moveTo(left + 0.27f * scale, top + 0.51f * scale)
                lineTo(left + 0.44f * scale, top + 0.68f * scale)
                lineTo(left + 0.76f * scale, top + 0.35f * scale)
            }
            canvas.drawPath(mark, check)
        }
    }
    override fun setAlpha(alpha: Int) { fill.alpha = alpha; border.alpha = alpha; check.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { fill.colorFilter = colorFilter; border.colorFilter = colorFilter; check.colorFilter = colorFilter }
    @Deprecated("Deprecated in Android") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
