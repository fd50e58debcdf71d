/*
 * Attaches a full-screen call host for a bridge client id to an activity's content view, keeping
 * at most one tracked host per id.
 */
package com.pelronix.call.uikit

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pelronix.call.PelroNixCallJsonBridge
import java.lang.ref.WeakReference

object PelroNixCallJsonHost {
    /**
     * Weak references keep this map from holding a detached view alive.
     */
    private val hosts = mutableMapOf<String, WeakReference<PelroNixCallHost>>()

    @JvmStatic
    fun show(activity: Activity, id: String) {
        // Throws IllegalArgumentException when the bridge has no client for the id.
        val sdk = requireNotNull(PelroNixCallJsonBridge.client(id))
        hide(id)
        val host = PelroNixCallHost(activity, sdk)
        activity.findViewById<ViewGroup>(android.R.id.content)
            .addView(host, FrameLayout.LayoutParams(-1, -1))
        hosts[id] = WeakReference(host)
    }

    @JvmStatic
    fun hide(id: String) {
        hosts.remove(id)?.get()?.let { host ->
            (host.parent as? ViewGroup)?.removeView(host)
        }
    }
}
