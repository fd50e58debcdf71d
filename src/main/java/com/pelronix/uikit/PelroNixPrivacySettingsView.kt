/*
 * Builds a vertical list of three privacy settings rows, each made by makeSettingsRow from a title
 * in strings and one of the onOpen callbacks. render reads the callback properties when it runs,
 * and the constructor calls it before a caller can assign them. To make rows respond to clicks,
 * set the callbacks and then call render() again.
 */
package com.pelronix.uikit

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

class PelroNixPrivacySettingsView @JvmOverloads constructor(
    context: Context,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    var onOpenSearchable: (() -> Unit)? = null
    var onOpenAddMe: (() -> Unit)? = null
    var onOpenBlockList: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        render()
    }

    fun render() {
        removeAllViews()
        // Only the first row passes first = true, so it is the only row without a top gap.
        privacyGroup(strings.searchable, onOpenSearchable, first = true)
        privacyGroup(strings.addMe, onOpenAddMe)
        privacyGroup(strings.blockList, onOpenBlockList)
    }

    private fun privacyGroup(title: String, callback: (() -> Unit)?, first: Boolean = false) {
        val row = makeSettingsRow(
            context,
            theme,
            title,
            null,
            null,
            null,
            false,
            false,
            false,
            callback,
        )
        // The first row gets no top margin and each later row gets a 12dp gap. This spaces the
        // rows out as separate groups.
        addView(row, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = if (first) 0 else dp(12) })
    }
}
