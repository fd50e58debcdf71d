package com.pelronix.uikit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.Locale

/**
 * Time of day as the lists show it: "HH:mm" in 24-hour mode, else "上午hh:mm" / "下午hh:mm"
 * (12 for noon and midnight), the forms PelroNixLocalization translates.
 */
internal fun pelroNixClock(time: Calendar, use24Hour: Boolean): String {
    val hour = time.get(Calendar.HOUR_OF_DAY)
    val minute = time.get(Calendar.MINUTE)
    if (use24Hour) return String.format(Locale.ROOT, "%02d:%02d", hour, minute)
    val halfDay = if (hour % 12 == 0) 12 else hour % 12
    return (if (hour < 12) "上午" else "下午") + String.format(Locale.ROOT, "%02d:%02d", halfDay, minute)
}

/**
 * Calls [onTick] on every minute tick and whenever the clock, the date or the time zone is changed,
 * between [start] and [stop], so relative timestamps ("昨天", weekdays) stay current.
 */
internal class PelroNixSystemClockObserver(private val context: Context, private val onTick: () -> Unit) {
    private var registered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onTick()
    }

    fun start() {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        registered = true
        // Time may have moved on while stopped.
        onTick()
    }

    fun stop() {
        if (!registered) return
        registered = false
        runCatching { context.unregisterReceiver(receiver) }
    }

    /** Re-renders now, e.g. when the window regains focus after the clock may have changed. */
    fun refresh() = onTick()
}
