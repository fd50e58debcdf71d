/*
 * Keeps the gallery in step with scrolling. Any motion deactivates every page. When scrolling
 * settles, the visible page is activated, the shared active position is updated and the counter is
 * refreshed. Settling on a video needs audio focus, and if focus can't be obtained an error is
 * reported and the presentation closes.
 */
package com.pelronix.uikit

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class GalleryScrollListener(
    private val adapter: PelroNixMediaPresentation.GalleryAdapter,
    private val items: List<PelroNixMediaPreviewItem>,
    private val presentation: PelroNixMediaPresentation,
    private val activePosition: Ref.IntRef,
    private val counter: TextView
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            adapter.deactivateAll()
            return
        }
        val layout = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // A fully visible page is preferred; when no page is fully visible, the first partly
        // visible one is used.
        val position = layout.findFirstCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }
            ?: layout.findFirstVisibleItemPosition()
        if (items[position].message.contentType == "video" &&
            presentation.focus == null && !presentation.focus()
        ) {
            presentation.error("无法取得音频焦点")
            presentation.close()
            return
        }
        if (items[position].message.contentType != "video") presentation.releaseFocusOnly()
        activePosition.element = position
        adapter.activate(position)
        // The counter is one-based, so position 0 of 5 items shows "1 / 5".
        counter.text = "${position + 1} / ${items.size}"
        counter.contentDescription = counter.text
    }
}
