package com.pelronix.uikit

import kotlin.math.roundToInt

/** Badge text for a group's @ mention type, or null when there is none. */
internal fun pelroNixConversationMentionBadge(groupAtType: Long): String? = when (groupAtType) {
    // Only 1 and 2 produce a badge. Any other value, including 0, gives null.
    1L -> "[@所有人]"
    2L -> "[有人@你]"
    else -> null
}

internal fun pelroNixConversationNavigationTitle(connectionState: String, syncState: String): String = when {
    // Connecting states take precedence over sync. A running sync changes the title only once
    // connected.
    connectionState == "connecting" || connectionState == "reconnecting" -> "连接中..."
    connectionState == "connected" && syncState == "running" -> "收取中..."
    connectionState == "connected" -> "消息"
    else -> "未连接"
}

/** Offset of a popup anchor at the touch point, kept inside the container. */
internal fun pelroNixPopupAnchorOffset(
    rawX: Float,
    rawY: Float,
    containerLeft: Int,
    containerTop: Int,
    containerWidth: Int,
    containerHeight: Int,
    anchorWidth: Int,
    anchorHeight: Int
): Pair<Int, Int> {
    // The limit is floored at zero, so an anchor larger than the container pins to 0. With width
    // 300, anchor 100 and touch offset 350, x becomes 200.
    val maxX = (containerWidth - anchorWidth).coerceAtLeast(0)
    val maxY = (containerHeight - anchorHeight).coerceAtLeast(0)
    return (rawX - containerLeft).roundToInt().coerceIn(0, maxX) to
        (rawY - containerTop).roundToInt().coerceIn(0, maxY)
}
