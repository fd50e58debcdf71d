package com.pelronix.uikit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.PopupWindow
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

class PelroNixChatView : PelroNixBoundView {
    private var actionMenu: PopupWindow? = null
    private var currentGroup: PelroNixGroup? = null
    private var detailPage: PelroNixPagePresentation? = null
    private var memberRevision = 0
    private var messageActionsBuilder: PelroNixMessageActionsBuilder? = null
    private var onCollectMessage: ((PelroNixMessage) -> Unit)? = null
    private var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    private var onOpenGroupProfile: ((PelroNixUser) -> Unit)? = null
    private var onOpenProfile: ((PelroNixUser) -> Unit)? = null
    private var onOpenUserConversation: ((PelroNixUser) -> Unit)? = null
    private var onReportMessage: ((PelroNixMessage) -> Unit)? = null
    private var pagePresenter: PelroNixPagePresenter? = null
    private var pinnedDialog: PelroNixPinnedMessageDialog? = null
    private var replyingTo: PelroNixMessage? = null
    private var selecting = false
    private var conversation: PelroNixConversation
    internal val theme: PelroNixTheme
    private var memberProfiles: Map<String, PelroNixUser>
    private val rows: MessageAdapter
    private val selectionPayload: Any
    private val input: EditText
    private val selectionButtons: List<Button>
    private val selectedIds: LinkedHashSet<String>
    private val pendingMediaUploads: Map<String, PendingMediaUpload>

    private enum class PendingMediaPhase {
        UPLOADING,
        SENDING,
        FAILED,
    }

    private fun openProfile(user: PelroNixUser) {
        // Any pinned dialog is closed even when the host callback handles the profile.
        pinnedDialog?.dismiss()
        onOpenProfile?.let {
            it(user)
            return
        }
        // Snapshot of generation; the profile callback acts only while valid(token) still holds,
        // so a tap on a page left over from an older generation does nothing.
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
        // Any open detail page is replaced, so at most one is tracked.
        detailPage?.dismiss()
        detailPage = presentPelroNixDefaultPage(context, "好友资料", profileView, theme, presenter = pagePresenter)
    }

    private fun openGroupProfile(user: PelroNixUser) {
        pinnedDialog?.dismiss()
        onOpenGroupProfile?.let {
            it(user)
            return
        }
        // Without a group-profile handler, this falls back to the contact profile.
        openProfile(user)
    }

    private fun openGroupApplicationProfile(user: PelroNixUser) {
        onOpenGroupApplicationProfile?.let {
            it(user)
            return
        }
        openProfile(user)
    }

