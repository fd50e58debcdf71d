/*
 * Shows a list of boolean settings as a card of switch rows and reports each flip through
 * onChanged with the item's key. The items are held as a private copy. setItems and setValue
 * replace that copy and rebuild every row through render, while a flip made by the user only
 * updates the copy and does not rebuild.
 */
package com.pelronix.uikit

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

class PelroNixSettingsToggleView @JvmOverloads constructor(
    context: Context,
    val title: String,
    initialItems: List<PelroNixSettingsToggleItem>,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    var onChanged: ((String, Boolean) -> Unit)? = null
    /**
     * Copied so later changes to the caller's list do not reach the view; items are matched by
     * key, and the values stored here are what the next render shows.
     */
    private var currentItems: List<PelroNixSettingsToggleItem> = initialItems.toList()

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        render()
    }

    fun setItems(items: List<PelroNixSettingsToggleItem>) {
        currentItems = items.toList()
        render()
    }

    fun setValue(key: String, value: Boolean) {
        currentItems = currentItems.map { if (it.key == key) it.copy(value = value) else it }
        render()
    }

    fun render() {
        removeAllViews()
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(theme.surface)
            currentItems.forEachIndexed { index, item ->
                addView(
                    makeSettingsRow(
                        context, theme, item.label,
                        null,
                        null,
                        PelroNixFlutterSwitch(context, theme, item.value) { checked ->
                            currentItems = currentItems.map { if (it.key == item.key) it.copy(value = checked) else it }
                            // The copy is updated first so a later render keeps the user's choice;
                            // onChanged is read when the switch flips, so a listener assigned
                            // after render still fires.
                            onChanged?.invoke(item.key, checked)
                        },
                        index != currentItems.lastIndex,
                        false,
                        false,
                        null
                    ),
                    LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                )
            }
        }
        addView(card, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 0 })
    }
}
