/*
 * Draws small line icons for settings rows as a Drawable, choosing a shape by a kind string each
 * time it draws. Shapes are written in a 24 by 24 unit grid, then scaled to the requested pixel
 * size and centered in the drawable's bounds. One stroked Paint is shared by all shapes; branches
 * that need fills switch its style and set it back before they end, and alpha and color filter
 * calls change that same paint.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * kind picks the shape and size is the icon edge in pixels; any kind not matched below falls to a
 * circled plus. No intrinsic size is declared, so the hosting view's bounds set the drawing area.
 */
internal class PelroNixSettingsIcon(private val kind: String, color: Int, private val size: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        // The stroke width is in grid units and scales with the canvas, so at size 21px the scale
        // is 0.875 and lines are about 1.49px wide.
        strokeWidth = 1.7f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // save and restore wrap the transforms, so the caller gets the canvas back unchanged.
        canvas.save()
        // Shifts the origin so a size-by-size square sits at the center of bounds; for bounds 66px
        // wide and size 57, x moves by 33 - 28.5 = 4.5.
        canvas.translate(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f)
        // Maps the 24-unit grid onto size pixels, so every coordinate below is in grid units.
        canvas.scale(size / 24f, size / 24f)
        when (kind) {
            "dark_mode" -> {
                val path = Path().apply {
                    moveTo(18.5f, 15.7f)
                    cubicTo(16.8f, 18.2f, 13.6f, 19.3f, 10.6f, 18.3f)
                    cubicTo(6.4f, 16.9f, 4.1f, 12.5f, 5.5f, 8.4f)
                    cubicTo(6.3f, 6.1f, 8.1f, 4.5f, 10.3f, 3.7f)
                    cubicTo(9.7f, 6.3f, 10.6f, 9.1f, 12.7f, 11.2f)
                    cubicTo(14.3f, 12.9f, 16.3f, 14.1f, 18.5f, 15.7f)
                }
                canvas.drawPath(path, paint)
            }
            "language" -> {
                // Globe made of an outer circle, a narrow oval as a meridian, the equator, and an
                // arc starting at 180 degrees that sweeps 180 more across the top.
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawOval(8f, 3f, 16f, 21f, paint)
                canvas.drawLine(3f, 12f, 21f, 12f, paint)
                canvas.drawArc(4.5f, 7f, 19.5f, 17f, 180f, 180f, false, paint)
            }
            "font_size" -> {
                // Style and text size are changed on the shared paint and set back afterwards, so
                // later draws still see STROKE. The first "A" is drawn at text size 24 on every
                // draw.
                paint.style = Paint.Style.FILL
                paint.textSize = 24f
                canvas.drawText("A", 2f, 17f, paint)
                paint.textSize = 8f
                canvas.drawText("A", 14f, 17f, paint)
                paint.textSize = 24f
                paint.style = Paint.Style.STROKE
            }
            "privacy" -> {
                val path = Path().apply {
                    moveTo(12f, 3f)
                    lineTo(19f, 6f)
                    lineTo(18f, 13.5f)
                    cubicTo(17.5f, 17.2f, 15f, 19.6f, 12f, 21f)
                    cubicTo(9f, 19.6f, 6.5f, 17.2f, 6f, 13.5f)
                    lineTo(5f, 6f)
                    close()
                }
                canvas.drawPath(path, paint)
            }
            "feedback" -> {
                // A speech box whose tail path runs from 8,17 down to 7,21 and back up to 12,17
                // without closing, plus one line of text.
                canvas.drawRoundRect(3f, 4f, 21f, 17f, 3f, 3f, paint)
                val path = Path().apply {
                    moveTo(8f, 17f)
                    lineTo(7f, 21f)
                    lineTo(12f, 17f)
                }
                canvas.drawPath(path, paint)
                canvas.drawLine(8f, 10.5f, 16f, 10.5f, paint)
            }
            "add" -> {
                canvas.drawLine(12f, 4f, 12f, 20f, paint)
                canvas.drawLine(4f, 12f, 20f, 12f, paint)
            }
            "about" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                // Fill is on only for the dot and the bar of the i, then set back to stroke so
                // later draws stay outlined.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(12f, 8f, 1f, paint)
                canvas.drawRoundRect(11f, 11f, 13f, 17f, 1f, 1f, paint)
                paint.style = Paint.Style.STROKE
            }
            "phone" -> {
                val path = Path().apply {
                    moveTo(6.6f, 10.8f)
                    cubicTo(8.0f, 13.6f, 10.4f, 16.0f, 13.2f, 17.4f)
                    lineTo(15.4f, 15.2f)
                    quadTo(15.8f, 14.8f, 16.4f, 15.0f)
                    quadTo(18.2f, 15.6f, 20.0f, 15.6f)
                    quadTo(21.0f, 15.6f, 21.0f, 16.6f)
                    lineTo(21.0f, 20.0f)
                    quadTo(21.0f, 21.0f, 20.0f, 21.0f)
                    cubicTo(10.6f, 21.0f, 3.0f, 13.4f, 3.0f, 4.0f)
                    quadTo(3.0f, 3.0f, 4.0f, 3.0f)
                    lineTo(7.4f, 3.0f)
                    quadTo(8.4f, 3.0f, 8.4f, 4.0f)
                    quadTo(8.4f, 5.8f, 9.0f, 7.6f)
                    quadTo(9.2f, 8.2f, 8.8f, 8.6f)
                    close()
                }
                canvas.drawPath(path, paint)
            }
            "notification" -> {
                // A bell body closed along its base at y 17, with a separate clapper line below
                // it.
                val path = Path().apply {
                    moveTo(5f, 17f)
                    lineTo(7f, 14f)
                    lineTo(7f, 10f)
                    cubicTo(7f, 6.8f, 9f, 4.5f, 12f, 4.5f)
                    cubicTo(15f, 4.5f, 17f, 6.8f, 17f, 10f)
                    lineTo(17f, 14f)
                    lineTo(19f, 17f)
                    close()
                }
                canvas.drawPath(path, paint)
                canvas.drawLine(9.5f, 20f, 14.5f, 20f, paint)
            }
            "chevron" -> {
                // Two strokes meet at 16,12 to form a chevron pointing right.
                canvas.drawLine(9f, 5f, 16f, 12f, paint)
                canvas.drawLine(16f, 12f, 9f, 19f, paint)
            }
            "account_security" -> {
                // Head and shoulders of a person, with a rounded box holding an X at the lower
                // right.
                canvas.drawCircle(9f, 8f, 3.3f, paint)
                canvas.drawPath(Path().apply {
                    moveTo(3.5f, 19f)
                    cubicTo(3.5f, 15.6f, 6f, 13.5f, 9f, 13.5f)
                    cubicTo(11.1f, 13.5f, 13f, 14.5f, 14f, 16f)
                }, paint)
                canvas.drawRoundRect(13f, 12f, 21f, 20f, 1.8f, 1.8f, paint)
                canvas.drawLine(15.5f, 15.5f, 18.5f, 18.5f, paint)
                canvas.drawLine(18.5f, 15.5f, 15.5f, 18.5f, paint)
            }
            else -> {
                // Fallback for any other kind: a circle of radius 8 crossed by a plus.
                canvas.drawCircle(12f, 12f, 8f, paint)
                canvas.drawLine(12f, 8f, 12f, 16f, paint)
                canvas.drawLine(8f, 12f, 16f, 12f, paint)
            }
        }
        canvas.restore()
    }

    /**
     * Alpha and color filter act on the shared paint, so they apply to every later draw of this
     * icon.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Reported as translucent, so the framework never treats the drawn area as opaque.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
