/*
 * Carries a page's view, theme and status-bar colour; only this module can construct it.
 */
package com.pelronix.uikit

import android.view.View

public class PelroNixPageRequest internal constructor(
    public val content: View,
    public val theme: PelroNixTheme,
    public val statusBarSurface: Int = theme.surface,
)
