/*
 * Draws a fixed five-bar sound-wave icon for voice messages, sized to whatever bounds it is given.
 * The bar color is white for the sender's own messages and the holder's theme text color
 * otherwise. Alpha and color filter changes go straight to the shared paint.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class WaveDrawable(private val own: Boolean, private val holder: PelroNixRichMessageView) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (own) Color.WHITE else holder.theme.text
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Bars are defined in a 24×24 unit grid and stretched to the bounds, so a 20 dp box scales
        // every unit by 20/24.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        // Each triple is a bar's left x and its top and bottom; every bar is 2 units wide, and the
        // heights are symmetric around y = 12, tallest in the middle (18 units).
        listOf(Triple(3f, 10f, 14f), Triple(7f, 6f, 18f), Triple(11f, 3f, 21f), Triple(15f, 8f, 16f), Triple(19f, 10f, 14f)).forEach { (x, top, bottom) ->
            canvas.drawRect(x, top, x + 2, bottom, paint)
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
