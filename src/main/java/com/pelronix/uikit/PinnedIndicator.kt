/*
 * Draws a vertical column of at most five small bars that marks which of count pinned items is
 * current. update stores the new count and index. When only the index moves within an unchanged
 * list of more than one item, update animates progress from 0 to 1 over 180 ms. onDraw uses
 * progress to move height and colour from the previous bar to the current one. Any other change
 * snaps straight to the final state.
 */
package com.pelronix.uikit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class PinnedIndicator(context: Context, private val theme: PelroNixTheme) : View(context) {
    private var count = 0
    private var current = 0
    private var previous = 0
    private var progress = 1f
    private var animator: ValueAnimator? = null

    fun update(count: Int, current: Int) {
        // A change in count, or a list of one or fewer, does not animate.
        val changed = this.count == count && count > 1 && this.current != current
        previous = this.current
        this.count = count
        this.current = current
        animator?.cancel()
        if (!changed) { progress = 1f; invalidate(); return }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 180
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val visible = count.coerceIn(0, 5)
        if (visible == 0) return
        // Show at most five dots, keeping the current one in the middle where possible.
        val first = if (count > 5) (current - 2).coerceIn(0, count - 5) else 0
        val density = resources.displayMetrics.density
        val heights = List(visible) { index ->
            val item = first + index
            ((if (item == previous) 7f else 3f) + ((if (item == current) 7f else 3f) - if (item == previous) 7f else 3f) * progress) * density
        }
        val gap = 2f * density
        // Adds gaps only between bars; for example, bars of 3, 3, 7, 3 and 3 dp plus four 2 dp
        // gaps make 27 dp.
        val total = heights.sum() + gap * (visible - 1).coerceAtLeast(0)
        // Starts so that the stack is centred vertically in the view.
        var top = (height - total) / 2f
        heights.forEachIndexed { index, height ->
            val item = first + index
            val from = if (item == previous) theme.primary else theme.divider
            val to = if (item == current) theme.primary else theme.divider
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blend(from, to, progress) }
            // Each bar spans from 1 dp to 3 dp horizontally, and its corner radius equals the gap.
            canvas.drawRoundRect(density, top, 3f * density, top + height, gap, gap, paint)
            top += height + gap
        }
    }

    /**
     * Blends alpha, red, green and blue separately and repacks them into one colour int.
     */
    private fun blend(from: Int, to: Int, amount: Float): Int =
        (blendChannel(from, to, amount, 24) shl 24) or
            (blendChannel(from, to, amount, 16) shl 16) or
            (blendChannel(from, to, amount, 8) shl 8) or blendChannel(from, to, amount, 0)

    private fun blendChannel(from: Int, to: Int, amount: Float, shift: Int): Int {
        val a = (from shr shift) and 0xFF
        val b = (to shr shift) and 0xFF
        // Masking with 0xFF after the shift strips sign extension. For example, 32 and 160 blended
        // at 0.5 give 96.
        return (a + (b - a) * amount).toInt().coerceIn(0, 255)
    }

    override fun onDetachedFromWindow() {
        animator?.cancel(); animator = null
        super.onDetachedFromWindow()
    }
}
