/*
 * Refreshes a gallery holder's video progress every 250 ms by reposting itself, and stops once the
 * holder is inactive, has no video file or shows a non-video item.
 */
package com.pelronix.uikit

internal class GalleryHolderVideoProgressTick(
    private val holder: PelroNixMediaPresentation.GalleryHolder,
    private val presentation: PelroNixMediaPresentation
) : Runnable {
    override fun run() {
        if (holder.active && holder.videoFile != null && holder.item?.message?.contentType == "video") {
            holder.updateVideoProgress()
            presentation.main.postDelayed(this, 250)
        }
    }
}
