package com.pelronix.uikit

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUser
import java.io.Closeable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class PelroNixChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : PelroNixBoundView(context, attrs, defStyleAttr) {
    private var selecting = false
    private lateinit var conversation: PelroNixConversation
    private lateinit var theme: PelroNixTheme
    private var memberProfiles: Map<String, PelroNixUser> = emptyMap()
    /**
     * LinkedHashSet keeps ids in the order they were selected and ignores duplicates.
     */
    private val selectedIds = LinkedHashSet<String>()

    private inner class MessageRow(
        itemView: View,
        private val source: MessageAdapter,
        private val pinnedMode: Boolean,
        private val avatar: PelroNixAvatarView,
        private val ownAvatar: PelroNixAvatarView,
        private val check: CheckBox,
        private val rich: PelroNixRichMessageView,
        private val bubble: TextView,
        private val footer: TextView,
        private val relationshipHint: TextView,
        private val blockedNotice: TextView,
        private val custom: FrameLayout,
        private val quote: TextView,
        private val quoteSlot: FrameLayout,
        private val preview: ImageView,
        private val mediaCard: FrameLayout,
        private val playOverlay: TextView,
        private val durationLabel: TextView,
        private val mediaError: TextView,
        private val uploadOverlay: FrameLayout,
        private val uploadProgress: PelroNixUploadProgressView,
    ) : RecyclerView.ViewHolder(itemView) {
        private var customQuote: View? = null
        private var boundMediaKey: String? = null
        private var asset: PelroNixImageAsset? = null
        private var imageLoad: Closeable? = null

        fun bindSelection(message: PelroNixMessage) {
            // The checkbox shows only while selecting, outside pinned mode, and for messages that
            // canSelect accepts.
            check.visibility = if (pinnedMode || !selecting || !canSelect(message)) GONE else VISIBLE
            // Checked state comes from selectedIds by clientMessageId, so a recycled row shows the
            // right state for whatever message it now holds.
            check.isChecked = selectedIds.contains(message.clientMessageId)
            check.contentDescription = if (check.isChecked) "选择消息，已选择" else "选择消息，未选择"
            check.setOnClickListener { toggleSelection(message) }
        }

        fun bindDeliveryStatus(message: PelroNixMessage) {
            val outgoing = message.senderId == currentUserId
            // With no resolver, or a null result, the default style applies.
            bindDeliveryStatus(message, messageStyleResolver?.resolve(
                PelroNixMessageStyleTarget(message = message, outgoing = outgoing, group = conversation.isGroup),
            ) ?: PelroNixMessageStyle())
            // This runs after the private bindDeliveryStatus, so the spoken description reads the
            // footer text just set for this message.
            bubble.contentDescription = "${messageSenderDisplayName(
                    message = message,
                    conversation = conversation,
                    currentUserId = currentUserId,
                    profile = message.senderId?.let(memberProfiles::get),
                )}，${bubble.text}，${footer.text}"
        }

        private fun bindDeliveryStatus(message: PelroNixMessage, style: PelroNixMessageStyle) {
            val outgoing = message.senderId == currentUserId
            // Delivery status applies only to own messages in one-to-one conversations.
            val showStatus = outgoing && !conversation.isGroup
            // True for img, video and file content whose JSON has a non-blank localPath; malformed
            // JSON counts as false.
            val hasRemoteFile = when (message.contentType) {
                "img", "video", "file" -> runCatching {
                    JSONObject(message.content).optString("localPath").isNotBlank()
                }.getOrDefault(false)
                else -> false
            }
            val knownStatus = message.status in setOf("pending", "sending", "sent", "read", "failed")
            // Own media still sending or failed gets a status even in groups.
            val outgoingMedia = outgoing && hasRemoteFile && message.status in setOf(
                "sending",
                "failed",
            )
            // A failure shows only where a status applies, so a failed row without one falls back
            // to the time.
            val failed = (showStatus || outgoingMedia) && message.status == "failed"
            val relationshipFailed = failed && message.failureCode == "message_relationship_denied"
            val blockedFailed = failed && message.failureCode == "message_recipient_blocked"
            val statusColor = if (failed) theme.danger else theme.secondary
            footer.text = when {
                failed -> "发送失败"
                else -> SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(message.sentAt))
            }
            relationshipHint.visibility = if (relationshipFailed) VISIBLE else GONE
            blockedNotice.visibility = if (blockedFailed) VISIBLE else GONE
            footer.textSize = 12f
            footer.setTextColor(statusColor)
            // setCompoundDrawables uses the drawable's own bounds, so the icon is sized to 14dp
            // before it is passed in; the paint color is fixed at bind time.
            footer.setCompoundDrawables(
                null,
                null,
                if (showStatus && knownStatus && !failed) {
                    // Delivery icon: a circle while pending or sending, one tick once sent, two once read.
                    object : Drawable() {
                        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = statusColor
                            this.style = Paint.Style.STROKE
                            strokeWidth = dp(1).toFloat()
                            strokeCap = Paint.Cap.ROUND
                        }

                        override fun draw(canvas: Canvas) {
                            val area = bounds
                            val width = area.width().toFloat()
                            val height = area.height().toFloat()
                            if (message.status == "pending" || message.status == "sending") {
                                // Circle radius is 0.35 of the width, so at 28px it is 9.8px.
                                canvas.drawCircle(area.exactCenterX(), area.exactCenterY(), width * 0.35f, paint)
                                return
                            }
                            val ticks = if (message.status == "read") 2 else 1
                            for (index in 0 until ticks) {
                                // The second tick shifts right by a quarter width and ends at 0.95
                                // width, so at 28px the ticks end at 19.6px and 26.6px, inside
                                // bounds.
                                val offset = index * width * 0.25f
                                canvas.drawLine(
                                    area.left + width * 0.1f + offset, area.top + height * 0.55f,
                                    area.left + width * 0.35f + offset, area.top + height * 0.8f, paint,
                                )
                                canvas.drawLine(
                                    area.left + width * 0.35f + offset, area.top + height * 0.8f,
                                    area.left + width * 0.7f + offset, area.top + height * 0.25f, paint,
                                )
                            }
                        }

                        override fun setAlpha(alpha: Int) {
                            paint.alpha = alpha
                        }

                        override fun setColorFilter(colorFilter: ColorFilter?) {
                            paint.colorFilter = colorFilter
                        }

                        @Deprecated("Deprecated in Java")
                        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
                    }.also { it.setBounds(0, 0, dp(14), dp(14)) }
                } else {
                    null
                },
                null,
                null,
            )
            footer.compoundDrawablePadding = dp(2)
            // Metadata shows unless the style turns it off; status rows also need a known status,
            // other rows a non-zero sentAt.
            footer.visibility = if (
                style.showMetadata ?: true &&
                (if (showStatus || outgoingMedia) knownStatus else message.sentAt > 0L)
            ) VISIBLE else GONE
        }

        // Any progress update makes the overlay visible; reset hides it again and zeroes the
        // progress.
        fun setUploadProgress(value: Double) {
            uploadProgress.update(value)
            uploadOverlay.visibility = VISIBLE
        }

        fun visible(value: Boolean) {
            // Only an animated asset reacts; rows without one ignore visibility.
            if (value) asset?.start() else asset?.pause()
        }

        // Clearing boundMediaKey makes the next bind reload media instead of treating it as
        // already bound.
        fun recycle() { reset(false); boundMediaKey = null }

        // With preserve, the loaded asset, pending image load and preview are kept so the same
        // media rebinds without reloading; all other state is reset either way.
        private fun reset(preserve: Boolean) {
            bubble.movementMethod = null
            custom.removeAllViews()
            customQuote?.let(quoteSlot::removeView)
            customQuote = null
            // Puts the built-in quote view back if a custom quote had taken its place.
            if (quote.parent == null) quoteSlot.addView(quote)
            rich.clear()
            avatar.setOnClickListener(null)
            ownAvatar.setOnClickListener(null)
            avatar.isClickable = false
            ownAvatar.isClickable = false
            avatar.applyDecoration(PelroNixUserDecorationTarget(PelroNixUserDecorationScene.MESSAGE), null)
            ownAvatar.applyDecoration(PelroNixUserDecorationTarget(PelroNixUserDecorationScene.MESSAGE), null)
            avatar.clear(); ownAvatar.clear()
            if (!preserve) {
                asset?.close(); asset = null
                imageLoad?.close(); imageLoad = null
                preview.tag = null
                preview.setImageDrawable(null)
                mediaError.visibility = GONE
            }
            mediaCard.visibility = GONE; playOverlay.visibility = GONE
            durationLabel.visibility = GONE
            uploadOverlay.visibility = GONE; uploadProgress.update(0.0)
        }

        // In pinned mode the last flag is true only when the adapter marks this id authoritative;
        // a missing entry counts as false. Outside pinned mode it is always true.
        private fun onBubbleLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.bubble, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }

        private fun onMediaCardLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.mediaCard, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }

        private fun onRichLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.rich, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }

        private fun onCustomLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.custom, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }
    }

    private enum class PendingMediaPhase { UPLOADING, SENDING, FAILED }

    /**
     * A new upload starts in UPLOADING with progress 0.
     */
    private data class PendingMediaUpload(
        val file: File,
        val name: String?,
        val draft: PelroNixMediaDraft,
        val sentAt: Long,
        var phase: PendingMediaPhase = PendingMediaPhase.UPLOADING,
        var progress: Int = 0,
        var tag: String? = null,
        var remoteContent: String? = null,
        var remoteExtra: String? = null,
    )

    private data class ResolvedPinnedMessage(val message: PelroNixMessage, val authoritative: Boolean)
}
