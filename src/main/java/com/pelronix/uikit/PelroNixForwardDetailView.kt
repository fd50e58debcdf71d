/*
 * Shows the messages of one forwarded chat record as a read-only scrolling list inside a frame,
 * with an overlay that appears when the record has no messages. An inner adapter maps each entry
 * of record.messages to a Row holder. Each Row lays out a timestamp divider, avatars on either
 * side and a body column, then picks a plain text bubble, a rich view or a media card from the
 * message status and content type. Sender identity comes from senderProfiles first, then from the
 * message, then from the current user's own details, and taps on avatars or openable content go
 * out through onOpenAvatar and onOpen. Media loads asynchronously through the optional loader, and
 * each Row tracks its pending request, loaded asset and bound message id so that bind, attach,
 * detach and recycle can start, pause or close them in order.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUser
import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * This class owns only the list, the empty overlay and the callbacks handed to rows; all
 * per-message work happens in Row. When media is null, media cards get no cached preview and no
 * load request is started, so mediaRequest stays null.
 */
internal class PelroNixForwardDetailView(
    context: Context,
    private val record: PelroNixForwardRecord,
    private val currentUserId: String,
    private val theme: PelroNixTheme,
    private val media: PelroNixMediaLoader?,
    private val geovisToken: String,
    private val onOpen: (PelroNixMessage, View) -> Unit,
    private val senderProfiles: Map<String, PelroNixUser> = emptyMap(),
    private val currentUserAvatar: String? = null,
    private val currentUserName: String? = null,
    private val onOpenAvatar: ((PelroNixUser, PelroNixMessage) -> Unit)? = null
) : FrameLayout(context) {
    /**
     * Built before init runs, so the adapter is already set when the list is added. With
     * clipToPadding off, rows scroll through the 5dp top and bottom padding instead of being cut
     * off at it.
     */
    private val list = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = Messages()
        setBackgroundColor(theme.background)
        setPadding(0, dp(5), 0, dp(5))
        clipToPadding = false
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
    }
    /**
     * This overlay is added after the list and fills the same frame, so it covers the list
     * whenever it is visible.
     */
    private val empty = TextView(context).apply {
        text = PelroNixLocalization.text(context, "暂无可显示的聊天记录")
        label(14f, theme.secondary)
        gravity = Gravity.CENTER
        setPadding(dp(24), dp(24), dp(24), dp(24))
    }

    init {
        setBackgroundColor(theme.background)
        addView(list, LayoutParams(-1, -1))
        addView(empty, LayoutParams(-1, -1))
        // Visibility is decided once, from the record at construction time; nothing in this class
        // updates it later.
        empty.visibility = if (record.messages.isEmpty()) View.VISIBLE else View.GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Gives the whole view a spoken summary built from the record title and its message count.
        contentDescription = context.getString(
            R.string.pelronix_forward_record_summary,
            record.title,
            record.messages.size
        )
    }

    /**
     * Positions map one-to-one onto record.messages, and stable ids come from each message's
     * client id.
     */
    private inner class Messages : RecyclerView.Adapter<Row>() {
        init { setHasStableIds(true) }

        override fun getItemCount() = record.messages.size

        // 64-bit string hash of the client message id, used as the stable item id.
        override fun getItemId(position: Int): Long {
            val clientMessageId = record.messages[position].clientMessageId
            // Long arithmetic wraps silently on overflow. An empty id returns the seed unchanged,
            // and two messages with the same client id get the same item id.
            var hash = 1125899906842597L
            for (index in 0 until clientMessageId.length) {
                hash = hash * 31 + clientMessageId[index].code
            }
            return hash
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row()

        override fun onBindViewHolder(holder: Row, position: Int) {
            holder.bind(record.messages[position], position)
        }

        /**
         * Attach starts the row's loaded asset and detach pauses it, so animated media only plays
         * on screen; recycling releases media and clears the avatars and the rich view.
         */
        override fun onViewAttachedToWindow(holder: Row) = holder.visible(true)
        override fun onViewDetachedFromWindow(holder: Row) = holder.visible(false)
        override fun onViewRecycled(holder: Row) = holder.recycle()
    }

    /**
     * Every child view is created once here and is only refilled or shown and hidden in bind. Each
     * branch of bind must therefore set visibility explicitly, or state from the previously bound
     * message leaks through.
     */
    private inner class Row : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val root = itemView as LinearLayout
        private val timestamp = TextView(context)
        private val messageLine = LinearLayout(context)
        private val avatar = PelroNixAvatarView(context, theme, initialSize = 13f)
        private val ownAvatar = PelroNixAvatarView(context, theme, initialSize = 13f)
        private val body = LinearLayout(context)
        private val name = TextView(context)
        private val bubble = TextView(context)
        private val rich = PelroNixRichMessageView(context, theme)
        private val mediaCard = FrameLayout(context)
        private val mediaImage = ImageView(context)
        private val mediaPlay = TextView(context)
        private val mediaError = TextView(context)
        private val quote = TextView(context)
        private val footer = TextView(context)
        /**
         * mediaAsset, mediaRequest and boundMediaId hold the loaded asset, the pending load handle
         * and the client id the card was bound for; recycleMedia resets all three.
         */
        private var mediaAsset: PelroNixImageAsset? = null
        private var mediaRequest: Closeable? = null
        private var boundMediaId: String? = null

        /**
         * The timestamp sits on top, then a horizontal line holds the other party's avatar, a
         * weighted body column and the own avatar; the body stacks name, bubble, rich view, media
         * card, quote and footer in that order.
         */
        init {
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(0, dp(6), 0, dp(6))
            root.layoutParams = RecyclerView.LayoutParams(-1, -2)
            timestamp.label(12f, theme.secondary)
            timestamp.gravity = Gravity.CENTER
            timestamp.setPadding(0, dp(8), 0, dp(8))
            root.addView(timestamp, LinearLayout.LayoutParams(-1, -2))
            messageLine.orientation = LinearLayout.HORIZONTAL
            messageLine.gravity = Gravity.TOP
            messageLine.setPadding(dp(12), 0, dp(12), 0)
            messageLine.addView(avatar, LinearLayout.LayoutParams(dp(40), dp(40)).apply {
                marginEnd = dp(8)
            })
            messageLine.addView(body, LinearLayout.LayoutParams(0, -2, 1f))
            messageLine.addView(ownAvatar, LinearLayout.LayoutParams(dp(40), dp(40)).apply {
                marginStart = dp(8)
            })
            root.addView(messageLine, LinearLayout.LayoutParams(-1, -2))

            body.orientation = LinearLayout.VERTICAL
            name.label(12f, theme.secondary)
            name.maxLines = 1
            name.ellipsize = TextUtils.TruncateAt.END
            body.addView(name)
            bubble.label(15f, theme.text)
            bubble.setPadding(dp(12), dp(10), dp(12), dp(10))
            bubble.minHeight = dp(44)
            body.addView(
                bubble,
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) }
            )
            body.addView(
                rich,
                LinearLayout.LayoutParams(dp(258), -2).apply { topMargin = dp(4) }
            )
            // The 90 by 120dp card size set below is only a starting size; bindMedia replaces the
            // width and height for each message.
            mediaCard.background = mediaCard.shape(theme.fill, 12f)
            mediaCard.clipToOutline = true
            mediaImage.scaleType = ImageView.ScaleType.CENTER_CROP
            mediaCard.addView(mediaImage, FrameLayout.LayoutParams(-1, -1))
            mediaPlay.text = "▶"
            mediaPlay.textSize = 24f
            mediaPlay.setTextColor(Color.WHITE)
            mediaPlay.gravity = Gravity.CENTER
            mediaPlay.setShadowLayer(4f, 0f, 1f, Color.BLACK)
            mediaCard.addView(mediaPlay, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
            mediaError.label(11f, Color.WHITE)
            mediaError.gravity = Gravity.CENTER
            mediaError.setPadding(dp(8), dp(8), dp(8), dp(8))
            // A semi-transparent black layer keeps the white error text readable over any image.
            mediaError.setBackgroundColor(0x99000000.toInt())
            mediaCard.addView(mediaError, FrameLayout.LayoutParams(-1, -1))
            body.addView(
                mediaCard,
                LinearLayout.LayoutParams(dp(90), dp(120)).apply { topMargin = dp(4) }
            )
            quote.label(12f, theme.secondary)
            quote.maxLines = 2
            quote.ellipsize = TextUtils.TruncateAt.END
            quote.setPadding(dp(8), dp(5), dp(8), dp(5))
            quote.background = quote.shape(theme.fill, 6f)
            body.addView(
                quote,
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) }
            )
            footer.label(12f, theme.secondary)
            body.addView(
                footer,
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4) }
            )
        }

        fun bind(message: PelroNixMessage, position: Int) {
            // Closing the old request and asset first stops a late callback or a running animation
            // from the previous binding from landing in this one.
            recycleMedia()
            val previous = record.messages.getOrNull(position - 1)
            timestamp.text = PelroNixLocalization.text(
                context,
                pelroNixChatDate(message.sentAt)
            )
            // The divider shows only for a positive sentAt, and only on the first row or when the
            // gap is over 300,000 ms. With the previous message at 1,000,000, a sentAt of
            // 1,300,001 shows it, while 1,300,000 hides it because the gap is not greater.
            timestamp.visibility = if (
                message.sentAt > 0L &&
                (previous == null || message.sentAt - previous.sentAt > 300_000L)
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

            val sender = message.senderId?.trim().orEmpty()
            // A blank current user id never counts as mine; both ids are compared after trimming.
            val mine = currentUserId.isNotBlank() && sender == currentUserId.trim()
            val member = senderProfiles[sender]
            val profileName = pelroNixForwardVisibleName(member?.nickname, sender)
            // The profile nickname wins when it yields a visible name; otherwise the message-level
            // helper decides, using the group flag and the current user name.
            val senderName = profileName
                ?: pelroNixForwardSenderName(message, currentUserId, record.isGroup, currentUserName)
            val displaySender = pelroNixForwardDisplayName(context, senderName)
            name.text = displaySender
            name.gravity = if (mine) Gravity.END else Gravity.START
            body.gravity = if (mine) Gravity.END else Gravity.START
            avatar.visibility = if (mine) View.GONE else View.VISIBLE
            ownAvatar.visibility = if (mine) View.VISIBLE else View.GONE
            // Avatar source order is the member profile, then the message, then currentUserAvatar
            // for own messages only. Blank values are skipped at each step, and the result may be
            // null.
            val senderAvatar = member?.avatar?.trim()?.takeIf { it.isNotEmpty() }
                ?: message.senderAvatar?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (mine) currentUserAvatar?.trim()?.takeIf { it.isNotEmpty() } else null
            (if (mine) ownAvatar else avatar).bind(media, senderAvatar, displaySender)

            // The message senderName is written after the profile nickname, so it replaces that
            // nickname when visible. An empty sender id or a parse failure yields null, and avatar
            // taps then do nothing.
            val senderUser = sender.takeIf { it.isNotEmpty() }?.let { senderId ->
                runCatching {
                    PelroNixUser.fromGroupMemberJson(
                        JSONObject().apply {
                            put("userId", senderId)
                            profileName?.let { put("nickname", it) }
                            pelroNixForwardVisibleName(message.senderName, senderId)
                                ?.let { put("nickname", it) }
                            senderAvatar?.let { put("avatar", it) }
                        }.toString()
                    )
                }.getOrNull()
            }
            val openIdentity = View.OnClickListener {
                senderUser?.let { user -> onOpenAvatar?.invoke(user, message) }
            }
            avatar.setOnClickListener(openIdentity)
            ownAvatar.setOnClickListener(openIdentity)

            // The revoke command and system notice types are in neither set below, so they fall
            // through to the plain bubble with revoked styling. For example, status "sent" with
            // type "img" is visual, so the bubble and rich view are hidden and the media card is
            // shown.
            val revoked = message.status == "revoked" ||
                message.contentType == "cmd.revoke" ||
                message.contentType == "ntf.system"
            val rich = message.status != "revoked" && message.contentType in setOf(
                "file",
                "forward",
                "x.mixin.card",
                "card",
                "loc",
                "location",
                "voice",
                "ntf.group"
            )
            val visual = message.status != "revoked" && message.contentType in
                setOf("img", "video")
            bubble.visibility = if (rich || visual) View.GONE else View.VISIBLE
            this@Row.rich.visibility = if (rich) View.VISIBLE else View.GONE
            mediaCard.visibility = if (visual) View.VISIBLE else View.GONE

            // System notices keep their own body text; other revoked messages swap in the
            // localized withdrawn text. Both get the small grey style with no background.
            bubble.text = if (revoked && message.contentType != "ntf.system") {
                PelroNixLocalization.text(context, "消息已撤回")
            } else {
                defaultMessageBody(message).first
            }
            // Caps the bubble at 68% of the screen width; for example, 1080px gives 734px.
            bubble.maxWidth = (resources.displayMetrics.widthPixels * 0.68f).toInt()
            bubble.background = if (revoked) {
                null
            } else {
                bubble.bubbleShape(
                    if (mine) theme.sentBubbleColor else theme.receivedBubbleColor,
                    mine,
                    theme,
                    if (mine) null else theme.receivedBubbleBorderColor
                )
            }
            bubble.setTextColor(
                when {
                    mine && !revoked -> Color.WHITE
                    revoked -> theme.secondary
                    else -> theme.text
                }
            )
            bubble.textSize = if (revoked) 12f else 15f
            if (rich) {
                this@Row.rich.bind(message, mine, media, geovisToken)
                val params = this@Row.rich.layoutParams as LinearLayout.LayoutParams
                // Voice content wraps its size; other types take the smaller of 258dp and the
                // bubble cap. At density 3, dp(258) is 774px, so against a 734px cap the width is
                // 734px.
                params.width = if (message.contentType == "voice") {
                    -2
                } else {
                    minOf(dp(258), bubble.maxWidth)
                }
                this@Row.rich.layoutParams = params
            }
            if (visual) bindMedia(message)
            bindQuote(message)
            // The time is formatted as HH:mm in the China locale. A non-positive sentAt gives
            // empty text, which the next step uses to hide the footer.
            footer.text = if (message.sentAt > 0L) {
                SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(message.sentAt))
            } else {
                ""
            }
            footer.visibility = if (!revoked && footer.text.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // This runs after the earlier avatar visibility lines, so it overrides them and turns
            // revoked rows into a centered notice with no avatars or name.
            if (revoked) {
                avatar.visibility = View.GONE
                ownAvatar.visibility = View.GONE
                name.visibility = View.GONE
                body.gravity = Gravity.CENTER
            } else {
                name.visibility = View.VISIBLE
            }
            // Only these types open on tap. "ntf.group" renders in the rich view but is not
            // listed, so its rich view gets a null listener. The same listener goes on all three
            // containers and passes the tapped view to onOpen.
            val action = if (
                message.status != "revoked" &&
                message.contentType in setOf(
                    "forward",
                    "img",
                    "video",
                    "voice",
                    "file",
                    "loc",
                    "location",
                    "x.mixin.card",
                    "card"
                )
            ) {
                View.OnClickListener { view -> onOpen(message, view) }
            } else {
                null
            }
            bubble.setOnClickListener(action)
            this@Row.rich.setOnClickListener(action)
            mediaCard.setOnClickListener(action)
            // This is the spoken row summary: rich and visual messages use the message preview,
            // and others use the bubble text. The footer time is appended after a full-width comma
            // only when it is not empty.
            val summary = when {
                rich -> message.preview().orEmpty()
                visual -> message.preview().orEmpty()
                else -> bubble.text.toString()
            }
            root.contentDescription = "$displaySender，$summary${footer.text.takeIf { it.isNotEmpty() }?.let { "，$it" }.orEmpty()}"
        }

        private fun bindMedia(message: PelroNixMessage) {
            // The id is recorded before the request starts so the callback can tell whether the
            // row was rebound in the meantime.
            boundMediaId = message.clientMessageId
            val size = pelroNixMediaBubbleSize(message)
            mediaCard.layoutParams = (mediaCard.layoutParams as LinearLayout.LayoutParams).apply {
                width = dp(size.width)
                height = dp(size.height)
            }
            mediaImage.setImageBitmap(
                media?.cachedPreview(message, true)
            )
            mediaPlay.visibility = if (message.contentType == "video") View.VISIBLE else View.GONE
            mediaError.visibility = View.GONE
            // If the row has no adapter position or now shows another message, the arriving asset
            // is closed and dropped. Otherwise it replaces and closes any previous asset and
            // starts only if attached, since visible(true) starts it later on attach. A null asset
            // shows the loader's reason or a localized fallback.
            mediaRequest = media?.visual(message, true) { asset, reason ->
                if (bindingAdapterPosition == RecyclerView.NO_POSITION ||
                    boundMediaId != message.clientMessageId
                ) {
                    asset?.close()
                    return@visual
                }
                if (asset != null) {
                    mediaAsset?.close()
                    mediaAsset = asset
                    mediaImage.setImageDrawable(asset.drawable)
                    if (mediaImage.isAttachedToWindow) asset.start()
                    mediaError.visibility = View.GONE
                } else {
                    mediaError.text = reason
                        ?: PelroNixLocalization.text(context, "媒体无法显示")
                    mediaError.visibility = View.VISIBLE
                }
            }
        }

        private fun bindQuote(message: PelroNixMessage) {
            // Quote JSON that fails to parse is treated the same as having no quote.
            val json = message.quoteJson?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
            if (json == null || message.status == "revoked") {
                quote.visibility = View.GONE
                return
            }
            // The quoted sender id is the first non-blank value among three possible keys, or
            // empty.
            val sender = sequenceOf("senderId", "userId", "senderUid")
                .map { json.optString(it).trim() }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
            // The first key that yields a visible name wins. Otherwise the literal fallback is
            // chosen by whether the sender matches a non-blank current user id, then by whether
            // the record is a group.
            val senderName = sequenceOf(
                "senderName",
                "replyName",
                "nicknameInGroup",
                "nickname",
                "nickName"
            )
                .mapNotNull { pelroNixForwardVisibleName(json.optString(it), sender) }
                .firstOrNull()
                ?: if (sender == currentUserId.trim() && currentUserId.isNotBlank()) {
                    "我"
                } else if (record.isGroup) {
                    "群成员"
                } else {
                    "对方"
                }
            // The type falls back from contentType to replyType to "txt", and the content from
            // content to reply. The shown text tries the stored preview, then the preview helper,
            // then a localized placeholder.
            val replyType = json.optString("contentType", json.optString("replyType", "txt"))
            val content = json.optString("content").ifBlank { json.optString("reply") }
            val preview = json.optString("preview").ifBlank { preview(replyType, content).orEmpty() }
                .ifBlank { PelroNixLocalization.text(context, "[消息]").toString() }
            quote.text = "${pelroNixForwardDisplayName(context, senderName)}: $preview"
            quote.visibility = View.VISIBLE
        }

        /**
         * Does nothing while no asset has loaded.
         */
        fun visible(value: Boolean) {
            if (value) mediaAsset?.start() else mediaAsset?.pause()
        }

        private fun recycleMedia() {
            mediaRequest?.close()
            mediaRequest = null
            mediaAsset?.close()
            mediaAsset = null
            boundMediaId = null
            mediaImage.setImageDrawable(null)
            mediaError.visibility = View.GONE
        }

        /**
         * Unlike bind, this also clears both avatars and the rich view, because the holder is
         * leaving use rather than being refilled straight away.
         */
        fun recycle() {
            recycleMedia()
            avatar.clear()
            ownAvatar.clear()
            rich.clear()
        }
    }
}
