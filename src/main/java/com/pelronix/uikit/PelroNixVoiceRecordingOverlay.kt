/*
 * Builds the card shown while recording a voice message: an icon, a minutes:seconds clock, a thin
 * 60-step progress bar and a hint line, stacked vertically. All four are driven only by update,
 * from an elapsed-second count and a cancelling flag. lastCancelling remembers the previous mode,
 * so the scale-up animation runs only when the mode flips and not on every tick. The constructor's
 * own update call seeds that state, and detaching cancels any scale animation still running.
 */
package com.pelronix.uikit

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class PelroNixVoiceRecordingOverlay(context: Context) : LinearLayout(context) {
    private val symbol = ImageView(context)
    private val clock = TextView(context)
    private val hint = TextView(context)
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    /**
     * Null until the first update, so the first call never triggers the scale animation.
     */
    private var lastCancelling: Boolean? = null
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(20), dp(20), dp(20), dp(20))
        background = shape(Color.rgb(31, 35, 41), 16f)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        addView(symbol, LayoutParams(dp(40), dp(40)))
        clock.textSize = 18f
        clock.setTextColor(Color.WHITE)
        clock.gravity = Gravity.CENTER
        clock.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        clock.fontFeatureSettings = "tnum"
        addView(clock, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        // Matches the 0..60 clamp in update, so the bar is full at 60 seconds.
        progress.max = 60
        progress.progressTintList = ColorStateList.valueOf(Color.WHITE)
        progress.progressBackgroundTintList = ColorStateList.valueOf(0x40FFFFFF.toInt())
        addView(progress, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)).apply { topMargin = dp(14); bottomMargin = dp(12) })
        hint.textSize = 12f
        hint.setTextColor(0xDFFFFFFF.toInt())
        hint.gravity = Gravity.CENTER
        hint.maxLines = 2
        addView(hint, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Fills in the clock, hint and icon for the idle, non-cancelling state; lastCancelling is
        // still null here, so no animation starts.
        update(0, false)
    }

    fun update(seconds: Int, cancelling: Boolean) {
        val mode = lastCancelling
        // Only a change between recording and cancelling animates; repeated calls with the same
        // flag leave the scale untouched.
        if (mode != null && mode != cancelling) {
            // Cancelling first lets a quick reversal start from the current scale instead of
            // finishing the old animation.
            animate().cancel()
            val target = if (cancelling) 1.08f else 1f
            // Jump straight to the target scale when animations are disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
                scaleX = target
                scaleY = target
            } else animate().scaleX(target).scaleY(target).setDuration(180).start()
        }
        lastCancelling = cancelling
        // Clamps the input so the clock, bar and remaining count stay in range; for example, 75 is
        // treated as 60, showing 01:00 and a full bar.
        val safeSeconds = seconds.coerceIn(0, 60)
        val foreground = if (cancelling) Color.rgb(255, 136, 136) else Color.WHITE
        // A new icon drawable is created on every call, in the cancel colour when cancelling.
        symbol.setImageDrawable(PelroNixChromeIcon(if (cancelling) "delete" else "microphone", foreground, dp(40).toFloat()))
        clock.text = if (cancelling) "松开取消发送" else "正在录音 %02d:%02d".format(safeSeconds / 60, safeSeconds % 60)
        clock.setTextColor(foreground)
        hint.text = when {
            cancelling -> "下滑恢复录音"
            // The countdown appears only in the last ten seconds; at 53 seconds it reports 7
            // seconds left.
            safeSeconds >= 50 -> "还可录制 ${60 - safeSeconds} 秒"
            else -> "手指上滑 取消发送"
        }
        progress.progress = safeSeconds
        // The bar tint follows the icon and clock colour, so all three switch together when
        // cancelling.
        progress.progressTintList = ColorStateList.valueOf(foreground)
        // Expose the clock and hint as a single accessibility description.
        contentDescription = "${clock.text}，${hint.text}"
    }

    override fun onDetachedFromWindow() {
        animate().cancel()
        super.onDetachedFromWindow()
    }
}
