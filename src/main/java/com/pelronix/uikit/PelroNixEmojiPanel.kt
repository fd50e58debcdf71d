/*
 * Shows a scrolling grid of emoji above a row of icon tabs, and keeps a most-recent-first list of
 * the emoji the user has tapped. Tapping a tab calls selectCategory, and both selectCategory and
 * reset lead to refresh. refresh puts that category's list into the adapter and restyles every
 * tab. Tapping a cell calls insert, which updates the recent list and notifies onEmojiSelected. It
 * rebuilds the grid only while the recent tab is showing.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class PelroNixEmojiPanel(
    context: Context,
    private val theme: PelroNixTheme,
) : LinearLayout(context) {
    /**
     * Receives each tapped emoji after the recent list has already been updated. When it is null,
     * a tap only changes the recent list.
     */
    var onEmojiSelected: ((String) -> Unit)? = null

    private var category = 0
    private val recent = mutableListOf<String>()
    /**
     * Declared before grid because grid's initializer installs it as the adapter.
     */
    private val gridAdapter = EmojiAdapter()
    private val grid = RecyclerView(context).apply {
        tag = "pelronix_emoji_grid"
        layoutManager = GridLayoutManager(context, columnCount)
        adapter = gridAdapter
        clipToPadding = false
        setPadding(dp(16), dp(12), dp(16), dp(4))
        overScrollMode = RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS
    }
    private val categoryButtons = mutableListOf<Button>()

    init {
        orientation = VERTICAL
        tag = "pelronix_emoji_panel"
        setBackgroundColor(theme.surface)
        // Zero height with weight 1 lets the grid fill whatever space the hairline divider and the
        // 47dp tab bar leave.
        addView(grid, LayoutParams(-1, 0, 1f))
        addView(View(context).apply { setBackgroundColor(theme.divider) }, LayoutParams(-1, hairline()))
        // Must run before refresh on the next line, since refresh styles only the buttons
        // collected here into categoryButtons.
        addView(createCategoryBar(), LayoutParams(-1, dp(47)))
        refresh()
    }

    fun reset() {
        recent.clear()
        category = 0
        refresh()
    }

    internal fun categoryForTesting(): Int = category

    internal fun emojisForTesting(index: Int = category): List<String> = emojisFor(index)

    internal fun categoryCountForTesting(): Int = categoryTitles.size

    private fun createCategoryBar() = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), dp(4), dp(8), dp(4))
        // Titles are used only as contentDescription. The visible glyph is the icon that refresh
        // sets as foreground, taken from categoryIcons at the same index.
        for ((index, title) in categoryTitles.withIndex()) {
            val button = Button(context).apply {
                tag = "pelronix_emoji_category_$index"
                contentDescription = title
                text = ""
                isAllCaps = false
                // Zeroing the minimum sizes and the padding leaves the equal weights alone to
                // decide each tab's width.
                minWidth = 0
                minHeight = 0
                minimumWidth = 0
                minimumHeight = 0
                setPadding(0, 0, 0, 0)
                setOnClickListener { selectCategory(index) }
                categoryButtons += this
            }
            addView(button, LayoutParams(0, dp(39), 1f).apply {
                // Every tab except the last gets a 4dp gap after it.
                if (index != categoryTitles.lastIndex) marginEnd = dp(4)
            })
        }
    }

    private fun selectCategory(index: Int) {
        // Tapping the tab that is already active returns early, so the grid is not rebuilt.
        if (category == index) return
        category = index
        refresh()
    }

    private fun refresh() {
        gridAdapter.submit(emojisFor(category))
        categoryButtons.forEachIndexed { index, button ->
            val active = index == category
            button.background = button.shape(
                if (active) theme.primaryLight else Color.TRANSPARENT,
                8f,
            )
            button.foreground = PelroNixChromeIcon(
                categoryIcons[index],
                if (active) theme.primary else theme.secondary,
                dp(22).toFloat(),
            )
        }
    }

    /**
     * Index 2 is the recent category, and it shows the fallback list until something has been
     * tapped. Index 0, and any index not listed, falls through to the default set.
     */
    private fun emojisFor(index: Int): List<String> = when (index) {
        1 -> pelroNixDefaultHeartEmojis
        recentCategory -> recent.ifEmpty { pelroNixDefaultRecentEmojiFallback }
        3 -> pelroNixDefaultGestureEmojis
        4 -> pelroNixDefaultObjectEmojis
        else -> pelroNixDefaultEmojis
    }

    /**
     * Moves the emoji to the front without keeping a duplicate. With 40 entries, a new emoji makes
     * 41 and the last one is dropped. An emoji already in the list keeps the size unchanged.
     */
    private fun insert(value: String) {
        recent.remove(value)
        recent.add(0, value)
        if (recent.size > maxRecent) recent.removeLast()
        onEmojiSelected?.invoke(value)
        // Other categories do not show recent emoji, so their grid needs no rebuild.
        if (category == recentCategory) refresh()
    }

    // Half a density-independent pixel, but never thinner than one physical pixel.
    private fun hairline(): Int = (resources.displayMetrics.density * 0.5f).toInt().coerceAtLeast(1)

    private inner class EmojiAdapter : RecyclerView.Adapter<EmojiHolder>() {
        private var values: List<String> = emptyList()

        fun submit(next: List<String>) {
            values = next
            // Notifies for the whole list, so every visible cell rebinds on each refresh.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiHolder = EmojiHolder(
            TextView(parent.context).apply {
                gravity = Gravity.CENTER
                textSize = 24f
                setTextColor(theme.text)
                includeFontPadding = false
                alpha = 1f
                isEnabled = true
                isClickable = true
                isFocusable = true
                // The transparent content and white mask keep the primaryLight ripple inside the
                // cell.
                background = RippleDrawable(
                    ColorStateList.valueOf(theme.primaryLight),
                    ColorDrawable(Color.TRANSPARENT),
                    ColorDrawable(Color.WHITE),
                )
            },
        )

        override fun onBindViewHolder(holder: EmojiHolder, position: Int) {
            val emoji = values[position]
            holder.label.text = emoji
            holder.label.tag = "pelronix_emoji_$position"
            holder.label.contentDescription = "插入表情 $emoji"
            // The listener captures the emoji string itself rather than the position.
            holder.label.setOnClickListener { insert(emoji) }
        }

        override fun getItemCount(): Int = values.size
    }

    private class EmojiHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    private companion object {
        const val columnCount = 8
        /**
         * Must equal the index of the clock entry in both lists below.
         */
        const val recentCategory = 2
        const val maxRecent = 40
        /**
         * Both lists must have the same length, because refresh looks up categoryIcons by tab
         * index.
         */
        val categoryTitles = listOf("表情", "爱心", "最近", "手势", "物品")
        val categoryIcons = listOf("emoji", "heart", "clock", "list", "sun")
    }
}
