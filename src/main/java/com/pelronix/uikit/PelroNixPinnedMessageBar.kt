/*
 * A horizontal banner that shows one pinned message at a time beside an indicator and a view-all
 * button, and stays hidden while the list is empty. update replaces the list and keeps the shown
 * message by its client message id where it can. Vertical swipes on the summary step through the
 * list, and taps pass the current message to onSummary. Every change ends in render, which
 * refreshes the summary text, its tag and the indicator, while onDraw adds a thin divider along
 * the bottom.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.sdk.PelroNixPinnedMessage
import kotlin.math.abs

class PelroNixPinnedMessageBar(
    context: Context,
    private val theme: PelroNixTheme,
    private val currentUserId: String,
    private val isGroup: Boolean,
    private val onSummary: (PelroNixPinnedMessage) -> Unit,
    onViewAll: () -> Unit,
) : LinearLayout(context) {
    private var messages: List<PelroNixPinnedMessage> = emptyList()
    /**
     * Index into messages, kept in range by update and move, and 0 when the list is empty.
     */
    private var currentIndex = 0
    private val indicator = PinnedIndicator(context, theme)
    private val summary = TextView(context)
    private var downY = 0f

    init {
        tag = "pelronix_pinned_message_banner"
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), 0, 0, 0)
        setBackgroundColor(theme.surface)
        // Needed so onDraw runs and the bottom divider is drawn.
        setWillNotDraw(false)
        visibility = GONE
        addView(indicator, LayoutParams(dp(4), dp(30)))
        addView(
            TextView(context).apply {
                text = "置顶"
                label(13f, theme.primary)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                gravity = Gravity.CENTER_VERTICAL
            },
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)).apply { marginStart = dp(8) },
        )
        summary.label(13f, theme.text)
        summary.gravity = Gravity.CENTER_VERTICAL
        summary.maxLines = 1
        summary.ellipsize = TextUtils.TruncateAt.END
        summary.isClickable = true
        summary.isFocusable = true
        summary.contentDescription = "置顶消息摘要"
        summary.setPadding(dp(8), 0, 0, 0)
        // A vertical swipe on the summary switches between pinned messages; a tap opens the current one.
        summary.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = event.y
                MotionEvent.ACTION_UP -> {
                    val delta = event.y - downY
                    // Example: lifting the finger 30 dp above the press point gives a delta of
                    // about -30 dp. That passes the 24 dp threshold, so with several messages the
                    // bar moves to the next one; shorter drags count as taps.
                    if (abs(delta) >= dp(24) && messages.size > 1) {
                        move(if (delta < 0f) 1 else -1)
                    } else {
                        view.performClick()
                    }
                }
            }
            // Because every event is consumed, clicks reach the summary only through the
            // performClick call above.
            true
        }
        summary.setOnClickListener { messages.getOrNull(currentIndex)?.let(onSummary) }
        addView(summary, LayoutParams(0, dp(46), 1f))
        addView(
            Button(context).apply {
                text = "查看"
                label(13f, theme.primary)
                isAllCaps = false
                minimumWidth = 0
                minWidth = 0
                minimumHeight = 0
                minHeight = 0
                setPadding(dp(14), 0, dp(14), 0)
                contentDescription = "查看全部置顶消息"
                background = RippleDrawable(ColorStateList.valueOf(theme.pinned), ColorDrawable(Color.TRANSPARENT), null)
                setOnClickListener { if (messages.isNotEmpty()) onViewAll() }
            },
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(46)),
        )
    }

    fun update(next: List<PelroNixPinnedMessage>) {
        val current = messages.getOrNull(currentIndex)?.clientMessageId
        messages = next.toList()
        // Keeps the same message shown by its clientMessageId: showing "b" at index 2 with a new
        // list [b, c] yields 0. If "b" is gone the old index is clamped, so 3 with two messages
        // becomes 1, and an empty list gives 0.
        currentIndex = current?.let { id -> messages.indexOfFirst { it.clientMessageId == id }.takeIf { it >= 0 } }
            ?: currentIndex.coerceIn(0, (messages.size - 1).coerceAtLeast(0))
        visibility = if (messages.isEmpty()) GONE else VISIBLE
        render()
    }

    private fun move(delta: Int) {
        if (messages.isEmpty()) return
        // Clamps at both ends rather than wrapping around.
        currentIndex = (currentIndex + delta).coerceIn(0, messages.lastIndex)
        // Stops any running fade on the summary and resets its opacity before the new text is set.
        summary.animate().cancel()
        summary.alpha = 1f
        render()
    }

    private fun render() {
        val message = messages.getOrNull(currentIndex)
        summary.text = message?.let { pinnedPreview(it, currentUserId, isGroup) }.orEmpty()
        // The tag carries the shown message's id, or null when nothing is shown.
        summary.tag = message?.let { "pelronix_pinned_message_summary:${it.clientMessageId}" }
        indicator.update(messages.size, currentIndex)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = theme.divider
            strokeWidth = resources.displayMetrics.density * 0.5f
        }
        // The line is offset by half its width so the half-dp stroke lies fully inside the bottom
        // edge.
        canvas.drawLine(0f, height - paint.strokeWidth / 2f, width.toFloat(), height - paint.strokeWidth / 2f, paint)
    }
}
