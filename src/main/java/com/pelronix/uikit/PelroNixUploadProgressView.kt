/*
 * Draws upload progress from one clamped fraction: `update` stores it, refreshes the spoken
 * description and invalidates, and `onDraw` paints a faint full ring, a white arc for the done
 * part, and the percentage in the middle.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * The ring and percentage drawn over a media bubble while its upload runs.
 */
internal class PelroNixUploadProgressView(context: Context) : View(context) {
    private var fraction = 0.0
    private val density = resources.displayMetrics.density
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3 * density }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 11 * density }
    private val oval = RectF()

    /** Takes 0..1; values outside are clamped. */
    fun update(value: Double) {
        fraction = value.coerceIn(0.0, 1.0)
        contentDescription = "上传中 ${percent()}%"
        invalidate()
    }

    /**
     * Truncates, so 0.999 shows 99% and only exactly 1.0 shows 100%.
     */
    private fun percent() = (fraction * 100).toInt()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = ring.strokeWidth
        // The stroke is centred on the path, so an inset of one whole stroke width keeps it inside
        // the view: a 48×40 view at density 2 has stroke 6 and radius 14.
        val radius = min(width, height) / 2f - inset
        oval.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        ring.color = 0x66FFFFFF
        canvas.drawOval(oval, ring)
        ring.color = Color.WHITE
        // The arc starts at 12 o'clock (-90°); 0.25 sweeps 90° clockwise.
        canvas.drawArc(oval, -90f, (360 * fraction).toFloat(), false, ring)
        // Ascent is negative, so subtracting half of ascent plus descent centres the text
        // vertically.
        canvas.drawText("${percent()}%", width / 2f, height / 2f - (label.ascent() + label.descent()) / 2f, label)
    }
}
