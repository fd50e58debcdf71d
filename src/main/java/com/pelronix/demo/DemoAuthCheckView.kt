/*
 * Draws a fixed-size round checkbox. Setting isChecked mirrors the selected state and redraws.
 * onDraw paints a filled circle and a ring inset by half its stroke, plus a white tick when
 * checked.
 */
package com.pelronix.demo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class DemoAuthCheckView(
    context: Context,
    private val size: Int,
    private val inputColor: Int,
    private val emptyBorder: Int,
    private val checkedColor: Int,
) : View(context) {
    /**
     * isSelected follows isChecked, so selector drawables and selected-state queries match the
     * drawn state.
     */
    var isChecked = false
        set(value) {
            field = value
            isSelected = value
            invalidate()
        }

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * The parent's measure specs are ignored; the view is always size by size pixels.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = if (isChecked) checkedColor else inputColor
        canvas.drawRoundRect(0f, 0f, size.toFloat(), size.toFloat(), size / 2f, size / 2f, paint)
        paint.style = Paint.Style.STROKE
        // The stroke scales with size but never drops below 1px; for example, size 28 gives a 2px
        // ring.
        paint.strokeWidth = (size / 14f).coerceAtLeast(1f)
        paint.color = if (isChecked) checkedColor else emptyBorder
        // Insetting by half the stroke keeps the ring's outer edge inside the view bounds.
        canvas.drawRoundRect(
            paint.strokeWidth / 2f,
            paint.strokeWidth / 2f,
            size - paint.strokeWidth / 2f,
            size - paint.strokeWidth / 2f,
            size / 2f,
            size / 2f,
            paint,
        )
        if (isChecked) {
            paint.color = Color.WHITE
            paint.strokeWidth = (size / 14f * 1.8f).coerceAtLeast(1f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            val path = Path()
            // Tick points are fractions of size; for size 28 they are (6.72,14), (12.04,19.88) and
            // (22.12,7).
            path.moveTo(size * .24f, size * .50f)
            path.lineTo(size * .43f, size * .71f)
            path.lineTo(size * .79f, size * .25f)
            canvas.drawPath(path, paint)
        }
    }
}
