/*
 * Menu action with a title, an optional icon name, a select callback and a mutable feature id.
 */
package com.pelronix.uikit

/** 消息菜单项。 */
data class PelroNixMessageAction(
    val title: CharSequence,
    val iconName: String? = null,
    val onSelected: () -> Unit,
) {
    var featureId: String? = null
}
