package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixMessage

class PelroNixChatView(
    context: Context,
    internal val theme: PelroNixTheme,
) : PelroNixBoundView(context) {
    // Row holder that builds the views of a single chat message.
    inner class MessageRow(
        private val source: MessageAdapter,
        private val pinnedMode: Boolean,
    ) : RecyclerView.ViewHolder(LinearLayout(context)) {
        /**
         * The cast always succeeds because the constructor passes a LinearLayout as itemView.
         */
        private val root = itemView as LinearLayout
        private val avatar = PelroNixAvatarView(context, theme, textSize = 13f)
        private val ownAvatar = PelroNixAvatarView(context, theme, textSize = 13f)
        private val bodyColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        private val check = CheckBox(context).apply {
            defaultMessageSelection(theme)
            contentDescription = theme.string("选择消息")
        }
        private val name = TextView(context)
        private val rich = PelroNixRichMessageView(context, theme)
        private val bubble = TextView(context)
        private val timestamp = TextView(context)
        private val footer = TextView(context)
        private val relationshipHint = TextView(context)
        private val blockedNotice = TextView(context)
        private val custom = FrameLayout(context)
        private val quote = TextView(context)
        private val quoteSlot = FrameLayout(context)
        private val preview = ImageView(context)
        private val mediaCard = FrameLayout(context)
        private val playOverlay = TextView(context)
        private val durationLabel = TextView(context)
        private val mediaError = TextView(context)
        private val uploadOverlay = FrameLayout(context)
        private val uploadProgress = PelroNixUploadProgressView(context)

        init {
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(0, dp(6), 0, dp(6))
            // An item root needs RecyclerView.LayoutParams. MATCH_PARENT width lets the row span
            // the list, so the start and end avatars can sit at opposite edges.
            root.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
            // Added to root first, so the time header sits above the message row.
            timestamp.label(12f, theme.secondary)
            timestamp.gravity = Gravity.CENTER
            timestamp.setPadding(0, dp(10), 0, dp(10))
            root.addView(timestamp, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            val messageRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                // Horizontal order is checkbox, other party's avatar, body, own avatar. The body
                // has width 0 and weight 1, so it takes whatever space the fixed 28dp and 40dp
                // views leave.
                addView(check, LinearLayout.LayoutParams(this@PelroNixChatView.dp(28), this@PelroNixChatView.dp(40)))
                addView(avatar, LinearLayout.LayoutParams(this@PelroNixChatView.dp(40), this@PelroNixChatView.dp(40)).apply { marginEnd = this@PelroNixChatView.dp(8) })
                addView(
                    bodyColumn,
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(ownAvatar, LinearLayout.LayoutParams(this@PelroNixChatView.dp(40), this@PelroNixChatView.dp(40)).apply { marginStart = this@PelroNixChatView.dp(8) })
            }
            root.addView(messageRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            blockedNotice.label(12f, theme.secondary)
            blockedNotice.text = theme.string("对方已将你拉入黑名单")
            blockedNotice.gravity = Gravity.CENTER
            blockedNotice.setPadding(dp(8), dp(4), dp(8), dp(4))
            blockedNotice.background = blockedNotice.shape(theme.fill, 6f)
            blockedNotice.visibility = View.GONE
            // This notice sits under the whole message row, not inside bodyColumn. It stays hidden
            // until it is shown for a message.
            root.addView(
                blockedNotice,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dp(4)
                    marginStart = dp(16)
                    marginEnd = dp(16)
                },
            )

            name.label(12f, theme.secondary)
            bodyColumn.addView(name)
            bubble.label(15f, theme.text)
            bubble.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            bubble.setPadding(dp(12), dp(8), dp(12), dp(8))
            // Children of bodyColumn stack in the order they are added: name, custom, rich,
            // bubble, media card, quote, footer, relationship hint. Reordering these calls changes
            // the layout.
            bodyColumn.addView(custom, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
            // Rich content has a fixed 258dp width, whatever the length of its text.
            bodyColumn.addView(rich, LinearLayout.LayoutParams(dp(258), LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
            bodyColumn.addView(bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })

            quote.label(12f, theme.secondary)
            // Long quoted text is cut to two lines and ends with an ellipsis.
            quote.maxLines = 2
            quote.ellipsize = TextUtils.TruncateAt.END
            quote.setPadding(dp(8), dp(4), dp(8), dp(4))
            quote.background = quote.shape(theme.surface, 6f)
            quoteSlot.addView(quote, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            preview.scaleType = ImageView.ScaleType.CENTER_CROP
            preview.contentDescription = theme.string("媒体预览，点击查看")
            mediaCard.background = mediaCard.shape(theme.surface, 12f)
            // Clips the preview image to the rounded outline of the 12f background shape, so its
            // corners match the card.
            mediaCard.clipToOutline = true
            mediaCard.addView(preview, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            playOverlay.text = "▶"
            playOverlay.textSize = 24f
            playOverlay.setTextColor(Color.WHITE)
            playOverlay.gravity = Gravity.CENTER
            playOverlay.setShadowLayer(4f, 0f, 1f, Color.BLACK)
            // Non-clickable overlays leave taps to mediaCard, which handles them as taps on the
            // media.
            playOverlay.isClickable = false
            mediaCard.addView(
                playOverlay,
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
            )
            durationLabel.textSize = 11f
            durationLabel.setTextColor(Color.WHITE)
            durationLabel.setPadding(dp(5), dp(2), dp(5), dp(2))
            // Alpha 0x99 is 153/255, about 60% black. The literal is larger than Int.MAX_VALUE, so
            // Kotlin types it as Long and toInt() keeps the ARGB bits.
            durationLabel.setBackgroundColor(0x99000000.toInt())
            durationLabel.isClickable = false
            mediaCard.addView(
                durationLabel,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.END,
                ).apply {
                    bottomMargin = dp(5)
                    rightMargin = dp(5)
                },
            )
            mediaError.gravity = Gravity.CENTER
            mediaError.textSize = 11f
            mediaError.setTextColor(Color.WHITE)
            mediaError.setPadding(dp(8), dp(8), dp(8), dp(8))
            mediaError.setBackgroundColor(0x99000000.toInt())
            mediaError.visibility = View.GONE
            mediaError.isClickable = false
            mediaCard.addView(
                mediaError,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            // Alpha 0x73 is 115/255, about 45% black. The value fits in Int, so it needs no
            // toInt() call.
            uploadOverlay.background = uploadOverlay.shape(0x73000000, 12f)
            uploadOverlay.visibility = View.GONE
            uploadOverlay.tag = "pelronix_media_upload_overlay"
            uploadOverlay.isClickable = false
            uploadOverlay.addView(
                uploadProgress,
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
            )
            // FrameLayout draws later children on top. The upload overlay is added last, so it
            // covers the preview, the play icon, the duration label and the error text.
            mediaCard.addView(
                uploadOverlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            mediaCard.contentDescription = theme.string("媒体预览，点击查看")
            // Media always takes a fixed 90x120dp box. CENTER_CROP fills it whatever the image's
            // aspect ratio.
            bodyColumn.addView(mediaCard, LinearLayout.LayoutParams(dp(90), dp(120)).apply { topMargin = dp(4) })
            bodyColumn.addView(quoteSlot, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
            footer.label(12f, theme.secondary)
            bodyColumn.addView(footer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
            relationshipHint.label(12f, theme.secondary)
            relationshipHint.text = theme.string("你们还不是好友，添加好友后才能发送消息")
            relationshipHint.setPadding(dp(8), dp(4), dp(8), dp(4))
            relationshipHint.background = relationshipHint.shape(theme.fill, 6f)
            relationshipHint.visibility = View.GONE
            bodyColumn.addView(relationshipHint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }

        /**
         * A null message leaves the timestamp text unchanged. The 24-hour setting is read on every
         * call, so a change to the system setting shows up on the next refresh.
         */
        fun refreshTime(message: PelroNixMessage?) {
            message?.let {
                timestamp.text = pelroNixChatDate(
                    unixTimeSeconds = it.sentAt,
                    is24HourFormat = DateFormat.is24HourFormat(context),
                )
            }
        }
    }
}
