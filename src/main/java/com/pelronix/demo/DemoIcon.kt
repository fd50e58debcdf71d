/*
 * Draws a small set of line icons as a Drawable, choosing the shape by kind and falling back to a
 * person outline for any unrecognized kind. Every shape is written on a 24-by-24 grid, which draw
 * maps onto the current bounds before restoring the canvas. A single paint carries the color,
 * alpha and color filter for all shapes; it strokes by default, and only the bolt switches to
 * fill.
 */
package com.pelronix.demo

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class DemoIcon(private val kind: String, color: Int, private val size: Int) : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    strokeWidth = 1.5f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  /**
   * Both intrinsic dimensions report size, so a host that does not size the drawable gets a square
   * icon.
   */
  override fun getIntrinsicWidth(): Int = size
  override fun getIntrinsicHeight(): Int = size

  override fun draw(canvas: Canvas) {
    canvas.save()
    canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
    // The scale makes the 24-unit coordinates fill the bounds. For 48-pixel bounds each unit is 2
    // pixels, so the 1.5 stroke width renders about 3 pixels wide.
    canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
    // The style is reset on every draw because the bolt branch leaves the shared paint in FILL
    // mode.
    paint.style = Paint.Style.STROKE
    when (kind) {
      "messages" -> canvas.drawPath(Path().apply {
        moveTo(21f, 12f); cubicTo(21f, 16.42f, 17.42f, 20f, 13f, 20f); lineTo(4f, 20f); lineTo(6f, 17f)
        cubicTo(4.75f, 15.62f, 4f, 13.86f, 4f, 12f); cubicTo(4f, 7.58f, 7.58f, 4f, 12f, 4f)
        cubicTo(16.97f, 4f, 21f, 7.58f, 21f, 12f); close()
      }, paint)
      "contacts" -> {
        canvas.drawCircle(9f, 8f, 3.5f, paint)
        canvas.drawPath(Path().apply { moveTo(3f, 20f); cubicTo(3f, 16.7f, 5.7f, 14f, 9f, 14f); cubicTo(12.3f, 14f, 15f, 16.7f, 15f, 20f) }, paint)
        canvas.drawCircle(17f, 9f, 2.5f, paint)
        canvas.drawPath(Path().apply { moveTo(16.5f, 14.3f); cubicTo(19.1f, 14.7f, 21f, 16.9f, 21f, 19.5f) }, paint)
      }
      "qr" -> {
        listOf(3f to 3f, 14f to 3f, 3f to 14f).forEach { (x, y) -> canvas.drawRect(x, y, x + 6f, y + 6f, paint) }
        canvas.drawRect(14f, 14f, 20f, 20f, paint)
      }
      "star" -> canvas.drawPath(Path().apply {
        moveTo(12f, 2f); lineTo(15f, 8f); lineTo(22f, 9f); lineTo(17f, 14f); lineTo(18f, 21f); lineTo(12f, 18f); lineTo(6f, 21f); lineTo(7f, 14f); lineTo(2f, 9f); lineTo(9f, 8f); close()
      }, paint)
      "eye" -> {
        canvas.drawPath(Path().apply { moveTo(2f, 12f); cubicTo(2f, 12f, 5.5f, 5f, 12f, 5f); cubicTo(18.5f, 5f, 22f, 12f, 22f, 12f); cubicTo(22f, 12f, 18.5f, 19f, 12f, 19f); cubicTo(5.5f, 19f, 2f, 12f, 2f, 12f); close() }, paint)
        canvas.drawCircle(12f, 12f, 3f, paint)
      }
      "eye-off" -> canvas.drawPath(Path().apply {
        // Each moveTo starts a separate stroke, so one path holds the slash and two open arcs.
        moveTo(3f, 3f); lineTo(21f, 21f)
        moveTo(10.6f, 5.1f); cubicTo(11.05f, 5.03f, 11.52f, 5f, 12f, 5f); cubicTo(18.5f, 5f, 22f, 12f, 22f, 12f)
        cubicTo(21.25f, 13.48f, 20.25f, 14.8f, 19.05f, 15.9f)
        moveTo(6.2f, 6.2f); cubicTo(4.35f, 7.55f, 3f, 9.45f, 2f, 12f); cubicTo(2f, 12f, 5.5f, 19f, 12f, 19f)
        cubicTo(13.35f, 19f, 14.58f, 18.7f, 15.7f, 18.2f)
      }, paint)
      "gear" -> {
        canvas.drawCircle(12f, 12f, 7f, paint); canvas.drawCircle(12f, 12f, 3f, paint)
        // Draws eight short ticks above the center, each rotated by a further 45 degrees. Save and
        // restore stop the rotations from accumulating.
        repeat(8) { canvas.save(); canvas.rotate(it * 45f, 12f, 12f); canvas.drawLine(12f, 2f, 12f, 5f, paint); canvas.restore() }
      }
      "bolt" -> {
        paint.style = Paint.Style.FILL
        canvas.drawPath(Path().apply { moveTo(13f, 2f); lineTo(4.5f, 13.5f); lineTo(11f, 13.5f); lineTo(9.5f, 22f); lineTo(19f, 10f); lineTo(12.5f, 10f); close() }, paint)
      }
      "back" -> canvas.drawPath(Path().apply { moveTo(15f, 4f); lineTo(7f, 12f); lineTo(15f, 20f) }, paint)
      else -> {
        canvas.drawCircle(12f, 8f, 4f, paint)
        canvas.drawPath(Path().apply { moveTo(4f, 21f); cubicTo(4f, 17f, 7.6f, 14f, 12f, 14f); cubicTo(16.4f, 14f, 20f, 17f, 20f, 21f) }, paint)
      }
    }
    // Undoes the translate and scale so the caller's canvas state is unchanged.
    canvas.restore()
  }

  override fun setAlpha(alpha: Int) { paint.alpha = alpha }
  override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
  /**
   * Reported as translucent because the strokes leave most of the bounds transparent.
   */
  @Deprecated("Drawable compatibility")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
