package com.pelronix.uikit

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPinnedMessage
import com.pelronix.sdk.PelroNixUser
import java.util.LinkedHashSet
import org.json.JSONArray
import org.json.JSONObject

class PelroNixChatView(
  context: Context,
  internal val theme: PelroNixTheme,
  private val attachmentPicker: PelroNixAttachmentPicker?,
  private val mediaAccess: PelroNixMediaAccess?,
) : PelroNixBoundView(context) {
  private lateinit var conversation: PelroNixConversation
  private var geovisToken = ""
  private lateinit var memberProfiles: Map<String, PelroNixUser>

  private lateinit var list: RecyclerView
  private lateinit var layout: LinearLayoutManager
  private lateinit var rows: MessageAdapter
  private lateinit var title: TextView
  private lateinit var bar: LinearLayout
  private lateinit var conversationActionsButton: Button
  private lateinit var notice: TextView
  private lateinit var groupApplications: TextView
  private lateinit var older: Button
  private lateinit var latest: Button
  private lateinit var reply: TextView
  private lateinit var replyContainer: LinearLayout
  private lateinit var input: EditText
  private lateinit var send: Button
  private lateinit var sendContainer: FrameLayout
  private lateinit var sendProgress: ProgressBar
  private lateinit var attach: Button
  private lateinit var attachmentPanel: LinearLayout
  private lateinit var emojiPanel: PelroNixEmojiPanel
  private lateinit var emoji: Button
  private lateinit var voice: Button
  private lateinit var hold: Button
  private var voiceMode = false
  private var voiceRequest = 0
  private lateinit var composer: LinearLayout
  private lateinit var composerSlot: FrameLayout
  private lateinit var mutedComposer: TextView
  private lateinit var pinnedMessages: List<PelroNixPinnedMessage>
  private lateinit var selectionBar: LinearLayout
  private var selecting = false

  private var topViewBuilder: ((Context, PelroNixConversation) -> View?)? = null
  private var backgroundViewBuilder: ((Context, PelroNixConversation) -> View?)? = null
  private var navigationViewBuilder: ((Context, PelroNixConversation) -> View?)? = null
  private var composerViewBuilder: ((Context, PelroNixConversation) -> View?)? = null
  private lateinit var customBarSlot: FrameLayout
  private lateinit var topSlot: FrameLayout
  private lateinit var backgroundSlot: FrameLayout
  private var customBarView: View? = null
  private var customTopView: View? = null
  private var customBackgroundView: View? = null
  private var customComposerView: View? = null
  private var replyingTo: PelroNixMessage? = null
  private var loading = false
  private var sending = false
  private var loadingOlder = false
  private var hasMore = false
  private var locatedWindow = false
  private var groupComposerMuted = false
  private var uploadTag: String? = null
  private var peerTyping = false
  private lateinit var pendingMediaUploads: Map<String, PendingMediaUpload>
  private lateinit var pendingMediaByTag: Map<String, String>
  private lateinit var pendingOwnMessageScrolls: MutableSet<String>
  private lateinit var mediaPresentation: PelroNixMediaPresentation
  private lateinit var newIncomingIds: LinkedHashSet<String>
  private var onPickLocation: (((String) -> Unit) -> Unit)? = null

  private enum class PendingMediaPhase {
    UPLOADING,
    SENDING,
    FAILED,
  }

  override fun onImEvent(event: PelroNixEvent) {
    // These events are followed by a refresh or reload of the rows, so any pending live batch is
    // cancelled first rather than applied on top of the new contents.
    if (listOf("messagesDeleted", "conversationCleared", "mutationsApplied", "connectionState").contains(event.name)) {
      cancelLiveBatch()
    }
    when (event.name) {
      "messageChanged" -> try {
        val message = PelroNixMessage.fromJson(event.json)
        if (message.conversationId != conversation.conversationId) return
        // The scroll request is one-shot: remove returns true only the first time an update
        // arrives for that client message id.
        val followOwnMessage = pendingOwnMessageScrolls.remove(message.clientMessageId)
        // The view jumps back to the live window before enqueueing, so the sender's own message
        // lands in the rows being followed.
        if (followOwnMessage && locatedWindow) returnToLatestMessages()
        // While viewing an older window, only messages already on screen are updated in place.
        if (!locatedWindow) {
          // Revoked messages and the sender's own followed message skip batching so they show at
          // once.
          enqueueLiveMessage(
            message,
            immediate = followOwnMessage || message.status == "revoked",
            follow = followOwnMessage,
          )
        } else if (!rows.items.any { it.clientMessageId == message.clientMessageId }) {
          updateLatestNotice()
        } else {
          enqueueLiveMessage(
            message,
            immediate = followOwnMessage || message.status == "revoked",
            follow = followOwnMessage,
          )
        }
        if (pelroNixGroupOperationRequiresRefresh(message.content)) {
          applyGroupMuteNotice(message.content)
          refreshMemberProfiles()
        }
      } catch (e: Exception) {
      }
      "incomingMessage" -> runCatching {
        val message = PelroNixMessage.fromJson(event.json)
        // A new message is counted only when the user can't see it arrive: an older window is
        // shown or the list is scrolled up. Own messages and cmd./sig. types are excluded.
        if (message.conversationId == conversation.conversationId && message.senderId != currentUserId &&
          message.status == "sent" && !message.contentType.startsWith("cmd.") &&
          !message.contentType.startsWith("sig.") && (locatedWindow || !nearBottom())
        ) {
          // The set keys on client message id, so repeated events for one message count once.
          newIncomingIds += message.clientMessageId
          updateLatestNotice()
        }
      }
      "controlSignal" -> {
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
        val values = runCatching { JSONArray(event.json) }.getOrNull()
        // Pins are reloaded unless every change for this conversation was an UNPIN removed locally.
        var reloadPinned = values == null
        values?.let { array -> repeat(array.length()) { index ->
          val payload = array.optJSONObject(index) ?: return@repeat
          if (payload.optString("conversationId") != conversation.conversationId) return@repeat
          if (payload.optString("eventType") == "UNPIN") {
            // Falls back to sourceClientMessageId when sourceClientMsgId is absent.
            val clientMessageId = payload.optString(
              "sourceClientMsgId",
              payload.optString("sourceClientMessageId"),
            )
            // An UNPIN with a blank id cannot be removed locally and falls through to a full
            // reload.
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
        if (JSONObject(event.json).optString("state") == "connected") {
          // Pins reload on every connect. Only the history reload is skipped while an older window
          // is shown.
          if (!locatedWindow) loadHistory(false); loadPinnedMessages()
        }
      } catch (e: Exception) {
      }
      "uploadProgress" -> try {
        val payload = JSONObject(event.json)
        val tag = payload.optString("clientTag")
        val id = pendingMediaByTag[tag] ?: return
        val pending = pendingMediaUploads[id] ?: return
        // Progress for an older tag or a row no longer uploading is ignored, so a retried upload
        // cannot receive stale percentages.
        if (pending.tag != tag || pending.phase != PendingMediaPhase.UPLOADING) return
        val total = payload.optLong("total")
        val sent = payload.optLong("sent")
        // For example, sent 512 of total 2048 gives 25. A total of 0 or less gives 0, and sent
        // above total is clamped to 100.
        val next = if (total > 0) ((sent.toDouble() / total) * 100).toInt().coerceIn(0, 100) else 0
        // Unchanged percentages are dropped to avoid touching the row for every progress tick.
        if (pending.progress == next) return
        pending.progress = next
        val index = rows.items.indexOfFirst { it.clientMessageId == id }
        // A row off screen has no view holder. Its value stays in pending.progress only.
        if (index >= 0) {
          (list.findViewHolderForAdapterPosition(index) as? MessageRow)
            ?.setUploadProgress(next / 100.0)
        }
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Async results carry the generation they started with and are discarded once it changes, the
   * account goes inactive or the view detaches.
   */
  private fun valid(token: Int) = generation == token && accountActive && isAttachedToWindow

  private fun updateLatestNotice() {
    latest.visibility = if (locatedWindow || newIncomingIds.isNotEmpty()) VISIBLE else GONE
    latest.text = if (newIncomingIds.isEmpty()) "返回最新消息" else "${newIncomingIds.size} 条新消息"
  }

  private fun nearBottom() = rows.items.isEmpty() ||
    layout.findLastVisibleItemPosition() >= rows.items.lastIndex - 1

  private fun installCustomization(
    builder: ((Context, PelroNixConversation) -> View?)?,
    slot: FrameLayout,
    current: View?,
    visibleWhenEmpty: Boolean = false,
  ): View? {
    current?.let(slot::removeView)
    // The builder runs before the slot is cleared, so a builder may return the same view instance.
    val view = builder?.invoke(context, conversation)
    slot.removeAllViews()
    if (view == null) {
      // The composer slot passes true so it stays visible and can host the default composer.
      slot.visibility = if (visibleWhenEmpty) VISIBLE else GONE; return null
    }
    slot.addView(view, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
    slot.visibility = VISIBLE
    return view
  }

  private fun renderCustomizations() {
    customBarView = installCustomization(navigationViewBuilder, customBarSlot, customBarView)
    bar.visibility = if (customBarView == null) VISIBLE else GONE
    customTopView = installCustomization(topViewBuilder, topSlot, customTopView)
    customBackgroundView?.let(backgroundSlot::removeView)
    customBackgroundView = backgroundViewBuilder?.invoke(context, conversation)
    backgroundSlot.removeAllViews()
    customBackgroundView?.let {
      backgroundSlot.addView(it, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
      ))
    }
    composerViewBuilder?.let { builder ->
      customComposerView = installCustomization(builder, composerSlot, customComposerView, true)
      // installCustomization cleared the slot, which detaches the default composer. It is re-added
      // when the builder returns null.
      if (customComposerView == null && composer.parent == null) {
        composerSlot.addView(composer, FrameLayout.LayoutParams(-1, -2))
      }
    } ?: run {
      // Without a builder, the default composer is restored only if a custom view replaced it or
      // it sits elsewhere.
      if (customComposerView != null || composer.parent !== composerSlot) {
        composerSlot.removeAllViews(); customComposerView = null
        composerSlot.addView(composer, FrameLayout.LayoutParams(-1, -2))
      }
      composerSlot.visibility = VISIBLE
    }
  }

  fun refreshCustomizations() { if (isAttachedToWindow) renderCustomizations() }

  private fun renderConversation() {
    renderTitle()
    renderNavigation()
    conversationActionsButton.visibility = if (conversation.isReadOnly) GONE else VISIBLE
    notice.text = conversation.lifecycleText
    notice.visibility = if (conversation.isReadOnly) VISIBLE else GONE
    val applications = conversation.integer("applyGroup") ?: 0L
    groupApplications.text = theme.string("$applications 条入群申请待处理  ›")
    groupApplications.visibility = if (conversation.isGroup && !conversation.isReadOnly && applications > 0 &&
      (currentGroupRole() ?: 0) > 0
    ) VISIBLE else GONE
    // Read-only conversations show no pins.
    if (conversation.isReadOnly && pinnedMessages.isNotEmpty()) replacePinnedMessages(emptyList())
    renderCustomizations()
    composerSlot.visibility = if (!conversation.isReadOnly && !selecting) VISIBLE else GONE
    // Runs after renderCustomizations, so the muted banner replaces whatever composer was
    // installed.
    if (groupComposerMuted && !conversation.isReadOnly && !selecting) {
      composerSlot.removeAllViews()
      composerSlot.addView(mutedComposer, FrameLayout.LayoutParams(-1, -2))
      mutedComposer.visibility = VISIBLE
    }
    // The default composer is hidden whenever the slot is hidden or occupied by a custom view.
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
      reply.text = SpannableString("$name\n${preview(message)}")
        .apply { setSpan(
          ForegroundColorSpan(theme.primary), 0, name.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        ) }
    }
    updateLatestNotice()
    renderComposerActions()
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
    // True only when the spinner's visibility disagrees with the sending state, so the fade runs
    // on state changes alone.
    val transition = sendProgress.visibility == VISIBLE != sending
    // areAnimatorsEnabled exists only from API 26. Older releases are treated as having animations
    // on.
    if (transition && isAttachedToWindow && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        ValueAnimator.areAnimatorsEnabled())
    ) {
      // Settles any fade still running before starting the next, so quick toggles don't stack
      // transitions.
      TransitionManager.endTransitions(sendContainer)
      TransitionManager.beginDelayedTransition(
        sendContainer, Fade().addTarget(sendProgress).setDuration(160),
      )
    }
    sendProgress.visibility = if (sending) VISIBLE else GONE
    attach.isEnabled = accountActive && !groupComposerMuted && uploadTag == null &&
      (attachmentPicker != null || mediaAccess != null || onPickLocation != null ||
        geovisToken.isNotBlank())
    if (conversation.isReadOnly || groupComposerMuted || selecting || !accountActive) {
      // Incrementing voiceRequest invalidates any voice request still in flight.
      stopTyping(); voiceRequest++; mediaPresentation.close()
    }
    older.visibility = if (loadingOlder) VISIBLE else GONE; older.isEnabled = accountActive && !loading && hasMore
  }

  private fun renderTitle() {
    title.text = when {
      theme.featureVisible("showTyping") && peerTyping && !conversation.isGroup -> "对方正在输入…"
      else -> conversation.name?.takeIf { it.isNotBlank() } ?: conversation.groupId ?: conversation.targetId
    }
  }

  private fun syncTyping() {
    // Typing is reported only for one-to-one chats with a target, a focused non-blank input, and
    // text mode outside selection.
    if (!accountActive || conversation.isGroup || conversation.targetId.isBlank() || !input.hasFocus() || input.text.toString().trim().isEmpty() || voiceMode || selecting) return
    // If sending typing is disabled, an already-started typing state is stopped instead.
    if (theme.featureEnabled("sendTyping")) sdk.typing.start(conversation.conversationId, conversation.targetId) else stopTyping()
  }
}
