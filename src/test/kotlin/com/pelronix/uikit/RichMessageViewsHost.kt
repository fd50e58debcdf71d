package com.pelronix.uikit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the location, forward, favourites and rich-bubble tests share: a host Activity, waiting for
 * the stand-ins' answers and the layout on the main looper, what a user sees and taps. Users on the
 * stand-in core come from com.pelronix.sdk's test support.
 */
abstract class RichMessageViewsHost {
    protected val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    protected val theme = PelroNixTheme()

    fun idle(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 8000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** The visible views, depth first. */
    fun View.walk(): List<View> = when {
        visibility != View.VISIBLE -> emptyList()
        this is ViewGroup -> listOf(this) + (0 until childCount).flatMap { getChildAt(it).walk() }
        else -> listOf(this)
    }

    fun View.texts(): List<String> = walk().filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

    /** Clicks the text's nearest clickable view (the text itself, its row or button). */
    fun View.tap(text: String) {
        var view: View = walk().first { it is TextView && it.text.toString() == text }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }
}
