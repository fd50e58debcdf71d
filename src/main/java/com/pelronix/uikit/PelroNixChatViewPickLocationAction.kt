/*
 * Invoking it asks the view to pick a chat location.
 */
package com.pelronix.uikit

internal class PelroNixChatViewPickLocationAction(private val view: PelroNixChatView) : () -> Unit { override fun invoke() = view.pickChatLocation() }
