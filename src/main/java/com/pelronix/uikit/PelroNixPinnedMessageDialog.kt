/*
 * Builds a modal, title-less dialog that wraps a caller-supplied content view in a themed card
 * with a header (title and close button), a hairline divider and a content slot that also holds an
 * empty-state label. The init block assembles the view tree once, and show() sizes the window from
 * the display metrics on each opening. setEmpty switches between content and label, and
 * updateVoiceState pushes playback state into rich message views inside the slot. Every dismissal
 * goes through the dismiss listener, which detaches any list adapter and then calls onClosed.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * The content view becomes child 0 of contentSlot, and setEmpty and releaseRows both read that
 * index.
 */
internal class PelroNixPinnedMessageDialog(
    context: Context,
    private val theme: PelroNixTheme,
    content: View,
    private val onClosed: () -> Unit,
) {
    /**
     * The title feature is requested at construction, before setContentView adds the card.
     */
    private val dialog: Dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    private val card = PinnedDialogCard(context)
    private val contentSlot: FrameLayout = FrameLayout(context)
    private val empty = TextView(context)

    /**
     * Converts dp to pixels by multiplying by the density and truncating; 12 dp at density 2.75
     * gives 33 px.
     */
    private fun px(value: Int): Int = (value * dialog.context.resources.displayMetrics.density).toInt()

    // Detaches the list adapter so its rows are released when the dialog closes.
    private fun releaseRows() {
        (contentSlot.getChildAt(0) as? RecyclerView)?.apply {
            adapter = null
        }
    }

    init {
        card.orientation = LinearLayout.VERTICAL
        card.background = card.shape(theme.background, theme.bubbleRadius)
        // Clips the header and rows to the outline of the card's background drawable.
        card.clipToOutline = true
        card.elevation = 8f * card.resources.displayMetrics.density
        card.contentDescription = "置顶消息弹窗"

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(12), px(10), px(12), 0)
        }
        header.addView(TextView(context).apply {
            text = "置顶消息"
            label(16f, theme.text)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(0, px(48), 1f))
        header.addView(Button(context).apply {
            defaultIcon("close", "关闭", theme, 21, theme.secondary)
            // dismiss() releases the rows itself and then triggers the dismiss listener.
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(px(48), px(48)))
        card.addView(header)

        // A 12 dp strip holding a centered divider line at least 1 px tall; 0.5 dp at density 1.5
        // truncates to 0, so max raises it to 1.
        card.addView(FrameLayout(context).apply {
            addView(View(context).apply {
                setBackgroundColor(theme.divider)
            }, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                max(1, (0.5f * resources.displayMetrics.density).toInt()),
                Gravity.CENTER,
            ).apply {
                marginStart = px(12)
                marginEnd = px(12)
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(12)))

        empty.text = "暂无置顶消息"
        empty.label(14f, theme.secondary)
        empty.gravity = Gravity.CENTER
        empty.contentDescription = "暂无置顶消息"
        contentSlot.setPadding(px(4), 0, px(4), px(12))
        // Added first so that it is child 0 of the slot.
        contentSlot.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // Stacked over the content in the same FrameLayout at a fixed 168 dp height, and both stay
        // visible until setEmpty is called.
        contentSlot.addView(empty, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            px(168),
            Gravity.CENTER,
        ))
        card.addView(contentSlot, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))

        dialog.setContentView(card)
        // Runs on every dismissal path, including a cancel, so rows are released before the caller
        // is told the dialog closed.
        dialog.setOnDismissListener {
            releaseRows()
            onClosed()
        }
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun show() {
        // A repeated call while visible returns early, so the sizing below is not recomputed.
        if (dialog.isShowing) return
        val metrics = dialog.context.resources.displayMetrics
        // Screen width minus 16 dp per side, at least 1 px; 1080 px at density 3 gives 984.
        val width = (metrics.widthPixels - 32f * metrics.density).toInt().coerceAtLeast(1)
        // 72% of the screen height, with the minimum at 360 dp capped to it; 2400 px at density 3
        // gives max 1728 and min 1080, while 1200 px gives 864 for both.
        val maxHeight = (metrics.heightPixels * 0.72f).toInt()
        card.maximumHeight = maxHeight
        card.minimumHeight = min(maxHeight, (360 * metrics.density).toInt())
        dialog.show()
        dialog.window?.apply {
            // A transparent window background leaves only the card's own background visible around
            // its corners.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                // Dark theme backgrounds (luminance under 0.5) get the stronger 0.55 dim, light
                // ones 0.2.
                dimAmount = if (Color.luminance(theme.background) < 0.5f) 0.55f else 0.2f
            }
        }
    }

    fun setEmpty(value: Boolean) {
        empty.visibility = if (value) View.VISIBLE else View.GONE
        contentSlot.getChildAt(0).visibility = if (value) View.GONE else View.VISIBLE
    }

    // Walks the view tree and updates every tagged rich message view with the current playback state.
    private fun applyVoiceState(key: String?, playing: Boolean, remaining: Int, view: View) {
        if (view is PelroNixRichMessageView && view.tag is String) {
            // Only the view whose tag equals key is marked current, and it is marked playing only
            // if playing is true; a null key matches no tag, so every view is reset, and all views
            // receive remaining.
            view.playback(view.tag == key, view.tag == key && playing, remaining)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) applyVoiceState(key, playing, remaining, view.getChildAt(index))
        }
    }

    fun updateVoiceState(key: String?, playing: Boolean, remaining: Int) {
        // The search starts at the slot, so the header is skipped and the empty label is ignored
        // because it is not a rich message view.
        applyVoiceState(key, playing, remaining, contentSlot)
    }

    fun dismiss() {
        // Does nothing when the dialog is hidden; the listener then calls releaseRows again and
        // finds the adapter already null.
        if (dialog.isShowing) {
            releaseRows()
            dialog.dismiss()
        }
    }

}
