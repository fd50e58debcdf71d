package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

/**
 * Unread count on a conversation avatar: red with the count ("99+" past 99); a muted conversation
 * shows a grey badge instead, so it does not call for attention.
 */
internal class PelroNixUnreadBadgeView(context: Context) : TextView(context) {
    init {
        gravity = Gravity.CENTER
        label(11f, Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        minWidth = dp(18)
        minHeight = dp(18)
        setPadding(dp(5), 0, dp(5), 0)
    }

    fun bind(count: Long, muted: Boolean) {
        text = if (count > 99) "99+" else count.coerceAtLeast(0).toString()
        background = shape(if (muted) Color.rgb(0xC9, 0xCD, 0xD4) else Color.rgb(0xF5, 0x3F, 0x3F), 9f)
        contentDescription = "$count 条未读"
    }
}
