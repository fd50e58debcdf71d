package com.pelronix.uikit

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPluginScope
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.io.Closeable
import java.io.File

class PelroNixChatView @JvmOverloads constructor(
    context: Context, sdk: PelroNixSdk, currentUserId: String, conversation: PelroNixConversation,
    val theme: PelroNixTheme = PelroNixTheme,
    private val onUserClick: (PelroNixUser) -> Unit = {}
) : PelroNixBoundView(context, sdk, currentUserId) {
    private var conversation = conversation
    private val rows: MessageAdapter
    private val emojiPanel: PelroNixEmojiPanel
    private val clockObserver = PelroNixSystemClockObserver(context) { rows.notifyDataSetChanged() }
    private var liveBatchScheduled = false
    // Keyed by client message id, so repeated updates collapse to one entry.
    private val liveBatch = LinkedHashMap<String, PelroNixMessage>()
    private var currentGroup: PelroNixGroup? = null
    private var memberProfiles = emptyMap<String, PelroNixUser>()
    private var memberRevision = 0
    private var locallyDissolvedGroupId: String? = null
    private var groupComposerMuted = false
    private var groupMuteNoticeOverride: Boolean? = null
    // This re-renders only for an active account. It is removed on detach and accountEnded.
    private val groupMuteExpiry = Runnable {
        if (accountActive) renderConversation()
    }
    private var peerTyping = false
    private var latestSnapshotAlignmentPending = false
    private var locatedWindow = false
    private var pendingLocation: Pair<String, Long>? = null
    private var highlightedId: String? = null
    private var replyingTo: PelroNixMessage? = null
    private var requestedRead = 0L
    private var requestedMentionRead: Long? = null
    private var loading = false
    private var loadingOlder = false
    private var sending = false
    private var refreshing = false
    private var refreshAgain = false
    private var cursor: String? = null
    private var uploadTag: String? = null
    private var historyRevision = 0
    private var insertingMention = false
    private var pluginScope: PelroNixPluginScope<PelroNixUIKitExtension>? = null
    private var agentStreamsSubscription: Closeable? = null
    private var typingSubscription: Closeable? = null
    private var failedUpload: Triple<File?, String, PelroNixMediaDraft>? = null
    private var detailPage: PelroNixPagePresentation? = null
    private var forwardDialog: PelroNixPagePresentation? = null
    private var searchDialog: PelroNixPagePresentation? = null
    private var settingsDialog: PelroNixPagePresentation? = null
    private var actionMenu: PopupWindow? = null
    private var pinnedDialog: PelroNixPinnedMessageDialog? = null
    private var pinnedRevision = 0
    private val pinnedMutations = mutableSetOf<String>()
    private val pendingOwnMessageScrolls = mutableSetOf<String>()
    private val newIncomingIds = LinkedHashSet<String>()

    // Merges the batched live messages into the timeline in one pass.
    private val flushLiveBatch = Runnable {
        // The flag is cleared before merging, so a message enqueued during the merge schedules a
        // fresh flush instead of being stranded.
        liveBatchScheduled = false
        // Values are copied before clearing. LinkedHashMap keeps first-arrival order, so a later
        // update for the same id keeps the message's original place.
        val batch = liveBatch.values.toList()
        liveBatch.clear()
        merge(batch, nearBottom())
    }

    private val list = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
    }
    private val uploadRetry = Button(context, null, android.R.attr.buttonBarButtonStyle).apply {
        includeFontPadding = false; visibility = GONE
        stylize(theme.accent, context.dip(16).toFloat())
    }

    @SuppressLint("ClickableViewAccessibility")
    private val composer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutTransition = pelroNixPageLayoutTransition()
        layoutDirection = View.LAYOUT_DIRECTION_LOCALE
        background = pelroNixShape(theme.surfaceNeutral)
        setPadding(context.dip(4), context.dip(5), context.dip(5), context.dip(5))
    }
    private val input = EditText(context).apply {
        textDirection = android.view.View.TEXT_DIRECTION_FIRST_STRONG
        includeFontPadding = false
        minHeight = context.dip(48); maxLines = 5
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        setPadding(context.dip(12), 0, context.dip(12), 0)
        background = null
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun clearFailedUpload() {
        failedUpload?.first?.delete()
        failedUpload = null
        uploadRetry.visibility = GONE
    }

    private fun cleanupPendingMediaUploads() {
        // The files are gathered into a set before the maps are cleared. Uploads sharing a file
        // delete it once.
        val files = pendingMediaUploads.values.map(PendingMediaUpload::file).toSet()
        pendingMediaUploads.clear()
        pendingMediaByTag.clear()
        files.forEach(File::delete)
    }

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
        // A pending location takes precedence over loading the latest page.
        pendingLocation?.let {
            locateMessage(it.first, it.second)
            refreshConversation()
            return
        }
        // An already located window with rows is kept and only refreshed, rather than jumping back
        // to the latest messages.
        if (locatedWindow && rows.items.isNotEmpty()) {
            refreshConversation()
            return
        }
        beginInitialTimelinePresentation()
        latestSnapshotAlignmentPending = true
        val view = this
        val current = generation
        // Each reload takes a new revision; the cached-page callback below drops its result unless
        // both the view generation and this revision still match. Detach and accountEnded also
        // bump historyRevision, so a page that lands after them is ignored.
        val revision = ++historyRevision
        sdk.messageManager.cachedPage(conversation.conversationId, { snapshot, error ->
            if (!view.valid(current) || revision != view.historyRevision) return@cachedPage
            if (error == null) {
                val cache = snapshot.orEmpty()
                // Pending uploads are appended so in-flight media stays visible after a reload.
                view.merge(cache + view.pendingMediaMessages(), true)
                view.completeInitialTimelineLoad()
                view.loadHistory(false)
                return@cachedPage
            }
            // On error there will be no snapshot to align to, so the pending alignment is dropped.
            view.latestSnapshotAlignmentPending = false
            view.showError(error)
            view.completeInitialTimelineLoad()
        })
        refreshConversation()
    }

    private val pendingMediaUploads = mutableMapOf<String, PendingMediaUpload>()
    private val pendingMediaByTag = mutableMapOf<String, String>()
    private val mediaPresentation: PelroNixMediaPresentation
    private var voiceRequest = 0
    private var media: PelroNixMediaLoader? = null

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

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // While a media page is presenting, the loader stays alive when hidden. It is recreated on
        // becoming visible only for an active account.
        if (visibility != VISIBLE && !mediaPresentation.isPresentingPage()) releaseMedia()
        else if (accountActive && media == null) media =
            PelroNixMediaLoader(context, sdk, currentUserId)
    }

    override fun onAttachedToWindow() {
        // This mirrors reload: the initial presentation starts only when no location is pending
        // and no located window exists.
        if (!accountActive && pendingLocation == null && !locatedWindow) {
            beginInitialTimelinePresentation()
        }
        super.onAttachedToWindow()
        theme.pagePlugins?.let { plugins ->
            val sessionKey = plugins.sessionKey()
            // A non-blank session key is required. A scope that is still active is reused, so
            // reattaching does not open a second one.
            if (!sessionKey.isNullOrBlank() && pluginScope?.active != true) {
                setPluginScope(plugins.registry.openScope("page", "chat:${conversation.conversationId}", sessionKey))
            }
        }
        clockObserver.start()
        // The old subscription is closed first so repeated attaches never stack listeners.
        agentStreamsSubscription?.close()
        val chat = this
        agentStreamsSubscription = sdk.agentStreams.subscribe {
            if (chat.isAttachedToWindow) chat.syncAgentPreviews()
        }
        typingSubscription?.close()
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

    override fun onDetachedFromWindow() {
        pluginScope?.close()
        setPluginScope(null)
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

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putString("user", currentUserId)
        putString("conversation", conversation.conversationId)
        // SpannableString copies the text and spans, so later edits to the field do not change the
        // saved state.
        putCharSequence("text", SpannableString(input.text))
        putInt("selection", input.selectionStart)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = (state as? Bundle) ?: return super.onRestoreInstanceState(state)
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        // The draft is restored only for the same account and conversation, so saved text never
        // leaks into another chat.
        if (bundle.getString("user") != currentUserId ||
            bundle.getString("conversation") != conversation.conversationId) return
        // insertingMention stays true while the restored text is set, and finally resets it even
        // if setText throws.
        insertingMention = true
        try {
            input.setText(bundle.getCharSequence("text"))
            // The selection defaults to the end and is clamped to the restored length.
            input.setSelection(bundle.getInt("selection", input.length()).coerceIn(0, input.length()))
        } finally { insertingMention = false }
    }

    private var pinnedDialogAdapter: MessageAdapter? = null

    // All per-account state is reset here, including dialogs, uploads, cursors and rows, before a
    // final render.
    override fun accountEnded() {
        peerTyping = false
        requestedMentionRead = null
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

    private fun cancelLiveBatch() {
        removeCallbacks(flushLiveBatch)
        liveBatchScheduled = false
        liveBatch.clear()
    }

    // Immediate messages flush any pending batch first; others are coalesced per client message id
    // and merged on the next frame.
    private fun enqueueLiveMessage(message: PelroNixMessage, immediate: Boolean, follow: Boolean = false) {
        if (immediate) {
            // A pending batch is flushed first so older queued messages merge before this one and
            // the timeline order holds.
            if (liveBatchScheduled) {
                removeCallbacks(flushLiveBatch)
                flushLiveBatch.run()
            }
            // Follow when asked, or when near the bottom of the live timeline. A located window
            // never auto-follows.
            merge(listOf(message), follow || (!locatedWindow && nearBottom()), live = true)
            return
        }
        val existing = liveBatch[message.clientMessageId]
        // A repeat update for a queued client id is merged into the queued copy, so the batch
        // holds one entry per id.
        liveBatch[message.clientMessageId] = if (existing != null)
            pelroNixMergeChatMessages(listOf(existing), listOf(message), true).single()
        else message
        if (!liveBatchScheduled) {
            liveBatchScheduled = true
            // 16 ms is about one frame at 60 Hz, so bursts within a frame merge together.
            postDelayed(flushLiveBatch, 16L)
        }
    }
}
