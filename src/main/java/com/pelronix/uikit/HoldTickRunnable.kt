package com.pelronix.uikit

import android.media.MediaRecorder
import android.os.SystemClock

/**
 * Drives a hold-to-record session. Every 200 ms it reports the elapsed whole seconds through
 * state, and at 60 seconds it finishes the hold, keeping the recording unless a cancel is pending.
 */
internal class HoldTickRunnable(
    private val presentation: PelroNixMediaPresentation,
    private val token: Int,
    private val recorder: MediaRecorder,
    private val state: (Boolean, Int) -> Unit
) : Runnable {
    override fun run() {
        // A newer generation or a replaced recorder makes this tick stale, so the loop ends.
        if (presentation.generation != token || presentation.recorder !== recorder) return
        val elapsed = ((SystemClock.elapsedRealtime() - presentation.holdStarted) / 1000).toInt()
        state(true, elapsed)
        if (elapsed >= 60) {
            presentation.finishHold(!presentation.holdCancelPending)
        } else {
            presentation.main.postDelayed(this, 200)
        }
    }
}
