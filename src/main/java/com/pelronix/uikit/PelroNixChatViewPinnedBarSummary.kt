/*
 * Opens the view's summary for whichever pinned message it is invoked with.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixPinnedMessage

internal class PelroNixChatViewPinnedBarSummary(private val view: PelroNixChatView) : (PelroNixPinnedMessage) -> Unit { override fun invoke(pinnedMessage: PelroNixPinnedMessage) = view.openPinnedSummary(pinnedMessage) }
