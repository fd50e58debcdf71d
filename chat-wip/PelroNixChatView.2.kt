package com.pelronix.uikit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPinnedMessage
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.io.File

class PelroNixChatView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    conversation: PelroNixConversation,
    internal val theme: PelroNixTheme,
    private val attachmentPicker: PelroNixAttachmentPicker?,
    private val onBack: (() -> Unit)?,
    private val mediaAccess: PelroNixMediaAccess?,
    private val currentUserAvatar: String?,
    private val currentUserName: String?,
    private val onTerminalGroup: (() -> Unit)?
) : PelroNixBoundView(context, sdk, currentUserId) {
    private var conversation = conversation
    private var composerActions: List<PelroNixComposerAction> = emptyList()
    private var extensions: List<PelroNixUIKitExtension> = emptyList()
    private var geovisToken = ""
    private var memberProfiles: Map<String, PelroNixUser> = emptyMap()

    private var pinnedMessages: List<PelroNixPinnedMessage> = emptyList()
    /**
     * Insertion-ordered and duplicate-free; adding an id already present has no effect.
     */
    private val pinnedMutations: MutableSet<String> = LinkedHashSet()
    private var pinnedDialog: PelroNixPinnedMessageDialog? = null

    private var hasMore = true
    private var locatedWindow = false
    private var selecting = false
    private var sending = false
    private var groupComposerMuted = false
    private var failedUpload: Triple<File, String, PelroNixMediaDraft>? = null

    private var latestAlignmentPending = false
    private var latestAlignmentRevision = 0
    private var latestSnapshotAlignmentPending = false
    private var liveBatchScheduled = false

    private var composerFocusRevision = 0
    private var voiceMode = false
    private var holdActive = false
    private var holdCancel = false
    private var holdStartY = 0f
    private var voiceRequest = 0
    private var playingVoice: String? = null
    private var voicePlaying = false
    private var voiceRemaining = 0

    private var insertingMention = false

    /**
     * Kept as one instance so a scheduled refresh can later be removed by reference when the mute
     * ends.
     */
    private val groupMuteExpiry = Runnable { refreshGroupComposerMute() }

    private val list = RecyclerView(context)
    /**
     * Refreshes time labels of on-screen rows only. A row without an adapter position is skipped,
     * and getOrNull guards an index past the current items.
     */
    private val clockObserver = PelroNixSystemClockObserver(context) {
        for (position in 0 until list.childCount) {
            val row = list.getChildViewHolder(list.getChildAt(position)) as? MessageRow
            val index = row?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
            if (index < 0 || row == null) continue
            row.refreshTime(rows.items.getOrNull(index))
        }
    }

    /**
     * Items are laid out from the top.
     */
    private val layout = LinearLayoutManager(context).apply { stackFromEnd = false }
    private val rows = MessageAdapter()
    /**
     * Identity-only payloads for partial rebinds; only reference equality tells the adapter which
     * part of a row to refresh.
     */
    private val selectionPayload = Any()
    internal val deliveryStatusPayload = Any()

    private val title = TextView(context)
    private val bar = LinearLayout(context)
    private val navigationButton = Button(context)
    private val conversationActionsButton = Button(context)
    private val customBarSlot = FrameLayout(context)
    private val topSlot = FrameLayout(context)
    private val messageArea = FrameLayout(context)
    private val backgroundSlot = FrameLayout(context)
    private val notice = TextView(context)
    private val groupApplications = TextView(context)
    private val pinnedBar = PelroNixPinnedMessageBar(
        context,
        theme,
        currentUserId,
        conversation.isGroup,
        ::locatePinnedMessage,
        ::showPinnedMessages
    )
    private val uploadRetry = Button(context)
    private val composerSlot = FrameLayout(context)
    private val mediaPresentation = PelroNixMediaPresentation(context, mediaAccess) { showToast(it) }.apply {
        setOnPageHidden { releaseMedia() }
    }

    private val older = Button(context)
    private val latest = Button(context)

    private val reply = TextView(context)
    private val replyContainer = LinearLayout(context)
    private val input = EditText(context)
    private val send = Button(context)
    private val sendContainer = FrameLayout(context)
    private val sendProgress = ProgressBar(context)

    private val attach = Button(context)
    private val attachmentPanel = LinearLayout(context)
    private val emojiPanel = PelroNixEmojiPanel(context, theme)
    private val emoji = Button(context)
    private val voice = Button(context)
    private val hold = Button(context)
    private val customComposerActions = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val composer = LinearLayout(context)
    private val mutedComposer = TextView(context)

    private val selectionBar = LinearLayout(context)
    private val selectionButtons = mutableListOf<Button>()
    private val selectedIds = LinkedHashSet<String>()

    private val pendingMediaUploads: MutableMap<String, PendingMediaUpload> = LinkedHashMap()
    private val pendingMediaByTag: MutableMap<String, String> = LinkedHashMap()
    private val pendingOwnMessageScrolls: MutableSet<String> = LinkedHashSet()
    private val newIncomingIds = LinkedHashSet<String>()

    init {
        // A view needs an id for its saved state to be saved and restored with the hierarchy.
        setId(R.id.pelronix_chat_view_state)
        setSaveEnabled(true)
        // The last voice state is stored so rows bound later can show it. Visible rows and the
        // pinned dialog are updated at once.
        mediaPresentation.setOnVoiceState { messageId, playing, remaining ->
            playingVoice = messageId
            voicePlaying = playing
            voiceRemaining = remaining
            for (position in 0 until list.childCount) updateVoiceRow(messageId, playing, remaining, list.getChildAt(position))
            pinnedDialog?.updateVoiceState(messageId, playing, remaining)
        }
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setBackgroundColor(theme.background)
        bar.setPadding(dp(8), 0, dp(8), 0)
        navigationButton.tag = "message-multi-select-navigation"
        navigationButton.setOnClickListener {
            // In selection mode the navigation button cancels the selection instead of going back.
            if (selecting) cancelSelection() else onBack?.invoke()
        }
        bar.addView(navigationButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        title.label(17f, theme.text)
        title.gravity = Gravity.CENTER
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        bar.addView(title, LinearLayout.LayoutParams(0, dp(48), 1f))
        conversationActionsButton.defaultIcon("more", "聊天设置", theme)
        conversationActionsButton.setOnClickListener { context.findActivity()?.let { showChatMore(it) } }
        bar.addView(conversationActionsButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(bar)
        customBarSlot.visibility = GONE
        addView(customBarSlot, LinearLayout.LayoutParams(-1, -2))

        notice.label(14f, theme.secondary)
        notice.gravity = Gravity.CENTER
        notice.setPadding(dp(16), dp(12), dp(16), dp(12))
        addView(notice)

        groupApplications.label(14f, theme.text)
        groupApplications.gravity = Gravity.CENTER_VERTICAL
        groupApplications.setPadding(dp(16), dp(12), dp(16), dp(12))
        groupApplications.setBackgroundColor(theme.surface)
        groupApplications.setOnClickListener { openGroupApplications() }
        addView(groupApplications, LinearLayout.LayoutParams(-1, -2))
        addView(pinnedBar, LinearLayout.LayoutParams(-1, dp(46)))

        topSlot.visibility = GONE
        addView(topSlot, LinearLayout.LayoutParams(-1, -2))

        uploadRetry.setText(theme.string("重试上传"))
        uploadRetry.isAllCaps = false
        uploadRetry.visibility = GONE
        uploadRetry.setOnClickListener {
            // The pending failure is cleared before retrying so a new failure can set it again.
            // The retry runs under the current generation, not the failed one.
            val failed = failedUpload ?: return@setOnClickListener
            failedUpload = null
            uploadRetry.visibility = GONE
            uploadFile(failed.first, failed.second, failed.third, generation)
        }
        addView(uploadRetry, LinearLayout.LayoutParams(-1, dp(48)))

        older.text = theme.string("加载更早消息")
        older.background = shape(Color.TRANSPARENT)
        older.textSize = 12f
        older.setTextColor(theme.primary)
        older.setOnClickListener { loadHistory(prepend = true) }
        addView(older, LinearLayout.LayoutParams(-1, dp(48)))

        latest.text = theme.string("返回最新消息")
        latest.setTextColor(theme.primary)
        latest.visibility = GONE
        latest.setOnClickListener { returnToLatestMessages() }
        addView(latest, LinearLayout.LayoutParams(-1, dp(44)))

        list.layoutManager = layout
        list.adapter = rows
        // Without an item animator, changed rows are redrawn in place rather than cross-faded.
        list.itemAnimator = null
        list.setPadding(dp(16), dp(8), dp(16), dp(8))
        list.clipToPadding = false
        // The revision is captured now and the alignment posted to run after layout finishes. If
        // the revision changes before the post runs, alignLatestAfterLayout receives the older
        // value.
        list.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (latestAlignmentPending) {
                val revision = latestAlignmentRevision
                list.post { alignLatestAfterLayout(revision) }
            }
        }
        // Any touch on the list closes the emoji and attachment panels and hides the keyboard. The
        // focus revision is bumped on every touch. Returning false lets the list still scroll and
        // deliver clicks.
        list.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                composerFocusRevision += 1
                emojiPanel.visibility = GONE
                attachmentPanel.visibility = GONE
                renderEmojiToggle()
                renderVoiceToggle()
                if (input.hasFocus()) {
                    input.clearFocus()
                    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.hideSoftInputFromWindow(input.windowToken, 0)
                }
            }
            false
        }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means scrolling toward older messages. Loading starts once item 0 or 1 is
                // visible, but not while a located window is shown.
                if (dy < 0 && !locatedWindow && layout.findFirstVisibleItemPosition() <= 1) loadHistory(true)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A user drag drops a pending snapshot alignment, unless the view is still waiting
                // to scroll to the user's own sent messages.
                if (
                    newState == RecyclerView.SCROLL_STATE_DRAGGING &&
                    latestSnapshotAlignmentPending &&
                    pendingOwnMessageScrolls.isEmpty()
                ) {
                    latestSnapshotAlignmentPending = false
                    cancelLatestAlignment()
                }
                // Read state is marked only once scrolling stops, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) markVisibleRead()
            }
        })
        messageArea.addView(backgroundSlot, FrameLayout.LayoutParams(-1, -1))
        messageArea.addView(list, FrameLayout.LayoutParams(-1, -1))
        addView(messageArea, LinearLayout.LayoutParams(-1, 0, 1f))

        replyContainer.orientation = LinearLayout.HORIZONTAL
        replyContainer.gravity = Gravity.CENTER_VERTICAL
        replyContainer.setPadding(dp(12), dp(8), dp(12), dp(8))
        replyContainer.visibility = GONE
        val replyAccent = View(context)
        replyAccent.setBackgroundColor(theme.primary)
        replyContainer.addView(replyAccent, LinearLayout.LayoutParams(dp(3), dp(36)))
        reply.label(13f, theme.secondary)
        reply.maxLines = 2
        reply.ellipsize = TextUtils.TruncateAt.END
        replyContainer.addView(reply, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        val closeReply = TextView(context).apply {
            text = "\u2297"
            label(20f, theme.secondary)
            gravity = Gravity.CENTER
            contentDescription = theme.string("取消引用")
            isFocusable = true
            setOnClickListener { cancelReply() }
        }
        replyContainer.addView(closeReply, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(replyContainer)

        composer.gravity = Gravity.BOTTOM
        composer.setPadding(dp(8), dp(8), dp(8), dp(8))
        // The composer uses the surface color in dark mode and the chat background otherwise.
        composer.setBackgroundColor(if (defaultDark()) theme.surface else theme.chatBackground)

        voice.defaultAsset(if (defaultDark()) R.drawable.chat_voice_dark else R.drawable.chat_voice, "录音")
        voice.setOnClickListener {
            // The same button switches between voice mode and the text composer.
            if (composerInputUsesKeyboardToggle()) activateTextComposer() else setVoiceMode(true)
        }
        composer.addView(voice, LinearLayout.LayoutParams(dp(40), dp(48)))

        attach.defaultAsset(if (defaultDark()) R.drawable.chat_more_dark else R.drawable.chat_more, "选择图片、视频或文件")
        attach.setOnClickListener { attachmentActions() }

        input.hint = theme.string("输入消息")
        input.contentDescription = theme.string("消息输入框")
        input.label(16f, theme.text)
        input.setHintTextColor(theme.secondary)
        input.isSingleLine = false
        input.maxLines = 5
        input.minLines = 1
        input.setPadding(dp(12), dp(12), dp(12), dp(12))
        input.background = shape(theme.input, 8f, stroke = theme.border)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        composer.addView(input, LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = dp(4)
            marginEnd = dp(4)
        })

        hold.text = theme.string("按住 说话")
        hold.label(16f, theme.text)
        hold.isAllCaps = false
        hold.background = shape(theme.input, 8f, stroke = theme.border)
        hold.visibility = GONE
        composer.addView(hold, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
            marginStart = dp(4)
            marginEnd = dp(4)
        })
        // Long click starts recording only while the button is enabled. The current generation is
        // passed to onHoldEnd with the result, and voiceRequest is advanced on every start.
        hold.setOnLongClickListener {
            if (!hold.isEnabled) return@setOnLongClickListener false
            holdActive = true
            holdCancel = false
            val requestGeneration = generation
            voiceRequest += 1
            mediaPresentation.beginHold(
                { status, granted -> onHoldBegin(context, status, granted) },
                { cancelled, error -> onHoldEnd(requestGeneration, cancelled, error) }
            )
            true
        }
        // Returns false so the button still detects the long click that starts recording.
        hold.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    holdStartY = event.rawY
                    holdCancel = false
                }
                MotionEvent.ACTION_MOVE -> if (holdActive) {
                    // Dragging up more than 100dp marks the recording as cancelled. For example,
                    // at density 2 the threshold is 200px: from rawY 1200 to 950 is 250px, so it
                    // cancels.
                    holdCancel = holdStartY - event.rawY > dp(100)
                    mediaPresentation.updateHoldCancellation(holdCancel)
                    hold.text = if (holdCancel) "松开 取消" else "松开 发送"
                    // Stops parents from taking over the gesture while the finger moves.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP -> {
                    // Lifting the finger sends unless the drag crossed the cancel threshold.
                    // ACTION_CANCEL below always discards.
                    mediaPresentation.finishHold(!holdCancel)
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
                MotionEvent.ACTION_CANCEL -> {
                    mediaPresentation.finishHold(false)
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
        emoji.defaultAsset(if (defaultDark()) R.drawable.chat_emoji_dark else R.drawable.chat_emoji, "表情")
        emoji.setOnClickListener {
            // A second tap on the emoji button returns to the text composer.
            if (emojiPanel.visibility == VISIBLE) activateTextComposer() else {
                if (voiceMode) setVoiceMode(false)
                beginComposerTransition(showEmoji = true)
                attachmentPanel.visibility = GONE
                emojiPanel.visibility = VISIBLE
                val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(input.windowToken, 0)
                renderEmojiToggle()
                renderVoiceToggle()
            }
        }
        composer.addView(customComposerActions, LinearLayout.LayoutParams(-2, dp(48)))
        composer.addView(emoji, LinearLayout.LayoutParams(dp(40), dp(48)))
        composer.addView(attach, LinearLayout.LayoutParams(dp(40), dp(48)))
        send.defaultIcon("send", "发送", theme, tint = Color.WHITE)
        send.background = InsetDrawable(
            RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                StateListDrawable().apply {
                    // StateListDrawable uses the first matching state, so the disabled state must
                    // come before the empty catch-all. The disabled color is the primary color
                    // blended 35% toward the surface.
                    addState(
                        intArrayOf(-android.R.attr.state_enabled),
                        shape(ColorUtils.blendARGB(theme.primary, theme.surface, 0.35f), 12f)
                    )
                    addState(intArrayOf(), shape(theme.primary, 12f))
                },
                shape(Color.WHITE, 12f)
            ),
            dp(2)
        )
        sendProgress.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        sendProgress.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        sendProgress.visibility = GONE
        sendContainer.addView(send, FrameLayout.LayoutParams(-1, -1))
        sendContainer.addView(sendProgress, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
        // Keeping send unfocusable stops a tap from taking focus away from the input.
        send.isFocusable = false
        send.isFocusableInTouchMode = false
        send.setOnClickListener { sendText() }
        composer.addView(sendContainer, LinearLayout.LayoutParams(dp(48), dp(48)))
        mutedComposer.text = theme.string("当前群聊已禁言")
        mutedComposer.label(14f, theme.secondary)
        mutedComposer.gravity = Gravity.CENTER
        mutedComposer.setPadding(dp(16), dp(15), dp(16), dp(15))
        mutedComposer.setBackgroundColor(theme.surface)
        composerSlot.addView(
            composer,
            FrameLayout.LayoutParams(
                -1,
                -2
            )
        )
        addView(composerSlot)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                renderComposerActions()
                syncTyping()
                // A mention picker opens only when exactly one '@' was typed in a group. Text
                // inserted while insertingMention is set never opens it again. Posting defers the
                // picker until after this text change finishes.
                if (!insertingMention && count == 1 && s?.getOrNull(start) == '@' && conversation.isGroup) {
                    post { selectMention(start) }
                }
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        input.setOnFocusChangeListener { _, focused ->
            list.isFocusable = !focused
            syncTyping()
        }
        input.setOnClickListener {
            emojiPanel.visibility = GONE
            attachmentPanel.visibility = GONE
            renderEmojiToggle()
            renderVoiceToggle()
        }
        emojiPanel.setOnEmojiSelected { emoji ->
            if (!accountActive || sending || conversation.isReadOnly || groupComposerMuted) return@setOnEmojiSelected
            // With no cursor the selection is -1, so insertion falls back to position 0. A
            // reversed selection collapses to its start, so the emoji is inserted without
            // replacing text.
            val start = input.selectionStart.coerceAtLeast(0)
            val end = input.selectionEnd.coerceAtLeast(start)
            input.text.replace(start, end, emoji)
        }
        emojiPanel.visibility = GONE
        addView(emojiPanel, LinearLayout.LayoutParams(-1, dp(300)))

        attachmentPanel.orientation = LinearLayout.VERTICAL
        attachmentPanel.setBackgroundColor(theme.chatBackground)
        attachmentPanel.visibility = GONE
        addView(attachmentPanel, LinearLayout.LayoutParams(-1, dp(270)))

        selectionBar.orientation = LinearLayout.VERTICAL
        selectionBar.setBackgroundColor(theme.surface)
        selectionBar.addView(View(context).apply {
            setBackgroundColor(theme.divider)
        }, LinearLayout.LayoutParams(-1, 1))
        val selectionActions = LinearLayout(context)
        selectionActions.gravity = Gravity.CENTER
        selectionActions.setBackgroundColor(theme.surface)
        // The labels also serve as keys in the when branches below. A label changed in one place
        // but not the others falls through to the cancel branch.
        for (action in listOf("逐条分享", "合并分享", "删除", "取消")) {
            val button = Button(context)
            button.text = action
            button.textSize = 12f
            button.setTextColor(
                when (action) {
                    "删除" -> theme.danger
                    "合并分享" -> theme.primary
                    "逐条分享" -> theme.primary
                    else -> theme.text
                }
            )
            button.isAllCaps = false
            button.gravity = Gravity.CENTER
            button.includeFontPadding = false
            button.compoundDrawablePadding = dp(4)
            button.setCompoundDrawables(
                null,
                PelroNixChromeIcon(
                    when (action) {
                        "逐条分享" -> "forward"
                        "合并分享" -> "merge"
                        "删除" -> "delete"
                        else -> "cancel_circle"
                    },
                    when (action) {
                        "删除" -> theme.danger
                        "合并分享" -> theme.primary
                        "逐条分享" -> theme.primary
                        else -> theme.text
                    },
                    dp(24)
                ).apply { setBounds(0, 0, dp(24), dp(24)) },
                null,
                null
            )
            button.minWidth = 0
            button.minimumWidth = 0
            button.minHeight = 0
            button.minimumHeight = 0
            button.setPadding(0, dp(8), 0, dp(8))
            button.background = shape(Color.TRANSPARENT, 0f)
            button.foreground = RippleDrawable(ColorStateList.valueOf(theme.primaryLight), null, ColorDrawable(Color.WHITE))
            button.setOnClickListener {
                when (action) {
                    "逐条分享" -> forwardSelectedMessages(merged = false)
                    "合并分享" -> forwardSelectedMessages(merged = true)
                    "删除" -> confirmDeleteSelectedMessages()
                    else -> cancelSelection()
                }
            }
            selectionButtons.add(button)
            selectionActions.addView(button, LinearLayout.LayoutParams(0, dp(64), 1f))
        }
        selectionBar.addView(selectionActions, LinearLayout.LayoutParams(-1, dp(64)))
        addView(selectionBar)

        renderCustomizations()
        renderConversation()
    }

    /**
     * Pending live messages, flushed together. LinkedHashMap keeps first-arrival order, and a
     * repeated key replaces the earlier value in place.
     */
    private val liveBatch = LinkedHashMap<String, PelroNixMessage>()

    // Merges the live messages collected since the last flush in a single pass.
    private val flushLiveBatch = Runnable {
        // Cleared first, so messages arriving during the merge can schedule another flush.
        liveBatchScheduled = false
        // The values are copied before clear(), because the values view would be empty afterwards.
        val messages = liveBatch.values.toList()
        liveBatch.clear()
        // Batches flushed while detached are discarded, since the batch was already cleared.
        if (isAttachedToWindow && messages.isNotEmpty()) {
            // The view follows new messages to the bottom only when the user was already near it
            // and no located window is shown.
            merge(messages, !locatedWindow && nearBottom(), live = true)
        }
    }

}
