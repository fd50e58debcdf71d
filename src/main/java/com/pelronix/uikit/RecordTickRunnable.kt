package com.pelronix.uikit

import android.app.AlertDialog
import android.os.SystemClock
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RecordTickRunnable(
    private val presentation: PelroNixMediaPresentation,
    private val sheet: AlertDialog,
    private val stopped: Ref.BooleanRef,
    private val started: Long,
    private val label: TextView,
    private val seconds: Ref.IntRef
) : Runnable {
    override fun run() {
        // Ends the chain once the sheet is replaced or recording has already stopped.
        if (presentation.dialog !== sheet || stopped.element) return
        // Capped at 60, so the label never exceeds 60 seconds. Reaching 60 stops the recording.
        val elapsed = ((SystemClock.elapsedRealtime() - started) / 1000).coerceAtMost(60)
        label.text = "录音中 $elapsed 秒"
        if (elapsed >= 60) {
            recordStop(stopped, started, seconds, presentation, label, sheet)
        } else {
            presentation.main.postDelayed(this, 1000)
        }
    }
}
