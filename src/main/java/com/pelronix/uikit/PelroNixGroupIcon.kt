/*
 * Draws a stroke-only icon chosen by kind: a back arrow, a chevron or an add circle, with any
 * other kind drawn as a chevron. The shape is laid out in a small unit viewport, centred in the
 * bounds and scaled by density, so one unit is one dp. The colour is fixed at construction, and
 * alpha and colour filters are ignored.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class PelroNixGroupIcon(
    private val kind: String,
    private val color: Int,
    private val density: Float,
) : Drawable() {
    override fun draw(canvas: Canvas) {
        // For example, "back" at density 3 covers 33×57 px around the bounds' centre. Unknown
        // kinds use the 22×22 viewport.
        val viewportWidth = if (kind == "back") 11f else if (kind == "chevron") 8f else 22f
        val viewportHeight = if (kind == "back") 19f else if (kind == "chevron") 14f else 22f
        canvas.save()
        canvas.translate(bounds.exactCenterX() - viewportWidth * density / 2f, bounds.exactCenterY() - viewportHeight * density / 2f)
        canvas.scale(density, density)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = this@PelroNixGroupIcon.color
            style = Paint.Style.STROKE
            strokeWidth = if (kind == "back") 1.8f else 1.5f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        if (kind == "add") {
            // 24 × 0.9166667 ≈ 22, so the circle centred at (12, 12) lands near (11, 11), the
            // middle of the 22-unit viewport.
            canvas.scale(0.9166667f, 0.9166667f)
            canvas.drawCircle(12f, 12f, 9f, paint)
            canvas.drawLine(12f, 8.5f, 12f, 15.5f, paint)
            canvas.drawLine(8.5f, 12f, 15.5f, 12f, paint)
        } else {
            val path = Path()
            if (kind == "back") {
                path.moveTo(9.5f, 1.5f); path.lineTo(2f, 9.5f); path.lineTo(9.5f, 17.5f)
            } else {
                path.moveTo(1.5f, 1.5f); path.lineTo(7f, 7f); path.lineTo(1.5f, 12.5f)
            }
            canvas.drawPath(path, paint)
        }
        canvas.restore()
    }
    /**
     * Alpha and colour filters have no effect, so the opacity is reported as translucent.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
