/*
 * A LinearLayout base that ties a view's lifetime to an SDK session. On attach, unless binding is
 * deferred, it subscribes to events and lifecycle callbacks, then asks for a session snapshot to
 * decide whether currentUserId is the active account. While it is, the view keeps a media loader,
 * forwards events to onImEvent, and calls reload and accountBecameActive; otherwise it closes the
 * loader and calls accountEnded. A generation counter, bumped on each bind, detach and session
 * end, makes late snapshot callbacks be dropped.
 */
package com.pelronix.uikit

import android.content.Context
import android.widget.LinearLayout
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixLifecycleObserver
import com.pelronix.sdk.PelroNixSdk
import java.io.Closeable
import org.json.JSONObject

abstract class PelroNixBoundView(
    context: Context,
    protected val sdk: PelroNixSdk,
    protected val currentUserId: String
) : LinearLayout(context), PelroNixLifecycleObserver {

    /**
     * Set only when a snapshot or sessionReady reports currentUserId; it gates event delivery
     * inside the subscription.
     */
    protected var accountActive = false

    internal var avatars: PelroNixMediaLoader? = null

    private var subscription: Closeable? = null
    private var lifecycle: Closeable? = null

    /**
     * A snapshot callback compares its captured value against this one, so any bump after binding
     * discards it.
     */
    protected var generation = 0

    protected abstract fun onImEvent(event: PelroNixEvent)
    protected abstract fun reload()
    protected abstract fun accountEnded()

    protected open fun accountBecameActive() {}

    protected fun bindSession() {
        // Repeated calls while subscribed, or calls before attach, do nothing, so subscriptions
        // never stack.
        if (!isAttachedToWindow || subscription != null) return
        val sessionGeneration = ++generation
        subscription = sdk.subscribe { event ->
            if (accountActive) {
                onImEvent(event)
            }
        }
        lifecycle = sdk.addLifecycleObserver(this)
        sdk.getSessionSnapshot { json, _ ->
            // Ignore snapshots that arrive after a rebind or detach.
            if (sessionGeneration != generation || !isAttachedToWindow) return@getSessionSnapshot
            val current = try {
                // A null snapshot is parsed as an empty object, and malformed JSON counts as not
                // current.
                JSONObject(json ?: "{}").optString("userId") == currentUserId
            } catch (e: Exception) {
                false
            }
            accountActive = current
            if (current) {
                // An existing loader is reused rather than replaced.
                if (avatars == null) avatars = PelroNixMediaLoader(context, sdk, currentUserId)
                reload()
                accountBecameActive()
            } else {
                avatars?.close()
                avatars = null
                accountEnded()
            }
        }
    }

    /**
     * Subclasses that override this to true must call bindSession themselves, since attach then
     * skips it.
     */
    protected open val deferSessionBinding = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!deferSessionBinding) bindSession()
    }

    override fun onDetachedFromWindow() {
        avatars?.close()
        avatars = null
        // Invalidates any snapshot request still in flight from the last bind.
        generation++
        accountActive = false
        subscription?.close()
        lifecycle?.close()
        subscription = null
        lifecycle = null
        super.onDetachedFromWindow()
    }

    /**
     * Clears state and invalidates pending snapshots before notifying the subclass, then runs
     * completion synchronously.
     */
    final override fun beforeSessionEnd(reason: String, completion: () -> Unit) {
        avatars?.close()
        avatars = null
        generation++
        accountActive = false
        accountEnded()
        completion()
    }

    final override fun sessionReady(json: String) {
        val current = try {
            JSONObject(json).optString("userId") == currentUserId
        } catch (e: Exception) {
            false
        }
        accountActive = current
        // A mismatch here only clears accountActive; the loader is left in place and accountEnded
        // is not called.
        if (current && isAttachedToWindow) {
            if (avatars == null) avatars = PelroNixMediaLoader(context, sdk, currentUserId)
            reload()
            accountBecameActive()
        }
    }
}
