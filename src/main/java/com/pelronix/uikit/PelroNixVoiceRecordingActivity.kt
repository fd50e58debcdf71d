/*
 * Counts active recordings atomically. isRecording is true while the count is above zero, and
 * end() clamps at zero on unmatched calls.
 */
package com.pelronix.uikit

import java.util.concurrent.atomic.AtomicInteger

object PelroNixVoiceRecordingActivity {
    private val activeRecordings = AtomicInteger()
    @JvmStatic
    val isRecording: Boolean get() = activeRecordings.get() > 0
    internal fun begin() { activeRecordings.incrementAndGet() }
    internal fun end() { activeRecordings.updateAndGet { (it - 1).coerceAtLeast(0) } }
}
