/*
 * Refreshes voice playback progress every 200 ms and stops once the generation changes or a
 * different player takes over.
 */
package com.pelronix.uikit

import android.media.MediaPlayer

internal class VoiceTickRunnable(
    private val presentation: PelroNixMediaPresentation,
    private val token: Int,
    private val player: MediaPlayer
) : Runnable {
    override fun run() {
        if (presentation.generation == token && presentation.player === player) {
            presentation.voiceProgress()
            presentation.main.postDelayed(this, 200)
        }
    }
}
