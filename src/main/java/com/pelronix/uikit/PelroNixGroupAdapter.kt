/*
 * Renders a list of PelroNixDirectoryRow items as settings-style rows, rebuilding each row's views
 * from scratch on every bind. submit swaps the list and forces a full rebind. onCreateViewHolder
 * hands out an empty LinearLayout, and Row.bind clears and refills it, so nothing from a recycled
 * row carries over. onBindViewHolder looks one item ahead to decide whether to draw a divider, and
 * an avatar row calls the avatars lambda each time it is bound.
 */
package com.pelronix.uikit

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PelroNixGroupAdapter(
  private val theme: PelroNixTheme,
  private val avatars: () -> PelroNixMediaLoader?,
) : RecyclerView.Adapter<PelroNixGroupAdapter.Row>() {
    /**
     * Holds the exact list reference passed to submit.
     */
    private var items: List<PelroNixDirectoryRow> = emptyList()

    fun submit(values: List<PelroNixDirectoryRow>) {
        items = values
        // Rebinds every visible row, with no diffing and no item animations.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * There is only one row type. The root gets its children and layout params later, in bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): Row {
        val root = LinearLayout(parent.context)
        return Row(root)
    }

    // A divider is drawn only when the next row continues the same group and has a title.
    override fun onBindViewHolder(holder: Row, position: Int) =
        holder.bind(items[position], position + 1 < items.size && items[position + 1].groupGap == 0 && items[position + 1].title.isNotEmpty())

    inner class Row(private val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        fun bind(item: PelroNixDirectoryRow, divider: Boolean) {
            // These resets must come first: a recycled holder may still carry another row's
            // children, listener, description or focusability.
            root.removeAllViews()
            root.orientation = LinearLayout.VERTICAL
            root.setBackgroundColor(theme.chatBackground)
            root.setOnClickListener(null); root.contentDescription = null; root.isClickable = false; root.isFocusable = false
            root.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // groupGap is in dp. A gap of 8 adds an 8dp spacer in the chat background colour above
            // the row's surface-coloured content.
            if (item.groupGap > 0) root.addView(View(root.context), LinearLayout.LayoutParams(-1, root.dp(item.groupGap)))
            val content = LinearLayout(root.context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(theme.surface)
                setPadding(dp(16), dp(if (item.groupListStyle) 12 else 14), dp(16), dp(if (item.groupListStyle) 12 else 14))
            }
            root.addView(content, LinearLayout.LayoutParams(-1, -2))
            // Avatar rows replace the padding set above: the vertical padding is
            // groupVerticalPadding, or 12dp when it is null, whatever groupListStyle is.
            if (item.avatarUrl != null) content.setPadding(root.dp(16), root.dp(item.groupVerticalPadding ?: 12), root.dp(16), root.dp(item.groupVerticalPadding ?: 12))
            // An empty title with a subtitle makes a section header. It returns before any
            // listener or divider is set, so it is never clickable and never gets a divider.
            if (item.title.isEmpty() && item.subtitle.isNotEmpty()) {
                content.setBackgroundColor(theme.chatBackground); content.setPadding(root.dp(16), root.dp(16), root.dp(16), root.dp(4))
                content.addView(TextView(root.context).apply { text = item.subtitle; label(13f, theme.secondary) }); return
            }
            // A supplied view replaces all standard content. It is detached first because addView
            // rejects a child that already has a parent. Returning here also skips click handling
            // and the divider.
            item.groupContent?.let { custom ->
                (custom.parent as? ViewGroup)?.removeView(custom)
                content.setPadding(0, 0, 0, 0); content.addView(custom, LinearLayout.LayoutParams(-1, -2)); return
            }
            val iconUrl = item.avatarUrl
            if (iconUrl != null) {
                val avatarSize = if (item.groupListStyle) 46 else 40
                // The avatar's surface is one of two fixed colours, chosen by whether
                // theme.surface is exactly white.
                val avatarTheme = theme.copy(background = theme.text, surface = if (theme.surface == Color.WHITE) 0xFFEEF0F2.toInt() else 0xFF2E3036.toInt())
                content.addView(PelroNixAvatarView(root.context, avatarTheme, initialSize = 15f).apply { bind(avatars(), iconUrl, item.title) },
                    LinearLayout.LayoutParams(root.dp(avatarSize), root.dp(avatarSize)).apply { marginEnd = root.dp(12) })
            }
            // These exact title strings get a leading add icon. Matching uses string equality.
            if (item.title == "添加管理员" || item.title == "添加禁言成员") {
                content.addView(ImageView(root.context).apply { setImageDrawable(PelroNixGroupIcon("add", theme.primary, resources.displayMetrics.density)) },
                    LinearLayout.LayoutParams(root.dp(22), root.dp(22)).apply { marginEnd = root.dp(12) })
            }
            val text = LinearLayout(root.context).apply { orientation = LinearLayout.VERTICAL }
            if (item.title.isNotEmpty()) text.addView(TextView(root.context).apply {
                this.text = item.title
                label(16f, if (item.danger) theme.danger else theme.text)
                if (item.groupListStyle) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                if (item.groupCentered) gravity = Gravity.CENTER
                maxLines = if (item.groupListStyle) 1 else Int.MAX_VALUE; ellipsize = if (item.groupListStyle) TextUtils.TruncateAt.END else null
            })
            if (item.subtitle.isNotEmpty()) text.addView(TextView(root.context).apply { this.text = item.subtitle; label(13f, theme.secondary) }, LinearLayout.LayoutParams(-1, -2).apply {
                // The subtitle gap is 4dp for avatar rows in list style, 3dp for other avatar rows
                // and 6dp without an avatar.
                topMargin = root.dp(if (item.avatarUrl != null) if (item.groupListStyle) 4 else 3 else 6)
            })
            // Zero width with weight 1 lets the text column take the leftover space, which pushes
            // the value, toggle or chevron to the end.
            content.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            if (item.groupValue.isNotEmpty()) {
                content.addView(TextView(root.context).apply {
                    this.text = item.groupValue
                    if (item.groupValue == "移除" || item.groupValue == "解除") setPadding(root.dp(8), root.dp(4), root.dp(8), root.dp(4))
                    // Font size depends on exact titles (16sp, 15sp, otherwise 13sp). Colour
                    // depends on the two action-label values.
                    label(if (item.title == "设置管理员") 16f else if (item.title == "添加管理员") 15f else 13f, if (item.groupValue == "移除") theme.danger else if (item.groupValue == "解除") theme.primary else theme.secondary)
                }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = root.dp(8) })
            }
            val on = item.toggleValue
            if (on != null) {
                // The description appends a suffix string chosen by the current state.
                val toggle = FrameLayout(root.context).apply { background = shape(if (on) theme.primary else theme.border, 15f); isEnabled = item.enabled; contentDescription = item.title + if (on) "，已开启" else "，已关闭" }
                toggle.addView(View(toggle.context).apply { background = shape(Color.WHITE, 13f); elevation = dp(2).toFloat() },
                    FrameLayout.LayoutParams(toggle.dp(26), toggle.dp(26), Gravity.TOP or Gravity.LEFT).apply { leftMargin = toggle.dp(if (on) 22 else 2); topMargin = toggle.dp(2) })
                // The toggle does not flip itself. It shows a new state only after items are
                // updated and submitted again.
                toggle.setOnClickListener { if (item.enabled) item.action?.invoke() }
                content.addView(toggle, LinearLayout.LayoutParams(root.dp(50), root.dp(30)).apply { marginStart = root.dp(16) })
            } else if (item.action != null && !item.groupListStyle && !item.danger && !item.groupCentered && item.groupValue != "移除" && item.groupValue != "解除") content.addView(ImageView(root.context).apply {
                setImageDrawable(PelroNixGroupIcon("chevron", theme.tertiary, resources.displayMetrics.density))
            }, LinearLayout.LayoutParams(root.dp(8), root.dp(14)).apply { if (item.groupValue.isNotEmpty()) marginStart = root.dp(9) })
            // Joins only the non-empty parts. For example, a title plus a value gives two parts
            // separated by one comma.
            content.contentDescription = listOf(item.title, item.subtitle, item.groupValue).filter { it.isNotEmpty() }.joinToString("，")
            root.isClickable = item.action != null; root.isFocusable = item.action != null
            // Enabled is checked at click time, so a disabled row with an action stays clickable
            // and focusable but does nothing. The root listener handles taps on the gap spacer and
            // the divider area.
            root.setOnClickListener(item.action?.let { View.OnClickListener { if (item.enabled) it() } })
            content.isEnabled = item.enabled; content.setOnClickListener(item.action?.let { View.OnClickListener { if (item.enabled) it() } })
            if (divider) root.addView(View(root.context).apply { setBackgroundColor(theme.divider) },
                LinearLayout.LayoutParams(-1, (root.resources.displayMetrics.density * .5f).toInt().coerceAtLeast(1)).apply { marginStart = root.dp(16) })
        }
    }
}
