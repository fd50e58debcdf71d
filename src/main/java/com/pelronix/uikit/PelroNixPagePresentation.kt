/*
 * Handle for a shown page: check it, dismiss it, and hook dismissal and back presses.
 */
package com.pelronix.uikit

public interface PelroNixPagePresentation {
    public val isShowing: Boolean

    public fun dismiss()

    public fun setOnDismissListener(listener: (() -> Unit)?)

    public fun setOnBackHandler(handler: (() -> Boolean)?)
}
