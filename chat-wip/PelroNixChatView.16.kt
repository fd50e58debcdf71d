package com.pelronix.uikit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.RoundRectShape
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUser
import java.io.Closeable
import org.json.JSONObject

class PelroNixChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : PelroNixBoundView(context, attrs, defStyleAttr) {
    private var highlightedId: String? = null
    private var media: PelroNixMediaLoader? = null
    var messageBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    var messageContentBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    private var playingVoice: String? = null
    private var selecting = false
    private var voicePlaying = false
    private var voiceRemaining = 0
    private lateinit var conversation: PelroNixConversation
    internal val theme: PelroNixTheme
    private val currentUserAvatar: String
    private var memberProfiles: Map<String, PelroNixUser> = emptyMap()
    private val layout = LinearLayoutManager(context)
    private val pendingMediaUploads = mutableMapOf<String, PendingMediaUpload>()
    var messageStyleResolver: PelroNixMessageStyleResolver? = null
    var userDecorationResolver: PelroNixUserDecorationResolver? = null
    var messageQuoteBuilder: PelroNixMessageQuoteBuilder? = null

    /**
     * Rows skip progress display for FAILED uploads.
     */
    private enum class PendingMediaPhase {
        UPLOADING,
        SENDING,
        FAILED,
    }

    private inner class MessageRow(
        itemView: View,
        private val source: MessageAdapter,
        private val pinnedMode: Boolean,
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * This state survives across binds and lets a rebind of the same media keep its loaded
         * asset.
         */
        private var boundMediaKey: String? = null
        private var imageLoad: Closeable? = null
        private var asset: PelroNixImageAsset? = null
        private val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(dp(this@PelroNixChatView, 10), dp(this@PelroNixChatView, 1), dp(this@PelroNixChatView, 10), dp(this@PelroNixChatView, 1))
        }
        private val avatar = PelroNixAvatarView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)).apply {
                setMargins(0, 0, dp(context, 6), 0)
            }
        }
        private val ownAvatar = PelroNixAvatarView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)).apply {
                setMargins(dp(context, 6), 0, 0, 0)
            }
        }
        private val bodyColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        private val name = label(context, 12f, theme.secondary)
        private val rich = PelroNixRichMessageView(context)
        private val bubble = label(context, 15f).apply {
            setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
        }
        private val timestamp = label(context, 10f, theme.secondary)
        private val footer = label(context, 11f, theme.secondary)
        private val custom = FrameLayout(context).apply { setPadding(0, 0, 0, 0) }
        private var customQuote: View? = null
        private val quote = label(context, 11f, theme.secondary).apply {
            setPadding(dp(context, 9), dp(context, 5), dp(context, 9), dp(context, 5))
            foreground = RippleDrawable(
                ColorStateList.valueOf(0x22000000),
                ColorDrawable(Color.WHITE),
                ShapeDrawable(RectShape()),
            )
        }
        private val quoteSlot = FrameLayout(context)
        private val preview = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        private val mediaCard = FrameLayout(context).apply { addView(preview, FrameLayout.LayoutParams(-1, -1)) }
        private val playOverlay = label(context, 17f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            text = ""
            setShadowLayer(8f, 0f, 0f, 0x88000000.toInt())
            mediaCard.addView(this, FrameLayout.LayoutParams(dp(context, 46), dp(context, 46), Gravity.CENTER))
        }
        private val durationLabel = label(context, 10f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            background = ShapeDrawable(RoundRectShape(FloatArray(8) { dp(context, 8).toFloat() }, null, null)).apply { paint.color = 0x88000000.toInt() }
            mediaCard.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply {
                setMargins(0, 0, dp(context, 4), dp(context, 4))
            })
        }
        private val mediaError = label(context, 12f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            text = ""
            isClickable = true
            mediaCard.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        fun bind(message: PelroNixMessage) {
            // Null for revoked and non-media messages, so such rows never count as reusing media.
            val mediaKey = if (message.status != "revoked" && message.contentType in setOf("img", "video")) "${message.clientMessageId}|${message.contentType}|${message.content}" else null
            // Reuse only when the row shows the same media (same id, type and content) and still
            // holds an asset or a running load. The preview is then kept instead of reloaded, so a
            // rebind of the same message does not blank the image.
            val reuse = mediaKey != null && mediaKey == boundMediaKey && (asset != null || imageLoad != null)
            // reset must see the reuse decision before boundMediaKey is overwritten with the new
            // key.
            reset(reuse); boundMediaKey = mediaKey
            bindSelection(message)
            // At position 0, or when the holder has no adapter position (-1), the index falls
            // outside the list. getOrNull then yields null and the timestamp is shown.
            val previous = source.items.getOrNull(bindingAdapterPosition - 1)
            refreshTime(message)
            // The time is hidden when this message follows the previous one within 300_000 of
            // sentAt, which is five minutes if sentAt is in milliseconds. For example, 10:00:00
            // then 10:04:59 hides it, and 10:05:01 shows it.
            timestamp.visibility = if (previous != null && message.sentAt - previous.sentAt <= 300_000) View.GONE else View.VISIBLE
            val mine = message.senderId == currentUserId
            val presentation = messagePresentation(message, conversation, currentUserId, memberProfiles[message.senderId], currentUserAvatar)
            val baseStyle = messageStyleResolver?.resolve(
                PelroNixMessageStyleTarget(message, mine, conversation.isGroup),
            ) ?: PelroNixMessageStyle()
            // The avatar is shown unless the style explicitly disables it.
            val showAvatar = baseStyle.showAvatar ?: true
            avatar.visibility = if (!mine && showAvatar) View.VISIBLE else View.GONE
            ownAvatar.visibility = if (mine && showAvatar) View.VISIBLE else View.GONE
            val decorationTarget = PelroNixUserDecorationTarget(
                scene = PelroNixUserDecorationScene.MESSAGE,
                userId = message.senderId,
                displayName = presentation.first,
                avatarUrl = presentation.second,
                conversationId = conversation.conversationId,
                isSelf = mine,
            )
            val decoration = userDecorationResolver?.resolve(decorationTarget)
            // Only the visible avatar receives the decoration. The other gets null, so a recycled
            // row drops a decoration left from the other side.
            avatar.applyDecoration(decorationTarget, decoration.takeUnless { mine })
            ownAvatar.applyDecoration(decorationTarget, decoration.takeIf { mine })
            (if (mine) ownAvatar else avatar).bind(
                avatars,
                presentation.second,
                presentation.first,
            )
            val sender = message.senderId
                ?.takeIf(String::isNotBlank)
                ?.let { memberProfiles[it] ?: runCatching { PelroNixUser.fromGroupMemberJson(JSONObject().put("userId", it).put("nickname", presentation.first).put("avatar", presentation.second).toString()) }.getOrNull() }
            val openSender = sender?.let { user ->
                View.OnClickListener {
                    // Avatar taps are ignored while selecting messages.
                    if (!selecting) {
                        if (conversation.isGroup) openGroupProfile(user) else openProfile(user)
                    }
                }
            }
            avatar.setOnClickListener(openSender)
            ownAvatar.setOnClickListener(openSender)
            avatar.isClickable = openSender != null
            ownAvatar.isClickable = openSender != null
            bodyColumn.gravity = if (mine) Gravity.END else Gravity.START
            root.gravity = if (mine) Gravity.END else Gravity.START
            name.label(12f, theme.secondary)
            applyUserDecoration(name, decoration)
            name.text = presentation.first
            name.visibility = if (baseStyle.showSenderName ?: true) {
                if (conversation.isGroup && !mine && presentation.first.isNotBlank()) View.VISIBLE else View.GONE
            } else View.GONE
            // The width fraction is clamped to 0.1..1 and defaults to 0.68. On a 1080 px wide
            // screen the default allows 734 px.
            val bubbleWidthFraction = (baseStyle.maxWidthFraction ?: 0.68f).coerceIn(0.1f, 1f)
            bubble.maxWidth = (resources.displayMetrics.widthPixels * bubbleWidthFraction).toInt()
            val defaultBody = defaultMessageBody(message)
            val pending = defaultBody.second
            bubble.text = defaultBody.first
            bubble.setCompoundDrawables(
                null,
                null,
                if (pending) ProgressBar(context).indeterminateDrawable.mutate().apply {
                    setTint(if (mine) Color.WHITE else theme.primary)
                    setBounds(0, 0, dp(this@PelroNixChatView, 12), dp(this@PelroNixChatView, 12))
                } else null,
                null,
            )
            bubble.compoundDrawablePadding = if (pending) dp(this@PelroNixChatView, 6) else 0
            // Fractional dp values are truncated before conversion, so 12.5 becomes 12.
            val paddingH = dp(this@PelroNixChatView, (baseStyle.paddingHorizontalDp ?: 12f).toInt())
            val paddingV = dp(this@PelroNixChatView, (baseStyle.paddingVerticalDp ?: 8f).toInt())
            bubble.setPadding(paddingH, paddingV, paddingH, paddingV)
            root.setBackgroundColor(if (highlightedId == message.clientMessageId) theme.border else Color.TRANSPARENT)

            // Quote JSON that fails to parse is treated as no quote at all.
            val quoteJson = try {
                message.quoteJson?.let(::JSONObject)
            } catch (e: Exception) {
                null
            }
            // removeAllViews also detaches the default quote label, so it can be added again
            // below. addView fails on a view that still has a parent.
            customQuote?.let(quoteSlot::removeView)
            customQuote = null
            quoteSlot.removeAllViews()
            val customizedQuote = quoteJson
                ?.takeIf { message.status != "revoked" }
                ?.let { messageQuoteBuilder?.build(context, message, it) }
            if (customizedQuote != null) {
                quoteSlot.addView(
                    customizedQuote,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
                customQuote = customizedQuote
                quote.visibility = View.GONE
            } else {
                quoteSlot.addView(quote, FrameLayout.LayoutParams(-2, -2))
                quote.visibility = if (quoteJson == null || message.status == "revoked") View.GONE else View.VISIBLE
            }
            quote.maxWidth = bubble.maxWidth
            quote.text = quoteJson?.let {
                // The quoted sender falls back from senderId to userId. The body falls back from
                // content to reply, and the type from contentType to replyType, then "txt".
                val quotedSenderId = it.optString("senderId").ifBlank { it.optString("userId") }
                val quotedName = if (it.optBoolean("unavailable")) "引用" else quoteSenderName(
                    it,
                    conversation,
                    currentUserId,
                    memberProfiles[quotedSenderId],
                )
                val quotedReply = it.optString("content").ifBlank { it.optString("reply") }
                // An explicit preview wins. Otherwise a preview is derived from type and reply
                // text. When both are blank, or the derived text is blank, the placeholder is
                // shown.
                val quotedPreview = if (it.optString("preview").isBlank() && quotedReply.isBlank()) "该内容已不可见" else it.optString("preview").ifBlank {
                    preview(it.optString("contentType", it.optString("replyType", "txt")), quotedReply)
                }.ifBlank { "该内容已不可见" }
                "$quotedName: $quotedPreview"
            }
            quoteSlot.visibility = if (quoteJson == null || message.status == "revoked") View.GONE else View.VISIBLE
            quote.setOnClickListener {
                // Unavailable quotes only show a toast. They never try to scroll to the quoted
                // message.
                if (selecting) toggleSelection(message) else if (quoteJson?.optBoolean("unavailable") == true) showToast("该内容已不可见") else locateQuote(message)
            }
            mediaCard.tag = "media-${message.clientMessageId}"
            val contentVisual = message.status != "revoked" && message.contentType in listOf("img", "video")
            mediaCard.visibility = if (contentVisual) View.VISIBLE else View.GONE
            if (contentVisual) {
                val size = pelroNixMediaBubbleSize(message)
                // Assumes mediaCard already sits in a LinearLayout. Any other parent's params
                // would make this cast throw.
                mediaCard.layoutParams = (mediaCard.layoutParams as LinearLayout.LayoutParams).also {
                    it.width = dp(this@PelroNixChatView, size.width)
                    it.height = dp(this@PelroNixChatView, size.height)
                }
                if (!reuse) {
                    // Pinned rows pass 256 as the size argument, and normal rows pass null.
                    preview.setImageBitmap(media?.cachedPreview(message, true, if (pinnedMode) 256 else null))
                }
                playOverlay.visibility = if (message.contentType == "video") View.VISIBLE else View.GONE
                val duration = mediaDuration(message)
                durationLabel.text = if (message.contentType == "video" && duration > 0) formatMediaDuration(duration) else ""
                durationLabel.visibility = if (durationLabel.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                val loadKey = message.clientMessageId
                // The tag marks which message this preview belongs to. A load that finishes after
                // the row has been rebound to another message sees a different tag, closes its
                // asset and leaves the preview alone.
                preview.tag = loadKey
                if (!reuse) {
                    mediaError.visibility = View.GONE
                    imageLoad = media?.visual(message, true, if (pinnedMode) 256 else null) { next, error ->
                        if (preview.tag != loadKey) next?.close()
                        else if (next != null) {
                            asset = next
                            mediaError.visibility = View.GONE
                            preview.setImageDrawable(next.drawable)
                            // Animated assets start only once attached. A detached preview keeps
                            // the drawable without running it.
                            if (preview.isAttachedToWindow) next.start()
                        }
                        else {
                            // A null error falls back to the built-in retry text.
                            mediaError.text = error ?: "媒体无法显示\n点击重试"
                            mediaError.visibility = View.VISIBLE
                        }
                    }
                }
                // Upload progress is shown only in normal rows and never for failed uploads.
                // Progress is 0..100 scaled to 0..1, so 45 becomes 0.45.
                if (!pinnedMode) {
                    pendingMediaUploads[loadKey]
                        ?.takeIf { it.phase != PendingMediaPhase.FAILED }
                        ?.let { setUploadProgress(it.progress / 100.0) }
                }
            }
            val richVisual = message.status != "revoked" && message.contentType in setOf("file", "forward", "x.mixin.card", "loc", "voice", "ntf.group")
            rich.visibility = if (richVisual) View.VISIBLE else View.GONE
            if (richVisual) {
                rich.bind(message, mine, media, geovisToken)
                // Only voice rows carry the message id as tag. Other rows clear it, so a recycled
                // row never keeps an old voice id.
                rich.tag = if (message.contentType == "voice") message.clientMessageId else null
                if (message.contentType == "voice") {
                    rich.playback(
                        playingId = playingVoice == message.clientMessageId,
                        playing = voicePlaying && playingVoice == message.clientMessageId,
                        remaining = voiceRemaining,
                    )
                }
                rich.layoutParams = (rich.layoutParams as LinearLayout.LayoutParams).also {
                    // Voice rows wrap their content (-2). Other rich rows take at most 258 dp,
                    // capped by the bubble width.
                    it.width = if (message.contentType == "voice") -2 else minOf(dp(this@PelroNixChatView, 258), bubble.maxWidth)
                }
                rich.setOnClickListener {
                    if (selecting) toggleSelection(message) else openMedia(message, source.items)
                }
                rich.setOnLongClickListener {
                    // Returning false during selection leaves the long press unconsumed, so no
                    // menu appears.
                    if (selecting) false else {
                        responder.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        showMenu(message, message.senderId == currentUserId, it)
                    }
                }
            }

            // The first extension that renders this message wins over the builders.
            val registeredContent = message.takeUnless { it.status == "revoked" }?.let { item ->
                extensions.asSequence()
                    .mapNotNull { it.buildMessageContent(context, item, mine, theme) }
                    .firstOrNull()
            }
            // Precedence is a registered extension, then messageBuilder, then
            // messageContentBuilder. Revoked messages never get custom content.
            val customContent = registeredContent ?: if (message.status != "revoked") {
                messageBuilder?.invoke(message, mine) ?: messageContentBuilder?.invoke(message, mine)
            } else null

            // Cleared on every bind so a recycled row never stacks content from an earlier
            // message.
            custom.removeAllViews()
            custom.visibility = if (customContent != null) View.VISIBLE else View.GONE
            if (customContent != null) {
                custom.addView(customContent)
                custom.setPadding(paddingH, paddingV, paddingH, paddingV)
                custom.background = bubbleShape(
                    custom,
                    baseStyle.backgroundColor ?: if (mine) theme.sentBubbleColor else theme.receivedBubbleColor,
                    mine,
                    theme,
                    baseStyle.borderColor ?: if (mine) null else theme.receivedBubbleBorderColor,
                    baseStyle.bubbleRadiusDp,
                    baseStyle.borderWidthDp ?: 1f,
                )
                custom.setOnClickListener {
                    if (selecting) toggleSelection(message) else openMedia(message, source.items)
                }
                custom.setOnLongClickListener {
                    if (selecting) false else {
                        responder.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        showMenu(message, message.senderId == currentUserId, it)
                    }
                }
                // Custom content replaces the default media and rich views. Any media load started
                // above keeps running with its card hidden.
                mediaCard.visibility = View.GONE
                rich.visibility = View.GONE
            }
            bubble.textSize = 15f
            // The text bubble appears only when no media, rich or custom body is shown.
            bubble.visibility = if (contentVisual || richVisual || customContent != null) View.GONE else View.VISIBLE
            bubble.background = bubbleShape(
                bubble,
                baseStyle.backgroundColor
                    ?: if (mine && message.status != "revoked") theme.sentBubbleColor else theme.receivedBubbleColor,
                mine,
                theme,
                if (message.status == "revoked") null else baseStyle.borderColor
                    ?: if (mine) null else theme.receivedBubbleBorderColor,
                baseStyle.bubbleRadiusDp,
                baseStyle.borderWidthDp ?: 1f,
            )
            bubble.setTextColor(if (mine && message.status != "revoked") Color.WHITE else theme.text)
            bindDeliveryStatus(message, baseStyle)

            // System rows are revoked messages, revoke commands and notification types. They are
            // centred with no avatar, name or footer.
            val system = message.status == "revoked" || message.contentType in setOf("cmd.revoke") || isSystemNotificationType(message.contentType)
            if (system) {
                avatar.visibility = View.GONE
                ownAvatar.visibility = View.GONE
                name.visibility = View.GONE
                footer.visibility = View.GONE
                bodyColumn.gravity = Gravity.CENTER
                bubble.background = null
                bubble.textSize = 12f
                bubble.setTextColor(theme.secondary)
                // A recycled row may still carry the link movement method from an earlier re-edit
                // span. It is cleared here and set again only when a span is applied.
                bubble.movementMethod = null
                if (message.status == "revoked" || message.contentType == "cmd.revoke") {
                    val revoked = revokeText(message)
                    if (canReEdit(message, pinnedMode)) {
                        // The span covers only the last four characters, which is the length of
                        // the appended re-edit label.
                        val clickable = "$revoked  重新编辑"
                        val span = SpannableString(clickable)
                        val view = this@PelroNixChatView
                        span.setSpan(object : ClickableSpan() {
                            override fun updateDrawState(paint: TextPaint) {
                                paint.color = view.theme.primary
                                paint.isUnderlineText = false
                            }
                            override fun onClick(widget: View) {
                                widget.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                                view.reEditMessage(message)
                            }
                        }, clickable.length - 4, clickable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        bubble.text = span
                        bubble.movementMethod = LinkMovementMethod.getInstance()
                        // A transparent highlight avoids a coloured flash over the span on tap.
                        bubble.highlightColor = Color.TRANSPARENT
                    } else bubble.text = revoked
                }
            }

            // Screen readers get sender, text and footer joined by full-width commas.
            bubble.contentDescription = "${messageSenderDisplayName(message, conversation, currentUserId, memberProfiles[message.senderId])}，${bubble.text}，${footer.text}"
            bubble.setOnLongClickListener {
                if (selecting) false else {
                    responder.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    showMenu(message, message.senderId == currentUserId, it)
                }
            }
            // Re-editable rows get no click handler, so a tap on the span does not also toggle
            // selection or open media.
            bubble.setOnClickListener(if (canReEdit(message, pinnedMode)) null else View.OnClickListener {
                if (selecting) toggleSelection(message) else openMedia(message, source.items)
            })
            mediaCard.setOnClickListener {
                if (selecting) toggleSelection(message) else openMedia(message, source.items)
            }
            mediaCard.setOnLongClickListener {
                if (selecting) false else {
                    responder.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    showMenu(message, message.senderId == currentUserId, it)
                }
            }
        }
    }
}
