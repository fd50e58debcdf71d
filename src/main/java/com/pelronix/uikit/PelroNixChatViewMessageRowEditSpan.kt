/*
 * A tappable span in the theme's primary colour, without underline, that gives haptic confirmation
 * and passes its message to the view's reEdit.
 */
package com.pelronix.uikit

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.HapticFeedbackConstants
import android.view.View
import com.pelronix.sdk.PelroNixMessage

internal class PelroNixChatViewMessageRowEditSpan(
    private val view: PelroNixChatView,
    private val message: PelroNixMessage,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        widget.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        view.reEdit(message)
    }
    override fun updateDrawState(ds: TextPaint) { ds.color = view.theme.primary; ds.isUnderlineText = false }
}
