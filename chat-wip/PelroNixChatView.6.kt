package com.pelronix.uikit

import android.content.Context
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixMessagePage
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

class PelroNixChatView constructor(context: Context) : PelroNixBoundView(context) {
  private var conversation: PelroNixConversation
  internal val theme: PelroNixTheme
  private val rows: MessageAdapter
  private val layout: LinearLayoutManager
  private val list: RecyclerView
  private val input: EditText
  private val older: Button
  private val selectionPayload: Any
  private var memberProfiles: Map<String, PelroNixUser>
  private val selectedIds: LinkedHashSet<String>
  private val pendingMediaUploads: MutableMap<String, PendingMediaUpload>
  private val pendingOwnMessageScrolls: MutableSet<String>
  private val newIncomingIds: LinkedHashSet<String>
  private var cursor: String? = null
  private var hasMore = false
  private var loading = false
  private var loadingOlder = false
  private var highlightedId: String? = null
  private var historyRevision = 0
  private var latestSnapshotAlignmentPending = false
  private var locallyDissolvedGroupId: String? = null
  private var locatedWindow = false
  private var pendingLocation: Pair<String, Long>? = null
  private var replyingTo: PelroNixMessage? = null
  private var requestedMentionRead: Long? = null
  private var selecting = false
  private var voiceMode = false

  private fun stopTyping() {
    // Typing is stopped only for one-to-one conversations that have a target.
    if (!conversation.isGroup && !conversation.targetId.isBlank()) {
      sdk.typing.stop(conversation.conversationId, conversation.targetId)
    }
  }

  private fun revokeInfo(message: PelroNixMessage): JSONObject? {
    val info = message.revokeInfoJson ?: return null
    // A malformed revoke payload counts as no revoke info.
    return runCatching { JSONObject(info) }.getOrNull()
  }

  private fun revokeText(message: PelroNixMessage): String = pelroNixRevokeText(
    message = message,
    conversation = conversation,
    accountUserId = currentUserId,
    memberProfiles = memberProfiles,
  )

  private fun canReEdit(message: PelroNixMessage, pinned: Boolean): Boolean {
    val info = revokeInfo(message) ?: return false
    val recalledAt = info.optLong("recalledAt")
    val age = System.currentTimeMillis() - recalledAt
    // Only the user's own revoked text message with non-blank text can be re-edited, within 120000
    // ms (two minutes) of the recall. A recall time ahead of the local clock gives a negative age
    // and is rejected.
    return !pinned && !selecting && message.status == "revoked" && message.contentType == "txt" &&
      info.optString("operatorId") == currentUserId && recalledAt > 0L && age >= 0 && age < 120_000L &&
      runCatching { JSONObject(message.content).optString("text").trim() }.getOrNull().orEmpty().isNotEmpty()
  }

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

