/*
 * Diffs two message lists for DiffUtil: rows match by clientMessageId and count as changed when
 * the message differs or its time visibility flips. A status-only change yields the view's payload
 * for a partial rebind.
 */
package com.pelronix.uikit

import androidx.recyclerview.widget.DiffUtil
import com.pelronix.sdk.PelroNixMessage

internal class PelroNixChatViewMessageAdapterDiffCallback(
    private val previous: List<PelroNixMessage>,
    private val next: List<PelroNixMessage>,
    private val adapter: PelroNixChatView.MessageAdapter,
    private val view: PelroNixChatView,
) : DiffUtil.Callback() {
    override fun getOldListSize() = previous.size
    override fun getNewListSize() = next.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        previous[oldItemPosition].clientMessageId == next[newItemPosition].clientMessageId
    /**
     * showsTime reads the list and position, so an equal message can still need rebinding.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        previous[oldItemPosition] == next[newItemPosition] &&
            adapter.showsTime(previous, oldItemPosition) ==
            adapter.showsTime(next, newItemPosition)

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val before = previous[oldItemPosition]
        val after = next[newItemPosition]
        // A null payload means a full rebind.
        return if (pelroNixOnlyDeliveryStatusChanged(before, after)) view.deliveryStatusPayload else null
    }
}
