/*
 * Runs the page-hidden callback, or closes the presentation if there is none, when this page's
 * window is hidden after having been shown.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.FrameLayout

internal open class MediaPageFrameLayout(
    private val presentation: PelroNixMediaPresentation,
    private val page: Dialog,
    context: Context
) : FrameLayout(context) {
    private var wasVisible = false

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The check is posted and then repeated, so a page that was never shown, a brief
        // visibility flip, or a page no longer current does nothing.
        if (visibility == View.VISIBLE) wasVisible = true else if (wasVisible) presentation.main.post {
            if (presentation.dialog === page && windowVisibility != View.VISIBLE) {
                presentation.onPageHidden?.invoke() ?: presentation.close()
            }
        }
    }
}
