package com.pelronix.uikit

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUser
import java.util.UUID
import org.json.JSONObject

class PelroNixChatView : PelroNixBoundView {
    private var pagePresenter: PelroNixPagePresenter? = null
    private lateinit var conversation: PelroNixConversation
    internal lateinit var theme: PelroNixTheme
    private lateinit var list: RecyclerView
    private lateinit var rows: MessageAdapter
    private var requestedRead = 0L
    private lateinit var newIncomingIds: LinkedHashSet<String>
    private lateinit var pendingOwnMessageScrolls: MutableSet<String>
    private var locatedWindow = false
    private lateinit var input: EditText
    private lateinit var send: Button
    private lateinit var sendContainer: FrameLayout
    private lateinit var attach: Button
    private lateinit var attachmentPanel: LinearLayout
    private lateinit var emojiPanel: PelroNixEmojiPanel
    private lateinit var composer: LinearLayout
    private var replyingTo: PelroNixMessage? = null
    private var selecting = false
    private var voiceMode = false
    private var sending = false
    private var detailPage: PelroNixPagePresentation? = null
    private var currentGroup: PelroNixGroup? = null
    private var groupComposerMuted = false
    private var groupMuteNoticeOverride: Boolean? = null
    private var mentionLoading = false
    private var insertingMention = false
    private var composerFocusRevision = 0
    private var memberRevision = 0
    private lateinit var memberProfiles: Map<String, PelroNixUser>
    private lateinit var currentUserAvatar: String
    private var locallyDissolvedGroupId: String? = null
    private var requestedMentionRead: Long? = null
    private lateinit var groupMuteExpiry: Runnable
    private fun groupWasDisbanded() {
        val groupId = conversation.groupId ?: return
        locallyDissolvedGroupId = groupId
        // The conversation is rebuilt with a dissolved lifecycle state instead of waiting for the
        // server, so the view reflects the disbanded group at once.
        conversation = PelroNixConversation.fromJson(JSONObject(conversation.json).put("groupLifecycle", JSONObject().put("state", "dissolved")).toString())
        // Bumping the revision makes any member or group callbacks still in flight from
        // refreshMemberProfiles drop their results, so stale data cannot refill the cleared
        // caches.
        memberRevision += 1
        memberProfiles = emptyMap()
        currentGroup = null
        groupComposerMuted = false
        groupMuteNoticeOverride = null
        // The mute expiry is cancelled because there is no group left whose mute could end.
        removeCallbacks(groupMuteExpiry); renderConversation()
    }

    private fun applyGroupMuteNotice(content: String): Boolean {
        val operation = pelroNixGroupOperationType(content)
        // Operation 9 turns the group mute on and 10 turns it off. Any other operation is not
        // handled here.
        if (operation != 9 &&
            operation != 10
        ) return false
        val operationGroupId = pelroNixGroupOperationGroupId(content)
        val activeGroupId = conversation.groupId ?: conversation.targetId
        // A notice without a group id applies to the active conversation. A notice for another
        // group is ignored.
        if (operationGroupId != null && operationGroupId != activeGroupId) return false

        val muted = operation == 9
        groupMuteNoticeOverride = muted
        // Owners and administrators are not affected by the group mute.
        // Keep this system notice as an immediate status source until the
        // server directory/member caches have a newer status.
        if (currentGroupRole() != 0) return true
        val changed = groupComposerMuted != muted
        groupComposerMuted = muted
        if (changed) renderConversation()
        return true
    }

    private fun refreshMemberProfiles() {
        if (!conversation.isGroup) return
        val generation = generation
        // Both requests below share this one revision. A later refresh or a disband makes both
        // callbacks ignore their results, whichever finishes first.
        val revision = ++memberRevision
        val groupId = conversation.groupId ?: conversation.targetId ?: return
        sdk.groups.members(groupId) { users, error ->
            if (!valid(generation) || revision != memberRevision) return@members
            if (error == null) {
                memberProfiles = (users ?: emptyList()).associateBy { it.userId }
                refreshGroupComposerMute(forceRender = true)
                refreshVisibleRows()
            }
        }
        sdk.groups.get(groupId) { group, error ->
            if (!valid(generation) || revision != memberRevision) return@get
            if (error == null && group != null) {
                currentGroup = group
                refreshGroupComposerMute(forceRender = true)
            }
        }
    }

