package com.pelronix.uikit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the contacts and settings view tests share: a host Activity and lookups of what a user sees. */
abstract class SettingsViewsHost {
    protected val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    fun <T : View> show(view: T): T {
        activity.setContentView(view)
        settle()
        return view
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** The views a user can see, depth first (steps a view hides by alpha or visibility are left out). */
    fun View.all(): List<View> = when {
        visibility != View.VISIBLE || alpha == 0f -> emptyList()
        this is ViewGroup -> listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() }
        else -> listOf(this)
    }

    fun View.textOrNull(text: String): TextView? =
        all().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it !is EditText }

    fun View.button(text: String): TextView = textOrNull(text) ?: error("no \"$text\"")

    /** The nearest view at or above the text that reacts to a click or names itself (a row). */
    fun View.rowOf(text: String): View {
        var view: View = button(text)
        while (!view.hasOnClickListeners() && view.contentDescription == null && view !== this) view = view.parent as View
        return view
    }

    fun View.described(description: String): View = all().first { it.contentDescription == description }

    fun View.tap(text: String) {
        rowOf(text).performClick()
        settle()
    }

    fun View.input(hint: String): EditText =
        all().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    fun View.switches(): List<PelroNixFlutterSwitch> = all().filterIsInstance<PelroNixFlutterSwitch>()

    fun View.checked(): Boolean = createAccessibilityNodeInfo().isChecked
}
