/*
 * Adapts a Dialog to PelroNixPagePresentation, forwarding isShowing and dismiss and wrapping
 * Kotlin lambdas as dialog listeners.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent

/** Default Dialog-backed full-page presentation. */
internal class PelroNixDialogPagePresentation(private val dialog: Dialog) : PelroNixPagePresentation {
    override val isShowing: Boolean get() = dialog.isShowing

    override fun dismiss() = dialog.dismiss()

    override fun setOnDismissListener(listener: (() -> Unit)?) {
        // A null listener clears the dialog's dismiss listener.
        dialog.setOnDismissListener(listener?.let { DialogInterface.OnDismissListener { it() } })
    }

    override fun setOnBackHandler(handler: (() -> Boolean)?) {
        // Back is consumed only on key up and only when the handler returns true; every other key,
        // or a null handler, returns false so the dialog handles it.
        dialog.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK &&
                event.action == KeyEvent.ACTION_UP && handler?.invoke() == true
        }
    }
}
