/*
 * Implements the screen for a single conversation. It has a header bar, notices, a pinned-message
 * bar, a RecyclerView timeline and a composer for text, emoji, voice and attachments. Server
 * events arrive in onImEvent, and history pages and cached snapshots arrive from messageManager.
 * All of them go through merge into MessageAdapter.replace, which diffs the list and rebinds
 * MessageRow holders. Outgoing text and media go through sendBody and the upload paths, whose
 * results come back through merge as well. Before touching state, almost every async callback
 * checks the generation it captured and a revision counter, so stale replies are dropped.
 */
package com.pelronix.uikit

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixMessagePage
import com.pelronix.sdk.PelroNixPinnedMessage
import com.pelronix.sdk.PelroNixPluginScope
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.io.Closeable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor takes the SDK, the signed-in user id and the starting conversation. The optional
 * picker, media access, back and terminal-group callbacks turn composer features and navigation on
 * or off. The conversation parameter seeds pinnedBar directly, while the class keeps its own
 * mutable copy, which refreshConversation and groupWasDisbanded replace later.
 */
class PelroNixChatView internal constructor(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    conversation: PelroNixConversation,
    internal val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val attachmentPicker: PelroNixAttachmentPicker? = null,
    private val onBack: (() -> Unit)? = null,
    private val mediaAccess: PelroNixMediaAccess? = null,
    private val currentUserAvatar: String? = null,
    private val currentUserName: String? = null,
    private val onTerminalGroup: (() -> Unit)? = null
) : PelroNixBoundView(context, sdk, currentUserId) {
    private var conversation = conversation
    /**
     * Group member profiles keyed by user id. refreshMemberProfiles fills them, and they supply
     * sender names, the current role and personal mute deadlines. They are cleared when the
     * account ends or the group is dissolved locally.
     */
    private var memberProfiles: Map<String, PelroNixUser> = emptyMap()

    /**
     * Pins shown in the bar and dialog. replacePinnedMessages always filters them to this
     * conversation id and drops blank client ids.
     */
    private var pinnedMessages: List<PelroNixPinnedMessage> = emptyList()
    /**
     * Client ids with a pin or unpin request in flight. canPinMessage refuses these ids, so the
     * same message cannot be toggled again before the server answers.
     */
    private val pinnedMutations: MutableSet<String> = LinkedHashSet()
    private var pinnedDialog: PelroNixPinnedMessageDialog? = null

    /**
     * Whether an older page may still exist. loadHistory(older = true) returns at once when this
     * is false.
     */
    private var hasMore = true
    /**
     * True while the list shows a window loaded around a searched, pinned or quoted message
     * instead of the latest page. While it is true, scroll paging and read marking pause, and live
     * messages only update rows already shown.
     */
    private var locatedWindow = false
    private var selecting = false
    /**
     * True while a text send waits for the SDK. It disables send, voice and emoji input and shows
     * the spinner over the send button.
     */
    private var sending = false
    private var groupComposerMuted = false
    /**
     * Holds the file, name and draft of the last non-media upload that failed. The retry button
     * uses it, and clearFailedUpload deletes the file.
     */
    private var failedUpload: Triple<File, String?, PelroNixMediaDraft>? = null

    /**
     * Set while the latest page should stay pinned to the bottom after a reload or a return to the
     * latest messages. A user drag clears it unless an own message is still waiting to be
     * followed. A latest-page load clears it when it settles.
     */
    private var latestSnapshotAlignmentPending = false
    /**
     * True while flushLiveBatch is posted, so later live messages join that flush instead of
     * posting another one.
     */
    private var liveBatchScheduled = false

    private var voiceMode = false
    private var holdActive = false
    private var holdCancel = false
    private var holdStartY = 0f
    /**
     * Bumped whenever voice playback or recording must be abandoned. A voice download started from
     * openMedia plays only if the value it captured is still current.
     */
    private var voiceRequest = 0
    /**
     * Last voice state reported by mediaPresentation. Rows bound later read it, so a recycled
     * voice row shows the right playing state.
     */
    private var playingVoice: String? = null
    private var voicePlaying = false
    private var voiceRemaining = 0

    /**
     * Suppresses the '@' watcher while code writes into the input. Restoring a draft or inserting
     * mention tokens therefore does not reopen the member picker.
     */
    private var insertingMention = false

    /**
     * Posted to run just after a personal group mute ends, so the composer unmutes without waiting
     * for another server event.
     */
    private val groupMuteExpiry = Runnable { refreshGroupComposerMute() }

    private val list = RecyclerView(context)
    /**
     * Each time the observer fires, every attached row re-renders its timestamp from the item at
     * its adapter position. Holders that have lost their position are skipped.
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
     * stackFromEnd starts off. performLatestAlignment turns it on only when the content is tall
     * enough to scroll, so a short chat stays at the top.
     */
    private val layout = LinearLayoutManager(context).apply { stackFromEnd = false }
    private val rows = MessageAdapter()
    /**
     * These markers are compared by identity in onBindViewHolder. A selection or delivery change
     * then rebinds only the checkbox or the footer instead of the whole row.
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
    /**
     * The bar receives summary and message callbacks bound to this view. The group flag is taken
     * from the constructor conversation.
     */
    private val pinnedBar = PelroNixPinnedMessageBar(
        context,
        theme,
        currentUserId,
        conversation.isGroup,
        PelroNixChatViewPinnedBarSummary(this),
        PelroNixChatViewPinnedBarMessages(this)
    )
    private val uploadRetry = Button(context)
    private val composerSlot = FrameLayout(context)
    /**
     * Hiding the full-screen media page releases the loader and any voice playback.
     */
    private val mediaPresentation = PelroNixMediaPresentation(context, mediaAccess) { showToast(it) }.apply {
        onPageHidden = { releaseMedia() }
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
    /**
     * Selected client ids in the order they were picked. merge prunes them to ids that are still
     * present and selectable.
     */
    private val selectedIds: LinkedHashSet<String> = LinkedHashSet()

    /**
     * Image and video sends that are still uploading, sending or failed, keyed by client id.
     * pendingMediaMessages re-adds them to every reloaded page, so their rows survive history
     * loads.
     */
    private val pendingMediaUploads: MutableMap<String, PendingMediaUpload> = LinkedHashMap()
    /**
     * Maps an upload's clientTag to its client id, so uploadProgress events can find the row. Each
     * new attempt changes the tag.
     */
    private val pendingMediaByTag: MutableMap<String, String> = LinkedHashMap()
    /**
     * Client ids of messages this view just sent. The first change event for each one forces the
     * list to the latest messages and follows it there.
     */
    private val pendingOwnMessageScrolls: MutableSet<String> = LinkedHashSet()
    /**
     * Incoming messages that arrived while the bottom was out of view. Their count becomes the
     * label of the latest button.
     */
    private val newIncomingIds: LinkedHashSet<String> = LinkedHashSet()

    /**
     * Closes the previous scope, then wraps each contribution of the new one in
     * ScopedPluginExtension and replaces extensions. Assigning the same instance again returns
     * early, so a live scope is never closed under itself.
     */
    var pluginScope: PelroNixPluginScope<PelroNixUIKitExtension>? = null
        set(value) {
            if (field === value) return
            field?.close()
            field = value
            extensions = value?.contributions?.map { ScopedPluginExtension(value, it) }.orEmpty()
        }
    var extensions: List<PelroNixUIKitExtension> = emptyList()
    var composerActions: List<PelroNixComposerAction> = emptyList()
    var messageBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    var messageContentBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    var messageStyleResolver: PelroNixMessageStyleResolver? = null
    var messageActionsBuilder: PelroNixMessageActionsBuilder? = null
    var messageQuoteBuilder: PelroNixMessageQuoteBuilder? = null
    var topViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var navigationViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var composerViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var backgroundViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var pagePresenter: PelroNixPagePresenter? = null
    var onPickLocation: (((String) -> Unit) -> Unit)? = null
    var currentLocationProvider: PelroNixCurrentLocationProvider? = null
    var groupSettingsConfigurator: ((PelroNixGroupsView) -> Unit)? = null
    var userDecorationResolver: PelroNixUserDecorationResolver? = null
    var onOpenUserConversation: ((PelroNixUser) -> Unit)? = null
    var onMessageTap: ((PelroNixMessage) -> Boolean)? = null
    /**
     * Stored trimmed. Visible rows are rebound because location bubbles are bound with this token.
     * A non-blank token also enables the location attachment action.
     */
    var geovisToken: String = ""
        set(value) {
            field = value.trim()
            if (isAttachedToWindow) refreshVisibleRows()
        }
    var onOpenLocation: ((PelroNixLocation) -> Unit)? = null
    var onReportMessage: ((PelroNixMessage) -> Unit)? = null
    var onCollectMessage: ((PelroNixMessage) -> Unit)? = null
    var onPickBackground: ((PelroNixConversation) -> Unit)? = null
    var onOpenProfile: ((PelroNixUser) -> Unit)? = null
    var onOpenGroupProfile: ((PelroNixUser) -> Unit)? = null
    var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    var onOpenContactCardProfile: ((PelroNixUser, PelroNixMessage) -> Unit)? = null
    var onStartCall: ((Boolean) -> Unit)? = null

    private var customComposerView: View? = null
    private var customBarView: View? = null
    private var customTopView: View? = null
    private var customBackgroundView: View? = null
    private var media: PelroNixMediaLoader? = null
    private var settingsDialog: PelroNixPagePresentation? = null
    private var searchDialog: PelroNixPagePresentation? = null
    private var forwardDialog: PelroNixPagePresentation? = null
    private var detailPage: PelroNixPagePresentation? = null
    private var currentGroup: PelroNixGroup? = null
    /**
     * Client id of the message found by locateMessage. Its row is drawn on the border color until
     * another location or a reset clears it.
     */
    private var highlightedId: String? = null
    private var replyingTo: PelroNixMessage? = null
    private var peerTyping: Boolean = false
    private var typingSubscription: Closeable? = null
    private var agentStreamsSubscription: Closeable? = null
    private var mentionLoading: Boolean = false
    /**
     * Mention sequence already sent with a read mark. It is reset when the conversation reports no
     * pending mention.
     */
    private var requestedMentionRead: Long? = null
    /**
     * Highest read sequence already requested. markVisibleRead passes it to
     * pelroNixReadRequestSequence so repeated scrolls do not resend the same mark.
     */
    private var requestedRead: Long = 0L
    /**
     * Group-wide mute state taken from a group operation message. It overrides the server flag
     * until the server reports the same value.
     */
    private var groupMuteNoticeOverride: Boolean? = null
    /**
     * Revision counters for history, composer focus, member and pin requests. Each async reply
     * compares the value it captured and is dropped if a newer request or a reset bumped the
     * counter.
     */
    private var historyRevision: Int = 0
    private var composerFocusRevision: Int = 0
    private var memberRevision: Int = 0
    private var pinnedRevision: Int = 0
    /**
     * Group id dissolved on this device. refreshConversation ignores server copies that still show
     * it as active.
     */
    private var locallyDissolvedGroupId: String? = null
    /**
     * Cursor JSON from the last page, used only for older-page loads. locateMessage builds its own
     * cursor from the oldest loaded sequence.
     */
    private var cursor: String? = null
    private var loading: Boolean = false
    private var loadingOlder: Boolean = false
    private var holdOverlay: PopupWindow? = null
    private var holdHint: PelroNixVoiceRecordingOverlay? = null
    private var pinnedDialogAdapter: MessageAdapter? = null
    private var actionMenu: PopupWindow? = null
    private var transientToast: Toast? = null
    /**
     * Non-null while a picked file is being staged or a non-media file is uploading. It disables
     * attach and voice and blocks further picks until it clears.
     */
    private var uploadTag: String? = null
    /**
     * Client id and sequence to locate. Set before any checks, so reload can finish the location
     * once the view is attached and the account is active.
     */
    private var pendingLocation: Pair<String, Long>? = null

    /**
     * Builds the child views in LinearLayout order: bar, custom bar slot, notice, group
     * applications, pinned bar, top slot, upload retry, older and latest buttons, message area,
     * reply strip, composer slot, emoji panel, attachment panel and selection bar. The order of
     * the addView calls is their order on screen.
     */
    init {
        // A fixed id is needed for the framework to call onSaveInstanceState and
        // onRestoreInstanceState on this view.
        setId(R.id.pelronix_chat_view_state)
        setSaveEnabled(true)
        // Caches the reported voice state for rows bound later, then pushes it into every attached
        // row and into the pinned dialog.
        mediaPresentation.onVoiceState = { messageId, playing, remaining ->
            playingVoice = messageId
            voicePlaying = playing
            voiceRemaining = remaining
            for (position in 0 until list.childCount) updatePlayback(messageId, playing, remaining, list.getChildAt(position))
            pinnedDialog?.updateVoiceState(messageId, playing, remaining)
        }
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setBackgroundColor(theme.background)
        bar.setPadding(dp(8), 0, dp(8), 0)
        navigationButton.tag = "message-multi-select-navigation"
        // In selection mode the left button cancels the selection instead of leaving the screen.
        navigationButton.setOnClickListener {
            if (selecting) cancelSelection() else onBack?.invoke()
        }
        bar.addView(navigationButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        title.label(17f, theme.text)
        title.gravity = Gravity.CENTER
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        bar.addView(title, LinearLayout.LayoutParams(0, dp(48), 1f))
        conversationActionsButton.defaultIcon("more", "聊天设置", theme)
        conversationActionsButton.setOnClickListener { openConversationActions() }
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
        // The failure is cleared and the banner hidden before uploadFile runs, so a second tap
        // cannot start a duplicate. If the retry fails again, uploadFile stores a new failure.
        uploadRetry.setOnClickListener {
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
        older.setOnClickListener { loadHistory(older = true) }
        addView(older, LinearLayout.LayoutParams(-1, dp(48)))

        latest.text = theme.string("返回最新消息")
        latest.setTextColor(theme.primary)
        latest.visibility = GONE
        latest.setOnClickListener { returnToLatestMessages() }
        addView(latest, LinearLayout.LayoutParams(-1, dp(44)))

        list.layoutManager = layout
        list.adapter = rows
        list.itemAnimator = null
        list.setPadding(dp(16), dp(8), dp(16), dp(8))
        list.clipToPadding = false
        // Any relayout while an alignment is pending retries it on the next loop with the current
        // revision. This catches size changes such as the keyboard opening.
        list.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (latestAlignmentPending) {
                val revision = latestAlignmentRevision
                list.post { alignLatest(revision) }
            }
        }
        // A touch on the timeline closes the emoji and attachment panels and the keyboard.
        // Returning false lets the list still scroll and dispatch clicks.
        list.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Bumping the focus revision cancels any restoreComposerFocus retries still
                // queued, so a touch on the list is not followed by the keyboard reopening.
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
                // An upward scroll that brings position 0 or 1 into view loads an older page. In a
                // located window, older pages load only from the button.
                if (dy < 0 && !locatedWindow && layout.findFirstVisibleItemPosition() <= 1) loadHistory(true)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A drag cancels the pending bottom snapshot alignment, so the list does not fight
                // the finger. The alignment is kept while an own sent message still waits to be
                // followed.
                if (
                    newState == RecyclerView.SCROLL_STATE_DRAGGING &&
                    latestSnapshotAlignmentPending &&
                    pendingOwnMessageScrolls.isEmpty()
                ) {
                    latestSnapshotAlignmentPending = false
                    cancelLatestAlignment()
                }
                // Read marks are sent only after scrolling settles, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) markVisibleRead()
            }
        })
        // The background slot sits under the list in the same frame, so a host background shows
        // through the transparent timeline.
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
            setOnClickListener { clearReply() }
        }
        replyContainer.addView(closeReply, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(replyContainer)

        composer.gravity = Gravity.BOTTOM
        composer.setPadding(dp(8), dp(8), dp(8), dp(8))
        composer.setBackgroundColor(if (defaultDark()) theme.surface else theme.chatBackground)

        voice.defaultAsset(if (defaultDark()) R.drawable.chat_voice_dark else R.drawable.chat_voice, "录音")
        // In voice mode this button shows a keyboard icon and returns to text input. Otherwise it
        // switches to hold-to-talk.
        voice.setOnClickListener {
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
        // A long press starts recording. The generation captured here is passed to
        // onVoiceRecorded, so a recording that finishes after an account change is deleted instead
        // of sent.
        hold.setOnLongClickListener {
            if (!hold.isEnabled) return@setOnLongClickListener false
            holdActive = true
            holdCancel = false
            val requestGeneration = generation
            voiceRequest += 1
            mediaPresentation.beginHold(
                { active, level -> applyHoldState(context, active, level) },
                { file, duration -> onVoiceRecorded(requestGeneration, file, duration) }
            )
            true
        }
        // Tracks the finger during a hold. Moving up by more than dp(100) of rawY marks the
        // recording for cancellation. For example, if dp(100) returned 200, going from rawY 1000
        // to 750 gives 250 and cancels. Returning false keeps long-click detection working.
        hold.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    holdStartY = event.rawY
                    holdCancel = false
                }
                MotionEvent.ACTION_MOVE -> if (holdActive) {
                    holdCancel = holdStartY - event.rawY > dp(100)
                    mediaPresentation.updateHoldCancellation(holdCancel)
                    hold.text = if (holdCancel) "松开 取消" else "松开 发送"
                    // Stops the list and other parents from taking the move gesture while
                    // recording.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Lifting the finger sends the recording unless it was marked for cancellation.
                // ACTION_CANCEL always discards it.
                MotionEvent.ACTION_UP -> {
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
        // If the emoji panel is open, this button returns to the keyboard. Otherwise it leaves
        // voice mode, swaps the attachment panel for the emoji panel and hides the keyboard.
        emoji.setOnClickListener {
            if (emojiPanel.visibility == VISIBLE) activateTextComposer() else {
                if (voiceMode) setVoiceMode(false)
                beginComposerTransition(expandList = true)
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
        send.defaultIcon("send", "发送", theme, iconColor = Color.WHITE)
        // The send button background is a ripple over a state list. It is blended 35% toward the
        // surface color when disabled and inset by dp(2).
        send.background = InsetDrawable(
            RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                StateListDrawable().apply {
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
        // The spinner is centered over the send button. renderConversation shows it only while
        // sending.
        sendProgress.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        sendProgress.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        sendProgress.visibility = GONE
        sendContainer.addView(send, FrameLayout.LayoutParams(-1, -1))
        sendContainer.addView(sendProgress, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
        // Send is not focusable, so tapping it does not pull focus from the input and the keyboard
        // stays up.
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
        // Every text change re-evaluates the send and attach buttons and the typing indicator.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                renderComposerActions()
                syncTyping()
                // A single typed '@' in a group opens the member picker. The call is posted so the
                // text is not changed inside the watcher, and pastes or programmatic edits are
                // ignored.
                if (!insertingMention && count == 1 && s?.getOrNull(start) == '@' && conversation.isGroup) {
                    post { selectMention(start) }
                }
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // The list stops taking focus while the input holds it, and typing state is resent on
        // focus changes.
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
        // Ignored while sending, read-only, muted or logged out. Otherwise the emoji replaces the
        // selected range or is inserted at the caret.
        emojiPanel.onEmojiSelected = onEmojiSelected@{ emoji ->
            if (!accountActive || sending || conversation.isReadOnly || groupComposerMuted) return@onEmojiSelected
            // A missing caret (-1) becomes 0, and the end is raised to the start, so the replace
            // range is never reversed.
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
        // The action labels are matched by text in the color, icon and click when-blocks below, so
        // a renamed label must be changed in all of them.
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
                    dp(24).toFloat()
                ).apply { setBounds(0, 0, dp(24), dp(24)) },
                null,
                null
            )
            // Clears the button's minimum sizes, so the icon and label fit into the dp(64) row.
            button.minWidth = 0
            button.minimumWidth = 0
            button.minHeight = 0
            button.minimumHeight = 0
            button.setPadding(0, dp(8), 0, dp(8))
            button.background = shape(Color.TRANSPARENT, 0f)
            button.foreground = RippleDrawable(ColorStateList.valueOf(theme.primaryLight), null, ColorDrawable(Color.WHITE))
            button.setOnClickListener {
                when (action) {
                    "逐条分享" -> forwardSelection(merged = false)
                    "合并分享" -> forwardSelection(merged = true)
                    "删除" -> deleteSelection()
                    else -> cancelSelection()
                }
            }
            selectionButtons.add(button)
            selectionActions.addView(button, LinearLayout.LayoutParams(0, dp(64), 1f))
        }
        selectionBar.addView(selectionActions, LinearLayout.LayoutParams(-1, dp(64)))
        addView(selectionBar)

        // Customizations are installed before the first render, so composer visibility already
        // accounts for a host composer.
        renderCustomizations()
        renderConversation()
    }

    /**
     * Latest version of each live message keyed by client id, waiting for the next flush.
     * LinkedHashMap keeps first-arrival order for the merge.
     */
    private val liveBatch = LinkedHashMap<String, PelroNixMessage>()

    // Merges the live messages collected since the last flush in a single pass.
    private val flushLiveBatch = Runnable {
        // The flag is cleared before merging, so any message enqueued afterwards schedules a new
        // flush.
        liveBatchScheduled = false
        val messages = liveBatch.values.toList()
        liveBatch.clear()
        // Messages collected while detached are dropped. The list follows the bottom only outside
        // a located window and when it is already near the bottom.
        if (isAttachedToWindow && messages.isNotEmpty()) {
            merge(messages, !locatedWindow && nearBottom(), incomingMessages = true)
        }
    }

    /**
     * Uses the system theme and passes null for every optional dependency and callback.
     */
    public constructor(
        context: Context,
        sdk: PelroNixSdk,
        currentUserId: String,
        conversation: PelroNixConversation
    ) : this(
        context,
        sdk,
        currentUserId,
        conversation,
        PelroNixTheme.system(context),
        null,
        null,
        null,
        null,
        null,
        null
    )

    /**
     * Chains through the seven-parameter overload with no picker and no back action.
     */
    public constructor(
        context: Context,
        sdk: PelroNixSdk,
        currentUserId: String,
        conversation: PelroNixConversation,
        theme: PelroNixTheme
    ) : this(context, sdk, currentUserId, conversation, theme, null, null)

    /**
     * Adds an attachment picker. The back action stays unset.
     */
    public constructor(
        context: Context,
        sdk: PelroNixSdk,
        currentUserId: String,
        conversation: PelroNixConversation,
        theme: PelroNixTheme,
        attachmentPicker: PelroNixAttachmentPicker?
    ) : this(context, sdk, currentUserId, conversation, theme, attachmentPicker, null)

    /**
     * Passes null for media access, the current user's avatar and name, and the terminal-group
     * callback.
     */
    public constructor(
        context: Context,
        sdk: PelroNixSdk,
        currentUserId: String,
        conversation: PelroNixConversation,
        theme: PelroNixTheme,
        attachmentPicker: PelroNixAttachmentPicker?,
        onBack: (() -> Unit)?
    ) : this(
        context,
        sdk,
        currentUserId,
        conversation,
        theme,
        attachmentPicker,
        onBack,
        null,
        null,
        null,
        null
    )

    /**
     * The theme counts as dark when its background luminance is below 0.5. The dark variants of
     * the voice, emoji, keyboard and more icons are chosen from this.
     */
    private fun defaultDark(): Boolean = Color.luminance(theme.background) < 0.5f

    // Merges the live agent-stream previews that are not already shown as regular rows,
    // replacing the temporary agent rows currently in the list.
    private fun syncAgentPreviews() {
        // Temporary agent rows have the agent content type with temporary = true in their JSON.
        // Content that does not parse counts as not temporary.
        val persisted = rows.items.filter {
            it.contentType == "x.mixin.agent" && runCatching { JSONObject(it.content).optBoolean("temporary") }.getOrDefault(false)
        }
        val temporaryIds = persisted.map { it.clientMessageId }.toSet()
        // Stream previews that already have a persisted ordinary row are dropped, so each message
        // appears once.
        val ordinary = rows.items.filterNot { it.clientMessageId in temporaryIds }
        val ordinaryIds = ordinary.map { it.clientMessageId }.toSet()
        val previews = sdk.agentStreams.messagesForConversation(conversation.conversationId)
            .filterNot { it.clientMessageId in ordinaryIds }
        // Passing the old temporary ids as replacingIds removes the previous preview rows before
        // the current previews are merged. Finished streams therefore vanish.
        merge(previews, !locatedWindow && nearBottom(), temporaryIds)
    }


    /**
     * Regaining window focus refreshes the clock observer, catching time or format changes made
     * while the screen was away.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) clockObserver.refresh()
    }

    // Walks the view tree and updates the playback state of every rich message view tagged with a message id.
    private fun updatePlayback(messageId: String?, playing: Boolean, progress: Int, view: View) {
        // Only rich views whose tag is a String react; voice rows set the tag to the message id.
        // Other views are only searched for children.
        if (view is PelroNixRichMessageView && view.tag is String) {
            view.playback(view.tag == messageId, view.tag == messageId && playing, progress)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                updatePlayback(messageId, playing, progress, view.getChildAt(index))
            }
        }
    }

    /**
     * Read-only conversations have no settings menu.
     */
    private fun openConversationActions() {
        if (!conversation.isReadOnly) showConversationActions()
    }

    private fun alignLatest(revision: Int) {
        performLatestAlignment(revision)
    }

    /**
     * Re-rendering hides the quote strip now that replyingTo is null.
     */
    private fun clearReply() {
        replyingTo = null
        renderConversation()
    }

    /**
     * mediaPresentation calls this with the recording state and level. The first active call shows
     * a centered, non-touchable popup, later calls update it with the level and cancel flag, and
     * an inactive call dismisses it.
     */
    private fun applyHoldState(context: Context, active: Boolean, level: Int) {
        holdActive = active
        hold.text = when {
            !holdActive -> "按住 说话"
            holdCancel -> "松开 取消"
            else -> "松开 发送"
        }
        if (holdActive && isAttachedToWindow) {
            // The popup is created once per hold and reused for every level update.
            if (holdOverlay == null) {
                val hint = PelroNixVoiceRecordingOverlay(context)
                holdHint = hint
                holdOverlay = PopupWindow(hint, dp(220), dp(208), false).apply {
                    isTouchable = false
                    showAtLocation(this@PelroNixChatView, Gravity.CENTER, 0, 0)
                }
            }
            holdHint?.update(level, holdCancel)
        } else {
            holdOverlay?.dismiss()
            holdOverlay = null
            holdHint = null
        }
    }

    // Uploads a finished voice recording, or discards it when the recording token is no longer valid.
    private fun onVoiceRecorded(token: Int, file: File, duration: Int) {
        // The token is the generation captured at long press. A recording that ends after an
        // account or attachment change is deleted instead of uploaded.
        if (!valid(token)) {
            file.delete()
        } else {
            uploadFile(file, file.name, PelroNixMediaDraft("voice", "audio/aac", duration = duration), token)
        }
    }

    private fun onSelectionAction(index: Int) {
        when (index) {
            0 -> forwardSelection(false)
            1 -> forwardSelection(true)
            2 -> deleteSelection()
            else -> cancelSelection()
        }
    }

    /**
     * Deletes the retained file of the failed upload and hides the retry banner.
     */
    private fun clearFailedUpload() {
        failedUpload?.first?.delete()
        failedUpload = null
        uploadRetry.visibility = GONE
    }

    /**
     * The files are collected before the maps are cleared, then deleted. toSet deletes a file
     * shared by two entries only once.
     */
    private fun cleanupPendingMediaUploads() {
        val files = pendingMediaUploads.values.map(PendingMediaUpload::file).toSet()
        pendingMediaUploads.clear()
        pendingMediaByTag.clear()
        files.forEach(File::delete)
    }

    /**
     * Restarts the screen for the active account. It marks the conversation active and reloads
     * members and pins. It then locates a pending message, keeps an existing located window, or
     * shows the cached latest page before loading the server page.
     */
    override fun reload() {
        if (media == null) media = PelroNixMediaLoader(context, sdk, currentUserId)
        sdk.setActiveConversation(conversation.conversationId) { _, _ -> }
        refreshMemberProfiles()
        loadPinnedMessages()
        requestedRead = conversation.readSeq
        requestedMentionRead = null
        loading = false
        loadingOlder = false
        sending = false
        renderConversation()
        // A pending location takes priority, so the cached latest page is not shown first and then
        // replaced.
        pendingLocation?.let {
            locateMessage(it.first, it.second)
            refreshConversation()
            return
        }
        // A located window that still has rows is kept as it is, and only the conversation details
        // are refreshed.
        if (locatedWindow && rows.items.isNotEmpty()) {
            refreshConversation()
            return
        }
        // Hides the timeline until the cache is merged and aligned, so the first frame does not
        // show the top of the list before jumping to the bottom.
        beginInitialTimelinePresentation()
        latestSnapshotAlignmentPending = true
        val view = this
        val current = generation
        // A later reload, location or return to the latest messages bumps historyRevision, which
        // makes this cache callback return without merging.
        val revision = ++historyRevision
        sdk.messageManager.cachedPage(conversation.conversationId, { snapshot, error ->
            if (!view.valid(current) || revision != view.historyRevision) return@cachedPage
            if (error == null) {
                val cache = snapshot.orEmpty()
                // Local uploads still in progress are appended to the cached page, so their rows
                // stay visible after reload.
                view.merge(cache + view.pendingMediaMessages(), true)
                view.completeInitialTimelineLoad()
                view.loadHistory(false)
                return@cachedPage
            }
            // On a cache error the bottom alignment is dropped and the timeline is revealed as it
            // is.
            view.latestSnapshotAlignmentPending = false
            view.showError(error)
            view.completeInitialTimelineLoad()
        })
        refreshConversation()
    }

    /**
     * Bumping voiceRequest stops any voice download still in flight from playing after the loader
     * is closed.
     */
    private fun releaseMedia() {
        voiceRequest++
        mediaPresentation.close()
        media?.close()
        media = null
    }

    fun stopMediaPlayback() {
        voiceRequest++
        mediaPresentation.close()
    }

    /**
     * A hidden window releases media unless a full-screen media page is showing, because that page
     * can itself hide the window. Becoming visible again recreates the loader.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE && !mediaPresentation.isPresentingPage) releaseMedia()
        else if (accountActive && media == null) media =
            PelroNixMediaLoader(context, sdk, currentUserId)
    }

    /**
     * Before the account becomes active, and when no location is pending, the timeline is hidden
     * ahead of the first load. This avoids a flash of the top before alignment.
     */
    override fun onAttachedToWindow() {
        if (!accountActive && pendingLocation == null && !locatedWindow) {
            beginInitialTimelinePresentation()
        }
        super.onAttachedToWindow()
        theme.pagePlugins?.let { plugins ->
            val sessionKey = plugins.sessionKey()
            // A plugin scope is opened per conversation only when a session key exists and no
            // active scope is set. The pluginScope setter closes any inactive scope.
            if (!sessionKey.isNullOrBlank() && pluginScope?.active != true) {
                pluginScope = plugins.registry.openScope("page", "chat:${conversation.conversationId}", sessionKey)
            }
        }
        clockObserver.start()
        // Closing the previous subscription first means reattaching never stacks listeners.
        agentStreamsSubscription?.close()
        val chat = this
        agentStreamsSubscription = sdk.agentStreams.subscribe {
            if (chat.isAttachedToWindow) chat.syncAgentPreviews()
        }
        typingSubscription?.close()
        // Reacts only to typing in this one-to-one conversation, by its peer, for this account,
        // and only when the typing state actually changes.
        typingSubscription = sdk.typing.subscribe { event ->
            if (conversation.isGroup.not() &&
                event.accountId == currentUserId && event.conversationId == conversation.conversationId &&
                event.senderId == conversation.targetId && peerTyping != event.isTyping
            ) {
                peerTyping = event.isTyping
                renderTitle()
            }
        }
    }

    /**
     * Tears down everything tied to the window. Revision counters are bumped so in-flight history
     * and pin replies are dropped, and dialogs and uploads are released. The active conversation
     * is cleared last.
     */
    override fun onDetachedFromWindow() {
        pluginScope?.close()
        pluginScope = null
        // Running transitions are ended, so they do not keep animating views that have left the
        // window.
        TransitionManager.endTransitions(this)
        TransitionManager.endTransitions(composer)
        clockObserver.stop()
        cancelLiveBatch()
        agentStreamsSubscription?.close()
        agentStreamsSubscription = null
        stopTyping()
        typingSubscription?.close()
        typingSubscription = null
        peerTyping = false
        removeCallbacks(groupMuteExpiry)
        clearFailedUpload()
        cleanupPendingMediaUploads()
        detailPage?.dismiss()
        detailPage = null
        actionMenu?.dismiss()
        actionMenu = null
        settingsDialog?.dismiss()
        settingsDialog = null
        // Bumping the revision before dismissing makes any pending pin list reply return without
        // touching the dialog.
        pinnedRevision++
        pinnedDialog?.dismiss()
        pinnedDialog = null
        pinnedDialogAdapter = null
        cancelSelection()
        forwardDialog?.dismiss()
        forwardDialog = null
        historyRevision++
        searchDialog?.dismiss()
        searchDialog = null
        latestSnapshotAlignmentPending = false
        cancelLatestAlignment()
        cancelInitialTimelinePresentation()
        pendingOwnMessageScrolls.clear()
        releaseMedia()
        sdk.setActiveConversation(null) { _, _ -> }
        super.onDetachedFromWindow()
    }

    /**
     * Saves the draft with its spans and the caret, tagged with the user and conversation ids.
     */
    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putString("user", currentUserId)
        putString("conversation", conversation.conversationId)
        putCharSequence("text", SpannableString(input.text))
        putInt("selection", input.selectionStart)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = (state as? Bundle) ?: return super.onRestoreInstanceState(state)
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        // The draft is restored only for the same user and conversation, so it never appears in
        // another chat.
        if (bundle.getString("user") != currentUserId ||
            bundle.getString("conversation") != conversation.conversationId) return
        // insertingMention blocks the '@' watcher, so a restored draft that contains '@' does not
        // open the picker. For example, a saved caret of 12 on a 5-character text is coerced to 5.
        insertingMention = true
        try {
            input.setText(bundle.getCharSequence("text"))
            input.setSelection(bundle.getInt("selection", input.length()).coerceIn(0, input.length()))
        } finally { insertingMention = false }
    }

    /**
     * Resets every account-bound piece of state: members, group, mute, pins, uploads, dialogs,
     * selection, location, flags and rows. The counters are bumped so replies for the old account
     * are dropped.
     */
    override fun accountEnded() {
        peerTyping = false
        requestedMentionRead = null
        // The member revision is bumped before clearing, so a members reply already in flight
        // cannot refill the map.
        memberRevision++
        memberProfiles = emptyMap()
        currentGroup = null
        locallyDissolvedGroupId = null
        groupComposerMuted = false
        groupMuteNoticeOverride = null
        removeCallbacks(groupMuteExpiry)
        emojiPanel.visibility = GONE
        emojiPanel.reset()
        pinnedRevision++
        pinnedMutations.clear()
        replacePinnedMessages(emptyList())
        pinnedDialog?.dismiss()
        pinnedDialog = null
        clearFailedUpload()
        cleanupPendingMediaUploads()
        detailPage?.dismiss()
        detailPage = null
        actionMenu?.dismiss()
        actionMenu = null
        settingsDialog?.dismiss()
        settingsDialog = null
        cancelSelection()
        forwardDialog?.dismiss()
        forwardDialog = null
        newIncomingIds.clear()
        historyRevision++
        locatedWindow = false
        pendingLocation = null
        highlightedId = null
        replyingTo = null
        searchDialog?.dismiss()
        searchDialog = null
        latestSnapshotAlignmentPending = false
        cancelLatestAlignment()
        cancelInitialTimelinePresentation()
        pendingOwnMessageScrolls.clear()
        releaseMedia()
        loading = false
        loadingOlder = false
        sending = false
        refreshing = false
        refreshAgain = false
        cursor = null
        uploadTag = null
        rows.replace(emptyList())
        input.setText("")
        renderConversation()
    }

    /**
     * Removes the posted flush and discards the queued messages.
     */
    private fun cancelLiveBatch() {
        removeCallbacks(flushLiveBatch)
        liveBatchScheduled = false
        liveBatch.clear()
    }

    // Immediate messages flush any pending batch first; others are coalesced per client message id
    // and merged on the next frame.
    private fun enqueueLiveMessage(message: PelroNixMessage, immediate: Boolean, follow: Boolean = false) {
        if (immediate) {
            // A pending batch is flushed first, so older queued versions land before this message
            // instead of overwriting it on the next frame.
            if (liveBatchScheduled) {
                removeCallbacks(flushLiveBatch)
                flushLiveBatch.run()
            }
            merge(listOf(message), follow || (!locatedWindow && nearBottom()), incomingMessages = true)
            return
        }
        // A second version of the same message within one batch is combined with the first through
        // pelroNixMergeChatMessages rather than simply replacing it.
        val existing = liveBatch[message.clientMessageId]
        liveBatch[message.clientMessageId] = if (existing != null)
            pelroNixMergeChatMessages(listOf(existing), listOf(message), true).single()
        else message
        // 16 ms is about one frame at 60 Hz. A burst of messages therefore costs one diff instead
        // of one per message.
        if (!liveBatchScheduled) {
            liveBatchScheduled = true
            postDelayed(flushLiveBatch, 16L)
        }
    }

  /**
   * Dispatches SDK events by name. Deletions, clears, applied mutations and connection changes
   * first discard queued live messages, because those events refresh or reload rows from the
   * server.
   */
  override fun onImEvent(event: PelroNixEvent) {
    if (listOf("messagesDeleted", "conversationCleared", "mutationsApplied", "connectionState").contains(event.name)) {
      cancelLiveBatch()
    }
    when (event.name) {
      "messageChanged" -> try {
        // Malformed events are ignored, as are events for other conversations.
        val message = PelroNixMessage.fromJson(event.json)
        if (message.conversationId != conversation.conversationId) return
        // remove returns true only for the first event of a message this view sent, so the list
        // follows that message once.
        val followOwnMessage = pendingOwnMessageScrolls.remove(message.clientMessageId)
        // In a located window, the view first returns to the latest page, so the user's own
        // message becomes visible.
        if (followOwnMessage && locatedWindow) returnToLatestMessages()
        // While viewing an older window, only messages already on screen are updated in place.
        if (!locatedWindow) {
          // Own messages and revocations are merged at once; everything else goes through the
          // one-frame batch.
          enqueueLiveMessage(
            message,
            immediate = followOwnMessage || message.status == "revoked",
            follow = followOwnMessage,
          )
        } else if (!rows.items.any { it.clientMessageId == message.clientMessageId }) {
          // In a located window, a message that is not shown only updates the latest button and is
          // not inserted into the window.
          updateLatestNotice()
        } else {
          enqueueLiveMessage(
            message,
            immediate = followOwnMessage || message.status == "revoked",
            follow = followOwnMessage,
          )
        }
        // Group operation messages can change mute state and membership, so the mute notice is
        // applied and members are reloaded.
        if (pelroNixGroupOperationRequiresRefresh(message.content)) {
          applyGroupMuteNotice(message.content)
          refreshMemberProfiles()
        }
      } catch (e: Exception) {
      }
      "incomingMessage" -> runCatching {
        val message = PelroNixMessage.fromJson(event.json)
        // Counts as a new message only when it is from someone else, is sent, is not a command or
        // signal type, and the bottom is out of view.
        if (message.conversationId == conversation.conversationId && message.senderId != currentUserId &&
          message.status == "sent" && !message.contentType.startsWith("cmd.") &&
          !message.contentType.startsWith("sig.") && (locatedWindow || !nearBottom())
        ) {
          newIncomingIds += message.clientMessageId
          updateLatestNotice()
        }
      }
      "controlSignal" -> {
        // Group event and notification signals, or operation types that need a refresh, reload the
        // conversation and members.
        val operation = pelroNixGroupOperationType(event.json)
        if (event.json.contains("evt.group.") || event.json.contains("ntf.group.") ||
          pelroNixGroupOperationTypeRequiresRefresh(operation)
        ) {
          applyGroupMuteNotice(event.json); refreshConversation(); refreshMemberProfiles()
        }
      }
      "messagesDeleted", "conversationCleared" -> { refreshVisible(); loadPinnedMessages() }
      "mutationsApplied" -> {
        refreshVisible()
        // A payload that is not a JSON array cannot be inspected, so pins are reloaded.
        val values = runCatching { JSONArray(event.json) }.getOrNull()
        // Pins are reloaded unless every change for this conversation was an UNPIN removed locally.
        var reloadPinned = values == null
        // For example, an array with a single UNPIN for this conversation removes that pin locally
        // and skips the reload. Any other entry for this conversation, or an UNPIN without an id,
        // sets reloadPinned.
        values?.let { array -> repeat(array.length()) { index ->
          val payload = array.optJSONObject(index) ?: return@repeat
          if (payload.optString("conversationId") != conversation.conversationId) return@repeat
          if (payload.optString("eventType") == "UNPIN") {
            // Prefers sourceClientMsgId and falls back to sourceClientMessageId.
            val clientMessageId = payload.optString(
              "sourceClientMsgId",
              payload.optString("sourceClientMessageId"),
            )
            if (clientMessageId.isNotBlank()) { removePinnedMessage(clientMessageId); return@repeat }
          }
          reloadPinned = true
        } }
        if (reloadPinned) loadPinnedMessages()
      }
      "conversationsChanged", "contactsChanged" -> refreshConversation()
      "groupsChanged", "groupMembersChanged" -> refreshMemberProfiles()
      "groupLifecycle" -> refreshConversation()
      "connectionState" -> try {
        // After a reconnect, pins are reloaded, and the latest page is reloaded too unless a
        // located window is showing.
        if (JSONObject(event.json).optString("state") == "connected") {
          if (!locatedWindow) loadHistory(false); loadPinnedMessages()
        }
      } catch (e: Exception) {
      }
      "uploadProgress" -> try {
        // Progress applies only to a pending upload whose current tag matches and which is still
        // in the UPLOADING phase.
        val payload = JSONObject(event.json)
        val tag = payload.optString("clientTag")
        val id = pendingMediaByTag[tag] ?: return
        val pending = pendingMediaUploads[id] ?: return
        if (pending.tag != tag || pending.phase != PendingMediaPhase.UPLOADING) return
        val total = payload.optLong("total")
        val sent = payload.optLong("sent")
        // For example, 50 of 200 bytes gives 25. A total of 0 gives 0, and rounding errors are
        // clamped to 0..100.
        val next = if (total > 0) ((sent.toDouble() / total) * 100).toInt().coerceIn(0, 100) else 0
        // An unchanged percentage skips the view update.
        if (pending.progress == next) return
        pending.progress = next
        val index = rows.items.indexOfFirst { it.clientMessageId == id }
        // Only an attached holder is updated directly. An off-screen row picks the progress up
        // from pendingMediaUploads when it is bound.
        if (index >= 0) {
          (list.findViewHolderForAdapterPosition(index) as? MessageRow)
            ?.setUploadProgress(next / 100.0)
        }
      } catch (e: Exception) {
      }
    }
  }

  /**
   * An async result may act only if the generation it captured is still current, the account is
   * active and the view is attached.
   */
  private fun valid(token: Int) = generation == token && accountActive && isAttachedToWindow

  /**
   * The button appears in a located window or when new messages are waiting. Its label switches
   * from "return to latest" to the count of new messages.
   */
  private fun updateLatestNotice() {
    latest.visibility = if (locatedWindow || newIncomingIds.isNotEmpty()) VISIBLE else GONE
    latest.text = if (newIncomingIds.isEmpty()) "返回最新消息" else "${newIncomingIds.size} 条新消息"
  }

  /**
   * True with no rows, or when the last visible position is at least the second to last. For
   * example, with 50 rows, last visible position 48 is near the bottom and 47 is not.
   */
  private fun nearBottom() = rows.items.isEmpty() ||
    layout.findLastVisibleItemPosition() >= rows.items.lastIndex - 1

  /**
   * Places the builder's view into its slot and returns it. A null builder or a null view empties
   * the slot, which is hidden unless visibleWhenEmpty.
   */
  private fun installCustomization(
    builder: ((Context, PelroNixConversation) -> View?)?,
    slot: FrameLayout,
    current: View?,
    visibleWhenEmpty: Boolean = false,
    rebuild: Boolean = true,
  ): View? {
    // Without rebuild, a host view still in its slot stays, keeping its typed text and state.
    if (!rebuild && builder != null && current?.parent === slot) return current
    // The previous view is removed before the builder runs, so the builder may return that same
    // view and have it re-added.
    current?.let(slot::removeView)
    val view = builder?.invoke(context, conversation)
    slot.removeAllViews()
    if (view == null) {
      slot.visibility = if (visibleWhenEmpty) VISIBLE else GONE; return null
    }
    slot.addView(view, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
    slot.visibility = VISIBLE
    return view
  }

  /**
   * The built-in bar is shown only when no custom navigation view is installed.
   */
  private fun renderCustomizations(rebuild: Boolean = true) {
    customBarView = installCustomization(navigationViewBuilder, customBarSlot, customBarView, rebuild = rebuild)
    bar.visibility = if (customBarView == null) VISIBLE else GONE
    customTopView = installCustomization(topViewBuilder, topSlot, customTopView, rebuild = rebuild)
    // The background is rebuilt when asked, when the builder is gone, or when the previous view is
    // no longer in the slot. Otherwise the host view is kept.
    if (rebuild || backgroundViewBuilder == null || customBackgroundView?.parent !== backgroundSlot) {
      customBackgroundView?.let(backgroundSlot::removeView)
      customBackgroundView = backgroundViewBuilder?.invoke(context, conversation)
      backgroundSlot.removeAllViews()
      customBackgroundView?.let {
        backgroundSlot.addView(it, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
      }
    }
    // With a composer builder, a null result falls back to the built-in composer.
    composerViewBuilder?.let { builder ->
      customComposerView = installCustomization(builder, composerSlot, customComposerView, true, rebuild)
      if (customComposerView == null && composer.parent == null) {
        composerSlot.addView(composer, FrameLayout.LayoutParams(-1, -2))
      }
    } ?: run {
      // Without a builder, the built-in composer is put back whenever a custom view or the muted
      // notice replaced it in the slot.
      if (customComposerView != null || composer.parent !== composerSlot) {
        composerSlot.removeAllViews(); customComposerView = null
        composerSlot.addView(composer, FrameLayout.LayoutParams(-1, -2))
      }
      composerSlot.visibility = VISIBLE
    }
  }

  /**
   * Rebuilds every host view from its builder. Calls while detached are ignored.
   */
  fun refreshCustomizations() { if (isAttachedToWindow) renderCustomizations() }

  /**
   * A single render pass that derives the header, notices, composer controls and panels from the
   * current flags. Most state changes call it instead of editing views directly.
   */
  private fun renderConversation() {
    renderTitle()
    renderNavigation()
    conversationActionsButton.visibility = if (conversation.isReadOnly) GONE else VISIBLE
    notice.text = conversation.lifecycleText
    notice.visibility = if (conversation.isReadOnly) VISIBLE else GONE
    // The pending join-request count comes from applyGroup. The banner shows only for writable
    // groups with requests and a current role above 0.
    val applications = conversation.integer("applyGroup") ?: 0L
    groupApplications.text = theme.string("$applications 条入群申请待处理  ›")
    groupApplications.visibility = if (conversation.isGroup && !conversation.isReadOnly && applications > 0 &&
      (currentGroupRole() ?: 0) > 0
    ) VISIBLE else GONE
    // Read-only conversations drop their pins.
    if (conversation.isReadOnly && pinnedMessages.isNotEmpty()) replacePinnedMessages(emptyList())
    // Host views already in place are kept; refreshCustomizations rebuilds them.
    renderCustomizations(rebuild = false)
    composerSlot.visibility = if (!conversation.isReadOnly && !selecting) VISIBLE else GONE
    // A muted group replaces the whole slot content with the muted notice. The next
    // renderCustomizations call puts the composer back.
    if (groupComposerMuted && !conversation.isReadOnly && !selecting) {
      composerSlot.removeAllViews()
      composerSlot.addView(mutedComposer, FrameLayout.LayoutParams(-1, -2))
      mutedComposer.visibility = VISIBLE
    }
    // The built-in composer is shown only when the feature is visible, the group is not muted, no
    // host composer exists and the slot itself is visible.
    composer.visibility = if (theme.featureVisible("showComposer") && !groupComposerMuted &&
      customComposerView == null && composerSlot.visibility == VISIBLE
    ) VISIBLE else GONE
    selectionBar.visibility = if (selecting && accountActive) VISIBLE else GONE
    renderSelectionActions()
    replyContainer.visibility = if (replyingTo != null && !conversation.isReadOnly && !groupComposerMuted && accountActive && !selecting) VISIBLE else GONE
    replyingTo?.let { message ->
      val name = "引用 ${messageSenderDisplayName(
        message, conversation, currentUserId,
        message.senderId?.let { memberProfiles[it] },
      )}"
      reply.text = SpannableString("$name\n${message.preview()}")
        .apply { setSpan(
          ForegroundColorSpan(theme.primary), 0, name.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        ) }
    }
    updateLatestNotice()
    renderComposerActions()
    // Voice needs media access and no upload in progress. Hold-to-talk additionally needs a
    // writable conversation.
    voice.isEnabled = accountActive && !groupComposerMuted && !sending &&
      mediaAccess != null && uploadTag == null
    hold.isEnabled = voice.isEnabled && !conversation.isReadOnly
    emoji.isEnabled = accountActive && !groupComposerMuted && !sending
    if (!accountActive || conversation.isReadOnly || groupComposerMuted || selecting) {
      emojiPanel.visibility = GONE; attachmentPanel.visibility = GONE
      renderEmojiToggle(); renderVoiceToggle()
    }
    input.isEnabled = accountActive && !groupComposerMuted; send.isEnabled = accountActive && !groupComposerMuted && !sending
    send.contentDescription = if (sending) "发送中" else "发送"; send.foreground?.alpha = if (sending) 0 else 255
    // A fade runs only when the spinner's visibility actually has to flip, and only if animators
    // are enabled on API 26 and above.
    val transition = sendProgress.visibility == VISIBLE != sending
    if (transition && isAttachedToWindow && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        ValueAnimator.areAnimatorsEnabled())
    ) {
      TransitionManager.endTransitions(sendContainer)
      TransitionManager.beginDelayedTransition(
        sendContainer, Fade().addTarget(sendProgress).setDuration(160),
      )
    }
    sendProgress.visibility = if (sending) VISIBLE else GONE
    // Attach needs at least one source: a picker, media access, a host location picker or a
    // location token.
    attach.isEnabled = accountActive && !groupComposerMuted && uploadTag == null &&
      (attachmentPicker != null || mediaAccess != null || onPickLocation != null ||
        geovisToken.isNotBlank())
    // When the composer cannot be used, typing is stopped and any recording or playback is
    // abandoned.
    if (conversation.isReadOnly || groupComposerMuted || selecting || !accountActive) {
      stopTyping(); voiceRequest++; mediaPresentation.close()
    }
    // The older button shows only while older history is loading and acts as a progress label. It
    // is enabled only when not loading and more history exists.
    older.visibility = if (loadingOlder) VISIBLE else GONE; older.isEnabled = accountActive && !loading && hasMore
  }

  /**
   * In one-to-one chats, with typing display on, the title shows the typing text. Otherwise it
   * falls back from the name to the group id, then to the target id.
   */
  private fun renderTitle() {
    title.text = when {
      theme.featureVisible("showTyping") && peerTyping && !conversation.isGroup -> "对方正在输入…"
      else -> conversation.name?.takeIf { it.isNotBlank() } ?: conversation.groupId ?: conversation.targetId
    }
  }

  /**
   * Typing is sent only for a one-to-one chat with a target, a focused non-empty input, and
   * neither voice mode nor selection.
   */
  private fun syncTyping() {
    if (!accountActive || conversation.isGroup || conversation.targetId.isBlank() || !input.hasFocus() || input.text.toString().trim().isEmpty() || voiceMode || selecting) {
      stopTyping()
      return
    }
    // With typing disabled by the theme, a stop is sent instead, so the peer never sees a stale
    // indicator.
    if (theme.featureEnabled("sendTyping")) sdk.typing.start(conversation.conversationId, conversation.targetId) else stopTyping()
  }

  /**
   * Groups and conversations without a target never send typing.
   */
  private fun stopTyping() {
    if (!conversation.isGroup && !conversation.targetId.isBlank()) {
      sdk.typing.stop(conversation.conversationId, conversation.targetId)
    }
  }

  /**
   * Revoke info that does not parse is treated as absent.
   */
  private fun revokeInfo(message: PelroNixMessage): JSONObject? {
    val info = message.revokeInfoJson ?: return null
    return runCatching { JSONObject(info) }.getOrNull()
  }

  private fun revokeText(message: PelroNixMessage): String = pelroNixRevokeText(
    message = message,
    conversation = conversation,
    currentUserId = currentUserId,
    members = memberProfiles,
  )

  /**
   * Re-edit is offered only outside selection and the pinned dialog, for text revoked by the
   * current user within 120000 ms of recalledAt, and only when the text is non-empty.
   */
  private fun canReEdit(message: PelroNixMessage, pinned: Boolean): Boolean {
    val info = revokeInfo(message) ?: return false
    val recalledAt = info.optLong("recalledAt")
    // For example, recalledAt 10000 and now 100000 give age 90000, which is allowed; now 140000
    // gives 130000, which is refused. A negative age from clock skew is refused too.
    val age = System.currentTimeMillis() - recalledAt
    return !pinned && !selecting && message.status == "revoked" && message.contentType == "txt" &&
      info.optString("operatorId") == currentUserId && recalledAt > 0L && age >= 0 && age < 120_000L &&
      runCatching { JSONObject(message.content).optString("text").trim() }.getOrNull().orEmpty().isNotEmpty()
  }

  /**
   * Puts the revoked text back into the composer with the caret at the end, leaves voice mode,
   * drops any quote, and focuses the input with the keyboard.
   */
  internal fun reEdit(message: PelroNixMessage) {
    if (!canReEdit(message, pinned = false)) return
    val text = runCatching { JSONObject(message.content).optString("text") }.getOrDefault("")
    replyingTo = null
    if (voiceMode) setVoiceMode(false)
    input.setText(text)
    input.setSelection(input.length())
    renderConversation()
    input.requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
  }

  /**
   * Loads one page at a time; the loading flag rejects overlapping calls. Older loads use the
   * stored cursor and stop once hasMore is false, while the latest load passes a null cursor.
   */
  private fun loadHistory(older: Boolean) {
    // An older load with no more history returns before setting any flags.
    if (!accountActive || loading || older && !hasMore) return
    loading = true
    loadingOlder = older
    if (older) {
      this.older.text = theme.string("加载中")
      renderConversation()
    }
    val generation = this.generation
    // Captured so that a reload, location or return to the latest messages started meanwhile makes
    // this reply return untouched.
    val currentHistoryRevision = historyRevision
    sdk.messageManager.load(conversation.conversationId, PelroNixCallback<PelroNixMessagePage> { page, error ->
      if (!valid(generation) || currentHistoryRevision != historyRevision) return@PelroNixCallback
      loading = false
      loadingOlder = false
      this.older.text = theme.string("加载更早消息")
      if (error != null) showError(error) else if (page != null) {
        // Only the latest page may stick to the bottom, and only while a snapshot
        // alignment is pending or the user is already near the bottom.
        val preserveBottom = !older && (latestSnapshotAlignmentPending || nearBottom())
        cursor = page.nextCursorJson
        hasMore = page.hasMore
        merge(page.messages + pendingMediaMessages(), bottom = preserveBottom)
      }
      // The snapshot alignment is settled after every latest-page load, success or error.
      if (!older) latestSnapshotAlignmentPending = false
      renderConversation()
    }, cursorJson = if (older) cursor else null)
  }

  /**
   * Leaves a located window. All current rows are replaced with the cached latest page, pending
   * uploads are re-added, and then the newest page is loaded from the server.
   */
  private fun returnToLatestMessages() {
    if (!accountActive) return
    newIncomingIds.clear()
    updateLatestNotice()
    cancelLatestAlignment()
    latestSnapshotAlignmentPending = true
    // The ids shown right now are passed as replacingIds, so the old window disappears when the
    // cache lands instead of mixing with it.
    val insertStartIds = rows.items.map { it.clientMessageId }.toMutableSet()
    val generation = this.generation
    val currentHistoryRevision = ++historyRevision
    pendingLocation = null
    highlightedId = null
    cursor = null
    hasMore = true
    loadingOlder = false
    loading = true
    val previousWindow = locatedWindow
    // locatedWindow stays true until the cache answers, so live events keep treating the list as a
    // window in the meantime. On error the previous value is restored.
    locatedWindow = true
    renderConversation()
    // Show the cached latest page right away, then load the latest page.
    sdk.messageManager.cachedPage(
      conversation.conversationId,
      PelroNixCallback<List<PelroNixMessage>> { cached, error ->
        if (!valid(generation) || currentHistoryRevision != historyRevision) return@PelroNixCallback
        loading = false
        if (error != null) {
          locatedWindow = previousWindow
          showError(error)
          renderConversation()
          return@PelroNixCallback
        }
        // The cached page becomes the live window, pinned to the bottom.
        locatedWindow = false
        merge(
          messages = (cached.orEmpty() + pendingMediaMessages()),
          bottom = true,
          replacingIds = insertStartIds,
        )
        renderConversation()
        loadHistory(older = false)
      },
    )
    refreshConversation()
  }

  /**
   * Marks the message to be followed. Inside a located window the view jumps to the latest page;
   * otherwise it starts bottom alignment so the new row comes into view.
   */
  private fun prepareOutgoingMessage(clientMessageId: String) {
    pendingOwnMessageScrolls += clientMessageId
    if (locatedWindow) returnToLatestMessages() else alignMessagesToLatestOrTop()
  }

  /**
   * Central list update. It merges incoming messages into the current rows after dropping
   * replacingIds and prunes the selection. It then either restores the reading anchor or aligns to
   * the latest row, and finally restores composer focus.
   */
  private fun merge(
    messages: List<PelroNixMessage>,
    bottom: Boolean,
    replacingIds: Set<String> = emptySet(),
    incomingMessages: Boolean = false,
  ) {
    // Focus and caret are captured before replace, because the DiffUtil dispatch may relayout the
    // list and move focus away from the input.
    val keepKeyboardFocus = input.hasFocus() && input.isShown
    val selectionStart = input.selectionEnd.coerceIn(0, input.length())
    val firstVisiblePosition = layout.findFirstVisibleItemPosition()
    val anchorMessageId = rows.items.getOrNull(firstVisiblePosition)?.clientMessageId
    val anchorOffset = list.getChildAt(0)?.top ?: 0
    // Rows whose ids are being replaced are removed before merging, so rows missing from the new
    // data disappear instead of lingering.
    val retained = if (replacingIds.isEmpty()) rows.items else rows.items.filterNot {
      it.clientMessageId in replacingIds
    }
    // incomingMessages is passed through to the merge helper for live events only; pages and
    // refreshes pass false.
    val merged = pelroNixMergeChatMessages(retained, messages, incomingMessages)
    // The selection is pruned to messages that still exist and can be selected, so deleted rows
    // cannot stay selected.
    selectedIds.retainAll(merged.filter { it.canSelect() }.map(PelroNixMessage::clientMessageId).toSet())
    renderSelectionActions()
    // Align to the latest row when asked to or while an alignment is pending;
    // otherwise keep the reading anchor.
    val bottomAligned = bottom || latestAlignmentPending || latestSnapshotAlignmentPending
    rows.replace(merged)
    // The scroll position is anchored on the client id, not the position, because merged older
    // rows shift every index.
    if (!bottomAligned && anchorMessageId != null) {
      // Keep the first visible item at its previous offset.
      val restoredPosition = rows.items.indexOfFirst { it.clientMessageId == anchorMessageId }
      // For example, if the anchor was at position 3 with offset -20 and five older rows were
      // merged above it, it is now at 8 and is placed at 8 with -20, so the text does not jump.
      if (restoredPosition >= 0) layout.scrollToPositionWithOffset(restoredPosition, anchorOffset)
    }
    if (bottomAligned && rows.items.isNotEmpty()) {
      // Hold drawing until the alignment has finished.
      if (initialTimelineRevealPending || latestSnapshotAlignmentPending) installTimelineAlignmentGate()
      alignMessagesToLatestOrTop()
    }
    // Reclaims input focus with the caret captured before the update, if the input had focus then.
    restoreComposerFocus(keepKeyboardFocus, selectionStart)
    // Re-check read state once the adapter and layout see the merged timeline.
    list.post { markVisibleRead() }
  }

  /**
   * Rebinds only the rows on screen. For example, first 4 and last 9 notify 6 items starting at 4.
   * A first position of -1 (no layout yet) becomes 0, and last < first means nothing is visible.
   */
  private fun refreshVisibleRows(payload: Any? = null) {
    if (rows.items.isEmpty()) return
    val first = layout.findFirstVisibleItemPosition().coerceAtLeast(0)
    val last = layout.findLastVisibleItemPosition().coerceAtMost(rows.items.lastIndex)
    // A -1 last position with first raised to 0 lands here and skips the notify.
    if (last < first) return
    if (payload == null) rows.notifyItemRangeChanged(first, last - first + 1)
    else rows.notifyItemRangeChanged(first, last - first + 1, payload)
  }

  /**
   * All rows get the selection payload, so entering or leaving selection shows or hides every
   * checkbox without full rebinds.
   */
  private fun refreshSelectionRows() {
    if (rows.items.isNotEmpty()) rows.notifyItemRangeChanged(0, rows.items.size, selectionPayload)
  }

  // Alignment to the latest (or first) row is retried on each frame until the
  // list is laid out and the target row is visible.
  private var latestAlignmentPending = false
  private var latestAlignmentRevision = 0
  /**
   * True from beginInitialTimelinePresentation until the first load has been merged, aligned and
   * revealed.
   */
  private var initialTimelineRevealPending = false
  private var initialTimelineLoadComplete = false
  /**
   * The pre-draw gate and the observer it was added to are stored together, so removal uses the
   * same observer even if the list's observer changes.
   */
  private var timelineAlignmentObserver: ViewTreeObserver? = null
  private var timelineAlignmentListener: ViewTreeObserver.OnPreDrawListener? = null

  /**
   * Incrementing the revision makes any older scheduled alignment return at once when it runs.
   */
  private fun alignMessagesToLatestOrTop() {
    latestAlignmentPending = true
    // Alignment is posted, so it runs after the adapter change has been laid out.
    val revision = ++latestAlignmentRevision
    list.post { performLatestAlignment(revision) }
  }

  /**
   * A retry loop. Each pass reschedules itself on the next animation frame until the list is laid
   * out, stackFromEnd matches whether the content scrolls, and the target row is visible.
   */
  private fun performLatestAlignment(revision: Int) {
    if (!latestAlignmentPending || revision != latestAlignmentRevision) return
    if (rows.items.isEmpty()) {
      latestAlignmentPending = false
      revealInitialTimelineIfReady()
      removeTimelineAlignmentGateIfReady()
      return
    }
    // Wait until the list is laid out with a non-empty viewport.
    val geometryReady = list.isLaidOut && list.height > list.paddingTop + list.paddingBottom && !list.isLayoutRequested
    if (!geometryReady) {
      list.postOnAnimation { performLatestAlignment(revision) }
      return
    }
    // Stack from the end only when the content can scroll; a short timeline
    // stays anchored at the top.
    val scrollable = list.canScrollVertically(-1) || list.canScrollVertically(1)
    // Changing stackFromEnd triggers a relayout, so the check is repeated a frame later.
    if (layout.stackFromEnd != scrollable) {
      layout.stackFromEnd = scrollable
      list.postOnAnimation { performLatestAlignment(revision) }
      return
    }
    // Scrollable content is aligned when the last row is visible; short content when the first row
    // is.
    val aligned = if (scrollable) {
      layout.findLastVisibleItemPosition() == rows.items.lastIndex
    } else {
      layout.findFirstVisibleItemPosition() == 0
    }
    if (aligned) {
      latestAlignmentPending = false
      revealInitialTimelineIfReady()
      removeTimelineAlignmentGateIfReady()
      list.post { markVisibleRead() }
    } else {
      // Jumps to the target row, then verifies on the next frame, because rows may resize after
      // binding.
      layout.scrollToPosition(if (scrollable) rows.items.lastIndex else 0)
      list.postOnAnimation { performLatestAlignment(revision) }
    }
  }

  /**
   * Bumping the revision invalidates every scheduled alignment pass, and the draw gate is removed
   * if nothing else keeps it.
   */
  private fun cancelLatestAlignment() {
    latestAlignmentPending = false
    latestAlignmentRevision += 1
    removeTimelineAlignmentGateIfReady()
  }

  /**
   * Only one gate exists at a time, and none is added to an observer that is no longer alive.
   */
  private fun installTimelineAlignmentGate() {
    if (timelineAlignmentListener != null) return
    val observer = list.viewTreeObserver
    // A dead observer leaves the timeline ungated; alignment still runs through posted passes.
    if (!observer.isAlive) return
    val listener = object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        // Advance a pending alignment before the frame is drawn and skip the
        // frame until it is done.
        if (latestAlignmentPending) performLatestAlignment(latestAlignmentRevision)
        val ready = !latestAlignmentPending &&
          (!initialTimelineRevealPending || initialTimelineLoadComplete)
        // Returning false skips this frame, so the user never sees the list before it is aligned.
        // The gate removes itself on the first ready frame.
        if (ready) removeTimelineAlignmentGate()
        return ready
      }
    }
    timelineAlignmentObserver = observer
    timelineAlignmentListener = listener
    observer.addOnPreDrawListener(listener)
  }

  private fun removeTimelineAlignmentGateIfReady() {
    if (!latestAlignmentPending && (!initialTimelineRevealPending || initialTimelineLoadComplete)) {
      removeTimelineAlignmentGate()
    }
  }

  /**
   * The fields are cleared first, so a later install can add a new gate even when the stored
   * observer has died.
   */
  private fun removeTimelineAlignmentGate() {
    val observer = timelineAlignmentObserver
    val listener = timelineAlignmentListener
    timelineAlignmentObserver = null
    timelineAlignmentListener = null
    // A dead observer cannot be edited; its listeners are dropped with it.
    if (observer != null && listener != null && observer.isAlive) {
      observer.removeOnPreDrawListener(listener)
    }
  }

  // Hide the timeline until its first load is complete and aligned; alpha
  // leaves the layout unchanged.
  private fun beginInitialTimelinePresentation() {
    initialTimelineRevealPending = true
    initialTimelineLoadComplete = false
    list.alpha = 0f
    // Touch stays disabled while the timeline is transparent, so hidden rows cannot be tapped.
    list.isEnabled = false
    installTimelineAlignmentGate()
  }

  // Marks the first load done: an empty timeline is revealed at once, otherwise
  // it is revealed once the alignment finishes.
  private fun completeInitialTimelineLoad() {
    if (!initialTimelineRevealPending) return
    initialTimelineLoadComplete = true
    // An empty first load has nothing to align and is revealed at once.
    if (rows.items.isEmpty()) {
      revealInitialTimelineIfReady()
      return
    }
    // If no alignment is running, one is started; the reveal happens when that alignment finishes.
    if (!latestAlignmentPending) alignMessagesToLatestOrTop()
  }

  /**
   * The timeline is revealed only when the initial reveal is pending, the first load is done and
   * no alignment is still running.
   */
  private fun revealInitialTimelineIfReady() {
    if (!initialTimelineRevealPending || !initialTimelineLoadComplete || latestAlignmentPending) return
    initialTimelineRevealPending = false
    list.alpha = 1f
    list.isEnabled = true
    removeTimelineAlignmentGateIfReady()
  }

  /**
   * Shows the timeline immediately and removes the gate, for locating, detaching and account
   * resets.
   */
  private fun cancelInitialTimelinePresentation() {
    initialTimelineRevealPending = false
    initialTimelineLoadComplete = false
    list.alpha = 1f
    list.isEnabled = true
    removeTimelineAlignmentGate()
  }

  /**
   * A refresh requested while one runs sets refreshAgain. This gives one follow-up pass after the
   * current one instead of overlapping passes.
   */
  private var refreshing = false
  private var refreshAgain = false
  /**
   * Reloads every listed row from the SDK by client id and replaces them, picking up deletions,
   * clears and edits. Rows whose media upload is pending are skipped.
   */
  private fun refreshVisible() {
    if (refreshing) {
      refreshAgain = true
      return
    }
    if (rows.items.isEmpty()) return
    refreshing = true; val generation = this.generation; val currentHistoryRevision = historyRevision
    // Rows with a pending media upload are skipped.
    val persistedIds = rows.items.map { it.clientMessageId }.toSet() - pendingMediaUploads.keys
    // When every row is a pending upload there is nothing to fetch, and the pass ends at once.
    if (persistedIds.isEmpty()) { refreshing = false; return }
    // Load the rows in batches of 2000 ids and merge once every batch is back.
    val batches = persistedIds.toList().chunked(2000)
    val refreshed = ArrayList<PelroNixMessage>(persistedIds.size)
    // Fetches the batches one after another. For example, 4500 ids become batches of 2000, 2000
    // and 500, and the merge happens only after the third returns.
    fun refreshNext(index: Int) {
      if (index == batches.size) {
        val bottom = nearBottom()
        refreshing = false
        // All fetched ids are passed as replacingIds, so rows the server no longer returns are
        // removed.
        merge(refreshed, bottom = bottom, replacingIds = persistedIds)
        // A refresh requested during this pass runs now, with the rows just merged.
        if (refreshAgain) { refreshAgain = false; refreshVisible() }
        return
      }
      sdk.messageManager.getMany(batches[index]) { sourceLoad, error ->
        if (!valid(generation) || historyRevision != currentHistoryRevision) { refreshing = false; return@getMany }
        if (error != null) { refreshing = false; showError(error); return@getMany }
        refreshed += sourceLoad.orEmpty()
        refreshNext(index + 1)
      }
    }
    refreshNext(0)
  }

  /**
   * Lists the conversations and adopts this conversation's newest version, then re-renders,
   * rebinds rows if needed and rechecks read state.
   */
  private fun refreshConversation() {
    val generation = this.generation
    sdk.conversationManager.list { conversations, error ->
      if (!valid(generation) || conversations == null) return@list
      // Ignore a refresh that still shows a locally dissolved group as active.
      val next = conversations.firstOrNull { it.conversationId == conversation.conversationId }
        ?.takeIf {
          // A group dissolved on this device stays dissolved until the server also reports a
          // non-active lifecycle; stale active copies are ignored.
          locallyDissolvedGroupId != it.groupId || it.lifecycleState != "active"
        }
        ?: return@list
      // Once the server agrees the group is no longer active, the local marker is no longer
      // needed.
      if (next.lifecycleState != "active") locallyDissolvedGroupId = null
      val previous = conversation
      val affectsVisibleMessages = pelroNixConversationAffectsMessagePresentation(previous, next)
      conversation = next
      // When no mention is pending, the remembered mention read is forgotten, so a future mention
      // is marked read again.
      if ((next.integer("groupAtType") ?: 0L) == 0L) requestedMentionRead = null
      renderConversation()
      // Visible rows are rebound only when pelroNixConversationAffectsMessagePresentation reports
      // that the change matters for message display.
      if (affectsVisibleMessages) refreshVisibleRows()
      markVisibleRead()
    }
  }

    /**
     * Marks the group dissolved locally by writing state "dissolved" into the conversation's
     * groupLifecycle JSON. It clears members, group and mute, and records the group id so
     * refreshConversation ignores stale active copies.
     */
    private fun groupWasDisbanded() {
        val groupId = conversation.groupId ?: return
        locallyDissolvedGroupId = groupId
        conversation = PelroNixConversation.fromJson(JSONObject(conversation.json).put("groupLifecycle", JSONObject().put("state", "dissolved")).toString())
        memberRevision += 1
        memberProfiles = emptyMap()
        currentGroup = null
        groupComposerMuted = false
        groupMuteNoticeOverride = null
        removeCallbacks(groupMuteExpiry); renderConversation()
    }

    /**
     * Handles operation types 9 and 10 only; 9 sets the group-wide mute, 10 clears it. Returns
     * true when the content is such an operation for this group. Content without a group id is
     * accepted.
     */
    private fun applyGroupMuteNotice(content: String): Boolean {
        val operation = pelroNixGroupOperationType(content)
        if (operation != 9 &&
            operation != 10
        ) return false
        val operationGroupId = pelroNixGroupOperationGroupId(content)
        val activeGroupId = conversation.groupId ?: conversation.targetId
        // An operation for a different group is ignored; the active id falls back to targetId when
        // groupId is missing.
        if (operationGroupId != null && operationGroupId != activeGroupId) return false

        // The override is recorded for every role, so refreshGroupComposerMute can use it once a
        // role is known.
        val muted = operation == 9
        groupMuteNoticeOverride = muted
        // Owners and administrators are not affected by the group mute.
        // Keep this system notice as an immediate status source until the
        // server directory/member caches have a newer status.
        if (currentGroupRole() != 0) return true
        // Only role 0 reaches here; a null role returned above without changing the composer.
        val changed = groupComposerMuted != muted
        groupComposerMuted = muted
        if (changed) renderConversation()
        return true
    }

    /**
     * Loads members and group details in parallel under one revision. A reply from an older
     * refresh, another account or a detached view is dropped.
     */
    private fun refreshMemberProfiles() {
        if (!conversation.isGroup) return
        val generation = generation
        val revision = ++memberRevision
        val groupId = conversation.groupId ?: conversation.targetId ?: return
        // Member results drive sender names and the personal mute deadline, so the mute state is
        // recomputed and visible rows are rebound.
        sdk.groups.members(groupId) { users, error ->
            if (!valid(generation) || revision != memberRevision) return@members
            if (error == null) {
                memberProfiles = (users ?: emptyList()).associateBy { it.userId }
                refreshGroupComposerMute(forceRender = true)
                refreshVisibleRows()
            }
        }
        // Group details supply the owner and the group-wide mute flag.
        sdk.groups.get(groupId) { group, error ->
            if (!valid(generation) || revision != memberRevision) return@get
            if (error == null && group != null) {
                currentGroup = group
                refreshGroupComposerMute(forceRender = true)
            }
        }
    }

    /**
     * An owner match gives 2; otherwise memberRole from the member profile, then from the group,
     * if it lies in 0..2. For example, memberRole 5 or no data gives null.
     */
    private fun currentGroupRole(): Int? {
        val group = currentGroup
        val member = memberProfiles[currentUserId]
        val owner = group?.let { directoryString(it, "groupOwnerUserUid", "ownerUserId") }.orEmpty()
        val role = member?.integer("memberRole") ?: group?.integer("memberRole")
        return when {
            // Ownership is checked before memberRole, so an owner whose member record has a lower
            // role still gets 2.
            owner.isNotEmpty() && owner == currentUserId -> 2
            role != null && role in 0L..2L -> role.toInt()
            else -> null
        }
    }

    /**
     * Combines the group-wide mute (notice override first, then the server flag) with a personal
     * mute deadline. Only role 0 can be muted, and the composer is re-rendered on change or when
     * forced.
     */
    private fun refreshGroupComposerMute(forceRender: Boolean = false) {
        removeCallbacks(groupMuteExpiry)
        val group = currentGroup
        val self = memberProfiles[currentUserId]
        val role = currentGroupRole()
        val memberMutedUntil = self?.let { groupMemberMuteUntil(it) }
        val serverMuted = group?.let { directoryFlag(it, "allPersonProhibitMsg") } == true
        // The notice override is dropped once the server flag agrees with it. From then on the
        // server value drives the state.
        groupMuteNoticeOverride
            ?.takeIf { it == serverMuted }
            ?.let { groupMuteNoticeOverride = null }
        val allPersonMuted = groupMuteNoticeOverride ?: serverMuted
        // A deadline already in the past, or a missing one (0), does not mute.
        val muted = role == 0 &&
            (allPersonMuted || (memberMutedUntil ?: 0L) > System.currentTimeMillis())
        if (memberMutedUntil != null && memberMutedUntil > System.currentTimeMillis()) {
            // Schedules an unmute check 100 ms after the deadline. For example, a deadline 5000 ms
            // ahead posts a check in 5100 ms; the delay is never below 100 ms.
            postDelayed(groupMuteExpiry, (memberMutedUntil - System.currentTimeMillis() + 100).coerceAtLeast(100))
        }
        val changed = groupComposerMuted != muted
        groupComposerMuted = muted
        if (changed || forceRender) renderConversation()
    }

    /**
     * Sends a read mark only when the latest window is at the bottom and the window has focus. The
     * new-message counter is cleared first.
     */
    private fun markVisibleRead() {
        // Located windows and hidden windows never mark messages read.
        if (!accountActive || locatedWindow || !hasWindowFocus() || !nearBottom()) return
        if (newIncomingIds.isNotEmpty()) { newIncomingIds.clear(); updateLatestNotice() }
        // A null from either sequence helper means nothing new needs marking.
        val visibleReadSequence = pelroNixVisibleReadSequence(conversation, rows.items) ?: return
        // groupAtType acts as the pending mention sequence; when it is positive, the same read
        // sequence also clears the mention.
        val mentionSequence = conversation.integer("groupAtType") ?: 0L
        val sequence = pelroNixReadRequestSequence(
            visibleReadSequence,
            requestedRead,
            mentionSequence,
            requestedMentionRead
        ) ?: return
        // The previous values are kept, so a failed request can roll back to them.
        val previousRead = requestedRead
        val previousMention = requestedMentionRead
        requestedRead = sequence
        if (mentionSequence > 0) requestedMentionRead = sequence
        val generation = generation
        sdk.conversationManager.markRead(
            conversation.conversationId,
            sequence,
            theme.featureEnabled("sendReadReceipts")
        ) { _, error ->
            if (valid(generation) && error != null && requestedRead == sequence) {
                // Only restore this request's baseline. A failed older
                // duplicate must not undo a newer read boundary.
                requestedRead = previousRead
                if (requestedMentionRead == sequence) requestedMentionRead = previousMention
            }
        }
    }

    /**
     * Opens a member picker for the '@' at start. The reply and the selection are dropped if the
     * text changed meanwhile, so the replacement index stays correct. mentionLoading blocks a
     * second request.
     */
    private fun selectMention(start: Int) {
        val groupId = conversation.groupId ?: return
        if (!accountActive || conversation.isReadOnly || mentionLoading ||
            input.text.getOrNull(start) != '@') return
        mentionLoading = true
        val generation = generation
        // The full text is compared later to detect any edit made while members load.
        val originalText = input.text.toString()
        sdk.groups.members(groupId) { users, error ->
            mentionLoading = false
            // Read-only, stale or edited input closes the flow without opening the picker.
            if (!valid(generation) || conversation.isReadOnly ||
                input.text.toString() != originalText) return@members
            error?.let { showError(it); return@members }
            val availableUsers = (users ?: emptyList()).filter { it.userId != currentUserId }.toMutableList()
            val role = (users ?: emptyList()).firstOrNull { it.userId == currentUserId }?.integer("memberRole")
            // Only members whose memberRole is 1 or 2 get the all-members entry at the top of the
            // picker.
            if (role == 1L || role == 2L) {
                // Pseudo member that mentions everyone in the group.
                availableUsers.add(
                    0,
                    PelroNixUser.fromGroupMemberJson("{\"userId\":\"-1\",\"nickname\":\"所有人\"}")
                )
            }
            val page = PelroNixUserPickerView(
                context,
                availableUsers,
                theme,
                avatars,
                accept = selected@{ chosenUsers ->
                    if (!valid(generation) || conversation.isReadOnly ||
                        input.text.toString() != originalText) return@selected
                    // The watcher is suppressed while tokens are written, so an '@' inside a token
                    // does not reopen the picker.
                    insertingMention = true
                    try {
                        val mentionText = android.text.SpannableStringBuilder()
                        chosenUsers.forEach { chosenUser ->
                            mentionText.append(
                                mentionToken(
                                    chosenUser.userId,
                                    directoryName(chosenUser)
                                )
                            )
                        }
                        // Replaces the single '@' with the joined tokens and puts the caret after
                        // them. For example, '@' at index 5 with 12 characters of tokens leaves
                        // the caret at 17.
                        input.text.replace(start, start + 1, mentionText)
                        input.setSelection(start + mentionText.length)
                    } finally { insertingMention = false }
                    detailPage?.dismiss()
                }
            )
            // Any other open detail page is closed before the picker is shown.
            detailPage?.dismiss()
            detailPage = presentPelroNixDefaultPage(context, "选择提醒的人", page, theme, presenter = pagePresenter)
        }
    }

    /**
     * Sends the trimmed input as a text message, with mention extras from the input and the
     * current quote. The draft is cleared only if the input still equals what was sent.
     */
    private fun sendText() {
        val text = input.text.toString().trim(); if (text.isEmpty()) return
        if (sending || !accountActive || conversation.isReadOnly) return
        val quote = replyingTo
        // A send refused before it is listed answers at once and keeps the draft; a failed send
        // stays listed with 重试, so its draft is cleared like a sent one.
        var listed = false
        // The quote is cleared only if it is still the one sent, so a quote chosen while the send
        // was in flight survives.
        sendBody(
            "txt",
            JSONObject().put("text", text).toString(),
            mentionExtra(input.text),
            quote?.compactQuoteJson(),
            completed = { accepted ->
                if ((accepted || listed) && input.text.toString().trim() == text) input.setText("")
                if (replyingTo?.clientMessageId == quote?.clientMessageId) replyingTo = null
                renderConversation()
            }
        )
        // listed becomes true only after sendBody returns. A completion made during the call (the
        // early refusals) sees false and keeps the draft, while completions arriving later see
        // true.
        listed = true
    }

    /**
     * Maps a content type to the feature flag that must be enabled for sending it; unknown types
     * need the custom-message flag.
     */
    private fun messageFeature(type: String): String = when (type) {
        "txt" -> "sendText"
        "img" -> "sendImage"
        "file" -> "sendFile"
        "voice" -> "recordVoice"
        "video" -> "sendVideo"
        "x.mixin.card" -> "sendContactCard"
        "loc" -> "locationPicker"
        "forward" -> "forwardSingle"
        else -> "sendCustomMessage"
    }

    /**
     * Builds an outgoing message with a new random client id, marks it to be followed, shows the
     * sending state and hands it to the SDK. completed receives false on refusal or error and true
     * on success; a reply arriving after the generation changed calls neither callback.
     */
    private fun sendBody(
        type: String,
        content: String,
        extra: String? = null,
        quoteJson: String? = null,
        accepted: () -> Unit = {},
        completed: (Boolean) -> Unit = {}
    ) {
        // Muted groups show the muted toast. Every refusal reports false at once, before anything
        // is listed.
        if (!accountActive || conversation.isReadOnly || groupComposerMuted) {
            if (groupComposerMuted) showToast("当前群聊已禁言")
            completed(false)
            return
        }
        // The composer must be enabled, and so must the feature for this content type.
        if (!theme.featureEnabled("showComposer") || !theme.featureEnabled(messageFeature(type))) { completed(false); return }
        val shouldRestoreFocus = input.hasFocus() && input.isShown
        val restoreSelection = input.selectionEnd.coerceIn(0, input.length())
        // One-to-one messages carry the receiver; group messages carry the group id.
        val message = PelroNixMessage(
            conversationId = conversation.conversationId,
            clientMessageId = UUID.randomUUID().toString(),
            content = content,
            sentAt = System.currentTimeMillis(),
            senderId = currentUserId,
            receiverId = if (conversation.isGroup) null else conversation.targetId,
            groupId = if (conversation.isGroup) conversation.groupId else null,
            contentType = type,
            extraJson = extra,
            quoteJson = quoteJson,
            senderAvatar = currentUserAvatar
        )
        // Follow marking comes before the SDK call, so the change event the send produces can find
        // the id in pendingOwnMessageScrolls.
        prepareOutgoingMessage(message.clientMessageId)
        sending = true; renderConversation()
        // Rendering the sending state disables controls, so focus and caret are put back
        // immediately.
        if (shouldRestoreFocus) {
            input.requestFocus()
            input.setSelection(restoreSelection.coerceIn(0, input.length()))
        }
        // The generation is captured so a reply after an account switch does nothing.
        val generation = generation
        sdk.messageManager.send(message) { sent, error ->
            if (!valid(generation)) return@send
            sending = false
            renderConversation()
            if (error != null) { showError(error); completed(false) } else { accepted(); completed(true) }
            // Once the sent message is listed, it no longer needs a pending scroll.
            if (rows.items.any { it.clientMessageId == message.clientMessageId }
            ) pendingOwnMessageScrolls.remove(message.clientMessageId)
            // Re-aligns after every reply, so the sent or failed row is scrolled into view.
            alignMessagesToLatestOrTop()
            // On success the caret goes to the end of whatever the input now holds (0 if the draft
            // was cleared); on error it returns to where it was.
            restoreComposerFocus(shouldRestoreFocus, if (error == null) input.length() else restoreSelection)
        }
    }

    /**
     * Reclaims input focus twice, on the next loop and after 80 ms, because list updates and the
     * keyboard can take focus in between. Each try stops if composerFocusRevision changed or the
     * composer cannot accept input.
     */
    private fun restoreComposerFocus(shouldRestore: Boolean, selection: Int) {
        if (!shouldRestore) return
        // A list touch or panel dismissal bumps this revision, so the user's own focus change wins
        // over the retries.
        val revision = composerFocusRevision
        fun reclaim() {
            // Skip when focus moved on or the composer cannot take input.
            if (revision != composerFocusRevision ||
                !isAttachedToWindow ||
                !accountActive ||
                conversation.isReadOnly ||
                groupComposerMuted ||
                selecting ||
                voiceMode ||
                emojiPanel.visibility == View.VISIBLE ||
                attachmentPanel.visibility == View.VISIBLE
            ) return
            input.isEnabled = true
            list.isFocusable = false
            input.requestFocus()
            input.setSelection(selection.coerceIn(0, input.length()))
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
        // The second try covers focus that is lost after the first loop, for example by a late
        // layout pass.
        input.post(::reclaim)
        input.postDelayed(::reclaim, 80)
    }

    /**
     * Animates the send and attach swap on the composer for 200 ms. With expandList it animates
     * the whole view, so panel, composer and list bounds change together. It is skipped when
     * detached or when animators are off on API 26 and above.
     */
    private fun beginComposerTransition(expandList: Boolean = false) {
        if (!isAttachedToWindow ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ValueAnimator.areAnimatorsEnabled())
        ) return
        // Ending earlier transitions on the host first keeps overlapping toggles from fighting
        // over view bounds.
        val host: ViewGroup = if (expandList) this else composer
        TransitionManager.endTransitions(host)
        val transition = TransitionSet().apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addTransition(Fade().apply {
                addTarget(if (expandList) emojiPanel else sendContainer)
                addTarget(if (expandList) attachmentPanel else attach)
            })
            if (expandList) addTransition(ChangeBounds().apply {
                addTarget(emojiPanel)
                addTarget(attachmentPanel)
                addTarget(composer)
                addTarget(list)
            })
        }
        TransitionManager.beginDelayedTransition(host, transition)
    }

    /**
     * Re-applies theme feature flags. When voice or the composer is disabled, a running hold is
     * discarded and voice mode is left; when the more feature is hidden, the attachment panel
     * closes.
     */
    fun refreshFeaturePolicy() {
        if (!theme.featureEnabled("recordVoice") || !theme.featureEnabled("showComposer")) {
            mediaPresentation.finishHold(false)
            voiceMode = false
        }
        if (!theme.featureVisible("showMore")) attachmentPanel.visibility = GONE
        renderConversation()
    }

    /**
     * Shows send only in text mode with non-blank text, and attach otherwise. Host composer
     * actions are rebuilt on each call.
     */
    private fun renderComposerActions() {
        // The swap is animated only when send visibility actually changes.
        val desiredSend = !voiceMode && input.text.toString().isNotBlank()
        if ((sendContainer.visibility == VISIBLE) != desiredSend) beginComposerTransition()
        val textMode = !voiceMode && input.text.toString().isNotBlank()
        sendContainer.visibility = if (textMode) VISIBLE else GONE
        attach.visibility = if (textMode) GONE else VISIBLE
        // Rebuilding on every text change keeps the buttons in step with composerActions changes.
        customComposerActions.removeAllViews()
        composerActions.forEach { action ->
            customComposerActions.addView(
                Button(context).apply {
                    defaultIcon(action.iconName ?: "forward", action.title.toString(), theme)
                    contentDescription = action.title
                    setOnClickListener {
                        // An action runs only while the generation is valid and its feature is
                        // enabled; actions without a featureId always run.
                        if (valid(generation) && action.featureId?.let(theme::featureEnabled) ?: true) {
                            action.onSelected()
                        }
                    }
                },
                LinearLayout.LayoutParams(dp(40), dp(48)),
            )
        }
        customComposerActions.visibility = if (composerActions.isEmpty()) GONE else VISIBLE
        renderVoiceToggle()
        renderEmojiToggle()
    }

    private fun composerInputUsesKeyboardToggle(): Boolean = voiceMode

    /**
     * In voice mode the toggle shows a keyboard icon, and the voice icon otherwise; its visibility
     * follows the recordVoice feature.
     */
    private fun renderVoiceToggle() {
        voice.visibility = if (theme.featureVisible("recordVoice")) VISIBLE else GONE
        voice.defaultAsset(
            when {
                voiceMode && defaultDark() -> R.drawable.chat_keyboard_dark
                voiceMode -> R.drawable.chat_keyboard
                defaultDark() -> R.drawable.chat_voice_dark
                else -> R.drawable.chat_voice
            },
            if (voiceMode) "键盘" else "录音",
        )
    }

    private fun renderEmojiToggle() {
        emoji.visibility = if (theme.featureVisible("emoji")) VISIBLE else GONE
        val keyboard = emojiPanel.visibility == VISIBLE
        emoji.defaultAsset(
            when {
                keyboard && defaultDark() -> R.drawable.chat_keyboard_dark
                keyboard -> R.drawable.chat_keyboard
                defaultDark() -> R.drawable.chat_emoji_dark
                else -> R.drawable.chat_emoji
            },
            if (keyboard) "键盘" else "表情",
        )
    }

    /**
     * Leaves voice mode and focuses the input. The keyboard request is posted, so the input is
     * visible by the time it is shown.
     */
    private fun activateTextComposer() {
        setVoiceMode(false)
        input.requestFocus()
        input.post {
            if (isAttachedToWindow && input.visibility == VISIBLE) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Switches between text input and hold-to-talk, closing both panels and any playing or
     * recording voice. Entering voice mode hides the keyboard.
     */
    private fun setVoiceMode(enabled: Boolean) {
        beginComposerTransition(true)
        // Bumping voiceRequest voids in-flight voice downloads before playback is closed.
        voiceRequest++
        mediaPresentation.close()
        voiceMode = enabled
        input.visibility = if (enabled) GONE else VISIBLE
        hold.visibility = if (enabled) VISIBLE else GONE
        emojiPanel.visibility = GONE
        attachmentPanel.visibility = GONE
        renderEmojiToggle()
        renderVoiceToggle()
        if (enabled) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(input.windowToken, 0)
        }
        renderComposerActions()
        syncTyping()
    }

    /**
     * Records through mediaPresentation.record and uploads the file as an AAC voice draft. A
     * result that comes back after the generation changed is deleted.
     */
    private fun recordVoice() {
        if (!accountActive || conversation.isReadOnly || uploadTag != null || mediaAccess == null)
            return
        emojiPanel.visibility = GONE
        val generation = generation
        voiceRequest++
        mediaPresentation.record { file, duration ->
            if (!valid(generation)) {
                file.delete()
            } else {
                uploadFile(
                    file,
                    file.name,
                    PelroNixMediaDraft("voice", "audio/aac", duration = duration),
                    generation,
                )
            }
        }
    }

    /**
     * Toggles the attachment grid. Each time it opens, the actions are rebuilt from the available
     * sources and filtered by feature flags, then laid out four per row.
     */
    private fun attachmentActions() {
        if (!accountActive || conversation.isReadOnly) return
        beginComposerTransition(true)
        emojiPanel.visibility = GONE
        // A second tap closes the panel without rebuilding it.
        if (attachmentPanel.visibility == VISIBLE) {
            attachmentPanel.visibility = GONE
            renderEmojiToggle()
            renderVoiceToggle()
            return
        }
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
        attachmentPanel.removeAllViews()
        attachmentPanel.setPadding(dp(12), dp(24), dp(12), dp(12))
        attachmentPanel.visibility = VISIBLE
        renderEmojiToggle()
        renderVoiceToggle()
        val actions = mutableListOf<Triple<String, String, () -> Unit>>()
        // Gallery, camera and file need the host picker; camera also needs a device camera.
        if (attachmentPicker != null) {
            actions += Triple("相册", "gallery") { pickFile(true) }
            if (PelroNixNativeCameraCapture.isAvailable(context)) {
                actions += Triple("拍摄", "camera") { captureMedia() }
            }
            actions += Triple("文件", "file") { pickFile(false) }
        }
        // The contact card is always offered here, subject to its feature flag below.
        actions += Triple("名片", "contact_card") { selectContactCard() }
        if (onPickLocation != null || geovisToken.isNotBlank()) {
            actions += Triple("位置", "location", PelroNixChatViewPickLocationAction(this))
        }
        val onStartCall = onStartCall
        if (onStartCall != null) {
            actions += Triple("语音通话", "phone") {
                if (accountActive) {
                    stopMediaPlayback()
                    onStartCall(false)
                }
            }
            actions += Triple("视频通话", "video") {
                if (accountActive) {
                    stopMediaPlayback()
                    onStartCall(true)
                }
            }
        }
        // Maps action ids to feature flags, for example gallery to media and phone to voiceCall.
        // An unmapped id is checked under its own name.
        actions.removeAll { !theme.featureEnabled(mapOf("gallery" to "media","camera" to "camera","file" to "file","contact_card" to "sendContactCard","location" to "locationPicker","phone" to "voiceCall","video" to "videoCall")[it.second] ?: it.second) }
        // Groups actions four per row. For example, 6 actions give rows of 4 and 2, and the second
        // row gets 2 empty weighted cells so the columns line up.
        actions.chunked(4).forEach { rowActions ->
            attachmentPanel.addView(
                LinearLayout(context).apply {
                    setPadding(0, 0, 0, dp(16))
                    rowActions.forEach { (title, iconName, action) ->
                        addView(
                            LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.CENTER
                                contentDescription = title
                                isFocusable = true
                                addView(
                                    ImageView(context).apply {
                                        setImageDrawable(
                                            PelroNixChromeIcon(
                                                iconName,
                                                theme.primary,
                                                dp(26).toFloat(),
                                            )
                                        )
                                        background =
                                            shape(theme.surface, radius = 12f).apply {
                                                setStroke(dp(1), theme.border)
                                            }
                                    },
                                    LinearLayout.LayoutParams(dp(58), dp(58)),
                                )
                                addView(
                                    TextView(context).apply {
                                        text = title
                                        label(12f, theme.text)
                                        gravity = Gravity.CENTER
                                        includeFontPadding = false
                                    },
                                    LinearLayout.LayoutParams(-1, dp(16)).apply {
                                        topMargin = dp(8)
                                    },
                                )
                                // The panel closes before the action runs, so pickers open over a
                                // collapsed composer.
                                setOnClickListener {
                                    attachmentPanel.visibility = GONE
                                    renderEmojiToggle()
                                    renderVoiceToggle()
                                    action()
                                }
                            },
                            LinearLayout.LayoutParams(0, dp(90), 1f),
                        )
                    }
                    repeat(4 - rowActions.size) {
                        addView(View(context), LinearLayout.LayoutParams(0, dp(90), 1f))
                    }
                },
            )
        }
    }

    /**
     * Uses the host location picker if one is set, otherwise the built-in dialog, which needs the
     * token. The selected location is sent as a location message.
     */
    internal fun pickChatLocation() {
        val generation = generation
        onPickLocation?.let {
            // Only the first reply is used, even if the host calls back more than once.
            val consumed = AtomicBoolean()
            it { location ->
                post {
                    // The reply is also dropped after an account change or when the conversation
                    // became read-only.
                    if (!consumed.compareAndSet(false, true) || !valid(generation) || conversation.isReadOnly)
                        return@post
                    if (location == null) return@post
                    val value = PelroNixLocation.fromJson(location)
                    if (value == null) showToast("位置信息不完整") else sendBody("loc", value.toJson())
                }
            }
            return
        }
        // Without a host picker or a token there is no way to choose a location.
        if (geovisToken.isBlank()) return
        detailPage?.dismiss()
        // The built-in dialog is tracked as the detail page, so detach and account end dismiss it.
        val dialog = PelroNixLocationPickerDialog(context, geovisToken, currentLocationProvider, theme) { location ->
            if (valid(generation) && !conversation.isReadOnly) sendBody("loc", location.toJson())
        }
        dialog.show()
        detailPage = dialog.asPelroNixPagePresentation()
    }

    /**
     * Loads a directory of at most one user, excluding the current user. A host contact picker
     * answers directly with its choice; otherwise a built-in user picker opens.
     */
    private fun selectContactCard() {
        val generation = generation
        loadHostDirectory(
            theme,
            PelroNixDirectoryRequest("contactCard", maximum = 1, excludedUserIds = setOf(currentUserId)),
            { sdk.contacts.refresh(it) },
        ) { users, error ->
            if (!valid(generation) || conversation.isReadOnly) return@loadHostDirectory
            if (error != null) {
                showError(error)
                return@loadHostDirectory
            }
            // With a host picker the returned user is sent at once, if the contact-card feature is
            // enabled.
            if (theme.contactPicker != null) {
                users?.firstOrNull()?.let { user ->
                    if (theme.featureEnabled("sendContactCard")) sendBody(
                        "x.mixin.card",
                        JSONObject()
                            .put("userId", user.userId)
                            .put("name", directoryName(user))
                            .put("avatar", user.avatar ?: "")
                            .toString(),
                    )
                }
                return@loadHostDirectory
            }
            // The built-in picker replaces any open detail page and sends the first chosen user.
            detailPage?.dismiss()
            detailPage =
                PelroNixUserPickerView(
                    context,
                    users.orEmpty(),
                    theme,
                    avatars,
                    false,
                    accept = continueSelection@{ selected ->
                        if (!valid(generation) || conversation.isReadOnly) return@continueSelection
                        val user = selected.firstOrNull() ?: return@continueSelection
                        detailPage?.dismiss()
                        sendBody(
                            "x.mixin.card",
                            JSONObject()
                                .put("userId", user.userId)
                                .put("name", directoryName(user))
                                .put("avatar", user.avatar ?: "")
                                .toString(),
                        )
                    },
                )
                    .let { picker ->
                        presentPelroNixDefaultPage(
                            context,
                            "选择名片",
                            picker,
                            theme,
                            presenter = pagePresenter,
                        )
                    }
        }
    }

    /**
     * The media picker allows up to 9 items, and the file picker allows a single file. Results are
     * posted to this view's queue before being processed.
     */
    private fun pickFile(asMedia: Boolean) {
        if (!accountActive || conversation.isReadOnly || uploadTag != null) return
        val generation = generation
        val picker = attachmentPicker ?: return
        if (asMedia) {
            // take(9) enforces the limit even if the picker returns more.
            picker.pickMedia(9) { picked ->
                post { acceptPickedFiles(picked.take(9), true, generation, 0) }
            }
        } else picker.pick { file, name, mime ->
            post { acceptPickedFiles(listOfNotNull(file?.let { PelroNixPickedAttachment(it, name, mime) }), false, generation, 0) }
        }
    }

    /**
     * Launches the native camera. The captured file is deleted through releaseSource after it is
     * staged; a failed launch shows a toast.
     */
    private fun captureMedia() {
        if (!accountActive || conversation.isReadOnly || uploadTag != null) return
        val generation = generation
        if (
            !PelroNixNativeCameraCapture.launch(context) { media ->
                post {
                    acceptPickedFiles(
                        listOfNotNull(
                            media?.let {
                                PelroNixPickedAttachment(
                                    file = it.file,
                                    fileName = it.fileName,
                                    mimeType = it.mimeType,
                                    releaseSource = it.file::delete,
                                )
                            }
                        ),
                        true,
                        generation,
                        0,
                    )
                }
            }
        ) {
            showToast("当前页面无法打开相机")
        }
    }

    // 逐个复制并上传已选文件，完成后释放其来源。
    private fun acceptPickedFiles(
        items: List<PelroNixPickedAttachment>,
        asMedia: Boolean,
        inputGeneration: Int,
        inputOffset: Int
    ) {
        // Handles items[inputOffset] and moves on to offset + 1 only after that upload succeeds,
        // so picks upload strictly one after another. For example, with 3 picks, if the second
        // fails, the third is released unsent.
        if (inputOffset < items.size) {
            val offset = inputOffset
            // A stale or read-only state releases the current item and everything after it.
            if (!valid(inputGeneration) || conversation.isReadOnly) {
                items.drop(offset).forEach(::releasePickedAttachment)
                return
            }
            val item = items[offset]
            // The tag blocks other picks and voice while this file is being copied.
            uploadTag = UUID.randomUUID().toString()
            renderConversation()
            // Staging runs on the media loader's executor off the main thread. Only the copy and
            // inspection happen there; results return through post.
            val queued = media?.execute {
                // Temporary copy that has to be deleted if staging fails.
                var staged: File? = null
                try {
                    // Files must be 1 to 104857600 bytes (100 MiB). An empty or larger file throws
                    // into the catch, which shows the size and format toast.
                    item.file.length().let { require(it in 1..104_857_600L) }
                    val source = File.createTempFile("pelronix_upload_", ".tmp", context.cacheDir)
                    staged = source
                    item.file.inputStream().use { input ->
                        source.outputStream().use { output ->
                            val buffer = ByteArray(32768)
                            var count = 0L
                            // The size is rechecked while copying, in case the reported length was
                            // wrong. The copy stops if the executor thread is interrupted.
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                count += read
                                // require throws into the catch, which deletes the partial copy.
                                require(count <= 104_857_600L && !Thread.currentThread().isInterrupted)
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    var uploadFile = source
                    var uploadName = item.fileName
                    var draft = PelroNixMediaDraft.inspect(uploadFile, item.mimeType, asMedia)
                    // Images picked as media are recompressed to JPEG. If compression fails, the
                    // unmodified copy is uploaded.
                    if (asMedia && draft.type == "img") {
                        runCatching { PelroNixMediaDraft.compressedImage(source, draft.mime) }.onSuccess { compressed ->
                            source.delete()
                            staged = compressed
                            uploadFile = compressed
                            // For example, "photo.png" becomes "photo.jpg", and a null name
                            // becomes "image.jpg".
                            uploadName = uploadName?.substringBeforeLast('.')?.plus(".jpg") ?: "image.jpg"
                            draft = PelroNixMediaDraft.inspect(compressed, "image/jpeg", true)
                        }
                    }
                    // The upload starts on the main thread; its completion decides whether the
                    // next pick is processed.
                    post {
                        this.uploadFile(uploadFile, uploadName, draft, inputGeneration) { uploaded ->
                            // A failed upload releases the remaining picked files.
                            if (uploaded) acceptPickedFiles(items, asMedia, inputGeneration, offset + 1)
                            else items.drop(offset + 1).forEach(::releasePickedAttachment)
                        }
                    }
                } catch (_: Exception) {
                    // Only the staged copy is deleted; the source is released in finally.
                    staged?.delete()
                    post {
                        if (valid(inputGeneration)) {
                            uploadTag = null
                            renderConversation()
                            showToast("所选附件无法读取、格式不支持或超过 100 MiB")
                        }
                        items.drop(offset + 1).forEach(::releasePickedAttachment)
                    }
                } finally {
                    // The picked source is released whether staging worked or not, because the
                    // staged copy is what gets uploaded.
                    releasePickedAttachment(item)
                }
            } == true
            // A missing loader or a refused task both count as not queued, and the whole remaining
            // selection is released.
            if (!queued) {
                items.drop(offset).forEach(::releasePickedAttachment)
                uploadTag = null
                renderConversation()
                showToast("正在读取其他附件，请稍后重试")
                return
            }
        }
    }

    /**
     * A capture-provided release callback wins; otherwise the picker is asked to release its file.
     */
    private fun releasePickedAttachment(item: PelroNixPickedAttachment) {
        item.releaseSource?.invoke() ?: attachmentPicker?.release(item.file)
    }

    /**
     * Starts the pending-row flow for images and videos. A disabled feature returns false. A stale
     * generation, a read-only conversation or another type deletes the file and returns false.
     */
    private fun beginMediaUpload(
        file: File,
        name: String?,
        draft: PelroNixMediaDraft,
        inputGeneration: Int
    ): Boolean {
        if (
            !theme.featureEnabled("showComposer") ||
            !theme.featureEnabled(messageFeature(draft.type))
        ) {
            return false
        }
        if (
            !valid(inputGeneration) ||
            conversation.isReadOnly ||
            draft.type !in setOf("img", "video")
        ) {
            file.delete()
            return false
        }
        // The staging lock is lifted here, because the pending row now shows progress and the next
        // pick may start.
        uploadTag = null
        renderConversation()
        val clientMessageId = UUID.randomUUID().toString()
        prepareOutgoingMessage(clientMessageId)
        // The entry is created before any merge, so pendingMediaMessages already includes it.
        pendingMediaUploads[clientMessageId] = PendingMediaUpload(
            file = file,
            name = name,
            draft = draft,
            sentAt = System.currentTimeMillis()
        )
        startPendingMediaUpload(clientMessageId, inputGeneration)
        return true
    }

    /**
     * Runs one upload attempt: UPLOADING until the file is stored, then SENDING until the message
     * is sent, then the entry is removed. A failure in either step turns the row into a failed
     * row.
     */
    private fun startPendingMediaUpload(clientMessageId: String, inputGeneration: Int) {
        val pending = pendingMediaUploads[clientMessageId]
        if (!valid(inputGeneration) || conversation.isReadOnly || pending == null) {
            discardPendingMediaUpload(clientMessageId)
            return
        }
        // The previous attempt's tag is dropped, and the new tag lets late callbacks from older
        // attempts be ignored.
        pending.tag?.let(pendingMediaByTag::remove)
        val tag = UUID.randomUUID().toString()
        pending.phase = PendingMediaPhase.UPLOADING
        pending.progress = 0
        pending.tag = tag
        pending.remoteContent = null
        pending.remoteExtra = null
        pendingMediaByTag[tag] = clientMessageId
        // The follow flag is consumed here because this row is merged directly, not through a
        // change event.
        val scrollToLatest = clientMessageId in pendingOwnMessageScrolls
        pendingOwnMessageScrolls.remove(clientMessageId)
        // The local row is listed at once as sending and shows the local preview.
        merge(
            listOf(pendingMediaMessage(clientMessageId, pending, "sending")),
            scrollToLatest || nearBottom()
        )
        sdk.attachments.upload(
            pending.file,
            completed@{ attachment, error ->
                if (!valid(inputGeneration)) {
                    discardPendingMediaUpload(clientMessageId)
                    return@completed
                }
                // An entry removed meanwhile, for example by an account end, ends the callback.
                val current = pendingMediaUploads[clientMessageId] ?: return@completed
                // A different tag means a newer retry owns the entry.
                if (current.tag != tag) return@completed
                pendingMediaByTag.remove(tag)
                if (error != null) {
                    failPendingMediaUpload(clientMessageId, tag, error)
                    return@completed
                }
                val upload = attachment ?: run {
                    failPendingMediaUpload(clientMessageId, tag, IllegalStateException("附件上传结果不完整"))
                    return@completed
                }
                // A draft that cannot build its payload fails the upload the same way an upload
                // error does.
                try {
                    val payload = current.draft.payload(upload)
                    current.phase = PendingMediaPhase.SENDING
                    current.progress = 100
                    current.tag = null
                    current.remoteContent = payload.first
                    current.remoteExtra = payload.second
                    // The row now carries the remote content but stays marked pending until the
                    // send returns.
                    val message = pendingMediaMessage(clientMessageId, current, "pending")
                    merge(listOf(message), nearBottom())
                    // The message keeps the same client id, so the SDK's events replace the local
                    // row in place.
                    sdk.messageManager.send(message) sendMessage@{ _, sendError ->
                        if (!valid(inputGeneration)) {
                            discardPendingMediaUpload(clientMessageId)
                            return@sendMessage
                        }
                        // An entry that vanished or changed phase is discarded instead of
                        // finished.
                        val finishing = pendingMediaUploads[clientMessageId]
                        if (finishing == null || finishing.phase != PendingMediaPhase.SENDING) {
                            discardPendingMediaUpload(clientMessageId)
                            return@sendMessage
                        }
                        // After the send returns, the entry and the local file are always
                        // released, on success or failure.
                        pendingMediaUploads.remove(clientMessageId)
                        finishing.file.delete()
                        // The failed row keeps remote content without a localPath, so its
                        // long-press retry goes through messageManager.retry.
                        if (sendError != null) {
                            merge(
                                listOf(pendingMediaMessage(clientMessageId, finishing, "failed")),
                                nearBottom()
                            )
                            showToast("${sendError.serverMessage ?: sendError.message}，长按消息重试")
                            return@sendMessage
                        }
                        // The stored copy replaces the local row, so the row shows server fields
                        // such as the sequence.
                        sdk.messageManager.get(clientMessageId) { persisted, _ ->
                            if (!valid(inputGeneration)) return@get
                            persisted?.let { merge(listOf(it), nearBottom()) }
                        }
                        // Posted, so the alignment runs after the merged row has been laid out.
                        list.post { if (rows.items.isNotEmpty()) alignMessagesToLatestOrTop() }
                    }
                } catch (thrown: Exception) {
                    failPendingMediaUpload(clientMessageId, tag, thrown)
                }
            },
            pending.name,
            pending.draft.mime,
            tag
        )
    }

    /**
     * Marks the upload failed and keeps its file for retry. A callback with an outdated tag is
     * ignored.
     */
    private fun failPendingMediaUpload(clientMessageId: String, tag: String, error: Throwable) {
        val pending = pendingMediaUploads[clientMessageId] ?: return
        if (pending.tag != tag) return
        pendingMediaByTag.remove(tag)
        pending.tag = null
        pending.phase = PendingMediaPhase.FAILED
        pending.progress = 0
        pending.remoteContent = null
        pending.remoteExtra = null
        merge(
            listOf(pendingMediaMessage(clientMessageId, pending, "failed")),
            nearBottom()
        )
        showToast("${error.message ?: "附件上传失败"}，长按媒体重试")
    }

    /**
     * A retry needs a FAILED entry whose file still exists; anything else shows the unavailable
     * toast.
     */
    private fun retryPendingMediaUpload(clientMessageId: String) {
        val pending = pendingMediaUploads[clientMessageId]
        if (!accountActive || conversation.isReadOnly || pending?.phase != PendingMediaPhase.FAILED || !pending.file.isFile) {
            showToast("本地媒体已不可用，无法重试")
            return
        }
        startPendingMediaUpload(clientMessageId, generation)
    }

    /**
     * Builds the row for a pending upload. It uses the remote content once known, otherwise local
     * JSON with the path, size, dimensions, video-only duration and a mime defaulted by type.
     */
    private fun pendingMediaMessage(
        clientMessageId: String,
        pending: PendingMediaUpload,
        status: String
    ): PelroNixMessage = PelroNixMessage(
        conversationId = conversation.conversationId,
        clientMessageId = clientMessageId,
        content = pending.remoteContent ?: JSONObject()
            .put("localPath", pending.file.absolutePath)
            .put("width", pending.draft.width)
            .put("height", pending.draft.height)
            .put(
                "duration",
                if (pending.draft.type == "video") pending.draft.duration else JSONObject.NULL
            )
            .put("size", pending.file.length())
            .put("mime", pending.draft.mime ?: if (pending.draft.type == "video") "video/mp4" else "image/jpeg")
            .toString(),
        sentAt = pending.sentAt,
        senderId = currentUserId,
        receiverId = if (conversation.isGroup) null else conversation.targetId,
        groupId = if (conversation.isGroup) conversation.groupId else null,
        contentType = pending.draft.type,
        status = status,
        extraJson = pending.remoteExtra,
        senderAvatar = currentUserAvatar
    )

    /**
     * Failed uploads stay failed. Uploading and sending entries are both shown as sending when
     * re-added to a page.
     */
    private fun pendingMediaMessages(): List<PelroNixMessage> = pendingMediaUploads.map { (clientMessageId, pending) ->
        pendingMediaMessage(
            clientMessageId,
            pending,
            if (pending.phase == PendingMediaPhase.FAILED) "failed" else "sending"
        )
    }

    /**
     * Removes the entry and its tag mapping, and deletes the local file.
     */
    private fun discardPendingMediaUpload(clientMessageId: String) {
        val pending = pendingMediaUploads.remove(clientMessageId) ?: return
        pending.tag?.let(pendingMediaByTag::remove)
        pending.file.delete()
    }

    /**
     * Images and videos go to the pending-row flow. Other files upload under a single uploadTag,
     * with a retry banner on failure. completed reports whether the file was finally sent.
     */
    private fun uploadFile(file: File, name: String?, draft: PelroNixMediaDraft, inputGeneration: Int, completed: (Boolean) -> Unit = {}) {
        if (!valid(inputGeneration) || conversation.isReadOnly || !theme.featureEnabled("showComposer") || !theme.featureEnabled(messageFeature(draft.type))) {
            file.delete()
            completed(false)
            return
        }
        // Media returns the result of beginMediaUpload, since the send happens later in that flow.
        if (draft.type in setOf("img", "video")) {
            completed(beginMediaUpload(file, name, draft, inputGeneration))
            return
        }
        // Starting a new upload discards any older failure and its file.
        clearFailedUpload()
        val tag = UUID.randomUUID().toString()
        uploadTag = tag
        renderConversation()
        sdk.attachments.upload(
            file,
            completed@{ attachment, error ->
                if (!valid(inputGeneration)) {
                    file.delete()
                    completed(false)
                    return@completed
                }
                uploadTag = null
                renderConversation()
                // The file is kept for the retry banner; the next upload or a reset deletes it.
                if (error != null || attachment == null) {
                    failedUpload = Triple(file, name, draft)
                    uploadRetry.visibility = View.VISIBLE
                    error?.let(::showError) ?: showToast("附件上传结果不完整")
                    completed(false)
                    return@completed
                }
                // The uploaded file is no longer needed once the attachment exists.
                file.delete()
                try {
                    val content = draft.payload(attachment)
                    sendBody(draft.type, content.first, content.second, completed = completed)
                } catch (_: Exception) {
                    showToast("附件上传结果不完整")
                    completed(false)
                }
            },
            name,
            draft.mime,
            tag
        )
    }

    /**
     * Closes the keyboard and both panels and cancels pending focus reclaims. Message taps and
     * menus call it before opening anything.
     */
    private fun dismissInputPanels() {
        beginComposerTransition(true)
        composerFocusRevision++
        input.clearFocus()
        emojiPanel.visibility = View.GONE
        attachmentPanel.visibility = View.GONE
        renderEmojiToggle()
        renderVoiceToggle()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
    }

// This part of the chat view handles tapping and opening messages (media, voice, locations,
// contact cards), plus the pinned message list and its updates.
    private fun openMedia(message: PelroNixMessage, sourceItems: List<PelroNixMessage> = rows.items) {
        // Handles a tap on a message. Selection toggles, revoked messages are ignored, extensions
        // and the host get first refusal, and join requests open the applicant. Then forward,
        // location, card and media types open.
        if (selecting) {
            toggleSelection(message)
            return
        }
        // Revoked messages open nothing.
        if (message.status == "revoked") return
        dismissInputPanels()
        // An extension or host handler that returns true consumes the tap.
        if (extensions.any { it.handleMessageTap(message, conversation) }) return
        if (onMessageTap?.invoke(message) == true) return
        // A message parsed as a join request opens the applicant's profile instead of its content.
        groupApplicationApplicant(message, conversation.groupId, currentUserId)?.let {
            openGroupApplicationProfile(it)
            return
        }
        when (message.contentType) {
            "forward" -> {
                openForwardDetail(message)
                return
            }
            "loc" -> {
                openLocation(message)
                return
            }
            "x.mixin.card" -> {
                openContactCard(message)
                return
            }
        }
        // Other content types have nothing to open.
        if (!setOf("img", "video", "file", "voice").contains(message.contentType)) return
        // The request number is captured, so a later tap or close stops a slow voice download from
        // playing.
        val request = ++voiceRequest
        // A tap on the voice message that is already playing just toggles playback.
        if (message.contentType == "voice" && mediaPresentation.toggleVoice(message.clientMessageId)) return
        // Closing the current media before opening new media keeps only one player or page active.
        mediaPresentation.close()
        // The loader is recreated lazily, but only while the account is active and the view
        // attached.
        val loader = media ?: run {
            if (!accountActive || !isAttachedToWindow) return
            PelroNixMediaLoader(context, sdk, currentUserId).also { media = it }
        }
        val revision = generation
        when (message.contentType) {
            "img", "video" -> {
                // Media without a usable address shows a toast instead of an empty gallery.
                if (!mediaCanOpen(message)) {
                    showToast("媒体地址无效或尚未上传")
                    return
                }
                mediaPresentation.showGallery(
                    sourceItems,
                    message,
                    loader,
                    if (message.contentType == "img") findViewWithTag<View>("media-${message.clientMessageId}") else null,
                )
            }
            "file" -> mediaPresentation.showFile(message, loader, theme)
            "voice" -> loader.download(message) { file: File?, error: PelroNixError? ->
                if (valid(revision) && request == voiceRequest) {
                    // A download for the current request either plays or shows its error.
                    if (error != null) {
                        showError(error)
                    } else if (file != null) {
                        mediaPresentation.playVoice(message.clientMessageId, file) { loader.release(file) }
                    }
                } else if (file != null) {
                    // Files from superseded requests are released instead of played.
                    loader.release(file)
                }
            }
        }
    }

    /**
     * Opens a location through the host handler, then an external map chooser when no token
     * exists, then the built-in preview dialog.
     */
    private fun openLocation(message: PelroNixMessage) {
        val location = PelroNixLocation.fromJson(message.content) ?: run {
          showToast("位置信息不完整")
          return
        }
    onOpenLocation?.let {
      it(location)
      return
    }
        // Without a token the system chooser is used; a missing map app shows a toast.
        if (geovisToken.isBlank()) {
            try {
                context.startActivity(pelroNixMapChooserIntent(context, location))
            } catch (e: ActivityNotFoundException) {
                showToast("未找到可打开位置的地图应用")
            }
            return
        }
        detailPage?.dismiss()
    val dialog = PelroNixLocationPreviewDialog(context, geovisToken, location, theme) {
      showToast("未找到可打开位置的地图应用")
    }
    dialog.show()
    detailPage = dialog.asPelroNixPagePresentation()
    }

    /**
     * Opens a contact card. Content that does not parse ends silently. A blank user id, or the
     * literal "null", shows a toast.
     */
    private fun openContactCard(message: PelroNixMessage) {
        val card = runCatching { JSONObject(message.content) }.getOrNull() ?: return
        if (card.optString("userId").trim().isEmpty() || card.optString("userId").trim() == "null") { showToast("名片缺少用户信息"); return }
        val user = PelroNixUser.fromGroupMemberJson(card.toString())
    // The pinned dialog closes, so the profile is not hidden behind it.
    pinnedDialog?.dismiss()
    // Host handlers take priority over the built-in profile page.
    onOpenContactCardProfile?.let { open -> open(user, message); return }
    val profile = onOpenProfile
    if (profile != null) {
      profile(user); return
    }
        // The built-in profile's chat button works only while the generation captured here is
        // still valid.
        val revision = generation
        val panel = PelroNixContactProfileView(context, sdk, currentUserId, user, theme) {
            if (valid(revision)) {
                onOpenUserConversation?.let { open -> detailPage?.dismiss(); open(user) } ?: showToast("宿主尚未接入名片聊天导航")
            }
        }
    detailPage?.dismiss()
    detailPage = presentPelroNixDefaultPage(context, "好友资料", panel, theme, presenter = pagePresenter)
    }

  /**
   * Cancels the previous toast, so rapid messages replace each other instead of queuing.
   */
  private fun showToast(text: String?) {
        transientToast?.cancel()
        // The application context keeps the toast from holding a reference to this view's context.
        val toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT)
    toast.show()
        transientToast = toast
    }

  /**
   * The server message is preferred. Recoverable errors get a "try again later" suffix.
   */
  private fun showError(error: PelroNixError) {
        val message = error.serverMessage ?: error.message
        showToast(
            if (error.recoverable) {
        "$message，请稍后重试"
      } else {
        message
      }
        )
    }

  private fun isPinned(clientMessageId: String) = pinnedMessages.any { it.clientMessageId == clientMessageId }

  /**
   * Pinning needs an active, writable conversation and, in groups, role 1 or 2. It also needs a
   * message with a client id, no request in flight, no local media, and not a call, system,
   * command or revoked message.
   */
  private fun canPinMessage(message: PelroNixMessage): Boolean {
        // Media that still references a local file cannot be pinned.
        val hasLocalMedia = setOf("img", "video", "file").contains(message.contentType) && runCatching { JSONObject(message.content).optString("localPath").isNotBlank() }.getOrDefault(false)
        return accountActive &&
            !conversation.isReadOnly &&
            (!conversation.isGroup || currentGroupRole() in 1..2) &&
            message.clientMessageId.isNotBlank() &&
            !pinnedMutations.contains(message.clientMessageId) &&
            !hasLocalMedia &&
            message.contentType != "call" &&
            !isSystemNotificationType(message.contentType) &&
            !setOf("cmd.revoke", "cmd.delete").contains(message.contentType) &&
            message.status != "revoked" &&
            (isPinned(message.clientMessageId) || pinnedMessages.size < 10)
    }

  /**
   * Pins or unpins the message. An unpin removes the entry locally before reloading, so the bar
   * updates even if the reload is slow.
   */
  private fun togglePinnedMessage(message: PelroNixMessage) {
    if (!theme.featureEnabled("pinManage") || !canPinMessage(message)) return
        val clientMessageId = message.clientMessageId
        val pinned = isPinned(clientMessageId)
        val revision = generation
        // The id stays locked until the server answers, whether it succeeds or fails.
        pinnedMutations += clientMessageId
    val callback = PelroNixCallback<String> { _, error ->
      if (!valid(revision)) return@PelroNixCallback
      pinnedMutations -= clientMessageId
      if (error != null) {
        showError(error)
        return@PelroNixCallback
      }
      // The local removal also bumps pinnedRevision, so an older list reply cannot bring the pin
      // back.
      if (pinned) removePinnedMessage(clientMessageId)
      loadPinnedMessages()
    }
        if (pinned) sdk.pinnedMessages.cancel(conversation.conversationId, clientMessageId, callback)
        else sdk.pinnedMessages.pin(conversation.conversationId, clientMessageId, callback)
    }

  /**
   * Stores the filtered pins and pushes them to the bar and to the open dialog's adapter. It also
   * updates the dialog's empty state.
   */
  private fun replacePinnedMessages(next: List<PelroNixPinnedMessage>) {
        pinnedMessages = next.filter { it.conversationId == conversation.conversationId && it.clientMessageId.isNotBlank() }
        pinnedBar.update(pinnedMessages)
        // The dialog adapter gets freshly resolved messages and lifecycle flags, so new pins show
        // the loaded row when one exists.
        pinnedDialogAdapter?.run {
        val resolved = pinnedMessages.map(::resolvePinnedMessage)
        authoritativeLifecycle = resolved.associate { it.message.clientMessageId to it.authoritative }
        replace(resolved.map { it.message })
        }
        pinnedDialog?.setEmpty(pinnedMessages.isEmpty())
    }

    /**
     * Removes one pin locally. The revision is bumped even when the pin is absent, so an in-flight
     * list reply cannot re-add it.
     */
    private fun removePinnedMessage(clientMessageId: String) {
        pinnedRevision++
        if (pinnedMessages.none { it.clientMessageId == clientMessageId }) return
        replacePinnedMessages(pinnedMessages.filterNot { it.clientMessageId == clientMessageId })
    }

  /**
   * Reloads pins for this conversation. A non-recoverable error clears them; a recoverable error
   * keeps the current list and only shows the error.
   */
  private fun loadPinnedMessages() {
        val revision = ++pinnedRevision
        // A logged-out or read-only conversation has no pins.
        if (!accountActive || conversation.isReadOnly) {
      replacePinnedMessages(emptyList())
            return
    }
        // The reply is also checked against the conversation id, since refreshConversation can
        // replace the conversation in the meantime.
        val revisionAtRequest = generation
        val conversationId = conversation.conversationId
        sdk.pinnedMessages.list(conversationId) { pinned, error ->
      if (!valid(revisionAtRequest) ||
        revision != pinnedRevision ||
        conversation.conversationId != conversationId
      ) {
        return@list
      }
      if (error != null) {
        if (!error.recoverable) replacePinnedMessages(emptyList())
        showError(error)
      } else {
        replacePinnedMessages(pinned.orEmpty())
      }
    }
    }

  /**
   * Preference order is the loaded row, then the server's source message. Both count as
   * authoritative. Otherwise a placeholder is built with sentAt 0 and marked
   * non-authoritative.
   */
  private fun resolvePinnedMessage(item: PelroNixPinnedMessage): ResolvedPinnedMessage {
        rows.items.firstOrNull { it.clientMessageId == item.clientMessageId }?.let { return ResolvedPinnedMessage(it, true) }
        item.sourceMessage?.let { return ResolvedPinnedMessage(it, true) }
        return ResolvedPinnedMessage(
            PelroNixMessage(
                conversationId = conversation.conversationId,
                clientMessageId = item.clientMessageId,
                content = item.content,
                sentAt = 0L,
                senderId = item.senderId,
                groupId = conversation.groupId.takeIf { conversation.isGroup },
                contentType = item.contentType,
                sequence = item.sequence,
                status = "sent",
                senderName = item.senderName,
            ),
            false,
        )
    }

    /**
     * A pin with a positive sequence locates its message in history. Otherwise the pin list opens.
     */
    internal fun openPinnedSummary(item: PelroNixPinnedMessage) {
    item.sequence?.takeIf { it > 0 }
      ?.let { sequence -> locateMessage(item.clientMessageId, sequence) }
      ?: showPinnedMessages()
    }

    /**
     * Shows the pin list in a dialog with its own pinned-mode adapter. A second call while it is
     * showing does nothing.
     */
    fun showPinnedMessages() {
        if (pinnedMessages.isEmpty() || pinnedDialog?.isShowing == true) return
        val cards = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
            itemAnimator = null
            clipToPadding = false
            setBackgroundColor(theme.background)
        }
        // Pinned mode hides checkboxes, uses small previews and changes the long-press options.
        val adapter = MessageAdapter(pinnedMode = true)
        val resolved = pinnedMessages.map(::resolvePinnedMessage)
        adapter.items = resolved.map { it.message }
        adapter.authoritativeLifecycle = resolved.associate { it.message.clientMessageId to it.authoritative }
        cards.adapter = adapter
        pinnedDialogAdapter = adapter
        // lateinit lets the dismiss callback compare itself with the current dialog, so closing an
        // old dialog never clears a newer one.
        lateinit var created: PelroNixPinnedMessageDialog
        created = PelroNixPinnedMessageDialog(context, theme, cards) {
            if (pinnedDialog === created) {
                pinnedDialog = null
                pinnedDialogAdapter = null
            }
        }
        pinnedDialog = created
        created.setEmpty(pinnedMessages.isEmpty())
        created.show()
    }

    /**
     * Opens the join-request list. This needs a group with pending requests and a current role
     * above 0.
     */
    private fun openGroupApplications() {
        if (!accountActive || !conversation.isGroup || (conversation.integer("applyGroup") ?: 0L) <= 0L) return
        if ((currentGroupRole() ?: 0) <= 0) return
        val groupId = conversation.groupId ?: return
        // A minimal group object with id, name and avatar is built from the conversation.
        val group = PelroNixGroup.fromJson(
            JSONObject()
                .put("groupId", groupId)
                .put("groupName", conversation.name ?: "")
                .put("groupAvatar", conversation.avatar ?: "")
                .toString(),
        )
        settingsDialog?.dismiss()
        val operationGeneration = generation
        lateinit var applications: PelroNixGroupsView
        val view = PelroNixGroupsView(
            context,
            sdk,
            currentUserId,
            theme,
            onOpenProfile = { openGroupProfile(it) },
        ).also {
            it.onOpenGroupApplicationProfile = onOpenGroupApplicationProfile
            it.pagePresenter = pagePresenter
        }
        lateinit var page: PelroNixPagePresentation
        applications = view.apply {
            this.conversation = this@PelroNixChatView.conversation
            onClose = { page.dismiss() }
            // After an ownership transfer, the settings page closes and the conversation actions
            // reopen with the new role.
            onOwnershipTransferred = {
                PelroNixChatViewGroupApplicationsOwnership(this@PelroNixChatView)(it)
                settingsDialog?.dismiss()
                showConversationActions()
            }
            groupSettingsConfigurator?.invoke(this)
            val disbanded = onGroupDisbanded
            // The groups view's own disband callback runs first, then the page closes, the group
            // is marked dissolved, and the terminal callback or back leaves the chat.
            onGroupDisbanded = {
                disbanded?.invoke()
                page.dismiss()
                groupWasDisbanded()
                (onTerminalGroup ?: onBack)?.invoke()
            }
            showApplications(group)
        }
        page = presentPelroNixRawPage(context, applications, theme, pagePresenter)
        page.setOnDismissListener {
            if (settingsDialog === page) settingsDialog = null
            // Closing the page refreshes conversations, so the pending request count is updated.
            if (valid(operationGeneration)) sdk.conversationManager.refresh { _, _ -> }
        }
        // Back inside the page goes back through the groups view's own navigation.
        page.setOnBackHandler { applications.back() }
        settingsDialog = page
    }

    /**
     * Extension actions are shown first as a popup whose last item reopens this method without
     * extensions. Otherwise the group management page or the one-to-one settings page opens.
     */
    private fun showConversationActions(includeExtensions: Boolean = true) {
        if (!accountActive || (conversation.isGroup && conversation.isReadOnly)) return
        // Actions with a featureId are listed only when that feature is visible.
        val actions = if (includeExtensions) {
            extensions.flatMap { it.buildChatActions(context, conversation, theme) }
                .filter { action -> action.featureId?.let(theme::featureVisible) ?: true }
        } else {
            emptyList()
        }
        // Extension actions run only while the generation is valid and their feature is enabled.
        if (actions.isNotEmpty()) {
            PopupMenu(context, title).apply {
                actions.forEach { action ->
                    menu.add(action.title).setOnMenuItemClickListener {
                        if (valid(generation) && action.featureId?.let(theme::featureEnabled) ?: true) {
                            action.onSelected()
                        }
                        true
                    }
                }
                // This item reopens the standard settings page without the extension popup.
                menu.add("标准聊天设置").setOnMenuItemClickListener {
                    showConversationActions(includeExtensions = false)
                    true
                }
                show()
            }
            return
        }
        // Panels and keyboard close before the settings page covers the chat.
        dismissInputPanels()
        settingsDialog?.dismiss()
        val operationGeneration = generation
        // Groups use the groups view in a raw page and return early; one-to-one chats use the
        // settings view below.
        val content =
            if (conversation.isGroup) {
                val groupId = conversation.groupId ?: return
                val group = PelroNixGroup.fromJson(
                    JSONObject().put("groupId", groupId).put("groupName", conversation.name ?: "").put(
                        "groupAvatar",
                        conversation.avatar ?: "",
                    ).toString(),
                )
                lateinit var managed: PelroNixGroupsView
                val manageView = PelroNixGroupsView(
                    context,
                    sdk,
                    currentUserId,
                    theme,
                    onOpenProfile = { openGroupProfile(it) },
                ).also { it.pagePresenter = pagePresenter }
                lateinit var page: PelroNixPagePresentation
                managed = manageView.apply {
                    this.conversation = this@PelroNixChatView.conversation
                    onClose = { page.dismiss() }
                    // Searching closes the page first, then opens history search.
                    onSearchHistory = {
                        if (valid(operationGeneration)) {
                            page.dismiss()
                            openSearch()
                        }
                    }
                    onOwnershipTransferred = {
                        PelroNixChatViewConversationOwnership(this@PelroNixChatView)(it)
                        settingsDialog?.dismiss()
                        showConversationActions()
                    }
                    onPickBackground = this@PelroNixChatView.onPickBackground
                    groupSettingsConfigurator?.invoke(this)
                    val disbanded = onGroupDisbanded
                    // The groups view's own disband callback runs first, then the page closes and
                    // the chat leaves.
                    onGroupDisbanded = {
                        disbanded?.invoke()
                        page.dismiss()
                        groupWasDisbanded()
                        (onTerminalGroup ?: onBack)?.invoke()
                    }
                    val left = onGroupLeft
                    // Leaving the group clears settingsDialog first, so the dismiss does not
                    // reference a stale page. A failure to clear history still leaves the group
                    // and shows a toast.
                    onGroupLeft = { failure ->
                        if (settingsDialog === page) settingsDialog = null
                        page.dismiss()
                        if (failure != null) {
                            showToast("已退出群聊，但聊天记录清空失败")
                        }
                        left?.invoke(failure)
                        (onTerminalGroup ?: onBack)?.invoke()
                    }
                    showGroup(group)
                }
                page = presentPelroNixRawPage(context, managed, theme, pagePresenter)
                page.setOnBackHandler { managed.back() }
                settingsDialog = page
                return
            } else {
                PelroNixChatSettingsView(
                    context,
                    sdk,
                    currentUserId,
                    conversation,
                    theme,
                    onSearch = {
                        if (valid(operationGeneration)) {
                            settingsDialog?.dismiss()
                            openSearch()
                        }
                    },
                    onCleared = {
                        if (valid(operationGeneration)) refreshVisible()
                    },
                    // Reads the conversation when the picker opens, not when the page is built.
                    onPickBackground = onPickBackground?.let { select -> { select(conversation) } },
                    onOpenProfile = { user ->
                        if (valid(operationGeneration)) {
                            settingsDialog?.dismiss()
                            openProfile(user)
                        }
                    },
                )
            }
        // The settings page replaces any earlier one and is dismissed on detach or account end.
        settingsDialog = presentPelroNixDefaultPage(context, "聊天设置", content, theme, presenter = pagePresenter)
    }

    /**
     * The host profile handler takes priority. Otherwise a built-in profile page opens whose chat
     * button uses onOpenUserConversation.
     */
    private fun openProfile(user: PelroNixUser) {
        pinnedDialog?.dismiss()
        onOpenProfile?.let {
            it(user)
            return
        }
        // The token stops the chat button from acting after an account switch.
        val token = generation
        val profileView =
            PelroNixContactProfileView(context, sdk, currentUserId, user, theme) {
                if (valid(token)) {
                    detailPage?.dismiss()
                    val openUserConversation = onOpenUserConversation
                    if (openUserConversation != null) {
                        openUserConversation(user)
                    } else {
                        showToast("\u5bbf\u4e3b\u5c1a\u672a\u63a5\u5165\u540d\u7247\u804a\u5929\u5bfc\u822a")
                    }
                }
            }
        detailPage?.dismiss()
        detailPage = presentPelroNixDefaultPage(context, "好友资料", profileView, theme, presenter = pagePresenter)
    }

    /**
     * Group profiles fall back to the ordinary profile page when the host has no group handler.
     */
    private fun openGroupProfile(user: PelroNixUser) {
        pinnedDialog?.dismiss()
        onOpenGroupProfile?.let {
            it(user)
            return
        }
        openProfile(user)
    }

    /**
     * Join-request applicants fall back to the ordinary profile page when the host has no handler.
     */
    private fun openGroupApplicationProfile(user: PelroNixUser) {
        onOpenGroupApplicationProfile?.let {
            it(user)
            return
        }
        openProfile(user)
    }

    /**
     * Applies a transfer locally before the server catches up. The new owner gets role 2, the
     * current user role 0, and the group owner fields are rewritten. A blank id is ignored.
     */
    fun ownershipTransferred(newOwnerId: String) {
        val normalizedOwnerId = newOwnerId.trim()
        if (normalizedOwnerId.isEmpty()) {
            return
        }
        // Bumping the member revision keeps an older members reply from overwriting this local
        // change.
        memberRevision++
        currentGroup = (
                currentGroup?.let { group ->
                    PelroNixGroup.fromJson(
                        JSONObject(group.json)
                            .put("groupOwnerUserUid", normalizedOwnerId)
                            .put("ownerUserId", normalizedOwnerId)
                            .put("memberRole", 0)
                            .toString(),
                    )
                }
                )
        // Role 2 marks the new owner; the current user is demoted to 0.
        memberProfiles =
            memberProfiles.mapValues { (userId, profile) ->
                PelroNixUser.fromGroupMemberJson(
                    JSONObject(profile.json)
                        .put(
                            "memberRole",
                            when {
                                userId == normalizedOwnerId -> 2L
                                userId == currentUserId -> 0L
                                else -> profile.integer("memberRole") ?: 0L
                            },
                        )
                        .toString(),
                )
            }
        // The new role can change the mute state, so the composer is re-rendered.
        refreshGroupComposerMute(forceRender = true)
        // After the server refresh, members are reloaded to replace the local guesses.
        sdk.conversationManager.refresh { _, _ ->
            if (accountActive && isAttachedToWindow) {
                refreshMemberProfiles()
            }
        }
    }

    /**
     * Builds the long-press menu for a message. Items depend on feature flags, message state,
     * ownership, whether the content is local media, and whether the menu comes from the pinned
     * dialog.
     */
    private fun showMessageActions(
        message: PelroNixMessage,
        anchor: View,
        allowMultiSelect: Boolean = true,
        authoritativeLifecycle: Boolean = true,
        fromPinnedDialog: Boolean = false,
    ) {
        // Content that does not parse leaves mediaJson null, which disables the agent and
        // local-media checks.
        val mediaJson = runCatching { JSONObject(message.content) }.getOrNull()
        // Temporary agent previews get no menu.
        val temporaryAgentMessage =
            message.contentType == "x.mixin.agent" &&
                mediaJson != null &&
                mediaJson.optBoolean("temporary")
        if (temporaryAgentMessage) {
            return
        }
        // Media whose content still has a localPath counts as local media.
        val localAlbumId = mediaJson?.optString("localPath")
        // Media message that still references a local file.
        val localMedia =
            message.contentType in setOf(
                "img",
                "video",
                "file",
            ) &&
                mediaJson != null &&
                !localAlbumId.isNullOrBlank()
        // Local media that is still sending gets no menu at all.
        if (localMedia && message.status == "sending") {
            return
        }
        // In selection mode a long press toggles the selection instead.
        if (selecting) {
            toggleSelection(message)
            return
        }
        // Only one action menu is shown at a time.
        actionMenu?.dismiss()
        val menu = PopupMenu(context, anchor)
        val token = generation
        // Host actions either replace every default item or are appended after them.
        val customActions = messageActionsBuilder?.build(message)
        // With replaceDefault, only the host actions are listed; an empty list shows no menu.
        if (customActions?.replaceDefault == true) {
            customActions.actions?.forEach { action ->
                menu.addActionItem(this, action.title.toString(), action.iconName).setOnMenuItemClickListener {
                    if (valid(token)) {
                        action.onSelected()
                    }
                    true
                }
            }
            if (menu.menu.size() != 0) {
                actionMenu = showPelroNixMessageMenu(anchor, menu.menu, theme)
            }
            return
        }
        // Copy is offered for text only and copies the preview text.
        if (
            theme.featureEnabled("copy") &&
            message.contentType == "txt"
        ) {
            menu.addActionItem(this, "复制").setOnMenuItemClickListener {
                if (valid(token)) {
                    val clipboardManager =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboardManager.setPrimaryClip(
                        ClipData.newPlainText("消息", message.preview()),
                    )
                }
                true
            }
        }
        // Forward needs its feature and a message that canDirectForward accepts.
        if (theme.featureEnabled("forwardSingle") && message.canDirectForward()) {
            menu.addActionItem(this, "转发").setOnMenuItemClickListener {
                if (valid(token)) {
                    openForward(listOf(message), false)
                }
                true
            }
        }
        // Only these content types may be collected, and only when the host provides a collect
        // callback.
        val originalMediaMessage =
            message.contentType in
                setOf(
                    "txt",
                    "img",
                    "voice",
                    "file",
                    "video",
                    "x.mixin.card",
                    "loc",
                    "forward",
                )
        val collectMessage = onCollectMessage
        // Collecting is skipped for local media, since its content points at a device file.
        if (
            theme.featureEnabled("favorite") &&
            !localMedia &&
            originalMediaMessage &&
            collectMessage != null
        ) {
            menu.addActionItem(this, "收藏").setOnMenuItemClickListener {
                if (valid(token)) {
                    collectMessage(message)
                }
                true
            }
        }
        // The pin item toggles between pin and unpin based on the current pin list.
        if (
            theme.featureVisible("pinManage") &&
            theme.featureEnabled("pinManage") &&
            canPinMessage(message)
        ) {
            menu.addActionItem(
                this,
                if (isPinned(message.clientMessageId)) "取消置顶" else "置顶",
            ).setOnMenuItemClickListener {
                if (valid(token)) {
                    togglePinnedMessage(message)
                }
                true
            }
        }
        // Deleting for the current user is offered for all non-local messages.
        if (!localMedia) {
            menu.addActionItem(this, "删除").setOnMenuItemClickListener {
                if (valid(token)) {
                    sdk.messageManager.deleteForCurrentUser(
                        conversation.conversationId,
                        listOf(message.clientMessageId),
                    ) { _, error ->
                        if (valid(token)) {
                            if (error != null) {
                                showError(error)
                            } else {
                                // A deleted message also leaves the local pin list.
                                removePinnedMessage(message.clientMessageId)
                            }
                        }
                    }
                }
                true
            }
        }
        // Deleting for everyone needs an authoritative lifecycle (a placeholder pin never
        // qualifies), own sent or read messages, and no local media.
        if (
            theme.featureEnabled("deleteForAll") &&
            authoritativeLifecycle &&
            !localMedia &&
            message.senderId == currentUserId &&
            message.status in setOf("sent", "read")
        ) {
            menu.addActionItem(this, "双向删除").setOnMenuItemClickListener {
                if (valid(token)) {
                    sdk.messageManager.deleteForAll(
                        conversation.conversationId,
                        listOf(message.clientMessageId),
                    ) { _, error ->
                        if (valid(token)) {
                            if (error != null) {
                                showError(error)
                            } else {
                                removePinnedMessage(message.clientMessageId)
                                refreshVisible()
                            }
                        }
                    }
                }
                true
            }
        }
        // Selection is not offered from the pinned dialog.
        if (allowMultiSelect && message.canSelect()) {
            menu.addActionItem(this, "多选").setOnMenuItemClickListener {
                if (valid(token)) {
                    // Entering selection drops the quote and the keyboard and starts with this
                    // message selected.
                    selecting = true
                    selectedIds.clear()
                    selectedIds.add(message.clientMessageId)
                    replyingTo = null
                    input.clearFocus()
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)
                    renderConversation()
                    refreshSelectionRows()
                }
                true
            }
        }
        // Quoting is not offered for local media.
        if (
            theme.featureEnabled("reply") &&
            !localMedia
        ) {
            menu.addActionItem(this, "引用").setOnMenuItemClickListener {
                if (valid(token)) {
                    // Quoting from the pinned dialog closes it, so the composer is visible.
                    if (fromPinnedDialog) {
                        pinnedDialog?.dismiss()
                    }
                    replyingTo = message
                    renderConversation()
                    input.requestFocus()
                }
                true
            }
        }
        val reportMessage = onReportMessage
        if (
            theme.featureEnabled("report") &&
            !localMedia && reportMessage != null
        ) {
            menu.addActionItem(this, "\u4e3e\u62a5").setOnMenuItemClickListener {
                if (valid(token)) {
                    dismissInputPanels()
                    reportMessage(message)
                }
                true
            }
        }
        // A failed local upload that still has its entry re-uploads the file.
        val failedPendingMedia =
            pendingMediaUploads[message.clientMessageId]
                ?.takeIf { it.phase == PendingMediaPhase.FAILED }
        // Retry is not offered from the pinned dialog.
        if (!fromPinnedDialog && localMedia && message.status == "failed" && failedPendingMedia != null) {
            menu.addActionItem(this, "重试").setOnMenuItemClickListener {
                if (valid(token)) {
                    retryPendingMediaUpload(message.clientMessageId)
                }
                true
            }
        } else if (!fromPinnedDialog && !localMedia && message.status == "failed") {
            // Other failed messages are resent by the SDK using their client id.
            menu.addActionItem(this, "重试").setOnMenuItemClickListener {
                if (valid(token)) {
                    sdk.messageManager.retry(message.clientMessageId) { _, error ->
                        if (valid(token) && error != null) {
                            showError(error)
                        }
                    }
                }
                true
            }
        }
        // Revoking is only offered within two minutes of sending.
        if (
            theme.featureEnabled("revoke") &&
            authoritativeLifecycle &&
            message.senderId == currentUserId &&
            message.status in setOf("sent", "read") &&
            System.currentTimeMillis() - message.sentAt <= 120000L
        ) {
            menu.addActionItem(this, "撤回").setOnMenuItemClickListener {
                if (valid(token)) {
                    sdk.messageManager.revoke(message.clientMessageId) { _, error ->
                        if (valid(token)) {
                            if (error != null) {
                                showError(error)
                            } else {
                                removePinnedMessage(message.clientMessageId)
                            }
                        }
                    }
                }
                true
            }
        }
        // Without replaceDefault, host actions follow the default items.
        customActions?.actions?.forEach { action ->
            menu.addActionItem(this, action.title.toString(), action.iconName).setOnMenuItemClickListener {
                if (valid(token)) {
                    action.onSelected()
                }
                true
            }
        }
        // An empty menu is not shown.
        if (menu.menu.size() == 0) {
            return
        }
        actionMenu = showPelroNixMessageMenu(anchor, menu.menu, theme)
    }

    /**
     * Adds a themed menu item whose id and order follow insertion. The icon is looked up by
     * drawable name, and an unknown name leaves the item without an icon.
     */
    private fun PopupMenu.addActionItem(
        view: PelroNixChatView,
        title: String,
        iconName: String? = null,
    ): MenuItem {
        // Titles pass through theme.string, so hosts can replace the default wording.
        val item = menu.add(0, menu.size() + 1, menu.size(), view.theme.string(title))
        iconName?.let {
            val resourceId =
                view.context.resources.getIdentifier(
                    it,
                    "drawable",
                    view.context.packageName,
                )
            if (resourceId != 0) {
                item.setIcon(resourceId)
            }
        }
        return item
    }

    /**
     * Adds or removes one selectable message and rebinds only that row's checkbox.
     */
    private fun toggleSelection(message: PelroNixMessage) {
        if (!message.canSelect()) {
            return
        }
        // add returns false when the id is already present, and the id is then removed.
        if (!selectedIds.add(message.clientMessageId)) {
            selectedIds.remove(message.clientMessageId)
        }
        renderSelectionActions()
        val index =
            rows.items.indexOfFirst { row ->
                row.clientMessageId == message.clientMessageId
            }
        if (index >= 0) {
            rows.notifyItemChanged(index, selectionPayload)
        }
    }

    /**
     * With nothing selected, every selection button is disabled and dimmed to 38% alpha.
     */
    private fun renderSelectionActions() {
        val enabled = selectedIds.isNotEmpty()
        selectionButtons.forEach { button ->
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else 0.38f
        }
    }

    /**
     * In selection mode the navigation button becomes a text cancel button; otherwise it shows the
     * back icon, and only when a back action exists.
     */
    private fun renderNavigation() {
        navigationButton.apply {
            visibility = if (selecting || onBack != null) View.VISIBLE else View.GONE
            if (selecting) {
                text = theme.string("取消")
                contentDescription = theme.string("取消")
                setTextColor(theme.primary)
                navigationButton.label(15f, theme.primary)
                setPadding(dp(8), dp(8), dp(8), dp(8))
                background = this@PelroNixChatView.shape(Color.TRANSPARENT, 8f)
                foreground = null
            } else {
                navigationButton.defaultIcon("back", "返回", theme)
            }
        }
    }

    /**
     * Leaves selection and rebinds all checkboxes. It is safe to call when not selecting, which
     * detach and account end rely on.
     */
    private fun cancelSelection() {
        selecting = false
        selectedIds.clear()
        renderConversation()
        refreshSelectionRows()
    }

    /**
     * Messages are forwarded in timeline order, not in the order they were selected.
     */
    private fun forwardSelection(merged: Boolean) {
        val messages = rows.items.filter { selectedIds.contains(it.clientMessageId) }
        if (messages.isEmpty()) {
            showToast("请先选择消息")
            return
        }
        // One message that cannot be forwarded blocks the whole selection.
        if (messages.any { !it.canForward() }) {
            showToast("所选消息包含不能转发的内容，请取消勾选后重试")
            return
        }
        openForward(messages, merged)
    }

    /**
     * Asks for confirmation, then deletes the selected ids for the current user, drops their pins
     * and refreshes the rows.
     */
    private fun deleteSelection() {
        // A copy is taken, so later selection changes do not alter what the dialog deletes.
        val selected = selectedIds.toList()
        if (selected.isEmpty()) {
            showToast("请先选择消息")
            return
        }
        val snapshot = generation
        AlertDialog.Builder(context)
            .setMessage("删除当前账号选中的 ${selected.size} 条消息？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                if (!valid(snapshot)) return@setPositiveButton
                sdk.messageManager.deleteForCurrentUser(conversation.conversationId, selected) { _, error ->
                    if (!valid(snapshot)) return@deleteForCurrentUser
                    error?.let { showError(it); return@deleteForCurrentUser }
                    selected.forEach { removePinnedMessage(it) }
                    cancelSelection()
                    refreshVisible()
                }
            }
            .show()
    }

    /**
     * Opens the target picker for single or merged forwarding, if that feature is enabled. On
     * completion it leaves selection.
     */
    private fun openForward(messages: List<PelroNixMessage>, merged: Boolean) {
        if (!theme.featureEnabled(if (merged) "forwardMerged" else "forwardSingle")) return
        if (!accountActive) return
        pinnedDialog?.dismiss()
        forwardDialog?.dismiss()
        val snapshot = generation
        val forwardView = PelroNixForwardTargetView(
            context,
            sdk,
            currentUserId,
            messages,
            conversation.name ?: "聊天",
            merged,
            theme
        ) {
            if (!valid(snapshot)) return@PelroNixForwardTargetView
            forwardDialog?.dismiss()
            forwardDialog = null
            cancelSelection()
            showToast("已加入发送队列，请在聊天中查看发送状态")
        }
        forwardDialog = presentPelroNixDefaultPage(
            context,
            "选择聊天",
            forwardView,
            theme,
            presenter = pagePresenter
        )
    }

    /**
     * Opens a forwarded record. Nested records open recursively up to depth 8, after which a toast
     * is shown.
     */
    private fun openForwardDetail(message: PelroNixMessage, depth: Int = 0) {
        if (!accountActive) return
        if (depth >= 8) {
            showToast("嵌套聊天记录过深")
            return
        }
        forwardDialog?.dismiss()
        forwardDialog = null
        // A record that cannot be decoded shows a toast.
        val record = pelroNixDecodeForwardRecord(message)
        if (record == null) {
            showToast("聊天记录无法读取")
            return
        }
        val snapshot = generation
        // The conversation list, plus the current conversation, is used to resolve sender names
        // inside the record.
        sdk.conversationManager.list { conversations, _ ->
            if (!valid(snapshot)) return@list
            val inheritedConversations = (conversations.orEmpty() + conversation)
                .distinctBy { it.conversationId }
            val resolved = record.resolvingUsers(
                inheritedConversations,
                currentUserId,
                currentUserName
            )
            val detail = PelroNixForwardDetailView(
                context,
                resolved,
                currentUserId,
                theme,
                media,
                geovisToken,
                { item, _ ->
                    if (!valid(snapshot)) return@PelroNixForwardDetailView
                    when {
                        // Items inside the record open through the same media paths, with the
                        // record's messages as the gallery source.
                        item.contentType == "forward" -> openForwardDetail(item, depth + 1)
                        item.contentType in setOf(
                            "img",
                            "voice",
                            "video",
                            "file",
                            "loc",
                            "location",
                            "x.mixin.card",
                            "card"
                        ) -> openMedia(item, resolved.messages)
                    }
                },
                memberProfiles,
                currentUserAvatar,
                currentUserName
            ) { user, _ ->
                if (conversation.isGroup && user.userId != currentUserId) {
                    onOpenGroupProfile?.invoke(user)
                } else {
                    onOpenProfile?.invoke(user)
                }
            }
            forwardDialog = presentPelroNixDefaultPage(
                context,
                resolved.title,
                detail,
                theme,
                presenter = pagePresenter
            )
        }
    }

    /**
     * Loads a window around the given sequence and scrolls to the message. A non-positive sequence
     * cannot be located.
     */
    fun locateMessage(clientMessageId: String, sequence: Long) {
        if (sequence <= 0) {
            showToast("这条消息尚未同步，无法定位历史")
            return
        }
        // Any bottom alignment and hidden first load are cancelled, so the located window shows
        // immediately.
        latestSnapshotAlignmentPending = false
        cancelLatestAlignment()
        cancelInitialTimelinePresentation()
        // Recorded before the checks, so reload can finish the location if the view is not yet
        // attached or the account is not active.
        pendingLocation = clientMessageId to sequence
        if (!accountActive || !isAttachedToWindow) return
        val previousWindow = locatedWindow
        val previousHighlight = highlightedId
        // The ids shown now are replaced by the located page.
        val previousIds = rows.items.map { it.clientMessageId }.toSet()
        val snapshot = generation
        val revision = ++historyRevision
        loading = true
        loadingOlder = false
        // locatedWindow is set before the request, so live events stop inserting at the bottom at
        // once.
        locatedWindow = true
        refreshing = false
        refreshAgain = false
        renderConversation()
        showToast("正在定位消息")
        sdk.messageManager.loadAround(
            conversation.conversationId,
            sequence,
            { page, error ->
                if (!valid(snapshot) || historyRevision != revision) return@loadAround
                loading = false
                older.text = theme.string("加载更早消息")
                if (error != null) {
                    // On error or an empty page, the previous window flag and highlight are
                    // restored.
                    pendingLocation = null
                    locatedWindow = previousWindow
                    highlightedId = previousHighlight
                    showError(error)
                    renderConversation()
                    return@loadAround
                }
                val located = page?.messages.orEmpty()
                if (located.isEmpty()) {
                    pendingLocation = null
                    locatedWindow = previousWindow
                    highlightedId = previousHighlight
                    showToast("原消息已删除或不在可见历史范围")
                    renderConversation()
                    return@loadAround
                }
                // The message stays highlighted until another location replaces it.
                pendingLocation = null
                highlightedId = clientMessageId
                // bottom = false keeps the merge from aligning to the end; the scroll happens
                // below.
                merge(located, false, previousIds)
                // For example, an oldest loaded sequence of 120 yields a cursor that loads before
                // 120, exclusive. hasMore is true only if 120 is above the conversation's minSeq.
                val oldestSequence = rows.items.mapNotNull { it.sequence }.minOrNull()
                cursor = oldestSequence
                    ?.let {
                        JSONObject()
                            .put("anchorSequence", it)
                            .put("direction", "older")
                            .put("includeAnchor", false)
                            .toString()
                    }
                hasMore = oldestSequence != null && oldestSequence > conversation.minSeq
                val index = rows.items.indexOfFirst { it.clientMessageId == clientMessageId }
                if (index >= 0) {
                    // The target row is placed a third of the list height from the top, leaving
                    // context above it.
                    layout.scrollToPositionWithOffset(index, list.height / 3)
                    showToast("已定位，正在显示附近消息")
                } else {
                    showToast("原消息已删除或不在可见历史范围")
                }
                latest.text = theme.string("返回最新消息")
                renderConversation()
            }
        )
    }

    /**
     * Resolves a quote's client id to a stored message with a sequence, then locates it.
     */
    private fun locateQuote(message: PelroNixMessage) {
        // A quote without parseable JSON yields an empty id and a toast.
        val targetId = try {
            JSONObject(message.quoteJson ?: "{}").optString("clientMessageId")
        } catch (_: Exception) {
            ""
        }
        if (targetId.isBlank()) {
            showToast("引用消息无法定位")
            return
        }
        val snapshot = generation
        // The stored message must belong to this conversation and have a sequence to be locatable.
        sdk.messageManager.get(targetId) { target, error ->
            if (!valid(snapshot)) return@get
            val targetSequence = target?.sequence
            if (error != null) {
                showError(error)
                return@get
            }
            if (target?.conversationId != conversation.conversationId || targetSequence == null) {
                showToast("引用消息尚未缓存或已删除")
                return@get
            }
            locateMessage(target.clientMessageId, targetSequence)
        }
    }

    /**
     * Opens in-conversation search. A chosen message with a sequence is located; one without a
     * sequence is still pending and cannot be located.
     */
    private fun openSearch() {
        if (!accountActive) return
        searchDialog?.dismiss()
        val searchView = PelroNixSearchView(
            context,
            sdk,
            currentUserId,
            conversation.conversationId,
            theme
        ) { message ->
            searchDialog?.dismiss()
            searchDialog = null
            message.sequence?.let { locateMessage(message.clientMessageId, it) }
                ?: showToast("待发消息可在最新消息中查看")
        }
        searchView.conversation = conversation
        val presentation = presentPelroNixDefaultPage(
            context,
            "搜索聊天记录",
            searchView,
            theme,
            presenter = pagePresenter
        )
        searchDialog = presentation
        // Only the current presentation clears the field, so a newer search page is not forgotten.
        presentation.setOnDismissListener {
            if (searchDialog === presentation) searchDialog = null
        }
    }

  /**
   * Adapter shared by the timeline and the pinned dialog. pinnedMode changes how its rows bind.
   */
  internal inner class MessageAdapter(private val pinnedMode: Boolean = false) : RecyclerView.Adapter<MessageRow>() {
    /**
     * Replaced as a whole through replace; the list itself is never modified in place.
     */
    var items: List<PelroNixMessage> = emptyList()
    /**
     * Used only in pinned mode: whether each pin's message came from a loaded row or the server,
     * or was built as a placeholder.
     */
    var authoritativeLifecycle: Map<String, Boolean> = emptyMap()

    /**
     * Stable ids let the RecyclerView keep holders and animations tied to client ids across diffs.
     */
    init {
      setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    // Stable id derived from the client message id.
    override fun getItemId(position: Int): Long {
      val key = items[position].clientMessageId
      // Starting from the seed, each character multiplies the hash by 31 and adds its code, with
      // silent overflow. Equal ids always give equal hashes.
      var hash = 1125899906842597L
      for (c in key) hash = 31 * hash + c.code
      return hash
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageRow = MessageRow(
      this,
      pinnedMode,
    )

    override fun onBindViewHolder(holder: MessageRow, position: Int) = holder.bind(items[position])

    /**
     * Payload binds touch only the checkbox or the footer. If both payloads arrive together, the
     * selection payload wins.
     */
    override fun onBindViewHolder(holder: MessageRow, position: Int, payloads: MutableList<Any>) {
      when {
        payloads.any { it === selectionPayload } -> holder.bindSelection(items[position])
        payloads.any { it === deliveryStatusPayload } -> holder.bindDeliveryStatus(items[position])
        else -> holder.bind(items[position])
      }
    }

    /**
     * Diffs the old and new lists with move detection, swaps items, then dispatches, so the
     * adapter's size matches the notifications. An equal list returns early.
     */
    fun replace(next: List<PelroNixMessage>) {
      val previous = items
      if (previous === next || previous == next) return
      val difference = PelroNixChatViewMessageAdapterDiffCallback(previous, next, this, this@PelroNixChatView)
      val result = DiffUtil.calculateDiff(
        difference,
        true,
      )
      // items must be updated before dispatchUpdatesTo, because the dispatch makes the
      // RecyclerView read the new items.
      items = next
      result.dispatchUpdatesTo(this)
    }

    // A timestamp is shown for the first message and after a gap of more than five minutes.
    fun showsTime(values: List<PelroNixMessage>, index: Int): Boolean = index == 0 || values[index].sentAt - values[index - 1].sentAt > 300_000L

    /**
     * Attached rows start animated previews and detached rows pause them.
     */
    override fun onViewAttachedToWindow(holder: MessageRow) {
      holder.visible(true)
    }

    override fun onViewDetachedFromWindow(holder: MessageRow) {
      holder.visible(false)
    }

    /**
     * Recycling closes loaded media and clears listeners and avatars.
     */
    override fun onViewRecycled(holder: MessageRow) {
      holder.recycle()
    }
  }

    // Row holder that builds the views of a single chat message.
    internal inner class MessageRow(
        private val source: MessageAdapter,
        private val pinnedMode: Boolean,
    ) : RecyclerView.ViewHolder(LinearLayout(context)) {
        /**
         * Every row uses the same layout: timestamp, then a horizontal line with checkbox, peer
         * avatar, body column and own avatar, then the blocked notice.
         */
        private val root = itemView as LinearLayout
        private val avatar = PelroNixAvatarView(context, theme, initialSize = 13f)
        private val ownAvatar = PelroNixAvatarView(context, theme, initialSize = 13f)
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

        /**
         * The views are created once per holder; bind only toggles visibility and content.
         */
        init {
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(0, dp(6), 0, dp(6))
            root.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            )
            timestamp.label(12f, theme.secondary)
            timestamp.gravity = Gravity.CENTER
            timestamp.setPadding(0, dp(10), 0, dp(10))
            root.addView(timestamp, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            val messageRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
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
            bodyColumn.addView(custom, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
            bodyColumn.addView(rich, LinearLayout.LayoutParams(dp(258), LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
            bodyColumn.addView(bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })

            quote.label(12f, theme.secondary)
            quote.maxLines = 2
            quote.ellipsize = TextUtils.TruncateAt.END
            quote.setPadding(dp(8), dp(4), dp(8), dp(4))
            quote.background = quote.shape(theme.surface, 6f)
            quoteSlot.addView(quote, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            preview.scaleType = ImageView.ScaleType.CENTER_CROP
            preview.contentDescription = theme.string("媒体预览，点击查看")
            mediaCard.background = mediaCard.shape(theme.surface, 12f)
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
            playOverlay.isClickable = false
            mediaCard.addView(
                playOverlay,
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
            )
            durationLabel.textSize = 11f
            durationLabel.setTextColor(Color.WHITE)
            durationLabel.setPadding(dp(5), dp(2), dp(5), dp(2))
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
            // The translucent overlay with the progress ring covers the media card while it
            // uploads.
            uploadOverlay.background = uploadOverlay.shape(0x73000000, 12f)
            uploadOverlay.visibility = View.GONE
            // The overlay is tagged so code elsewhere can find it by tag.
            uploadOverlay.tag = "pelronix_media_upload_overlay"
            uploadOverlay.isClickable = false
            uploadOverlay.addView(
                uploadProgress,
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
            )
            mediaCard.addView(
                uploadOverlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            mediaCard.contentDescription = theme.string("媒体预览，点击查看")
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
         * Shows the date from sentAt in the device's 12- or 24-hour setting; a null message leaves
         * the text unchanged.
         */
        fun refreshTime(message: PelroNixMessage?) {
            message?.let {
                timestamp.text = pelroNixChatDate(
                    milliseconds = it.sentAt,
                    use24Hour = DateFormat.is24HourFormat(context),
                )
            }
        }

        /**
         * Id, type and content of the media now shown. An identical key on rebind keeps the loaded
         * preview, avoiding a reload and flicker.
         */
        private var boundMediaKey: String? = null
        private var imageLoad: Closeable? = null
        private var asset: PelroNixImageAsset? = null
        private var customQuote: View? = null
        /**
         * Binds one message: avatars and name, bubble text and style, the quote, a media card, a
         * rich view or custom content, the delivery footer, and the system row style.
         */
        fun bind(message: PelroNixMessage) {
            // Only non-revoked images and videos have a media key.
            val mediaKey = if (message.status != "revoked" && message.contentType in setOf("img", "video")) "${message.clientMessageId}|${message.contentType}|${message.content}" else null
            // Reuse also needs a loaded asset or an active load; otherwise the preview is fetched
            // again.
            val reuse = mediaKey != null && mediaKey == boundMediaKey && (asset != null || imageLoad != null)
            reset(reuse); boundMediaKey = mediaKey
            bindSelection(message)
            // The previous item is read by adapter position to decide whether the timestamp is
            // shown.
            val previous = source.items.getOrNull(bindingAdapterPosition - 1)
            refreshTime(message)
            // The timestamp is hidden within 300000 ms of the previous message. For example,
            // 10:00:00 then 10:04:59 hides it, and 10:05:01 shows it.
            timestamp.visibility = if (previous != null && message.sentAt - previous.sentAt <= 300_000) View.GONE else View.VISIBLE
            val mine = message.senderId == currentUserId
            // Presentation gives the display name and avatar URL chosen by messagePresentation
            // below.
            val presentation = messagePresentation(message, conversation, currentUserId, memberProfiles[message.senderId], currentUserAvatar)
            // The host style resolver may override avatar, name, width, padding, colors and
            // border; missing values fall back to defaults.
            val baseStyle = messageStyleResolver?.resolve(
                PelroNixMessageStyleTarget(message, mine, conversation.isGroup),
            ) ?: PelroNixMessageStyle()
            val showAvatar = baseStyle.showAvatar ?: true
            avatar.visibility = if (!mine && showAvatar) View.VISIBLE else View.GONE
            ownAvatar.visibility = if (mine && showAvatar) View.VISIBLE else View.GONE
            val decorationTarget = PelroNixUserDecorationTarget(
                scene = PelroNixUserDecorationScene.MESSAGE,
                userId = message.senderId,
                displayName = presentation.first,
                avatarUrl = presentation.second,
                conversationId = conversation.conversationId,
                isCurrentUser = mine,
            )
            // The same decoration goes only to the avatar of the side that is showing.
            val decoration = userDecorationResolver?.resolve(decorationTarget)
            avatar.applyDecoration(decorationTarget, decoration.takeUnless { mine })
            ownAvatar.applyDecoration(decorationTarget, decoration.takeIf { mine })
            (if (mine) ownAvatar else avatar).bind(
                avatars,
                presentation.second,
                presentation.first,
            )
            // The sender is the member profile when known, otherwise a user built from the id, the
            // presented name and the avatar.
            val sender = message.senderId
                ?.takeIf(String::isNotBlank)
                ?.let { memberProfiles[it] ?: runCatching { PelroNixUser.fromGroupMemberJson(JSONObject().put("userId", it).put("nickname", presentation.first).put("avatar", presentation.second).toString()) }.getOrNull() }
            // Avatar taps open the group or ordinary profile, and do nothing during selection.
            val openSender = sender?.let { user ->
                View.OnClickListener {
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
            // Names show only in groups for others' messages with a non-blank name, unless the
            // style hides them.
            name.visibility = if (baseStyle.showSenderName ?: true) {
                if (conversation.isGroup && !mine && presentation.first.isNotBlank()) View.VISIBLE else View.GONE
            } else View.GONE
            // The width fraction defaults to 0.68 and is clamped to 0.1..1. For example, a
            // 1080-pixel wide display with 0.68 gives a maximum bubble width of 734.
            val bubbleWidthFraction = (baseStyle.maxWidthFraction ?: 0.68f).coerceIn(0.1f, 1f)
            bubble.maxWidth = (resources.displayMetrics.widthPixels * bubbleWidthFraction).toInt()
            // The second value of the default body is true while an agent stream is active.
            val defaultBody = defaultMessageBody(message)
            val pending = defaultBody.second
            bubble.text = defaultBody.first
            // An active stream shows a small tinted spinner after the text.
            bubble.setCompoundDrawables(
                null,
                null,
                if (pending) ProgressBar(context).indeterminateDrawable.mutate().apply {
                    setTint(if (mine) Color.WHITE else theme.primary)
                    setBounds(0, 0, dp(12), dp(12))
                } else null,
                null,
            )
            bubble.compoundDrawablePadding = if (pending) dp(6) else 0
            val paddingH = dp((baseStyle.paddingHorizontalDp ?: 12f).toInt())
            val paddingV = dp((baseStyle.paddingVerticalDp ?: 8f).toInt())
            bubble.setPadding(paddingH, paddingV, paddingH, paddingV)
            // The located message is highlighted with the border color.
            root.setBackgroundColor(if (highlightedId == message.clientMessageId) theme.border else Color.TRANSPARENT)

            // Quote JSON that does not parse is treated as no quote.
            val quoteJson = try {
                message.quoteJson?.let(::JSONObject)
            } catch (e: Exception) {
                null
            }
            // The slot is rebuilt each bind, so a host quote view never lingers on a recycled row.
            customQuote?.let(quoteSlot::removeView)
            customQuote = null
            quoteSlot.removeAllViews()
            // Revoked messages never show a quote, including host-built ones.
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
            // The quote wraps at the same width as the bubble.
            quote.maxWidth = bubble.maxWidth
            quote.text = quoteJson?.let {
                // The quoted sender id falls back from senderId to userId.
                val quotedSenderId = it.optString("senderId").ifBlank { it.optString("userId") }
                // An unavailable quote shows a generic label instead of a name.
                val quotedName = if (it.optBoolean("unavailable")) "引用" else quoteSenderName(
                    it,
                    conversation,
                    currentUserId,
                    memberProfiles[quotedSenderId],
                )
                // The quoted text falls back from content to reply.
                val quotedReply = it.optString("content").ifBlank { it.optString("reply") }
                // The preview text is preferred. Without one, a preview is built from the quoted
                // type and text, and an empty result shows the no-longer-visible text.
                val quotedPreview = if (it.optString("preview").isBlank() && quotedReply.isBlank()) "该内容已不可见" else it.optString("preview").ifBlank {
                    preview(it.optString("contentType", it.optString("replyType", "txt")), quotedReply).orEmpty()
                }.ifBlank { "该内容已不可见" }
                "$quotedName: $quotedPreview"
            }
            quoteSlot.visibility = if (quoteJson == null || message.status == "revoked") View.GONE else View.VISIBLE
            // Tapping a quote toggles selection, reports that the content is unavailable, or
            // locates the quoted message.
            quote.setOnClickListener {
                if (selecting) toggleSelection(message) else if (quoteJson?.optBoolean("unavailable") == true) showToast("该内容已不可见") else locateQuote(message)
            }
            // The tag lets openMedia find this card as the gallery's starting view.
            mediaCard.tag = "media-${message.clientMessageId}"
            val contentVisual = message.status != "revoked" && message.contentType in listOf("img", "video")
            mediaCard.visibility = if (contentVisual) View.VISIBLE else View.GONE
            if (contentVisual) {
                // The card is sized per message by pelroNixMediaBubbleSize.
                val size = pelroNixMediaBubbleSize(message)
                mediaCard.layoutParams = (mediaCard.layoutParams as LinearLayout.LayoutParams).also {
                    it.width = dp(size.width)
                    it.height = dp(size.height)
                }
                // A cached preview is shown at once while the full visual loads; pinned rows
                // request a 256 size.
                if (!reuse) {
                    preview.setImageBitmap(media?.cachedPreview(message, true, if (pinnedMode) 256 else null))
                }
                playOverlay.visibility = if (message.contentType == "video") View.VISIBLE else View.GONE
                val duration = mediaDuration(message)
                durationLabel.text = if (message.contentType == "video" && duration > 0) formatMediaDuration(duration) else ""
                durationLabel.visibility = if (durationLabel.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                // The preview tag marks which message the load belongs to.
                val loadKey = message.clientMessageId
                preview.tag = loadKey
                if (!reuse) {
                    mediaError.visibility = View.GONE
                    // A result for a holder that has moved on to another message is closed instead
                    // of shown. Errors show a tap-to-retry overlay.
                    imageLoad = media?.visual(message, true, if (pinnedMode) 256 else null) { next, error ->
                        if (preview.tag != loadKey) next?.close()
                        else if (next != null) {
                            asset = next
                            mediaError.visibility = View.GONE
                            preview.setImageDrawable(next.drawable)
                            if (preview.isAttachedToWindow) next.start()
                        }
                        else {
                            mediaError.text = error ?: "媒体无法显示\n点击重试"
                            mediaError.visibility = View.VISIBLE
                        }
                    }
                }
                // Rows of in-flight uploads show their progress; failed ones and pinned rows do
                // not.
                if (!pinnedMode) {
                    pendingMediaUploads[loadKey]
                        ?.takeIf { it.phase != PendingMediaPhase.FAILED }
                        ?.let { setUploadProgress(it.progress / 100.0) }
                }
            }
            // Files, forwards, cards, locations, voice and group notices use the rich view.
            val richVisual = message.status != "revoked" && message.contentType in setOf("file", "forward", "x.mixin.card", "loc", "voice", "ntf.group")
            rich.visibility = if (richVisual) View.VISIBLE else View.GONE
            if (richVisual) {
                rich.bind(message, mine, media, geovisToken)
                // The rich view's tag is the message id for voice only, which is what
                // updatePlayback matches.
                rich.tag = if (message.contentType == "voice") message.clientMessageId else null
                if (message.contentType == "voice") {
                    rich.playback(
                        active = playingVoice == message.clientMessageId,
                        playing = voicePlaying && playingVoice == message.clientMessageId,
                        remaining = voiceRemaining,
                    )
                }
                rich.layoutParams = (rich.layoutParams as LinearLayout.LayoutParams).also {
                    // Voice bubbles wrap their content; other rich views are capped at dp(258) or
                    // the bubble width, whichever is smaller.
                    it.width = if (message.contentType == "voice") -2 else minOf(dp(258), bubble.maxWidth)
                }
                // Taps toggle selection or open the message; long presses open the menu unless
                // selecting.
                rich.setOnClickListener {
                    if (selecting) toggleSelection(message) else openMedia(message, source.items)
                }
                rich.setOnLongClickListener {
                    if (selecting) false else {
                        it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        onRichLongClick(message, this, it)
                    }
                }
            }

            // The first extension that renders this message wins over the builders.
            val registeredContent = message.takeUnless { it.status == "revoked" }?.let { item ->
                extensions.asSequence()
                    .mapNotNull { it.buildMessageContent(context, item, mine, theme) }
                    .firstOrNull()
            }
            // Without an extension view, messageBuilder is tried first and then
            // messageContentBuilder. Revoked messages never get custom content.
            val customContent = registeredContent ?: if (message.status != "revoked") {
                messageBuilder?.invoke(message, mine) ?: messageContentBuilder?.invoke(message, mine)
            } else null

            // Custom content gets a bubble background and padding, and it replaces the media card
            // and the rich view.
            custom.removeAllViews()
            custom.visibility = if (customContent != null) View.VISIBLE else View.GONE
            if (customContent != null) {
                custom.addView(customContent)
                custom.setPadding(paddingH, paddingV, paddingH, paddingV)
                custom.background = custom.bubbleShape(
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
                        it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        onCustomLongClick(message, this, it)
                    }
                }
                mediaCard.visibility = View.GONE
                rich.visibility = View.GONE
            }
            bubble.textSize = 15f
            // The plain bubble shows only when no media, rich or custom view took its place.
            bubble.visibility = if (contentVisual || richVisual || customContent != null) View.GONE else View.VISIBLE
            // Revoked bubbles use the received colors with no border, even for own messages.
            bubble.background = bubble.bubbleShape(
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
            // The footer is bound after the bubble, since it reads the same style.
            bindDeliveryStatus(message, baseStyle)

            // Revoked, revoke-command and system messages render as centered small text without
            // avatars, names or footer.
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
                bubble.movementMethod = null
                // Revoked rows show the revoke text, with a re-edit link when canReEdit allows it.
                if (message.status == "revoked" || message.contentType == "cmd.revoke") {
                    val revoked = revokeText(message)
                    if (canReEdit(message, pinnedMode)) {
                        val clickable = "$revoked  重新编辑"
                        val span = SpannableString(clickable)
                        val view = this@PelroNixChatView
                        // The clickable span covers the last four characters, which are the
                        // re-edit label.
                        span.setSpan(PelroNixChatViewMessageRowEditSpan(view, message), clickable.length - 4, clickable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        bubble.text = span
                        bubble.movementMethod = LinkMovementMethod.getInstance()
                        bubble.highlightColor = Color.TRANSPARENT
                    } else bubble.text = revoked
                }
            }

            // The accessibility text joins the sender name, the bubble text and the footer.
            bubble.contentDescription = "${messageSenderDisplayName(message, conversation, currentUserId, memberProfiles[message.senderId])}，${bubble.text}，${footer.text}"
            bubble.setOnLongClickListener {
                if (selecting) false else {
                    it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    onBubbleLongClick(message, this, it)
                }
            }
            // With a re-edit link, the bubble has no click listener, so LinkMovementMethod
            // receives the tap.
            bubble.setOnClickListener(if (canReEdit(message, pinnedMode)) null else View.OnClickListener {
                if (selecting) toggleSelection(message) else openMedia(message, source.items)
            })
            mediaCard.setOnClickListener {
                if (selecting) toggleSelection(message) else openMedia(message, source.items)
            }
            mediaCard.setOnLongClickListener {
                if (selecting) false else {
                    it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    onMediaCardLongClick(message, this, it)
                }
            }
        }

        /**
         * The checkbox shows only in selection mode, outside pinned mode, for selectable messages.
         */
        fun bindSelection(message: PelroNixMessage) {
            // The click listener is replaced on each bind, so a recycled row toggles the right
            // message.
            check.visibility = if (pinnedMode || !selecting || !message.canSelect()) GONE else VISIBLE
            check.isChecked = selectedIds.contains(message.clientMessageId)
            check.contentDescription = if (check.isChecked) "选择消息，已选择" else "选择消息，未选择"
            check.setOnClickListener { toggleSelection(message) }
        }

        /**
         * Payload rebind of the footer. It resolves the style again and updates the accessibility
         * text to match.
         */
        fun bindDeliveryStatus(message: PelroNixMessage) {
            val outgoing = message.senderId == currentUserId
            bindDeliveryStatus(message, messageStyleResolver?.resolve(
                PelroNixMessageStyleTarget(message = message, isSelf = outgoing, isGroup = conversation.isGroup),
            ) ?: PelroNixMessageStyle())
            bubble.contentDescription = "${messageSenderDisplayName(
                    message = message,
                    conversation = conversation,
                    currentUserId = currentUserId,
                    member = message.senderId?.let(memberProfiles::get),
                )}，${bubble.text}，${footer.text}"
        }

        /**
         * Delivery icons appear only for own one-to-one messages. Own media that still has a
         * localPath and is sending or failed also shows the footer. Failures show the failure
         * label and a hint for relationship or block codes.
         */
        private fun bindDeliveryStatus(message: PelroNixMessage, style: PelroNixMessageStyle) {
            val outgoing = message.senderId == currentUserId
            // Group messages never show delivery state.
            val showStatus = outgoing && !conversation.isGroup
            // The value is true for media whose content still has a localPath, meaning it has not
            // finished uploading.
            val hasRemoteFile = when (message.contentType) {
                "img", "video", "file" -> runCatching {
                    JSONObject(message.content).optString("localPath").isNotBlank()
                }.getOrDefault(false)
                else -> false
            }
            val knownStatus = message.status in setOf("pending", "sending", "sent", "read", "failed")
            val outgoingMedia = outgoing && hasRemoteFile && message.status in setOf(
                "sending",
                "failed",
            )
            // A failure is shown only where status is shown.
            val failed = (showStatus || outgoingMedia) && message.status == "failed"
            val relationshipFailed = failed && message.failureCode == "message_relationship_denied"
            val blockedFailed = failed && message.failureCode == "message_recipient_blocked"
            val statusColor = if (failed) theme.danger else theme.secondary
            // Apart from failures, the footer shows the send time as HH:mm.
            footer.text = when {
                failed -> "发送失败"
                else -> SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(message.sentAt))
            }
            relationshipHint.visibility = if (relationshipFailed) VISIBLE else GONE
            blockedNotice.visibility = if (blockedFailed) VISIBLE else GONE
            footer.textSize = 12f
            footer.setTextColor(statusColor)
            footer.setCompoundDrawables(
                null,
                null,
                if (showStatus && knownStatus && !failed) {
                    // Delivery icon: a circle while pending or sending, one tick once sent, two once read.
                    PelroNixChatViewDeliveryStatusDrawable(statusColor, message, this@PelroNixChatView).also { it.setBounds(0, 0, dp(14), dp(14)) }
                } else {
                    null
                },
                null,
            )
            footer.compoundDrawablePadding = dp(2)
            // The footer appears when metadata is allowed and, for status rows, the status is
            // known; other rows need a positive sentAt. Placeholder pins with sentAt 0 therefore
            // hide it.
            footer.visibility = if (
                style.showMetadata ?: true &&
                (if (showStatus || outgoingMedia) knownStatus else message.sentAt > 0L)
            ) VISIBLE else GONE
        }

        /**
         * Also makes the overlay visible; reset hides it again on the next bind.
         */
        fun setUploadProgress(value: Double) {
            uploadProgress.update(value)
            uploadOverlay.visibility = VISIBLE
        }

        /**
         * Plays or pauses an animated preview as the row enters or leaves the window.
         */
        fun visible(value: Boolean) {
            if (value) asset?.start() else asset?.pause()
        }

        /**
         * Clears the media key, so the next bind loads media again.
         */
        fun recycle() { reset(false); boundMediaKey = null }

        /**
         * Clears per-bind state. With preserve, the loaded image, its load and its tag are kept
         * for a rebind of the same media.
         */
        private fun reset(preserve: Boolean) {
            bubble.movementMethod = null
            custom.removeAllViews()
            customQuote?.let(quoteSlot::removeView)
            customQuote = null
            // The default quote view returns to the slot if a host quote replaced it.
            if (quote.parent == null) quoteSlot.addView(quote)
            rich.clear()
            avatar.setOnClickListener(null)
            ownAvatar.setOnClickListener(null)
            avatar.isClickable = false
            ownAvatar.isClickable = false
            avatar.applyDecoration(PelroNixUserDecorationTarget(PelroNixUserDecorationScene.MESSAGE), null)
            ownAvatar.applyDecoration(PelroNixUserDecorationTarget(PelroNixUserDecorationScene.MESSAGE), null)
            avatar.clear(); ownAvatar.clear()
            // Without preserve, the asset and load are closed, so they stop updating this holder.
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

        /**
         * The long-press handlers share one rule: from the pinned dialog, multi-select is off and
         * the lifecycle comes from the adapter map, where a missing entry counts as
         * non-authoritative.
         */
        private fun onBubbleLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.bubble, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }

        private fun onMediaCardLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.mediaCard, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }

        private fun onRichLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.rich, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }

        private fun onCustomLongClick(message: PelroNixMessage, row: MessageRow, view: View) =
            true.also { showMessageActions(message, row.custom, !row.pinnedMode, if (row.pinnedMode) row.source.authoritativeLifecycle[message.clientMessageId] == true else true, row.pinnedMode) }
    }

    /**
     * UPLOADING waits for the file upload, SENDING for the message send, and FAILED keeps the file
     * for retry.
     */
    private enum class PendingMediaPhase { UPLOADING, SENDING, FAILED }

    /**
     * Mutable record of one media send. phase, progress, tag and the remote payload change as the
     * upload advances.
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

    /**
     * A pin's message plus whether it came from a real source, which gates revoke and
     * delete-for-all in the pinned dialog.
     */
    private data class ResolvedPinnedMessage(val message: PelroNixMessage, val authoritative: Boolean)
}

/**
 * Keys under which a group application body may be nested.
 */
private val groupApplicationEnvelopeKeys = listOf("text", "content", "data", "body", "payload", "message")

/**
 * Accepts a JSON object or a string that parses as one; anything else gives null.
 */
private fun groupApplicationObject(value: Any?): JSONObject? = when (value) {
    is JSONObject -> value
    is String -> runCatching { JSONObject(value) }.getOrNull()
    else -> null
}

/**
 * Flattens nested envelopes into one list, parent first, at most five levels deep. For example,
 * content with a "data" object that holds a "payload" string yields the outer object, the data
 * object and the parsed payload.
 */
private fun groupApplicationBodies(value: Any?, depth: Int = 0): List<JSONObject> {
    // The depth limit stops deeply nested or self-similar content from recursing without end.
    if (depth > 4) return emptyList()
    val object_ = groupApplicationObject(value) ?: return emptyList()
    return buildList {
        add(object_)
        groupApplicationEnvelopeKeys.forEach { key ->
            if (!object_.isNull(key)) addAll(groupApplicationBodies(object_.opt(key), depth + 1))
        }
    }
}

/**
 * Finds a join-request body and returns the applicant as a user. It returns null for other
 * content, another group, a missing applicant id or the current user.
 */
fun groupApplicationApplicant(message: PelroNixMessage, expectedGroupId: String?, currentUserId: String? = null): PelroNixUser? {
    // The body's type must parse as a number equal to 15, so 15, "15" and 15.0 all match.
    val body = groupApplicationBodies(message.content).firstOrNull { it.opt("type")?.toString()?.toDoubleOrNull()?.toInt() == 15 } ?: return null
    // The application details may be under "application" or "apply".
    val application = listOf("application", "apply").firstNotNullOfOrNull { groupApplicationObject(body.opt(it)) }
    // The group id comes from the application first, then the body. When both ids are set and
    // differ from the expected group, the message is rejected.
    val groupId = listOf(application?.optString("groupId"), body.optString("groupId")).firstNotNullOfOrNull {
        it?.trim()?.takeIf(String::isNotEmpty)
    }.orEmpty()
    val expected = expectedGroupId?.trim().orEmpty()
    if (expected.isNotEmpty() && groupId.isNotEmpty() && groupId != expected) return null
    // The applicant id is looked up first in the application, then in the body.
    val applicant = listOfNotNull(application, body).firstOrNull { it.applicantFirst("applicantUid", "applicantUserId").isNotEmpty() }
    // targetMembers is used only when it holds exactly one entry, given as an array or as a JSON
    // string.
    val member = (body.opt("targetMembers") as? JSONArray ?: (body.opt("targetMembers") as? String)?.let { runCatching { JSONArray(it) }.getOrNull() })
        ?.takeIf { it.length() == 1 }?.optJSONObject(0)
    // Name and avatar are read from the same object that supplied the id, with operator fields on
    // the body as the last fallback.
    val detail = applicant ?: member ?: body
    val userId = when {
        applicant != null -> applicant.applicantFirst("applicantUid", "applicantUserId")
        member != null -> member.applicantFirst("userId", "userUid", "uid", "id")
        else -> body.applicantFirst("oprUserUid")
    }
    // A request from the current user is not treated as someone else's application.
    if (userId.isEmpty() || userId == currentUserId?.trim()) return null
    val nickname = detail.applicantFirst("applicantUserNickname", "applicantName", "userNickname", "nicknameInGroup", "nickname", "oprUserNickname")
        .ifEmpty { body.applicantFirst("oprUserNickname") }
    val avatar = detail.applicantFirst("applicantUserAvatar", "applicantAvatar", "avatar", "oprUserAvatar")
        .ifEmpty { body.applicantFirst("oprUserAvatar") }
    return PelroNixUser.fromGroupMemberJson(JSONObject().put("userId", userId).put("nickname", nickname).put("avatar", avatar).toString())
}

/**
 * Returns the first of the given keys whose trimmed value is non-empty and not the literal "null",
 * or an empty string.
 */
private fun JSONObject?.applicantFirst(vararg keys: String) =
    keys.firstNotNullOfOrNull { key -> this?.optString(key)?.trim()?.takeIf { it.isNotEmpty() && it != "null" } }.orEmpty()

/**
 * Matching ignores case and surrounding spaces.
 */
internal fun isSystemNotificationType(contentType: String) = contentType.trim().lowercase() in setOf("ntf.system", "system", "15")

/**
 * Chooses a sender name and avatar. Groups prefer the member's nickname in group, then the
 * nickname. One-to-one incoming messages fall back to the conversation name and avatar, and own
 * messages to the current user's avatar.
 */
fun messagePresentation(message: PelroNixMessage, conversation: PelroNixConversation, currentUserId: String, member: PelroNixUser?, currentUserAvatar: String? = null): Pair<String, String?> {
    val present = { value: String? -> value?.trim()?.takeIf(String::isNotEmpty) }
    val isIncoming = message.senderId != currentUserId && !conversation.isGroup
    // An empty string means no name was found; messageSenderDisplayName then supplies a fallback.
    val name = (if (conversation.isGroup) present(member?.nicknameInGroup) ?: present(member?.string("nickname")) ?: present(member?.string("nickName")) else null)
        ?: present(message.senderName)
        ?: (if (isIncoming) present(conversation.name) else null)
        ?: ""
    // For incoming one-to-one messages the conversation avatar wins over the message's own avatar.
    val avatar = (if (isIncoming) present(conversation.avatar) else if (conversation.isGroup) present(member?.avatar) else null)
        ?: present(message.senderAvatar)
        ?: if (message.senderId == currentUserId) present(currentUserAvatar) else null
    return name to avatar
}

/**
 * Names the sender of a quote from its name fields, then from the member profile. Otherwise it
 * returns "me" for the current user, the conversation name in one-to-one chats, or a generic
 * label.
 */
fun quoteSenderName(reference: JSONObject, conversation: PelroNixConversation, currentUserId: String, member: PelroNixUser? = null): String {
    val fallbackSenderId = listOf("senderId", "userId", "senderUid", "authorId")
        .firstNotNullOfOrNull { key -> reference.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" } }.orEmpty()
    // A candidate equal to the sender id is rejected, so a raw id is never shown as a name.
    fun String?.candidate() = this?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it != fallbackSenderId }
    return listOf(
        reference.optString("senderName"),
        reference.optString("replyName"),
        reference.optString("nicknameInGroup"),
        reference.optString("nickname"),
        reference.optString("nickName"),
        reference.optString("userName"),
        member?.nicknameInGroup,
        member?.nickname,
    ).firstNotNullOfOrNull { it.candidate() }
        ?: when {
            fallbackSenderId.isNotEmpty() && fallbackSenderId == currentUserId.trim() -> "我"
            !conversation.isGroup -> conversation.name?.trim()?.takeIf { it.isNotEmpty() && it != fallbackSenderId }
            else -> null
        }
        ?: "对方"
}

/**
 * Like messagePresentation, but never returns a blank name or one equal to the sender id; it falls
 * back to "me", the conversation name, or a generic label.
 */
fun messageSenderDisplayName(message: PelroNixMessage, conversation: PelroNixConversation, currentUserId: String, member: PelroNixUser? = null): String {
    val name = messagePresentation(message, conversation, currentUserId, member).first.trim()
    val senderId = message.senderId?.trim().orEmpty()
    name.takeIf { it.isNotEmpty() && it != senderId }?.let { return it }
    if (senderId == currentUserId.trim()) return "我"
    if (!conversation.isGroup) conversation.name?.trim()?.takeIf { it.isNotEmpty() && it != senderId }?.let { return it }
    return "对方"
}

/**
 * Returns the text for the plain bubble and whether an agent stream is still active. Call messages
 * show an unsupported label, and temporary agent messages show their text or a generating or ended
 * label.
 */
fun defaultMessageBody(message: PelroNixMessage): Pair<String, Boolean> {
    val object_ = runCatching { JSONObject(message.content) }.getOrDefault(JSONObject())
    val temporary = message.contentType == "x.mixin.agent" && object_.optBoolean("temporary")
    // A stream counts as active only when its status is STREAMING, ignoring case.
    val active = temporary && object_.optString("status").equals("STREAMING", ignoreCase = true)
    val text = when {
        message.contentType == "call" -> "[暂不支持的消息：call]"
        temporary -> object_.optString("text").ifBlank { if (active) "正在生成…" else "生成已结束" }
        else -> message.preview().orEmpty()
    }
    // Non-agent messages always return false, so only live streams get the spinner.
    return text to active
}
