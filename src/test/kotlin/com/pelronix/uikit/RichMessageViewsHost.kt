package com.pelronix.uikit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConfig
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixSession
import java.time.Duration
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the location, forward, favourites and rich-bubble tests share: a host Activity, waiting for
 * the stand-ins' answers on the main looper, what a user sees and taps, users on the stand-in core.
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

    /** A user signed in on the stand-in IM core under a unique id. */
    fun signIn(name: String): Pair<String, PelroNixSdk> {
        val id = "$name-${UUID.randomUUID().toString().take(8)}"
        val sdk = PelroNixSdk(RuntimeEnvironment.getApplication(), null) {}
        call<String> { sdk.initialize(PelroNixConfig("http://127.0.0.1:1/", "ws://127.0.0.1:1/ws", "rich-$id"), it) }
        call<String> { sdk.connect(PelroNixSession(id, "token", "device-$id"), it) }
        return id to sdk
    }

    fun <T> call(request: (PelroNixCallback<T>) -> Unit): T? {
        var done = false
        var result: T? = null
        request(PelroNixCallback { value, error -> check(error == null) { "${error?.code}: ${error?.message}" }; result = value; done = true })
        idle { done }
        return result
    }
}
