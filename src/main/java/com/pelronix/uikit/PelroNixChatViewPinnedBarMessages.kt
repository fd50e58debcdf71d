/*
 * Invoking it makes the view show its pinned messages.
 */
package com.pelronix.uikit

internal class PelroNixChatViewPinnedBarMessages(private val view: PelroNixChatView) : () -> Unit { override fun invoke() = view.showPinnedMessages() }
