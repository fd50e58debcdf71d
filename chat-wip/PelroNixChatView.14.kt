package com.pelronix.uikit

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import java.io.Closeable

class PelroNixChatView @JvmOverloads constructor(
  context: Context,
  private val sdk: PelroNixSdk,
  private val currentUserId: String,
  private val conversation: PelroNixConversation,
  theme: PelroNixTheme,
  private val mediaPicker: PelroNixAttachmentPicker?,
  private val loadEarlierMessages: (() -> Unit)?,
  private val mediaAccess: PelroNixMediaAccess?,
  private val title: String? = null,
  private val subtitle: String? = null,
  private val resolvedTheme: PelroNixTheme = theme,
) : PelroNixBoundView(context) {
  /**
   * Partial binds match these payloads by identity (===), so only these exact instances trigger
   * them. Any other payload falls through to a full bind.
   */
  private val selectionPayload = Any()
  private val deliveryStatusPayload = Any()

  private inner class MessageAdapter(private val pinnedMode: Boolean = false) : RecyclerView.Adapter<MessageRow>() {
    var items: List<PelroNixMessage> = emptyList()
    var authoritativeLifecycle: Map<String, Boolean> = emptyMap()

    init {
      setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    // Stable id derived from the client message id.
    override fun getItemId(position: Int): Long {
      // The same clientMessageId always yields the same id, so a row keeps its identity across
      // list replacements. The Long arithmetic wraps on overflow.
      val key = items[position].clientMessageId
      var hash = 1125899906842597L
      for (c in key) hash = 31 * hash + c.code
      return hash
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageRow = MessageRow(
      this,
      pinnedMode,
    )

    override fun onBindViewHolder(holder: MessageRow, position: Int) = holder.bind(items[position])

    override fun onBindViewHolder(holder: MessageRow, position: Int, payloads: MutableList<Any>) {
      when {
        // Selection is checked first. If both payloads are queued together, only bindSelection
        // runs for that pass.
        payloads.any { it === selectionPayload } -> holder.bindSelection(items[position])
        payloads.any { it === deliveryStatusPayload } -> holder.bindDeliveryStatus(items[position])
        else -> holder.bind(items[position])
      }
    }

    fun replace(next: List<PelroNixMessage>) {
      val previous = items
      // Equal lists skip both the diff and the dispatch, so no rows rebind.
      if (previous === next || previous == next) return
      val difference = object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = previous.size

        override fun getNewListSize(): Int = next.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
          previous[oldItemPosition].clientMessageId == next[newItemPosition].clientMessageId

        // Contents also compare whether the time shows. Inserting or removing a neighbour can flip
        // the timestamp of an unchanged message, and that row must rebind.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
          previous[oldItemPosition] == next[newItemPosition] &&
            showsTime(previous, oldItemPosition) == showsTime(next, newItemPosition)
      }
      // The true argument enables move detection.
      val result = DiffUtil.calculateDiff(
        difference,
        true,
      )
      // This must be assigned before dispatching, because the binds triggered by dispatch read
      // items at the new positions.
      items = next
      result.dispatchUpdatesTo(this)
    }

    // A timestamp is shown for the first message and after a gap of more than five minutes.
    fun showsTime(values: List<PelroNixMessage>, index: Int): Boolean = index == 0 || values[index].sentAt - values[index - 1].sentAt > 300_000L

    override fun onViewAttachedToWindow(holder: MessageRow) {
      holder.visible(true)
    }

    override fun onViewDetachedFromWindow(holder: MessageRow) {
      holder.visible(false)
    }

    override fun onViewRecycled(holder: MessageRow) {
      holder.recycle()
    }
  }

  private inner class MessageRow(
    private val source: MessageAdapter,
    private val pinnedMode: Boolean,
  ) : RecyclerView.ViewHolder(
    LinearLayout(context),
  ) {
    /**
     * This cast holds because every holder is constructed with a LinearLayout as its itemView.
     */
    private val root = this.itemView as LinearLayout
    private val avatar = PelroNixAvatarView(context)
    private val ownAvatar = PelroNixAvatarView(context)
    private val bodyColumn = LinearLayout(context)
    private val check = CheckBox(context)
    private val name = TextView(context)
    private val rich = PelroNixRichMessageView(context, resolvedTheme)
    private val bubble = TextView(context)
    private val timestamp = TextView(context)
    private val footer = TextView(context)
    private val custom = FrameLayout(context)
    private val quote = TextView(context)
    private val quoteSlot = FrameLayout(context)
    private val relationshipHint = TextView(context)
    private val blockedNotice = TextView(context)
    private val preview = ImageView(context)
    private val mediaCard = FrameLayout(context)
    private val playOverlay = TextView(context)
    private val durationLabel = TextView(context)
    private val mediaError = TextView(context)
    private val uploadOverlay = FrameLayout(context)
    private val uploadProgress = PelroNixUploadProgressView(context)
    private var imageLoad: Closeable? = null
    private var asset: PelroNixImageAsset? = null
    private var customQuote: View? = null
    private var boundMediaKey: String? = null

  }
}
