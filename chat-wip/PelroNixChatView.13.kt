package com.pelronix.uikit

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

public class PelroNixChatView : PelroNixBoundView {
    private var conversation: PelroNixConversation

    private val theme: PelroNixTheme

    private val onBack: (() -> Unit)?

    private val currentUserAvatar: String?

    private val currentUserName: String

    private var geovisToken: String? = null

    private var memberProfiles: Map<String, PelroNixUser>? = null

    private var media: PelroNixMediaLoader? = null

    private val list: RecyclerView

    private val layout: LinearLayoutManager

    private val rows: MessageAdapter

    private var cursor: String? = null

    private var hasMore: Boolean = false

    private var loading: Boolean = false

    private var refreshing: Boolean = false

    private var refreshAgain: Boolean = false

    private var loadingOlder: Boolean = false

    private var locatedWindow: Boolean = false

    private var highlightedId: String? = null

    private var historyRevision: Int = 0

    private val navigationButton: Button

    private val older: Button

    private val latest: Button

    private var selecting: Boolean = false

    private val selectedIds: LinkedHashSet<String>

    private var pendingLocation: Pair<String, Long>? = null

    private var searchDialog: PelroNixPagePresentation? = null

    private var forwardDialog: PelroNixPagePresentation? = null

    private var pinnedDialog: PelroNixPinnedMessageDialog? = null

    private var onOpenProfile: ((PelroNixUser) -> Unit)? = null

    private var onOpenGroupProfile: ((PelroNixUser) -> Unit)? = null

    private var pagePresenter: PelroNixPagePresenter? = null

    private var latestSnapshotAlignmentPending: Boolean = false

    private fun renderNavigation() {
        navigationButton.apply {
            // The button shows while selecting even when no onBack is given, because it then acts
            // as cancel.
            visibility = if (selecting || onBack != null) View.VISIBLE else View.GONE
            if (selecting) {
                text = theme.string("取消")
                contentDescription = theme.string("取消")
                setTextColor(theme.primary)
                label(navigationButton, 15f, theme.primary)
                setPadding(dp(this@PelroNixChatView, 8), dp(this@PelroNixChatView, 8), dp(this@PelroNixChatView, 8), dp(this@PelroNixChatView, 8))
                background = this@PelroNixChatView.shape(Color.TRANSPARENT, 8f)
                foreground = null
            } else {
                navigationButton.defaultIcon("back", "返回", theme)
            }
        }
    }

    private fun cancelSelection() {
        // Selection state is reset before rendering, so the conversation and rows redraw without
        // checkmarks.
        selecting = false
        selectedIds.clear()
        renderConversation()
        refreshSelectionRows()
    }

    private fun forwardSelection(merged: Boolean) {
        // The selection is filtered from the loaded rows, so the messages keep list order.
        // Selected ids without a loaded row are left out.
        val messages = rows.items.filter { selectedIds.contains(it.clientMessageId) }
        if (messages.isEmpty()) {
            showToast("请先选择消息")
            return
        }
        // The whole forward is refused if any message cannot be forwarded. Nothing is sent
        // partially.
        if (messages.any { !canForward(it) }) {
            showToast("所选消息包含不能转发的内容，请取消勾选后重试")
            return
        }
        openForward(messages, merged)
    }

    private fun deleteSelection() {
        // The ids are copied before the dialog opens, so the deletion covers what was selected at
        // that moment.
        val selected = selectedIds.toList()
        if (selected.isEmpty()) {
            showToast("请先选择消息")
            return
        }
        // The generation is checked again at confirm time and in the callback, so a dialog or
        // reply outliving a rebind does nothing.
        val snapshot = generation
        AlertDialog.Builder(context)
            .setMessage("删除当前账号选中的 ${selected.size} 条消息？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                if (!valid(snapshot)) return@setPositiveButton
                sdk.messageManager.deleteForCurrentUser(conversation.conversationId, selected) { _, error ->
                    if (!valid(snapshot)) return@deleteForCurrentUser
                    error?.let { showError(it); return@deleteForCurrentUser }
                    // Deleted messages are also removed from the pinned list so they no longer
                    // show as pinned.
                    selected.forEach { removePinnedMessage(it) }
                    cancelSelection()
                    refreshVisible()
                }
            }
            .show()
    }

