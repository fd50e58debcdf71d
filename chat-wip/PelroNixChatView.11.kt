package com.pelronix.uikit

import android.content.Context
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixPinnedMessage
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

public class PelroNixChatView @JvmOverloads constructor(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    conversation: PelroNixConversation,
    internal val theme: PelroNixTheme,
    private val onBack: (() -> Unit)? = null,
    private val onTerminalGroup: (() -> Unit)? = null,
) : PelroNixBoundView(context, sdk, currentUserId) {
    private var conversation: PelroNixConversation = conversation

    private lateinit var pinnedMessages: List<PelroNixPinnedMessage>
    private lateinit var extensions: List<PelroNixUIKitExtension>
    private lateinit var list: RecyclerView
    private lateinit var title: TextView
    private var pagePresenter: PelroNixPagePresenter? = null
    private var settingsDialog: PelroNixPagePresentation? = null
    private var pinnedDialog: PelroNixPinnedMessageDialog? = null
    private var pinnedDialogAdapter: MessageAdapter? = null
    private var onPickBackground: ((PelroNixConversation) -> Unit)? = null
    private var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    private var groupSettingsConfigurator: ((PelroNixGroupsView) -> Unit)? = null

    fun showPinnedMessages() {
        if (pinnedMessages.isEmpty() || pinnedDialog?.isShowing == true) return
        val cards = RecyclerView(context).apply {
            // stackFromEnd makes the list start from its bottom, next to the newest card.
            layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
            itemAnimator = null
            clipToPadding = false
            setBackgroundColor(theme.background)
        }
        val adapter = MessageAdapter(readOnly = true)
        val resolved = pinnedMessages.map(::resolvePinnedMessage)
        adapter.setItems(resolved.map { it.message })
        // Lifecycle flags are keyed by clientMessageId. If two pinned entries share an id, the
        // later one's flag wins.
        adapter.setAuthoritativeLifecycle(resolved.associate { it.message.clientMessageId to it.authoritative })
        cards.adapter = adapter
        pinnedDialogAdapter = adapter
        lateinit var created: PelroNixPinnedMessageDialog
        created = PelroNixPinnedMessageDialog(context, theme, cards) {
            // Only the dialog still held in pinnedDialog clears the fields, so dismissing an older
            // dialog cannot drop a newer dialog or its adapter. created is lateinit because the
            // callback has to refer to the dialog it is passed to.
            if (pinnedDialog === created) {
                pinnedDialog = null
                pinnedDialogAdapter = null
            }
        }
        pinnedDialog = created
        created.setEmpty(pinnedMessages.isEmpty())
        created.show()
    }

    private fun openGroupApplications() {
        // A missing applyGroup value counts as 0, and so does a null role on the next line. Either
        // one stops the page from opening.
        if (!accountActive || !conversation.isGroup || (conversation.integer("applyGroup") ?: 0L) <= 0L) return
        if ((currentGroupRole() ?: 0) <= 0) return
        val groupId = conversation.groupId ?: return
        val group = PelroNixGroup.fromJson(
            JSONObject()
                .put("groupId", groupId)
                .put("groupName", conversation.name ?: "")
                .put("groupAvatar", conversation.avatar ?: "")
                .toString(),
        )
        settingsDialog?.dismiss()
        // The generation is captured here. The dismiss-time refresh is skipped if the view was
        // rebound while the page was open.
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
            onOwnershipTransferred = {
                settingsDialog?.dismiss()
                showConversationActions()
            }
            groupSettingsConfigurator?.invoke(this)
            // Whatever handler groupSettingsConfigurator installed runs first. Then the page
            // closes, and onBack is used when onTerminalGroup is null.
            val disbanded = onGroupDisbanded
            onGroupDisbanded = {
                disbanded?.invoke()
                page.dismiss()
                (onTerminalGroup ?: onBack)?.invoke()
            }
            showApplications(group)
        }
        page = presentPelroNixRawPage(context, applications, theme, pagePresenter)
        page.setOnDismissListener {
            // Another page may have replaced this one in settingsDialog by the time it is
            // dismissed. Only this page's own entry is cleared.
            if (settingsDialog === page) settingsDialog = null
            if (valid(operationGeneration)) sdk.conversationManager.refresh { _, _ -> }
        }
        page.setOnBackHandler { applications.back() }
        settingsDialog = page
    }

    private fun showConversationActions(includeExtensions: Boolean = true) {
        // Read-only groups get neither the action menu nor the settings page.
        if (!accountActive || (conversation.isGroup && conversation.isReadOnly)) return
        val actions = if (includeExtensions) {
            extensions.flatMap { it.buildChatActions(context, conversation, theme) }
                .filter { action -> action.featureId?.let(theme::featureVisible) ?: true }
        } else {
            emptyList()
        }
        if (actions.isNotEmpty()) {
            PopupMenu(context, title).apply {
                actions.forEach { action ->
                    menu.add(action.title).setOnMenuItemClickListener {
                        // The generation and featureEnabled are checked again at click time. A
                        // menu left open across a rebind, or a feature turned off while the menu
                        // is showing, does nothing when tapped.
                        if (valid(generation) && action.featureId?.let(theme::featureEnabled) ?: true) {
                            action.onSelected()
                        }
                        true
                    }
                }
                // Re-entering without extensions leaves the action list empty, so this entry goes
                // straight to the built-in settings page instead of showing this menu again.
                menu.add("标准聊天设置").setOnMenuItemClickListener {
                    showConversationActions(includeExtensions = false)
                    true
                }
                show()
            }
            return
        }
        dismissInputPanels()
        settingsDialog?.dismiss()
        val operationGeneration = generation
        val content =
            if (conversation.isGroup) {
                // With no groupId nothing is shown, but any earlier settings page has already been
                // dismissed above.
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
                    onSearchHistory = {
                        if (valid(operationGeneration)) {
                            page.dismiss()
                            openSearch()
                        }
                    }
                    onOwnershipTransferred = {
                        settingsDialog?.dismiss()
                        showConversationActions()
                    }
                    onPickBackground = this@PelroNixChatView.onPickBackground
                    groupSettingsConfigurator?.invoke(this)
                    val disbanded = onGroupDisbanded
                    onGroupDisbanded = {
                        disbanded?.invoke()
                        page.dismiss()
                        (onTerminalGroup ?: onBack)?.invoke()
                    }
                    val left = onGroupLeft
                    // settingsDialog is cleared before dismissing. A non-null failure still leaves
                    // the chat and goes back; it only adds a toast.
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
                // The group page is presented raw and stored in settingsDialog here, so it skips
                // the default page below.
                return
            } else {
                PelroNixChatSettingsView(
                    context,
                    sdk,
                    currentUserId,
                    conversation,
                    theme,
                    onSearchHistory = {
                        if (valid(operationGeneration)) {
                            settingsDialog?.dismiss()
                            openSearch()
                        }
                    },
                    onConversationChanged = {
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
        settingsDialog = presentPelroNixDefaultPage(context, "聊天设置", content, theme, pagePresenter = pagePresenter)
    }
}
