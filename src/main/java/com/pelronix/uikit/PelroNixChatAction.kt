/*
 * A selectable chat menu entry: title, callback, optional feature id.
 */
package com.pelronix.uikit

data class PelroNixChatAction(val title: CharSequence, val onSelected: () -> Unit) {
    var featureId: String? = null
}
