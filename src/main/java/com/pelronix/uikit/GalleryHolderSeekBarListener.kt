/*
 * Suspends periodic video progress updates while the user drags the seek bar, seeks on release and
 * resumes updates only when the holder is still active and has a video file.
 */
package com.pelronix.uikit

import android.widget.SeekBar

internal class GalleryHolderSeekBarListener(
    private val holder: PelroNixMediaPresentation.GalleryHolder,
    private val presentation: PelroNixMediaPresentation
) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        holder.seeking = true
        presentation.main.removeCallbacks(holder.videoProgressTick)
    }

    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        if (fromUser) holder.updateVideoProgress(value)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // A failing seekTo is swallowed so that the flags below are still reset.
        runCatching { holder.video.seekTo(seekBar.progress) }
        holder.videoCompleted = false
        holder.seeking = false
        holder.updateVideoProgress(seekBar.progress)
        if (holder.active && holder.videoFile != null) holder.videoProgressTick.run()
    }
}
