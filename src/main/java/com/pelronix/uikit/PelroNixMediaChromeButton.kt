/*
 * Draws a round, semi-transparent media control button entirely on the canvas, showing one of four
 * line icons or a loading arc. Changing icon or loading invalidates the view. drawableStateChanged
 * also forces a redraw, so pressed and enabled changes appear straight away. All icon geometry is
 * in dp multiplied by density, centred on the view.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

internal class PelroNixMediaChromeButton(
    context: Context,
    icon: PelroNixMediaChromeIcon,
) : View(context) {
    /**
     * The setter invalidates the view so the new icon is drawn on the next frame.
     */
    var icon: PelroNixMediaChromeIcon = icon
        set(value) {
            field = value
            invalidate()
        }

    /**
     * While true, onDraw draws the arc and returns before drawing any icon.
     */
    var loading: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One Path is reused across draws. Each icon branch resets it before adding its own segments.
     */
    private val path = Path()

    init {
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        isClickable = true
        isFocusable = true
    }

    /**
     * onDraw reads isPressed and isEnabled directly, so without this redraw the pressed tint and
     * disabled dimming would lag behind the real state.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val center = width / 2f
        val middle = height / 2f
        paint.style = Paint.Style.FILL
        paint.color = if (isPressed) 0x99000000.toInt() else 0x73000000
        // The circle's diameter is the smaller of width and height, so a non-square view still
        // gets a centred circle.
        canvas.drawCircle(center, middle, min(width, height) / 2f, paint)

        // Full white when enabled, translucent white when disabled.
        paint.color = if (isEnabled) 0xFFFFFFFF.toInt() else 0x99FFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        // Style and stroke width are set again on every draw, which undoes the changes made by the
        // PLAY and PAUSE branches on the previous frame.
        paint.strokeWidth = density * 2.4f
        if (loading) {
            val radius = density * 10f
            // A 250° sweep starting at -80° leaves a 110° gap in a 10dp-radius ring.
            canvas.drawArc(
                RectF(center - radius, middle - radius, center + radius, middle + radius),
                -80f,
                250f,
                false,
                paint,
            )
            return
        }
        when (icon) {
            PelroNixMediaChromeIcon.BACK -> {
                path.reset()
                // A left-pointing chevron 16dp tall with its tip 4dp left of centre.
                path.moveTo(center + density * 4f, middle - density * 8f)
                path.lineTo(center - density * 4f, middle)
                path.lineTo(center + density * 4f, middle + density * 8f)
                canvas.drawPath(path, paint)
            }
            PelroNixMediaChromeIcon.DOWNLOAD -> {
                // The shaft runs from 8dp above centre to 5dp below, an arrowhead sits below it,
                // and a 16dp base line lies 10dp below centre.
                canvas.drawLine(center, middle - density * 8f, center, middle + density * 5f, paint)
                path.reset()
                path.moveTo(center - density * 5f, middle + density)
                path.lineTo(center, middle + density * 6f)
                path.lineTo(center + density * 5f, middle + density)
                canvas.drawPath(path, paint)
                canvas.drawLine(
                    center - density * 8f,
                    middle + density * 10f,
                    center + density * 8f,
                    middle + density * 10f,
                    paint,
                )
            }
            PelroNixMediaChromeIcon.PLAY -> {
                // PLAY is the only filled icon. The triangle is closed so the fill covers it
                // fully.
                paint.style = Paint.Style.FILL
                path.reset()
                path.moveTo(center - density * 5f, middle - density * 9f)
                path.lineTo(center + density * 9f, middle)
                path.lineTo(center - density * 5f, middle + density * 9f)
                path.close()
                canvas.drawPath(path, paint)
            }
            PelroNixMediaChromeIcon.PAUSE -> {
                // The pause bars use a thicker 4dp stroke, spaced 8dp apart.
                paint.strokeWidth = density * 4f
                canvas.drawLine(
                    center - density * 4f,
                    middle - density * 8f,
                    center - density * 4f,
                    middle + density * 8f,
                    paint,
                )
                canvas.drawLine(
                    center + density * 4f,
                    middle - density * 8f,
                    center + density * 4f,
                    middle + density * 8f,
                    paint,
                )
            }
        }
    }
}
