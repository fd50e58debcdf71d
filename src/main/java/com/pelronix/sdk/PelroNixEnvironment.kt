/*
 * Watches the default network and which activities are started, and reports changes as JSON
 * objects through report. Network callbacks post their updates to the main thread, and debounce
 * folds bursts of updates into a single publish run 200 ms after the last one. publish reports
 * networkAvailable and networkChanged only when availability differs from what was last delivered,
 * or when the network changed. Lifecycle callbacks keep the set of started activities: they report
 * foreground true on each start, and foreground false 500 ms after a stop if no activity is
 * started by then. start and close are posted to the main thread; after close, no further reports
 * are made.
 */
package com.pelronix.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.Closeable

internal class PelroNixEnvironment(
  context: Context,
  private val report: (JSONObject) -> Unit,
) : Closeable {
  private val application = context.applicationContext as? Application
  private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
  private val main = Handler(Looper.getMainLooper())
  private val activities = mutableSetOf<Activity>()
  /**
   * Stays null until start or a callback learns the state, and publish does nothing while it is
   * null.
   */
  private var available: Boolean? = null
  /**
   * Null before the first report, so the first publish with a known state always reports.
   */
  private var delivered: Boolean? = null
  private var network: Network? = null
  private var signature: Network? = null
  /**
   * Set by onLost and cleared by publish, so a loss and regain inside one debounce window still
   * counts as a change.
   */
  private var interrupted = false
  private var started = false
  private var registered = false
  private var closed = false

  private val publish = Runnable {
    if (closed) return@Runnable
    val current = available ?: return@Runnable
    // A network counts as changed after a loss, or when a different network replaced the one last reported.
    val changed = current && (interrupted || delivered == true && signature != network)
    // Example: the network is lost and then regained within 200 ms. available is true, delivered
    // is true and interrupted is true, so changed is true and {networkAvailable:true,
    // networkChanged:true} is reported.
    if (delivered != available || changed) {
      report(JSONObject().put("networkAvailable", available).put("networkChanged", changed))
    }
    // These are updated even when nothing was reported, so the next publish compares against this
    // state.
    delivered = available
    signature = network
    interrupted = false
  }

  private val background = Runnable {
    if (!closed && activities.isEmpty()) report(JSONObject().put("foreground", false))
  }

  private val networks = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(value: Network) {
      main.post {
        if (closed) return@post
        network = value
        available = true
        debounce()
      }
    }

    override fun onLost(value: Network) {
      main.post {
        // Ignores the loss of a network that is no longer the current one, such as the old network
        // dropping after a switch.
        if (closed || network != value) return@post
        network = null
        available = false
        interrupted = true
        debounce()
      }
    }
  }

  private val lifecycle = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
      if (closed) return
      activities += activity
      // Cancels a pending background report, so a stop followed quickly by a start reports no
      // background.
      main.removeCallbacks(background)
      if (!closed) report(JSONObject().put("foreground", true))
    }

    override fun onActivityStopped(activity: Activity) {
      if (closed) return
      activities -= activity
      // Delay so that switching between activities is not reported as going to the background.
      main.postDelayed(background, 500)
    }

    override fun onActivityDestroyed(activity: Activity) {
      activities -= activity
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
  }

  /**
   * Restarts the 200 ms timer, so only the final state of a burst is published.
   */
  private fun debounce() {
    main.removeCallbacks(publish)
    main.postDelayed(publish, 200)
  }

  fun start() {
    main.post {
      // Repeated start calls do nothing, and a start queued after close does nothing.
      if (closed || started) return@post
      started = true
      application?.registerActivityLifecycleCallbacks(lifecycle)
      // If registration throws, registered stays false and available stays null, so no network
      // state is ever reported, while activity tracking still works.
      try {
        connectivity.registerDefaultNetworkCallback(networks)
        registered = true
        network = connectivity.activeNetwork
        available = network != null
        debounce()
      } catch (_: Exception) {
      }
    }
  }

  override fun close() {
    main.post {
      if (closed) return@post
      // Set first, so callbacks already queued on the main thread see it and return.
      closed = true
      main.removeCallbacks(publish)
      main.removeCallbacks(background)
      application?.unregisterActivityLifecycleCallbacks(lifecycle)
      // Unregisters only when registration succeeded in start.
      if (registered) {
        try {
          connectivity.unregisterNetworkCallback(networks)
        } catch (_: Exception) {
        }
      }
      activities.clear()
    }
  }
}
