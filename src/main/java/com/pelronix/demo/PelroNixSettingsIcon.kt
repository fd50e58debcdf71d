/*
 * Draws thin line icons for the settings rows, picking shapes by exact match on kind and falling
 * back to a circled plus for any other string. Shapes are written on a 24-unit grid. draw centres
 * a size-by-size square in the bounds and scales the grid into it, so the icon keeps its pixel
 * size whatever bounds it gets. One stroke paint, set up at construction, serves every shape, and
 * alpha and colour filter changes go straight onto it.
 */
package com.pelronix.demo

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class PelroNixSettingsIcon(
    private val kind: String,
    color: Int,
    private val size: Float,
) : Drawable() {
    /**
     * Stroke width is in grid units, so it scales with the icon: at size 42px the scale is 1.75
     * and the line is about 2.98px wide.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = 1.7f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // The save and the matching restore keep the translate and scale from reaching anything
        // drawn on this canvas after the icon.
        canvas.save()
        // Offsets the origin so the size square sits mid-bounds; e.g. a 58px-wide bounds with size
        // 42 gives an x offset of 29 - 21 = 8.
        canvas.translate(
            bounds.exactCenterX() - size / 2f,
            bounds.exactCenterY() - size / 2f,
        )
        // Icon shapes are defined on a 24x24 grid and scaled to the requested size.
        canvas.scale(size / 24f, size / 24f)
        when (kind) {
            "account_security" -> {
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
            "font_size" -> {
                // Text needs fill, so the style is switched here and set back to stroke
                // afterwards. Text size is in grid units too: 24 fills the icon height and 8 gives
                // the small letter.
                paint.style = Paint.Style.FILL
                paint.textSize = 24f
                canvas.drawText("A", 2f, 17f, paint)
                paint.textSize = 8f
                canvas.drawText("A", 14f, 17f, paint)
                paint.textSize = 24f
                paint.style = Paint.Style.STROKE
            }
            "language" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawOval(8f, 3f, 16f, 21f, paint)
                canvas.drawLine(3f, 12f, 21f, 12f, paint)
                // A start angle of 180 and a 180-degree sweep run clockwise from the left edge
                // over the top to the right edge, giving the upper half of the oval.
                canvas.drawArc(4.5f, 7f, 19.5f, 17f, 180f, 180f, false, paint)
            }
            "dark_mode" -> {
                // The last curve ends at the start point (18.5, 15.7), which closes the crescent
                // outline.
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
            "notification" -> {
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
                canvas.drawRoundRect(3f, 4f, 21f, 17f, 3f, 3f, paint)
                canvas.drawPath(Path().apply {
                    moveTo(8f, 17f)
                    lineTo(7f, 21f)
                    lineTo(12f, 17f)
                }, paint)
                canvas.drawLine(8f, 10.5f, 16f, 10.5f, paint)
            }
            "about" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                // The dot and bar are filled, then the style goes back to stroke.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(12f, 8f, 1f, paint)
                canvas.drawRoundRect(11f, 11f, 13f, 17f, 1f, 1f, paint)
                paint.style = Paint.Style.STROKE
            }
            "add" -> {
                canvas.drawLine(12f, 4f, 12f, 20f, paint)
                canvas.drawLine(4f, 12f, 20f, 12f, paint)
            }
            "phone" -> {
                canvas.drawPath(Path().apply {
                    moveTo(6.6f, 10.8f)
                    cubicTo(8f, 13.6f, 10.4f, 16f, 13.2f, 17.4f)
                    lineTo(15.4f, 15.2f)
                    quadTo(15.8f, 14.8f, 16.4f, 15f)
                    quadTo(18.2f, 15.6f, 20f, 15.6f)
                    quadTo(21f, 15.6f, 21f, 16.6f)
                    lineTo(21f, 20f)
                    quadTo(21f, 21f, 20f, 21f)
                    cubicTo(10.6f, 21f, 3f, 13.4f, 3f, 4f)
                    quadTo(3f, 3f, 4f, 3f)
                    lineTo(7.4f, 3f)
                    quadTo(8.4f, 3f, 8.4f, 4f)
                    quadTo(8.4f, 5.8f, 9f, 7.6f)
                    quadTo(9.2f, 8.2f, 8.8f, 8.6f)
                    close()
                }, paint)
            }
            "chevron" -> {
                // Two strokes meeting at (16, 12) form a right-pointing chevron.
                canvas.drawLine(9f, 5f, 16f, 12f, paint)
                canvas.drawLine(16f, 12f, 9f, 19f, paint)
            }
            else -> {
                canvas.drawCircle(12f, 12f, 8f, paint)
                canvas.drawLine(12f, 8f, 12f, 16f, paint)
                canvas.drawLine(8f, 12f, 16f, 12f, paint)
            }
        }
        canvas.restore()
    }

    /**
     * Reported as translucent because the shapes cover only part of the bounds and setAlpha can
     * lower alpha.
     */
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
}