    private fun openForward(messages: List<PelroNixMessage>, merged: Boolean) {
        // Merged and single forwarding are switched on separately by theme features.
        if (!theme.featureEnabled(if (merged) "forwardMerged" else "forwardSingle")) return
        if (!accountActive) return
        // Only one forward or pinned page is kept open at a time.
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
            pagePresenter = pagePresenter
        )
    }

    private fun openForwardDetail(message: PelroNixMessage, depth: Int = 0) {
        if (!accountActive) return
        // Forward records can nest, so depth is capped at eight levels of opening.
        if (depth >= 8) {
            showToast("嵌套聊天记录过深")
            return
        }
        forwardDialog?.dismiss()
        forwardDialog = null
        val record = pelroNixDecodeForwardRecord(message)
        if (record == null) {
            showToast("聊天记录无法读取")
            return
        }
        val snapshot = generation
        sdk.conversationManager.list { conversations, _ ->
            if (!valid(snapshot)) return@list
            // The current conversation is added in case the list leaves it out. distinctBy keeps
            // the first copy, so the listed entry wins over this view's copy.
            val inheritedConversations = (conversations.orEmpty() + conversation)
                .distinctBy { it.conversationId }
            val resolved = resolvingUsers(
                record,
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
                pagePresenter = pagePresenter
            )
        }
    }

    fun locateMessage(clientMessageId: String, sequence: Long) {
        // A sequence of zero or less means the message has no synced position, so there is no
        // history to load around it.
        if (sequence <= 0) {
            showToast("这条消息尚未同步，无法定位历史")
            return
        }
        // Cancels latest-message alignment and the initial presentation so neither scrolls the
        // list away from the message being located.
        latestSnapshotAlignmentPending = false
        cancelLatestAlignment()
        cancelInitialTimelinePresentation()
        // The pending location is stored before the attach and account check, so it still names
        // the target when this returns early.
        pendingLocation = clientMessageId to sequence
        if (!accountActive || !isAttachedToWindow) return
        // The window, highlight and loaded ids are captured first so a failed or empty load can
        // put the previous state back.
        val previousWindow = locatedWindow
        val previousHighlight = highlightedId
        val previousIds = rows.items.map { it.clientMessageId }.toSet()
        val snapshot = generation
        // Each call takes a new revision, so a slower loadAround answer from an earlier locate is
        // dropped once a newer locate has started.
        val revision = ++historyRevision
        loading = true
        loadingOlder = false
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
                pendingLocation = null
                highlightedId = clientMessageId
                merge(located, false, previousIds)
                val oldestSequence = rows.items.mapNotNull { it.sequence }.minOrNull()
                // The next older page is anchored on the oldest loaded sequence and excludes that
                // anchor. For example, if the oldest is 120, loading continues from 119.
                cursor = oldestSequence
                    ?.let {
                        JSONObject()
                            .put("anchorSequence", it)
                            .put("direction", "older")
                            .put("includeAnchor", false)
                            .toString()
                    }
                // More history exists only while the oldest loaded sequence is above the
                // conversation's minSeq. For example, oldest 120 with minSeq 1 gives true, and
                // oldest 1 gives false.
                hasMore = oldestSequence != null && oldestSequence > conversation.minSeq
                // The target can still be missing after the merge, so the message shown depends on
                // the index found here.
                val index = rows.items.indexOfFirst { it.clientMessageId == clientMessageId }
                if (index >= 0) {
                    // The offset places the located row about a third of the way down the list
                    // instead of at the top edge.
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

    private fun locateQuote(message: PelroNixMessage) {
        // Malformed quote JSON becomes an empty id. A missing clientMessageId also comes back
        // empty from optString, so both end up at the blank check.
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
        sdk.messageManager.get(targetId) { target, error ->
            if (!valid(snapshot)) return@get
            val targetSequence = target?.sequence
            if (error != null) {
                showError(error)
                return@get
            }
            // A null target also fails this check, because null never equals the current
            // conversation id.
            if (target?.conversationId != conversation.conversationId || targetSequence == null) {
                showToast("引用消息尚未缓存或已删除")
                return@get
            }
            locateMessage(target.clientMessageId, targetSequence)
        }
    }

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
            // Messages still waiting to send have no sequence and cannot be located in history.
            message.sequence?.let { locateMessage(message.clientMessageId, it) }
                ?: showToast("待发消息可在最新消息中查看")
        }
        searchView.conversation = conversation
        val presentation = presentPelroNixDefaultPage(
            context,
            "搜索聊天记录",
            searchView,
            theme,
            pagePresenter = pagePresenter
        )
        searchDialog = presentation
        // The listener clears the field only when it still holds this presentation, so closing an
        // older search does not drop a newer one.
        presentation.setOnDismissListener {
            if (searchDialog === presentation) searchDialog = null
        }
    }

    /**
     * Passes null for every optional dependency and callback.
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
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )

    public constructor(
        context: Context,
        sdk: PelroNixSdk,
        currentUserId: String,
        conversation: PelroNixConversation,
        theme: PelroNixTheme
    ) : this(context, sdk, currentUserId, conversation, theme, null, null)

    public constructor(
        context: Context,
        sdk: PelroNixSdk,
        currentUserId: String,
        conversation: PelroNixConversation,
        theme: PelroNixTheme,
        attachmentPicker: PelroNixAttachmentPicker?
    ) : this(context, sdk, currentUserId, conversation, theme, attachmentPicker, null)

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

}