    private fun currentGroupRole(): Int? {
        val group = currentGroup
        val member = memberProfiles[currentUserId]
        val owner = group?.let { directoryString(it, "groupOwnerUserUid", "ownerUserId") }.orEmpty()
        val role = member?.integer("memberRole") ?: group?.integer("memberRole")
        return when {
            // An owner match counts as role 2, whatever memberRole says.
            owner.isNotEmpty() && owner == currentUserId -> 2
            // Roles outside 0..2 are treated as unknown. The member profile's role takes
            // precedence over the group's.
            role != null && role in 0L..2L -> role.toInt()
            else -> null
        }
    }

    private fun refreshGroupComposerMute(forceRender: Boolean = false) {
        removeCallbacks(groupMuteExpiry)
        val group = currentGroup
        val self = memberProfiles[currentUserId]
        val role = currentGroupRole()
        val memberMutedUntil = self?.let { groupMemberMuteUntil(it) }
        val serverMuted = group?.directoryFlag("allPersonProhibitMsg") == true
        // The notice override is dropped once the server flag agrees with it. Until then, the
        // notice wins over a possibly stale directory value.
        groupMuteNoticeOverride
            ?.takeIf { it == serverMuted }
            ?.let { groupMuteNoticeOverride = null }
        val allPersonMuted = groupMuteNoticeOverride ?: serverMuted
        // Only role 0 can be muted. An unknown role (null) leaves the composer open.
        val muted = role == 0 &&
            (allPersonMuted || (memberMutedUntil ?: 0L) > System.currentTimeMillis())
        if (memberMutedUntil != null && memberMutedUntil > System.currentTimeMillis()) {
            postDelayed(groupMuteExpiry, (memberMutedUntil - System.currentTimeMillis() + 100).coerceAtLeast(100))
        }
        val changed = groupComposerMuted != muted
        groupComposerMuted = muted
        if (changed || forceRender) renderConversation()
    }