  private fun loadHistory(older: Boolean) {
    // `&&` binds tighter than `||`, so this returns when the account is inactive, a load is
    // already running, or older history is asked for with no more pages.
    if (!accountActive || loading || older && !hasMore) return
    loading = true
    loadingOlder = older
    if (older) {
      this.older.text = theme.string("加载中")
      renderConversation()
    }
    val generation = this.generation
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
      // The pending snapshot alignment is consumed by the latest-page response even on error, so
      // later merges keep the reading anchor.
      if (!older) latestSnapshotAlignmentPending = false
      renderConversation()
    }, cursorJson = if (older) cursor else null)
  }

  private fun returnToLatestMessages() {
    if (!accountActive) return
    newIncomingIds.clear()
    updateLatestNotice()
    cancelLatestAlignment()
    latestSnapshotAlignmentPending = true
    // Every row shown now is replaced by the cached page, so a located window around an older
    // message does not linger among the latest rows.
    val insertStartIds = rows.items.map { it.clientMessageId }.toMutableSet()
    val generation = this.generation
    // Bumping the revision invalidates any in-flight loadHistory or refreshVisible callback
    // captured with the old value.
    val currentHistoryRevision = ++historyRevision
    pendingLocation = null
    highlightedId = null
    cursor = null
    // The cursor is reset, so older history is assumed to exist until the latest page reports
    // otherwise.
    hasMore = true
    loadingOlder = false
    loading = true
    locatedWindow = true
    renderConversation()
    // Show the cached latest page right away, then load the latest page.
    sdk.messageManager.cachedPage(
      conversation.conversationId,
      PelroNixCallback<List<PelroNixMessage>> { cached, error ->
        if (!valid(generation) || currentHistoryRevision != historyRevision) return@PelroNixCallback
        loading = false
        if (error != null) {
          showError(error)
          renderConversation()
          return@PelroNixCallback
        }
        locatedWindow = false
        merge(
          messages = (cached.orEmpty() + pendingMediaMessages()),
          bottom = true,
          replacingIds = insertStartIds,
        )
        renderConversation()
        // The network page is requested only after the cache answered; on a cache error loading
        // stays false and no page is fetched.
        loadHistory(older = false)
      },
    )
    refreshConversation()
  }

  private fun prepareOutgoingMessage(clientMessageId: String) {
    pendingOwnMessageScrolls += clientMessageId
    if (locatedWindow) returnToLatestMessages() else alignMessagesToLatestOrTop()
  }

  private fun merge(
    messages: List<PelroNixMessage>,
    bottom: Boolean,
    replacingIds: Set<String> = emptySet(),
    incomingMessages: Boolean = false,
  ) {
    val keepKeyboardFocus = input.hasFocus() && input.isShown
    // Captured before rows.replace so the caret position survives the rebind; coerceIn keeps it
    // inside the current text.
    val selectionStart = input.selectionEnd.coerceIn(0, input.length())
    val firstVisiblePosition = layout.findFirstVisibleItemPosition()
    val anchorMessageId = rows.items.getOrNull(firstVisiblePosition)?.clientMessageId
    // Child 0 is the first laid-out row, so its top is the pixel offset of the anchor row.
    val anchorOffset = list.getChildAt(0)?.top ?: 0
    val retained = if (replacingIds.isEmpty()) rows.items else rows.items.filterNot {
      it.clientMessageId in replacingIds
    }
    val merged = pelroNixMergeChatMessages(retained, messages, incomingMessages)
    // Selection keeps only ids that are still present and selectable after the merge.
    selectedIds.retainAll(merged.filter(::canSelect).map(PelroNixMessage::clientMessageId).toSet())
    renderSelectionActions()
    // Align to the latest row when asked to or while an alignment is pending;
    // otherwise keep the reading anchor.
    val bottomAligned = bottom || latestAlignmentPending || latestSnapshotAlignmentPending
    rows.replace(merged)
    if (!bottomAligned && anchorMessageId != null) {
      // Keep the first visible item at its previous offset.
      val restoredPosition = rows.items.indexOfFirst { it.clientMessageId == anchorMessageId }
      if (restoredPosition >= 0) layout.scrollToPositionWithOffset(restoredPosition, anchorOffset)
    }
    if (bottomAligned && rows.items.isNotEmpty()) {
      // Hold drawing until the alignment has finished.
      if (initialTimelineRevealPending || latestSnapshotAlignmentPending) installTimelineAlignmentGate()
      alignMessagesToLatestOrTop()
    }
    restoreComposerFocus(keepKeyboardFocus, selectionStart)
    // Re-check read state once the adapter and layout see the merged timeline.
    list.post { markVisibleRead() }
  }

  private fun refreshVisibleRows(payload: Any? = null) {
    if (rows.items.isEmpty()) return
    val first = layout.findFirstVisibleItemPosition().coerceAtLeast(0)
    // With no laid-out rows both positions are -1. First becomes 0, last stays -1, and the check
    // below returns.
    val last = layout.findLastVisibleItemPosition().coerceAtMost(rows.items.lastIndex)
    if (last < first) return
    if (payload == null) rows.notifyItemRangeChanged(first, last - first + 1)
    else rows.notifyItemRangeChanged(first, last - first + 1, payload)
  }

  private fun refreshSelectionRows() {
    // The payload lets the adapter do a partial rebind of every row for selection state instead of
    // a full one.
    if (rows.items.isNotEmpty()) rows.notifyItemRangeChanged(0, rows.items.size, selectionPayload)
  }

  // Alignment to the latest (or first) row is retried on each frame until the
  // list is laid out and the target row is visible.
  private var latestAlignmentPending = false
  private var latestAlignmentRevision = 0
  private var initialTimelineRevealPending = false
  private var initialTimelineLoadComplete = false
  private var timelineAlignmentObserver: ViewTreeObserver? = null
  private var timelineAlignmentListener: ViewTreeObserver.OnPreDrawListener? = null

  private fun alignMessagesToLatestOrTop() {
    latestAlignmentPending = true
    // Each request gets a new revision, so posted retries from earlier requests return early.
    val revision = ++latestAlignmentRevision
    list.post { performLatestAlignment(revision) }
  }

  private fun performLatestAlignment(revision: Int) {
    // A cancelled alignment or one superseded by a newer revision stops here.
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
    // Changing stackFromEnd forces a new layout, so the check runs again on the next frame against
    // fresh positions.
    if (layout.stackFromEnd != scrollable) {
      layout.stackFromEnd = scrollable
      list.postOnAnimation { performLatestAlignment(revision) }
      return
    }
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
      // Scroll once and check again next frame, until the target row is visible.
      layout.scrollToPosition(if (scrollable) rows.items.lastIndex else 0)
      list.postOnAnimation { performLatestAlignment(revision) }
    }
  }

  private fun cancelLatestAlignment() {
    latestAlignmentPending = false
    latestAlignmentRevision += 1
    removeTimelineAlignmentGateIfReady()
  }

  private fun installTimelineAlignmentGate() {
    // At most one pre-draw gate is installed at a time.
    if (timelineAlignmentListener != null) return
    val observer = list.viewTreeObserver
    if (!observer.isAlive) return
    val listener = object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        // Advance a pending alignment before the frame is drawn and skip the
        // frame until it is done.
        if (latestAlignmentPending) performLatestAlignment(latestAlignmentRevision)
        val ready = !latestAlignmentPending &&
          (!initialTimelineRevealPending || initialTimelineLoadComplete)
        if (ready) removeTimelineAlignmentGate()
        // Returning false cancels this frame's draw, so no half-aligned timeline is shown.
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

  private fun removeTimelineAlignmentGate() {
    val observer = timelineAlignmentObserver
    val listener = timelineAlignmentListener
    timelineAlignmentObserver = null
    timelineAlignmentListener = null
    // The stored observer may no longer be alive; removing from a dead observer throws.
    if (observer != null && listener != null && observer.isAlive) {
      observer.removeOnPreDrawListener(listener)
    }
  }

  // Hide the timeline until its first load is complete and aligned; alpha
  // leaves the layout unchanged.
  private fun beginInitialTimelinePresentation() {
    initialTimelineRevealPending = true
    initialTimelineLoadComplete = false
    // Alpha hides the list without changing its size, so the alignment still sees real geometry.
    list.alpha = 0f
    list.isEnabled = false
    installTimelineAlignmentGate()
  }

  // Marks the first load done: an empty timeline is revealed at once, otherwise
  // it is revealed once the alignment finishes.
  private fun completeInitialTimelineLoad() {
    if (!initialTimelineRevealPending) return
    initialTimelineLoadComplete = true
    if (rows.items.isEmpty()) {
      revealInitialTimelineIfReady()
      return
    }
    // Alignment starts here only if none is already running; the reveal waits for it.
    if (!latestAlignmentPending) alignMessagesToLatestOrTop()
  }

  private fun revealInitialTimelineIfReady() {
    // Reveal needs the first load finished and no alignment pending.
    if (!initialTimelineRevealPending || !initialTimelineLoadComplete || latestAlignmentPending) return
    initialTimelineRevealPending = false
    list.alpha = 1f
    list.isEnabled = true
    removeTimelineAlignmentGateIfReady()
  }

  private fun cancelInitialTimelinePresentation() {
    initialTimelineRevealPending = false
    initialTimelineLoadComplete = false
    list.alpha = 1f
    list.isEnabled = true
    removeTimelineAlignmentGate()
  }

  private var refreshing = false
  private var refreshAgain = false
  private fun refreshVisible() {
    // A request that arrives mid-refresh is folded into a single rerun after the current one
    // merges.
    if (refreshing) {
      refreshAgain = true
      return
    }
    if (rows.items.isEmpty()) return
    refreshing = true; val generation = this.generation; val currentHistoryRevision = historyRevision
    // Rows with a pending media upload are skipped.
    val persistedIds = rows.items.map { it.clientMessageId }.toSet() - pendingMediaUploads.keys
    if (persistedIds.isEmpty()) { refreshing = false; return }
    // Load the rows in batches of 2000 ids and merge once every batch is back.
    val batches = persistedIds.toList().chunked(2000)
    val refreshed = ArrayList<PelroNixMessage>(persistedIds.size)
    fun refreshNext(index: Int) {
      // All batches are back, so the refreshed rows replace exactly the ids that were requested.
      if (index == batches.size) {
        val bottom = nearBottom()
        refreshing = false
        merge(refreshed, bottom = bottom, replacingIds = persistedIds)
        if (refreshAgain) { refreshAgain = false; refreshVisible() }
        return
      }
      sdk.messageManager.getMany(batches[index]) { sourceLoad, error ->
        if (!valid(generation) || historyRevision != currentHistoryRevision) return@getMany
        if (error != null) { refreshing = false; showError(error); return@getMany }
        refreshed += sourceLoad.orEmpty()
        refreshNext(index + 1)
      }
    }
    refreshNext(0)
  }

  private fun refreshConversation() {
    val generation = this.generation
    sdk.conversationManager.list { conversations, error ->
      if (!valid(generation) || conversations == null) return@list
      // Ignore a refresh that still shows a locally dissolved group as active.
      val next = conversations.firstOrNull { it.conversationId == conversation.conversationId }
        ?.takeIf {
          // A conversation still reported active for the group dissolved locally is ignored; any
          // other state is accepted.
          locallyDissolvedGroupId != it.groupId || it.lifecycleState != "active"
        }
        ?: return@list
      // Once the list reports the group as no longer active, the local override is no longer
      // needed.
      if (next.lifecycleState != "active") locallyDissolvedGroupId = null
      val previous = conversation
      val affectsVisibleMessages = pelroNixConversationAffectsMessagePresentation(previous, next)
      conversation = next
      // A missing or zero groupAtType clears the pending mention-read request.
      if ((next.integer("groupAtType") ?: 0L) == 0L) requestedMentionRead = null
      renderConversation()
      if (affectsVisibleMessages) refreshVisibleRows()
      markVisibleRead()
    }
  }

}