    fun ownershipTransferred(newOwnerId: String) {
        // Blank or whitespace-only ids return before any state changes, so memberRevision is not
        // bumped.
        val normalizedOwnerId = newOwnerId.trim()
        if (normalizedOwnerId.isEmpty()) {
            return
        }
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
                                // Checked before currentUserId, so if the current user is the new
                                // owner they get role 2. Other members keep their role, and a
                                // missing role becomes 0.
                                userId == normalizedOwnerId -> 2L
                                userId == currentUserId -> 0L
                                else -> profile.integer("memberRole") ?: 0L
                            },
                        )
                        .toString(),
                )
            }
        // Local state is rewritten first so the composer reflects the new roles immediately. The
        // server refresh then reloads profiles only if the account is still active and the view is
        // attached.
        refreshGroupComposerMute(forceRender = true)
        sdk.conversationManager.refresh { _, _ ->
            if (accountActive && isAttachedToWindow) {
                refreshMemberProfiles()
            }
        }
    }

    private fun showMessageActions(
        message: PelroNixMessage,
        anchor: View,
        allowMultiSelect: Boolean = true,
        authoritativeLifecycle: Boolean = true,
        fromPinnedDialog: Boolean = false,
    ) {
        // Content that is not JSON gives null, which makes the message count as neither temporary
        // nor local media.
        val mediaJson = runCatching { JSONObject(message.content) }.getOrNull()
        val temporaryAgentMessage =
            message.contentType == "x.mixin.agent" &&
                mediaJson != null &&
                mediaJson.optBoolean("temporary")
        // Temporary agent messages get no menu at all, not even host-supplied custom actions.
        if (temporaryAgentMessage) {
            return
        }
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
        // Local media that is still sending gets no menu, and in selection mode is not toggled
        // either, because this return comes before the selection check.
        if (localMedia && message.status == "sending") {
            return
        }
        // In selection mode a tap toggles the message instead of opening a menu.
        if (selecting) {
            toggleSelection(message)
            return
        }
        // Only one action menu is open at a time.
        actionMenu?.dismiss()
        val menu = PopupMenu(context, anchor)
        // Every menu action and every SDK completion below checks valid(token) against this
        // snapshot, so a menu or reply that outlives its generation has no effect.
        val token = generation
        val customActions = messageActionsBuilder?.build(message)
        // With replaceDefault, only the custom actions are shown. If that list is null or empty,
        // no popup appears.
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
        if (theme.featureEnabled("forwardSingle") && canDirectForward(message)) {
            menu.addActionItem(this, "转发").setOnMenuItemClickListener {
                if (valid(token)) {
                    openForward(listOf(message), false)
                }
                true
            }
        }
        // Only these types can be collected into favourites.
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
        // Pinning must be both visible and enabled in the theme.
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
                                // A deleted message is also dropped from the pinned list, but only
                                // when the SDK reports success.
                                removePinnedMessage(message.clientMessageId)
                            }
                        }
                    }
                }
                true
            }
        }
        // Delete-for-all is limited to the user's own messages that reached "sent" or "read", and
        // only when authoritativeLifecycle is set.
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
                                // Unlike the single-side delete, a successful delete-for-all also
                                // refreshes the visible rows.
                                refreshVisible()
                            }
                        }
                    }
                }
                true
            }
        }
        if (allowMultiSelect && canSelect(message)) {
            menu.addActionItem(this, "多选").setOnMenuItemClickListener {
                if (valid(token)) {
                    // Selection starts with this message. Any pending reply is cancelled and the
                    // keyboard hidden before rerendering.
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
        if (
            theme.featureEnabled("reply") &&
            !localMedia
        ) {
            menu.addActionItem(this, "引用").setOnMenuItemClickListener {
                if (valid(token)) {
                    // A reply started from the pinned dialog closes the dialog before the composer
                    // takes focus.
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
        // Local media can be retried only through a pending upload entry in the FAILED phase. A
        // failed local message without such an entry gets no retry item. Neither retry is offered
        // from the pinned dialog.
        val failedPendingMedia =
            pendingMediaUploads[message.clientMessageId]
                ?.takeIf { it.phase == PendingMediaPhase.FAILED }
        if (!fromPinnedDialog && localMedia && message.status == "failed" && failedPendingMedia != null) {
            menu.addActionItem(this, "重试").setOnMenuItemClickListener {
                if (valid(token)) {
                    retryPendingMediaUpload(message.clientMessageId)
                }
                true
            }
        } else if (!fromPinnedDialog && !localMedia && message.status == "failed") {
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
        // Custom actions that do not replace the defaults are appended after the built-in items.
        customActions?.actions?.forEach { action ->
            menu.addActionItem(this, action.title.toString(), action.iconName).setOnMenuItemClickListener {
                if (valid(token)) {
                    action.onSelected()
                }
                true
            }
        }
        // Nothing is shown when every item was filtered out.
        if (menu.menu.size() == 0) {
            return
        }
        actionMenu = showPelroNixMessageMenu(anchor, menu.menu, theme)
    }

    private fun PopupMenu.addActionItem(
        view: PelroNixChatView,
        title: String,
        iconName: String? = null,
    ): MenuItem {
        // Item ids start at 1 and the order equals the insertion index, so items show in the order
        // they were added; the third item gets id 3 and order 2.
        val item = menu.add(0, menu.size() + 1, menu.size(), view.theme.string(title))
        iconName?.let {
            val resourceId =
                view.context.resources.getIdentifier(
                    it,
                    "drawable",
                    view.context.packageName,
                )
            // getIdentifier returns 0 when no drawable has that name; the item is then left
            // without an icon.
            if (resourceId != 0) {
                item.setIcon(resourceId)
            }
        }
        return item
    }

    private fun toggleSelection(message: PelroNixMessage) {
        if (!canSelect(message)) {
            return
        }
        // add returns false when the id is already selected, so a second tap removes it.
        if (!selectedIds.add(message.clientMessageId)) {
            selectedIds.remove(message.clientMessageId)
        }
        renderSelectionActions()
        val index =
            rows.items.indexOfFirst { row ->
                row.clientMessageId == message.clientMessageId
            }
        // indexOfFirst gives -1 when the message has no row. The payload lets the adapter rebind
        // only the selection state.
        if (index >= 0) {
            rows.notifyItemChanged(index, selectionPayload)
        }
    }

    private fun renderSelectionActions() {
        val enabled = selectedIds.isNotEmpty()
        selectionButtons.forEach { button ->
            button.isEnabled = enabled
            // Buttons are enabled while at least one message is selected and dimmed to 0.38 alpha
            // otherwise.
            button.alpha = if (enabled) 1f else 0.38f
        }
    }

}
