/*
 * Draws a message's delivery-status icon on a 24-unit grid scaled to the bounds width: a circle
 * while pending or sending, otherwise one check stroke, with a second offset stroke for read
 * messages when the theme shows read status.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.pelronix.sdk.PelroNixMessage

internal class PelroNixChatViewDeliveryStatusDrawable(
    color: Int,
    private val message: PelroNixMessage,
    private val view: PelroNixChatView,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    override fun draw(canvas: Canvas) {
        // Both axes use the width's scale, so bounds 48px wide give s = 2 and the check spans x 6
        // to 38.
        val s = bounds.width() / 24f
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(s, s)
        if (message.status == "pending" || message.status == "sending") {
            // A circle while pending or sending; its radius is 0.35 of the width.
            canvas.drawCircle(12f, 12f, 8.4f, paint)
            // Restore before returning early, or the translate and scale would stay on the canvas.
            canvas.restore()
            return
        }
        val first = Path().apply { moveTo(3f, 12f); lineTo(8f, 17f); lineTo(19f, 6f) }
        canvas.drawPath(first, paint)
        if (message.status == "read" && view.theme.featureVisible("showReadStatus")) {
            val second = Path().apply { moveTo(12f, 17f); lineTo(23f, 6f) }
            canvas.drawPath(second, paint)
        }
        canvas.restore()
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
