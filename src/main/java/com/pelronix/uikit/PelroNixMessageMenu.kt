/*
 * Shows a menu's visible items as a grid of icon-and-label cells, four per row, in a popup placed
 * beside the anchor view. Sizes come from the anchor's visible display frame; then the rows are
 * built, the card's position is computed, and a popup covering the whole frame is shown. A tap on
 * a cell dismisses the popup and hands the item id to the menu, while a tap elsewhere in the frame
 * only dismisses it.
 */
package com.pelronix.uikit

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

internal fun showPelroNixMessageMenu(
    anchor: View,
    menu: Menu,
    theme: PelroNixTheme,
): PopupWindow {
    val context = anchor.context
    val visible = Rect().also(anchor::getWindowVisibleDisplayFrame)
    // Width is 340dp, shrunk to leave 32dp of the visible frame free, and never below 1 pixel.
    val menuWidth = anchor.dp(340).coerceAtMost(visible.width() - anchor.dp(32)).coerceAtLeast(1)
    // Hidden items are dropped first, so they take no grid cell.
    val items = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }
    val columns = 4
    // Ceiling division: 10 items give (10 + 3) / 4 = 3 rows; zero items give zero rows.
    val rows = (items.size + columns - 1) / columns
    // Row height follows the font scale, never below 72dp.
    val itemMinH = anchor.dp(
        kotlin.math.ceil(maxOf(72f, context.resources.configuration.fontScale * 34f + 40f)).toInt(),
    )
    // At font scale 1.0 a row is max(72, 74) = 74dp, so three rows need 3 × 74 + 16 = 238dp,
    // capped at the frame height less 16dp; past that the scroll view scrolls.
    val menuHeight = (rows * itemMinH + anchor.dp(16)).coerceAtMost(visible.height() - anchor.dp(16)).coerceAtLeast(1)

    val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(anchor.dp(8), anchor.dp(8), anchor.dp(8), anchor.dp(8))
        background = anchor.shape(theme.surface, 16f, theme.border)
        // Clickable, so taps on the card are consumed and do not reach the dismissing container
        // behind it.
        isClickable = true
    }
    // Fallback icons keyed by exact item title.
    val icons = mapOf(
        "复制" to R.drawable.chat_action_copy,
        "转发" to R.drawable.chat_action_forward,
        "收藏" to R.drawable.chat_action_favorite,
        "置顶" to R.drawable.chat_action_pin,
        "取消置顶" to R.drawable.chat_action_unpin,
        "删除" to R.drawable.chat_action_delete,
        "双向删除" to R.drawable.chat_action_delete_all,
        "多选" to R.drawable.chat_action_multi,
        "引用" to R.drawable.chat_action_quote,
        "查看引用消息" to R.drawable.chat_action_quote,
        "举报" to R.drawable.chat_action_report,
        "撤回" to R.drawable.chat_action_revoke,
        "重试" to R.drawable.chat_action_retry,
    )
    // Declared before assignment because the cell and container listeners capture it; it is set
    // before the popup is shown, so any click finds it assigned.
    lateinit var popup: PopupWindow
    items.chunked(columns).forEach { rowItems ->
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        rowItems.forEach { item ->
            row.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    isFocusable = true
                    isClickable = true
                    contentDescription = item.title
                    isEnabled = item.isEnabled
                    // Disabled items stay in the grid, dimmed to 40% opacity.
                    alpha = if (item.isEnabled) 1f else 0.4f
                    // The white rounded shape is the ripple mask, which keeps the ripple inside
                    // the rounded cell.
                    background = RippleDrawable(
                        ColorStateList.valueOf(theme.primaryLight),
                        anchor.shape(Color.TRANSPARENT, 10f),
                        anchor.shape(Color.WHITE, 10f),
                    )
                    setPadding(anchor.dp(4), anchor.dp(4), anchor.dp(4), anchor.dp(4))
                    // Only the two titles in this set use the theme's danger colour, for both icon
                    // and label.
                    val destructive = item.title.toString() in setOf("删除", "双向删除")
                    val labelColor = if (destructive) theme.danger else theme.text
                    addView(
                        ImageView(context).apply {
                            val iconRes = icons[item.title.toString()]
                            // Icon priority is the item's own icon, then the title lookup, then
                            // the generic more icon when neither set a drawable.
                            if (item.icon != null) setImageDrawable(item.icon) else if (iconRes != null) setImageResource(iconRes)
                            if (drawable == null) setImageResource(R.drawable.chat_action_more)
                            setColorFilter(labelColor)
                            // Icon and label are hidden from accessibility because the cell's
                            // content description already carries the title.
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        LinearLayout.LayoutParams(anchor.dp(24), anchor.dp(24)),
                    )
                    addView(
                        TextView(context).apply {
                            text = item.title
                            label(12f, labelColor)
                            setTypeface(typeface, Typeface.NORMAL)
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            gravity = Gravity.CENTER
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        LinearLayout.LayoutParams(-1, -2).apply {
                            topMargin = anchor.dp(8)
                        },
                    )
                    // Dismisses first, then dispatches the item id to the menu with no flags.
                    setOnClickListener {
                        popup.dismiss()
                        menu.performIdentifierAction(item.itemId, 0)
                    }
                },
                LinearLayout.LayoutParams(0, itemMinH, 1f),
            )
        }
        // Pads a short last row with empty weighted views so every cell keeps a quarter of the
        // width; a row of 2 items gets 2 fillers.
        repeat(columns - rowItems.size) {
            row.addView(View(context), LinearLayout.LayoutParams(0, itemMinH, 1f))
        }
        card.addView(row)
    }
    // Full-frame layer behind the card; a tap on it outside the card dismisses the popup.
    val container = FrameLayout(context).apply {
        isFocusable = true
        isClickable = true
    }
    val location = IntArray(2)
    anchor.getLocationOnScreen(location)
    // Centres the card on the anchor, then clamps it 8dp inside the frame; the upper bound is
    // raised to the lower one when the card is too wide, so coerceIn never gets an inverted range.
    val left = (location[0] + anchor.width / 2 - menuWidth / 2)
        .coerceIn(visible.left + anchor.dp(8), (visible.right - menuWidth - anchor.dp(8)).coerceAtLeast(visible.left + anchor.dp(8)))
    val belowTop = location[1] + anchor.height + anchor.dp(14)
    // Places the card 14dp below the anchor unless it would pass the frame bottom, otherwise 14dp
    // above; the result is clamped 8dp inside the frame the same way.
    val top = (if (belowTop + menuHeight > visible.bottom) location[1] - menuHeight - anchor.dp(14) else belowTop)
        .coerceIn(visible.top + anchor.dp(8), (visible.bottom - menuHeight - anchor.dp(8)).coerceAtLeast(visible.top + anchor.dp(8)))
    container.setOnClickListener { popup.dismiss() }
    val scroll = ScrollView(context).apply {
        isFillViewport = true
        background = anchor.shape(theme.surface, 16f, theme.border)
        clipToOutline = true
        elevation = anchor.dp(12).toFloat()
        addView(card)
    }
    container.addView(scroll, FrameLayout.LayoutParams(menuWidth, menuHeight).apply {
        // Margins are relative to the frame because the popup is shown at the frame's top-left.
        leftMargin = left - visible.left
        topMargin = top - visible.top
    })
    // Focusable popup as large as the visible frame, so the container catches taps around the
    // card.
    popup = PopupWindow(container, visible.width(), visible.height(), true).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        // Style 0 turns the window animation off when the system reports animators disabled, a
        // check that needs API 26 or newer.
        animationStyle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) 0 else R.style.PelroNixMessageMenuAnimation
        inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        elevation = anchor.dp(4).toFloat()
    }
    // Shown at the frame's top-left in screen coordinates, which matches the margin calculation.
    popup.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, visible.left, visible.top)
    return popup
}