    private fun markVisibleRead() {
        // Reads are reported only when the user can actually see the latest messages.
        if (!accountActive || locatedWindow || !hasWindowFocus() || !nearBottom()) return
        if (newIncomingIds.isNotEmpty()) { newIncomingIds.clear(); updateLatestNotice() }
        val visibleReadSequence = pelroNixVisibleReadSequence(conversation, rows.items) ?: return
        val mentionSequence = conversation.integer("groupAtType") ?: 0L
        val sequence = pelroNixReadRequestSequence(
            visibleReadSequence,
            requestedRead,
            mentionSequence,
            requestedMentionRead
        ) ?: return
        // The boundaries are advanced before the request, so repeated calls while it is pending do
        // not send the same sequence again.
        val previousRead = requestedRead
        val previousMention = requestedMentionRead
        requestedRead = sequence
        // The mention boundary moves only while the conversation carries a mention sequence.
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

    private fun selectMention(start: Int) {
        val groupId = conversation.groupId ?: return
        if (!accountActive || conversation.isReadOnly || mentionLoading ||
            input.text.getOrNull(start) != '@') return
        mentionLoading = true
        val generation = generation
        val originalText = input.text.toString()
        sdk.groups.members(groupId) { users, error ->
            mentionLoading = false
            // If the text changed while members loaded, the '@' index may be stale, so the picker
            // is not shown.
            if (!valid(generation) || conversation.isReadOnly ||
                input.text.toString() != originalText) return@members
            error?.let { showError(it); return@members }
            val availableUsers = (users ?: emptyList()).filter { it.userId != currentUserId }.toMutableList()
            val role = (users ?: emptyList()).firstOrNull { it.userId == currentUserId }?.integer("memberRole")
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
                onSelected = selected@{ chosenUsers ->
                    if (!valid(generation) || conversation.isReadOnly ||
                        input.text.toString() != originalText) return@selected
                    // The flag is reset in finally so a failing edit cannot leave it stuck.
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
                        // Only the single '@' character is replaced by the chosen mention tokens.
                        input.text.replace(start, start + 1, mentionText)
                        input.setSelection(start + mentionText.length)
                    } finally { insertingMention = false }
                    detailPage?.dismiss()
                }
            )
            // Any earlier page is closed so only one detail page is open.
            detailPage?.dismiss()
            detailPage = presentPelroNixDefaultPage(context, "选择提醒的人", page, theme, presenter = pagePresenter)
        }
    }

    private fun sendText() {
        val text = input.text.toString().trim(); if (text.isEmpty()) return
        if (sending || !accountActive || conversation.isReadOnly) return
        val quote = replyingTo
        sendBody(
            "txt",
            JSONObject().put("text", text).toString(),
            mentionExtra(input.text),
            quote?.let(::compactQuoteJson),
            completed = { accepted ->
                if (input.text.toString().trim() == text) input.setText("")
                if (replyingTo?.clientMessageId == quote?.clientMessageId) replyingTo = null
                renderConversation()
            }
        )
    }

    /**
     * Unknown message types fall back to the custom-message feature flag.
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

    private fun sendBody(
        type: String,
        content: String,
        extra: String? = null,
        quoteJson: String? = null,
        accepted: () -> Unit = {},
        completed: (Boolean) -> Unit = {}
    ) {
        // Every early return still calls completed(false), so callers can always finish their own
        // cleanup.
        if (!accountActive || conversation.isReadOnly || groupComposerMuted) {
            if (groupComposerMuted) showToast("当前群聊已禁言")
            completed(false)
            return
        }
        if (!theme.featureEnabled("showComposer") || !theme.featureEnabled(messageFeature(type))) { completed(false); return }
        // Focus and caret are captured before renderConversation, which can change them.
        val shouldRestoreFocus = input.hasFocus() && input.isShown
        val restoreSelection = input.selectionEnd.coerceIn(0, input.length())
        val message = PelroNixMessage(
            conversationId = conversation.conversationId,
            clientMessageId = UUID.randomUUID().toString(),
            content = content,
            createdAt = System.currentTimeMillis(),
            userId = currentUserId,
            recipientId = if (conversation.isGroup) null else conversation.targetId,
            groupId = if (conversation.isGroup) conversation.groupId else null,
            type = type,
            extra = extra,
            quoteMessageJson = quoteJson,
            userAvatarUrl = currentUserAvatar
        )
        prepareOutgoingMessage(message.clientMessageId)
        // While sending is true, sendText refuses further sends.
        sending = true; renderConversation()
        if (shouldRestoreFocus) {
            input.requestFocus()
            input.setSelection(restoreSelection.coerceIn(0, input.length()))
        }
        val generation = generation
        sdk.messageManager.send(message) { sent, error ->
            if (!valid(generation)) return@send
            sending = false
            renderConversation()
            if (error != null) { showError(error); completed(false) } else { accepted(); completed(true) }
            // Once the sent message is listed, it no longer needs a pending scroll.
            if (rows.items.any { it.clientMessageId == message.clientMessageId }
            ) pendingOwnMessageScrolls.remove(message.clientMessageId)
            alignMessagesToLatestOrTop()
            // On success the caret goes to the end of the input. On failure the earlier caret
            // position is restored.
            restoreComposerFocus(shouldRestoreFocus, if (error == null) input.length() else restoreSelection)
        }
    }

    private fun restoreComposerFocus(shouldRestore: Boolean, selection: Int) {
        if (!shouldRestore) return
        // A newer focus change bumps composerFocusRevision and cancels both reclaim attempts.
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
            // The list is made non-focusable so it cannot take focus back from the input.
            list.isFocusable = false
            input.requestFocus()
            input.setSelection(selection.coerceIn(0, input.length()))
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
        // Focus is reclaimed on the next frame and again 80 ms later, in case layout changes after
        // the first attempt move focus away.
        input.post(::reclaim)
        input.postDelayed(::reclaim, 80)
    }

    private fun beginComposerTransition(expandList: Boolean = false) {
        // No transition runs when detached or when system animations are turned off (checked on
        // API 26 and up).
        if (!isAttachedToWindow ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !ValueAnimator.areAnimatorsEnabled())
        ) return
        // Expanding animates the whole view, because the list bounds change too.
        val host: ViewGroup = if (expandList) this else composer
        // Any running transition is ended first so the new one starts from the final layout.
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

}
