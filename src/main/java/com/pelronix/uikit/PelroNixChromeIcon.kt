/*
 * Draws one of a fixed set of named line icons as an Android Drawable, each glyph laid out on a 24
 * by 24 unit grid. Each draw saves the canvas and moves the grid so it sits centred in the bounds.
 * It then scales the grid so 24 units span size pixels, picks the glyph by exact string match on
 * kind, and restores the canvas. Two paints are shared by every draw: the coloured one has its
 * style and stroke width changed while drawing, and the white one is used only for the check mark.
 * Alpha and colour filter calls reach only the coloured paint.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * kind is matched case-sensitively against the string literals in draw, and anything else falls
 * back to a plus sign. size is the icon's edge in pixels and does not depend on the bounds, so a
 * size larger than the bounds draws past them with no clipping.
 */
class PelroNixChromeIcon(private val kind: String, color: Int, private val size: Float) : Drawable() {
    /**
     * Stroke width is in grid units, not pixels, because draw scales the canvas before stroking:
     * at size 48 the scale is 2, so 1.8 units become 3.6 pixels. draw changes style and width on
     * this object, so these starting values are not what every glyph sees.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = 1.8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Strokes the hook over the filled disc of check_circle; its colour stays white and setAlpha
     * and setColorFilter leave it untouched.
     */
    private val inversePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        strokeWidth = 2.2f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Restoring to this count undoes the translate and scale, so the caller's canvas is left
        // as it was.
        val count = canvas.save()
        // Example: bounds 0,0,100,100 and size 48 shift both axes by 50 - 24 = 26; after the scale
        // of 2 below, grid point 12,12 lands at 26 + 24 = 50, the bounds' centre.
        canvas.translate(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2)
        canvas.scale(size / 24f, size / 24f)
        // These outline glyphs use a thinner stroke than the default.
        paint.style = Paint.Style.STROKE
        // The width is never set back to 1.8 here, and since kind is a val, every draw of one
        // instance takes the same branch with the same width.
        if (kind in setOf("gallery", "camera", "file", "contact_card", "location", "new_friend", "groups", "star", "blocked", "search", "chevron", "notification_off")) paint.strokeWidth = 1.5f
        when (kind) {
            "search" -> {
                // Lens of radius 7 at 11,11; its rim on the diagonal is near 11 + 7 / √2 ≈ 15.95,
                // so the handle starts just outside it.
                canvas.drawCircle(11f, 11f, 7f, paint)
                canvas.drawLine(16.5f, 16.5f, 20f, 20f, paint)
            }
            "back" -> {
                canvas.drawLine(15f, 4f, 7f, 12f, paint)
                canvas.drawLine(7f, 12f, 15f, 20f, paint)
            }
            "more" -> {
                paint.style = Paint.Style.FILL
                // Three filled dots on y = 12, eight units apart.
                listOf(4f, 12f, 20f).forEach { canvas.drawCircle(it, 12f, 1.8f, paint) }
            }
            "scan" -> {
                // Each moveTo opens a new unclosed subpath, so the four corner brackets and the
                // middle bar stay separate strokes within one drawPath call.
                val path = Path().apply {
                    moveTo(8f, 3f); lineTo(3f, 3f); lineTo(3f, 8f)
                    moveTo(16f, 3f); lineTo(21f, 3f); lineTo(21f, 8f)
                    moveTo(3f, 16f); lineTo(3f, 21f); lineTo(8f, 21f)
                    moveTo(21f, 16f); lineTo(21f, 21f); lineTo(16f, 21f)
                    moveTo(5f, 12f); lineTo(19f, 12f)
                }
                canvas.drawPath(path, paint)
            }
            "send" -> {
                val path = Path().apply {
                    // close() joins 3,10 back to the tip at 21,3 to finish the outline; the second
                    // subpath adds the inner line from 10,14 to the tip.
                    moveTo(21f, 3f); lineTo(14f, 21f); lineTo(10f, 14f); lineTo(3f, 10f); close()
                    moveTo(10f, 14f); lineTo(21f, 3f)
                }
                canvas.drawPath(path, paint)
            }
            "star" -> {
                canvas.drawPath(
                    Path().apply {
                        moveTo(12f, 3.5f)
                        lineTo(14.5f, 8.6f)
                        lineTo(20.1f, 9.4f)
                        lineTo(16.1f, 13.4f)
                        lineTo(17.1f, 19f)
                        lineTo(12f, 16.3f)
                        lineTo(6.9f, 19f)
                        lineTo(7.9f, 13.4f)
                        lineTo(3.9f, 9.4f)
                        lineTo(9.5f, 8.6f)
                        close()
                    },
                    paint,
                )
            }
            "clock" -> {
                // Hands run from the centre straight up 5 units and out toward 16,14.
                canvas.drawCircle(12f, 12f, 9f, paint); canvas.drawLine(12f, 7f, 12f, 12f, paint); canvas.drawLine(12f, 12f, 16f, 14f, paint)
            }
            "close" -> {
                canvas.drawLine(5f, 5f, 19f, 19f, paint); canvas.drawLine(19f, 5f, 5f, 19f, paint)
            }
            "emoji" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawCircle(9f, 10f, 0.7f, paint)
                canvas.drawCircle(15f, 10f, 0.7f, paint)
                // Android measures arc angles clockwise from the positive x axis with y pointing
                // down, so starting at 10° and sweeping 160° traces the lower part of the oval, a
                // downward-bowing curve under the eyes; useCenter false keeps it an open stroke.
                canvas.drawArc(8f, 10f, 16f, 17f, 10f, 160f, false, paint)
            }
            "heart" -> {
                val path = Path().apply {
                    moveTo(12f, 20f); cubicTo(4f, 15f, 5f, 7f, 9f, 7f); cubicTo(11f, 7f, 12f, 9f, 12f, 10f); cubicTo(12f, 9f, 13f, 7f, 15f, 7f); cubicTo(19f, 7f, 20f, 15f, 12f, 20f)
                }
                canvas.drawPath(path, paint)
            }
            "list" -> {
                listOf(7f, 12f, 17f).forEach {
                    // A stroked circle of radius 0.7 under a 1.8 or 1.5 stroke leaves no inner
                    // hole, so each reads as a solid dot.
                    canvas.drawCircle(5f, it, 0.7f, paint)
                    canvas.drawLine(8f, it, 19f, it, paint)
                }
            }
            "merge" -> {
                listOf(6f, 12f, 18f).forEach {
                    // Style flips to FILL for each dot and back to STROKE for its line, so the
                    // loop ends with the paint stroking.
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(3.5f, it, 0.7f, paint)
                    paint.style = Paint.Style.STROKE
                    canvas.drawLine(8f, it, 21f, it, paint)
                }
            }
            "file" -> {
                val folded = Path().apply {
                    // The outline runs from 14,3 round the corners to 18,8, and close() draws the
                    // diagonal from 18,8 back to 14,3 as the cut corner; the next subpath adds the
                    // fold's two inner sides.
                    moveTo(14f, 3f); lineTo(7f, 3f); quadTo(6f, 3f, 6f, 4f); lineTo(6f, 20f)
                    quadTo(6f, 21f, 7f, 21f); lineTo(17f, 21f); quadTo(18f, 21f, 18f, 20f); lineTo(18f, 8f); close()
                    moveTo(14f, 3f); lineTo(14f, 8f); lineTo(18f, 8f)
                    moveTo(9f, 13f); lineTo(15f, 13f); moveTo(9f, 17f); lineTo(15f, 17f)
                }
                canvas.drawPath(folded, paint)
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
            "video" -> {
                // Rounded body on the left, then an open four-point path on its right edge
                // widening from 4 units tall at x 16 to 12 at x 21.
                canvas.drawRoundRect(3f, 5f, 16f, 19f, 2f, 2f, paint)
                canvas.drawPath(Path().apply { moveTo(16f, 10f); lineTo(21f, 6f); lineTo(21f, 18f); lineTo(16f, 14f) }, paint)
            }
            "gallery" -> {
                canvas.drawRoundRect(3f, 4f, 21f, 20f, 2f, 2f, paint)
                canvas.drawCircle(9f, 10f, 2f, paint)
                canvas.drawPath(Path().apply { moveTo(3f, 17f); lineTo(8f, 13f); lineTo(12f, 16f); lineTo(16f, 13f); lineTo(21f, 17f) }, paint)
            }
            "camera" -> {
                canvas.drawRoundRect(3f, 6f, 21f, 20f, 2f, 2f, paint)
                canvas.drawCircle(12f, 13f, 4f, paint)
                canvas.drawPath(Path().apply { moveTo(8f, 6f); lineTo(9.5f, 3.5f); lineTo(14.5f, 3.5f); lineTo(16f, 6f) }, paint)
            }
            "contact_card" -> {
                canvas.drawRoundRect(3f, 5f, 21f, 19f, 2f, 2f, paint)
                canvas.drawCircle(9f, 11f, 2f, paint)
                canvas.drawPath(Path().apply { moveTo(6f, 16f); cubicTo(6.6f, 14.6f, 7.7f, 14f, 9f, 14f); cubicTo(10.3f, 14f, 11.4f, 14.6f, 12f, 16f); moveTo(15f, 9f); lineTo(19f, 9f); moveTo(15f, 13f); lineTo(19f, 13f) }, paint)
            }
            "location" -> {
                // Four cubics trace a circle of radius 7 centred at 12,10 down to a point at
                // 12,21; 3.87 (19 - 15.87 style offsets) is about 0.55 of the radius, the usual
                // cubic approximation of a quarter circle.
                canvas.drawPath(Path().apply { moveTo(12f, 21f); cubicTo(12f, 21f, 19f, 15.4f, 19f, 10f); cubicTo(19f, 6.13f, 15.87f, 3f, 12f, 3f); cubicTo(8.13f, 3f, 5f, 6.13f, 5f, 10f); cubicTo(5f, 15.4f, 12f, 21f, 12f, 21f); close() }, paint)
                canvas.drawCircle(12f, 10f, 2.5f, paint)
            }
            "blocked" -> {
                canvas.drawCircle(12f, 12f, 8.5f, paint); canvas.drawLine(6f, 6f, 18f, 18f, paint)
            }
            "delete" -> {
                // Subpaths in order: top bar, handle with rounded corners, body narrowing from
                // 6..18 at the top to 7..17 at the bottom, and two vertical slats.
                val path = Path().apply {
                    moveTo(4f, 7f); lineTo(20f, 7f)
                    moveTo(9f, 7f); lineTo(9f, 5f); quadTo(9f, 4f, 10f, 4f); lineTo(14f, 4f); quadTo(15f, 4f, 15f, 5f); lineTo(15f, 7f)
                    moveTo(6f, 7f); lineTo(7f, 20f); quadTo(7.1f, 21f, 8f, 21f); lineTo(16f, 21f); quadTo(16.9f, 21f, 17f, 20f); lineTo(18f, 7f)
                    moveTo(10f, 11f); lineTo(10f, 17f)
                    moveTo(14f, 11f); lineTo(14f, 17f)
                }
                canvas.drawPath(path, paint)
            }
            "groups" -> {
                canvas.drawCircle(9f, 8f, 3f, paint)
                canvas.drawCircle(16.5f, 9f, 2.5f, paint)
                val path = Path().apply {
                    moveTo(3.5f, 19f); cubicTo(3.5f, 16f, 6f, 13.5f, 9f, 13.5f); cubicTo(12f, 13.5f, 14.5f, 16f, 14.5f, 19f)
                    moveTo(15.8f, 13.7f); cubicTo(18.5f, 14f, 20.5f, 16.2f, 20.5f, 19f)
                }
                canvas.drawPath(path, paint)
            }
            "sun" -> {
                canvas.drawCircle(12f, 12f, 4f, paint)
                // Each entry is a start and end point pair destructured in forEach; every ray runs
                // from 10 to 7 units off the centre along one axis.
                listOf(
                    (12f to 2f) to (12f to 5f),
                    (12f to 19f) to (12f to 22f),
                    (2f to 12f) to (5f to 12f),
                    (19f to 12f) to (22f to 12f),
                ).forEach { (start, end) ->
                    canvas.drawLine(start.first, start.second, end.first, end.second, paint)
                }
            }
            "new_friend" -> {
                canvas.drawCircle(12f, 8f, 3.5f, paint)
                canvas.drawPath(Path().apply { moveTo(5f, 20f); cubicTo(5f, 16.7f, 8.1f, 14f, 12f, 14f); cubicTo(15.9f, 14f, 19f, 16.7f, 19f, 20f) }, paint)
                // These two lines form a small plus sign centred at 18,7, clear of the head
                // circle.
                canvas.drawLine(18f, 5f, 18f, 9f, paint)
                canvas.drawLine(16f, 7f, 20f, 7f, paint)
            }
            "chevron" -> {
                canvas.drawLine(9f, 5f, 16f, 12f, paint); canvas.drawLine(16f, 12f, 9f, 19f, paint)
            }
            "cancel_circle" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawLine(8.5f, 8.5f, 15.5f, 15.5f, paint)
                canvas.drawLine(15.5f, 8.5f, 8.5f, 15.5f, paint)
            }
            "refresh" -> {
                // Starting at 40° and sweeping 280° leaves an 80° gap on the right side between
                // 320° and 40°; the two lines form an arrowhead corner at 19,9 near the arc's end
                // at 320°.
                canvas.drawArc(4f, 4f, 20f, 20f, 40f, 280f, false, paint)
                canvas.drawLine(19f, 3f, 19f, 9f, paint)
                canvas.drawLine(19f, 9f, 13f, 9f, paint)
            }
            "microphone" -> {
                canvas.drawRoundRect(9f, 2f, 15f, 15f, 3f, 3f, paint)
                // 0° to 180° is the lower half of this oval, so the curve cups the capsule from
                // below before the stem and base lines.
                canvas.drawArc(6f, 7f, 18f, 19f, 0f, 180f, false, paint)
                canvas.drawLine(12f, 19f, 12f, 22f, paint)
                canvas.drawLine(8f, 22f, 16f, 22f, paint)
            }
            "download" -> {
                canvas.drawLine(12f, 3f, 12f, 16f, paint)
                canvas.drawLine(7f, 11f, 12f, 16f, paint)
                canvas.drawLine(17f, 11f, 12f, 16f, paint)
                canvas.drawPath(Path().apply { moveTo(4f, 18f); lineTo(4f, 21f); lineTo(20f, 21f); lineTo(20f, 18f) }, paint)
            }
            "add_circle" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawLine(12f, 7f, 12f, 17f, paint)
                canvas.drawLine(7f, 12f, 17f, 12f, paint)
            }
            "notification_off" -> {
                val bell = Path().apply {
                    // Bell body, clapper curve and a diagonal line from 4,4 to 20,20 all go in
                    // this one path.
                    moveTo(18f, 8f); cubicTo(18f, 4f, 15f, 2f, 12f, 2f); cubicTo(9f, 2f, 6f, 4f, 6f, 8f)
                    cubicTo(6f, 15f, 3f, 16f, 3f, 16f); lineTo(21f, 16f); cubicTo(21f, 16f, 18f, 15f, 18f, 8f)
                    moveTo(10f, 20f); cubicTo(11f, 22.2f, 13f, 22.2f, 14f, 20f)
                    moveTo(4f, 4f); lineTo(20f, 20f)
                }
                canvas.drawPath(bell, paint)
                val arc = Path().apply {
                    // Separate curve bending round 12,12 through 9,12 and 12,15; both its end
                    // points lie on the diagonal y = x drawn above.
                    moveTo(9.9f, 9.9f); cubicTo(9.35f, 10.45f, 9f, 11.2f, 9f, 12f)
                    cubicTo(9f, 13.65f, 10.35f, 15f, 12f, 15f); cubicTo(12.8f, 15f, 13.55f, 14.65f, 14.1f, 14.1f)
                }
                canvas.drawPath(arc, paint)
            }
            // Solid person glyph
            "person" -> {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(12f, 8f, 4f, paint)
                // With useCenter true and a 180° sweep from 180°, the oval 4..20 by 14..26 gives
                // its upper half, a filled dome from y 14 down to 20 under the head.
                canvas.drawArc(4f, 14f, 20f, 26f, 180f, 180f, true, paint)
            }
            // Filled circle with a white check mark
            "check_circle" -> {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(12f, 12f, 10f, paint)
                val hook = Path().apply { moveTo(7.5f, 12f); lineTo(10.5f, 15f); lineTo(16.8f, 8.7f) }
                // The white hook is drawn after the disc so it sits on top of it.
                canvas.drawPath(hook, inversePaint)
            }
            "forward" -> {
                // One closed outline: arrow head from 13,5 to 13,19, then a curved tail out to
                // 2,20 and back up to 13,9.
                val path = Path().apply { moveTo(13f, 5f); lineTo(20f, 12f); lineTo(13f, 19f); lineTo(13f, 15f); cubicTo(7f, 15f, 4f, 17f, 2f, 20f); cubicTo(2f, 14f, 6f, 10f, 13f, 9f); close() }
                canvas.drawPath(path, paint)
            }
            else -> {
                // Unknown kinds fall back to a plus sign
                canvas.drawLine(12f, 4f, 12f, 20f, paint)
                // These lines use whatever width the shared paint has; no unknown kind is in the
                // thin set, so the plus keeps the 1.8 width.
                canvas.drawLine(4f, 12f, 20f, 12f, paint)
            }
        }
        // Pairs with the save at the start of draw.
        canvas.restoreToCount(count)
    }

    /**
     * Alpha goes only to paint, so in check_circle the disc fades while the white hook keeps its
     * own opacity.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * The value is constant, since the glyphs leave most of the bounds uncovered.
     */
    @Deprecated("Deprecated in Android") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
