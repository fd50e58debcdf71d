package com.pelronix.uikit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Switch

/**
 * The settings rows' on/off switch: a rounded track with a round thumb, drawn in the theme colours.
 * A tap flips it and reports the new state through [onChanged]; [setChecked] only shows a state and
 * reports nothing, so callers can snap the switch back to a confirmed value. A disabled switch is
 * drawn faded and ignores taps.
 */
@SuppressLint("ViewConstructor")
class PelroNixFlutterSwitch @JvmOverloads constructor(
    context: Context,
    private val theme: PelroNixTheme,
    checked: Boolean,
    enabled: Boolean = true,
    private val onChanged: (Boolean) -> Unit = {},
) : View(context) {
    private var isChecked = checked
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()

    init {
        isEnabled = enabled
        isClickable = true
        isFocusable = true
        setOnClickListener {
            if (!isEnabled) return@setOnClickListener
            isChecked = !isChecked
            invalidate()
            onChanged(isChecked)
        }
    }

    fun setChecked(value: Boolean) {
        if (isChecked == value) return
        isChecked = value
        invalidate()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.5f
    }

    override fun getAccessibilityClassName(): CharSequence = Switch::class.java.name

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        info.isChecked = isChecked
    }

    override fun onDraw(canvas: Canvas) {
        // The track is 44 x 24 dp (or what the row gives), centred; the thumb sits at the end that
        // matches the state.
        val density = resources.displayMetrics.density
        val trackWidth = minOf(width.toFloat(), 44 * density)
        val trackHeight = minOf(height.toFloat(), 24 * density)
        track.set((width - trackWidth) / 2, (height - trackHeight) / 2, (width + trackWidth) / 2, (height + trackHeight) / 2)
        paint.color = if (isChecked) theme.primary else theme.tertiary
        canvas.drawRoundRect(track, trackHeight / 2, trackHeight / 2, paint)
        val radius = trackHeight / 2 - 2 * density
        val cx = if (isChecked) track.right - trackHeight / 2 else track.left + trackHeight / 2
        paint.color = Color.WHITE
        canvas.drawCircle(cx, track.centerY(), radius, paint)
    }
}
