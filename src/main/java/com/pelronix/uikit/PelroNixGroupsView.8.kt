package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.text.InputFilter
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

class PelroNixGroupsView @JvmOverloads constructor(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme = lightPelroNixTheme(context),
    private val onOpenConversation: ((PelroNixGroup) -> Unit)? = null,
    onOpenUser: ((PelroNixUser) -> Unit)? = null,
    displayName: ((PelroNixRecord) -> String)? = null,
) : PelroNixBoundView(context, showToolbar = true, autoLoad = false) {
    init { initSdk(sdk, currentUserId) }

    private enum class Page { GROUPS, DETAILS, MEMBERS, APPLICATIONS, GOVERNANCE, ADMINISTRATORS, MUTED, REMOVAL, TRANSFER, PROFILE, NOTICE }

    private val status = text(14f, theme.secondary).also(content::addView)

    private val create = Button(context).apply {
        text = "创建群聊"; isAllCaps = false; background = shape(0, 0f); setTextColor(theme.primary); gravity = Gravity.CENTER
        setOnClickListener { createGroup() }
    }
    private val pageHistory = mutableListOf<Page>()
    private var page = Page.GROUPS
    private var selected: PelroNixGroup? = null
    private var members = emptyList<PelroNixUser>()
    private var applications = emptyList<PelroNixRecord>()
    private var dialog: Dialog? = null
    private var editorDialog: PelroNixPagePresentation? = null

    private var busy = false
    private var requestSerial = 0
    private var conversation: PelroNixConversation? = null
    private var suppressEmptyStatus = false
    private var pagePresenter: PelroNixPagePresenter? = null
    private var onClose: (() -> Unit)? = null
    private var onGroupDisbanded: (() -> Unit)? = null
    private var onGroupLeft: ((PelroNixError?) -> Unit)? = null
    private var onOwnershipTransferred: ((String) -> Unit)? = null

    private fun performGroupInvitation(group: PelroNixGroup, ids: List<String>, names: Map<String, String>, reason: String?) {
        if (!allowed(PelroNixGroupAction.INVITE)) return
        // The token and serial are captured before the request, so a reply that arrives after the
        // view's generation changes or after a newer request has started is dropped by valid().
        busy = true; val token = generation; val serial = ++requestSerial; clearStatus(); render()
        sdk.groups.invite(group.groupId, ids, names, reason) { _, error ->
            if (!valid(token, serial)) return@invite
            busy = false
            if (error != null) {
                clearStatus(); render()
                // The server asks for an invitation reason: prompt for one and invite again.
                if (reason == null && (error.serverMessage ?: error.message).trim() == "请填写邀请理由") {
                    // The reason == null guard limits this to one retry: if the retry with a
                    // reason fails the same way, it goes to fail() instead of prompting again.
                    requestGroupInvitationReason(group, ids, names); return@invite
                }
                fail(error); render(); return@invite
            }
            reload()
            // The toast appears only on the invitation sent with a reason, which the server places
            // under review.
            if (reason != null) showToast("邀请成功，等待审核")
        }
    }

    private fun createGroup(keys: List<String>, names: Map<String, String>) {
        if (!allowed(PelroNixGroupAction.CREATE)) return
        busy = true; val token = generation; val serial = ++requestSerial; clearStatus(); render()
        sdk.groups.create(keys, names) { group, error ->
            if (!valid(token, serial)) return@create
            busy = false
            // A missing group or a blank groupId counts as a failure even when no error is
            // reported.
            if (error != null || group == null || group.groupId.isBlank()) {
                fail(error ?: PelroNixError("invalid_response", "创建响应缺少群资料")); render()
            } else {
                // When a host handler is given it takes over; the in-view group page is shown only
                // when there is none.
                clearStatus(); onOpenConversation?.invoke(group) ?: showGroup(group)
            }
        }
    }

    private fun mutate(action: PelroNixGroupAction, target: PelroNixUser? = null, terminal: Boolean = false, reloadOnSuccess: Boolean = true, completed: ((Boolean) -> Unit)? = null, work: (PelroNixCallback<String>) -> Unit) {
        // A denied action sends no request and still reports completed(false) so callers can reset
        // their state.
        if (!allowed(action, target)) { showError("当前角色或宿主策略不允许此操作"); completed?.invoke(false); return }
        busy = true; val token = generation; val serial = ++requestSerial
        // The chat to clear is fixed now, so a later change of conversation cannot redirect the
        // clear. It is taken only for a terminal LEAVE with a non-blank id.
        val topicToClear = if (terminal && action == PelroNixGroupAction.LEAVE) conversation?.conversationId?.takeIf { id -> id.isNotBlank() } else null
        clearStatus(); render()
        fun completeMutation(error: PelroNixError? = null) {
            busy = false
            error?.let(::fail)
            if (terminal) {
                clearProfileDraft()
                page = Page.GROUPS
                selected = null; members = emptyList(); applications = emptyList()
            }
            // Only one follow-up runs, in this order: disband handler, leave handler (given the
            // clear error, if any), onClose, then reload or render.
            val rootCompletion = terminal && onClose != null
            if (terminal && action == PelroNixGroupAction.DISBAND) onGroupDisbanded?.invoke()
            else if (terminal && action == PelroNixGroupAction.LEAVE && onGroupLeft != null) onGroupLeft?.invoke(error)
            else if (rootCompletion) onClose?.invoke()
            else if (reloadOnSuccess) reload() else render()
            completed?.invoke(true)
        }
        work(PelroNixCallback { _, error ->
            if (!valid(token, serial)) return@PelroNixCallback
            // On error nothing is reset, not even for a terminal action, so the current page
            // stays.
            if (error != null) { busy = false; fail(error); render(); completed?.invoke(false); return@PelroNixCallback }
            // After leaving, the local chat history of the group is cleared before finishing.
            if (topicToClear != null) {
                status.text = "正在清理聊天记录…"; render()
                // The clear reply is checked against the same token and serial. Its error is
                // reported but still completes the terminal flow.
                sdk.messageManager.clear(topicToClear) { _, e -> if (valid(token, serial)) completeMutation(e) }
                return@PelroNixCallback
            }
            completeMutation()
        })
    }

    private fun finishOwnershipTransfer(newOwner: PelroNixUser) {
        val target = directoryUserId(newOwner).trim()
        val group = selected ?: return
        if (target.isBlank()) return
        // The owner fields are rewritten locally so the page reflects the transfer at once.
        // memberRole here is the current user's own role, now 0.
        selected = PelroNixGroup.fromJson(
            JSONObject(group.json).put("groupOwnerUserUid", target).put("ownerUserId", target).put("memberRole", 0).toString(),
        )
        members = orderedMembers(members.map { user ->
            val role = when {
                // The new owner gets 2 and the current user, the former owner, drops to 0.
                // Everyone else keeps their role, with 0 when it is absent.
                directoryUserId(user) == target -> 2L
                directoryUserId(user) == currentUserId -> 0L
                else -> user.integer("memberRole") ?: 0L
            }
            PelroNixUser.fromGroupMemberJson(JSONObject(user.json).put("memberRole", role).toString())
        })
        page = Page.DETAILS
        clearProfileDraft()
        pageHistory.clear(); applications = emptyList()
        dialog?.dismiss(); dialog = null
        editorDialog?.dismiss(); editorDialog = null
        render()
        onOwnershipTransferred?.invoke(target)
        // With no host close handler, reload fetches the server's copy over the local rewrite.
        onClose?.invoke() ?: reload()
    }


    private fun prompt(title: String, value: String, allowBlank: Boolean = false, accept: (String) -> Unit) {
        editorDialog?.dismiss()
        // The nickname editor uses its own modal with a fixed 20-character limit.
        if (title == "我在本群的昵称") {
            val input = EditText(context).apply {
                setText(value); setHint("请输入群昵称"); label(16f, -16777216); setSingleLine()
                background = shape(-789517, 6f); setPadding(dp(16), 0, dp(16), 0)
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
            }
            val token = generation
            // The serial is read but not incremented, so any request started while the dialog is
            // open makes its answer stale.
            val serial = requestSerial
            dialog = showGroupModal(context, "我在本群的昵称", null, null, input, null) { _ ->
                if (valid(token, serial)) accept(input.text.toString().trim())
            }
            return
        }
        val longText = title.contains("公告") || title.contains("简介")
        // Titles containing 公告 or 简介 get 200 characters and a multi-line field; other titles get
        // 20.
        val limit = when { title.contains("公告") -> 200; title.contains("简介") -> 200; else -> 20 }
        val input = EditText(context).apply {
            setText(value); setPadding(dp(16), dp(16), dp(16), dp(16)); contentDescription = title
            label(15f, theme.text); setHintTextColor(theme.secondary); background = shape(theme.surface)
            minLines = if (longText) 5 else 1; gravity = Gravity.TOP
            setSingleLine(!longText)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limit))
        }
        val token = generation
        val serial = requestSerial
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(theme.chatBackground) }
        content.addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = content.dp(12) })
        val save = Button(context).apply {
            text = "保存"; label(14f, theme.primary); background = shape(0); isAllCaps = false
        }
        val modal = presentPelroNixGroupPage(context, title, content, theme, save, pagePresenter)
        editorDialog = modal
        save.setOnClickListener {
            val selected = input.text.toString().trim()
            // The blank check runs first so the user can correct the input. A stale dialog closes
            // without calling accept.
            if (!allowBlank && selected.isBlank()) { input.error = "内容不能为空"; return@setOnClickListener }
            if (!valid(token, serial)) { modal.dismiss(); return@setOnClickListener }
            modal.dismiss()
            accept(selected)
        }
    }

    private fun confirm(message: String, action: () -> Unit) {
        val token = generation
        val serial = requestSerial
        // The first keyword found decides the title, so a message mentioning both 转让 and 解散 is
        // titled 转让群主.
        val title = when {
            message.contains("转让") -> "转让群主"
            message.contains("解散") -> "解散群聊"
            message.contains("退出") -> "退出群聊"
            message.contains("清空") -> "清空聊天记录"
            else -> "确认操作"
        }
        dialog = showGroupModal(context, title, message, null, null, null) { _ ->
            if (valid(token, serial)) action()
        }
    }

    private fun clearStatus() { suppressEmptyStatus = false; status.text = ""; status.setTextColor(theme.secondary) }

    private fun showToast(message: String) {
        // Blank or whitespace-only messages show no toast.
        message.trim().takeIf(String::isNotEmpty)?.let { Toast.makeText(context.applicationContext, it, Toast.LENGTH_LONG).show() }
    }

    /**
     * Errors are shown only as a toast. suppressEmptyStatus stays set until clearStatus resets it.
     */
    private fun showError(message: String) { suppressEmptyStatus = true; status.text = ""; status.setTextColor(theme.secondary); showToast(message) }

    private fun fail(error: PelroNixError) { showError("加载或操作失败：${error.serverMessage ?: error.message}") }
}
