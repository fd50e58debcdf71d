/*
 * Shows a view as a full page. A supplied presenter gets the first chance, and only when it is
 * absent or returns null does the code fall back to a full-page dialog, wrapped as a presentation
 * through the Dialog extension.
 */
@file:JvmName("PelroNixPagePresentationKt")

package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.view.View

public fun Dialog.asPelroNixPagePresentation(): PelroNixPagePresentation =
    PelroNixDialogPagePresentation(this)

public fun presentPelroNixRawPage(
    context: Context,
    content: View,
    theme: PelroNixTheme,
    presenter: PelroNixPagePresenter?,
    statusBarSurface: Int = theme.surface,
): PelroNixPagePresentation {
    presenter?.presentPelroNixPage(PelroNixPageRequest(content, theme, statusBarSurface))?.let {
        return it
    }
    return showPelroNixFullPageDialog(pelroNixFullPageDialog(context), content, theme, statusBarSurface)
        .asPelroNixPagePresentation()
}
