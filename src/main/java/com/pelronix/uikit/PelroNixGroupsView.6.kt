package com.pelronix.uikit

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser
import java.util.UUID
import org.json.JSONObject

class PelroNixGroupsView @JvmOverloads constructor(
    context: Context,
    private val theme: PelroNixTheme,
    private val onOpenProfile: ((PelroNixUser) -> Unit)? = null,
) : PelroNixBoundView(context) {

    private lateinit var list: RecyclerView
    private lateinit var create: Button

    private var busy = false
    private var loading = false
    private var requestSerial = 0
    private var conversation: PelroNixConversation? = null
    private var dialog: Dialog? = null
    private var selected: PelroNixGroup? = null
    private var pagePresenter: PelroNixPagePresenter? = null
    private var editorDialog: PelroNixPagePresentation? = null
    private var visibleCount = 50
    private var applications: List<PelroNixRecord> = emptyList()
    private var applicationPage = 0
    private var applicationsHaveMore = false

    private fun editNotice() {
        val group = selected ?: return
        val token = generation
        val serial = requestSerial
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), 0)
            setBackgroundColor(theme.surface)
        }
        val input = EditText(context).apply {
            setText(group.string("groupNotice").orEmpty())
            hint = "请输入群公告"
            label(15f, theme.text)
            setHintTextColor(theme.secondary)
            gravity = Gravity.TOP
            background = shape(theme.chatBackground, 10f)
            setPadding(dp(15), dp(10), dp(15), dp(10))
            // This 200 matches the counter's "/200" text, so the counter can never pass its limit.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
        }
        content.addView(input, LinearLayout.LayoutParams(-1, dp(200)))
        val count = TextView(context).apply {
            label(14f, theme.secondary)
            gravity = Gravity.RIGHT
            text = "${input.text.length}/200"
        }
        content.addView(
            count,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) },
        )
        // Keeps the character counter in sync with the notice text.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                count.text = "${s?.length ?: 0}/200"
            }
        })

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(context).apply {
            text = "群公告模版"
            label(16f, theme.secondary)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(TextView(context).apply {
            text = "一键填写"
            label(16f, theme.primary)
            setOnClickListener {
                input.setText("1.本群提倡友好理性交流，鼓励群友多发言，多互动2.禁止无意义刷屏、发送广告信息以及谩骂等不良消息 3.为了保证群活跃不经常发言的群友，可能会被定时清理出群")
            }
        })
        content.addView(
            header,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(50) },
        )
        content.addView(TextView(context).apply {
            text = "1.本群提倡友好理性交流，鼓励群友多发言，多互动2.禁止无意义刷屏、发送广告信息以及谩骂等不良消息 3.为了保证群活跃不经常发言的群友，可能会被定时清理出群"
            label(16f, theme.secondary)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        val save = Button(context).apply {
            text = "完成"
            label(14f, theme.primary)
            isAllCaps = false
            background = shape(Color.TRANSPARENT)
        }
        val page = ScrollView(context).apply {
            setBackgroundColor(theme.surface)
            addView(content)
        }
        val dialog = presentPelroNixGroupPage(context, "编辑群公告", page, theme, save, pagePresenter)
        editorDialog = dialog
        save.setOnClickListener {
            if (!valid(token, serial)) {
                dialog.dismiss()
                return@setOnClickListener
            }
            // The editor holds the generation and serial from when it opened. A newer load or a
            // generation change makes the save button just close the dialog, so it never writes a
            // notice to a group that is no longer current.
            val notice = input.text.toString().trim()
            val update = {
                mutate(
                    PelroNixGroupAction.EDIT,
                    onApplied = { applied -> if (applied) dialog.dismiss() },
                    operation = { done ->
                    sdk.groups.update(group.groupId, null, null, notice, null) { result, error ->
                        if (error != null || notice.isEmpty()) {
                            // A failed update, or a cleared notice, completes without posting an
                            // announcement message.
                            done.complete(result, error)
                            return@update
                        }
                        // Announce the new notice in the group conversation.
                        val matchedConversation = conversation?.takeIf { it.groupId == group.groupId }
                        val conversationId = matchedConversation?.conversationId
                            ?.takeIf(String::isNotBlank) ?: "g_${group.groupId}"
                        val message = PelroNixMessage(
                            conversationId,
                            UUID.randomUUID().toString(),
                            JSONObject().put("text", notice).toString(),
                            System.currentTimeMillis(),
                            currentUserId,
                            null,
                            group.groupId,
                            "ntf.group",
                        )
                        // The send outcome is ignored. The edit reports the update's result with
                        // no error even if the announcement fails to send.
                        sdk.messageManager.send(message) { _, _ -> done.complete(result, null) }
                    }
                })
            }
            // Clearing the notice needs an extra confirmation. A non-empty notice is saved at
            // once.
            if (notice.isEmpty()) {
                this.dialog = showGroupModal(context, "清空群公告", "是否清空群公告") { update() }
            } else {
                update()
            }
        }
    }

    private fun moreLocal(total: Int) = PelroNixDirectoryRow(
        displayTitle = "加载更多",
        detail = "已显示 ${visibleCount.coerceAtMost(total)} / $total",
        enabled = !busy,
        onClick = {
            visibleCount += 50
            render()
        },
    )

    private fun actionRow(
        output: MutableList<PelroNixDirectoryRow>, text: String,
        action: PelroNixGroupAction, danger: Boolean = false, block: () -> Unit,
    ) {
        if (visible(action)) {
            output += PelroNixDirectoryRow(text, danger = danger, onClick = block)
        }
    }

    private fun memberActions(user: PelroNixUser) {
        if (!accountActive || busy || loading) return
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // The profile action checks accountActive again at click time, because the account may
        // change while the menu is open.
        onOpenProfile?.let { actions += "查看资料" to { if (accountActive) it(user) } }
        val group = selected ?: return
        val userId = user.directoryUserId()
        val ids = listOf(userId)
        val names = mapOf(userId to name(user))
        fun add(label: String, action: PelroNixGroupAction, operation: (PelroNixCallback<String>) -> Unit) {
            if (visible(action, user)) {
                actions += label to {
                    confirm("$label \"${name(user)}\"？") {
                        mutate(action, user, operation = operation)
                    }
                }
            }
        }
        add("移出群聊", PelroNixGroupAction.REMOVE_MEMBER) {
            sdk.groups.remove(group.groupId, ids, names, it)
        }
        val administrator = user.integer("memberRole") == 1L
        add(
            if (administrator) "取消管理员" else "设为管理员",
            PelroNixGroupAction.SET_ADMINISTRATOR,
        ) {
            sdk.groups.setAdministrators(group.groupId, ids, names, !administrator, it)
        }
        add("禁言 1 小时", PelroNixGroupAction.MUTE_MEMBER) {
            sdk.groups.setMembersMuted(group.groupId, ids, names, true, 60, it)
        }
        // Mute and unmute are both gated by MUTE_MEMBER, so visible() cannot show one without the
        // other.
        add("解除禁言", PelroNixGroupAction.MUTE_MEMBER) {
            sdk.groups.setMembersMuted(group.groupId, ids, names, false, null, it)
        }
        // Ownership transfer does not use add(), because it needs onApplied to run
        // finishOwnershipTransfer only after the transfer is applied.
        if (visible(PelroNixGroupAction.TRANSFER_OWNERSHIP, user)) {
            actions += "转让群主" to {
                confirm("转让群主 \"${name(user)}\"？") {
                    mutate(PelroNixGroupAction.TRANSFER_OWNERSHIP, user, onApplied = { applied ->
                        if (applied) {
                            finishOwnershipTransfer(user)
                        }
                    }) { done ->
                        sdk.groups.transferOwnership(group.groupId, userId, name(user), done)
                    }
                }
            }
        }
        if (actions.isEmpty()) {
            showToast("当前没有可用的成员操作")
            return
        }
        // A menu left open across a reload or generation change ignores the chosen item.
        val token = generation
        val serial = requestSerial
        dialog = AlertDialog.Builder(context)
            .setTitle(name(user))
            .setItems(actions.map { it.first }.toTypedArray()) { _, index ->
                if (valid(token, serial)) actions[index].second()
            }
            .setNegativeButton("取消", null)
            .create().also(AlertDialog::show)
    }

    private fun loadApplications(reset: Boolean) {
        if (!allowed(PelroNixGroupAction.APPLICATIONS)) {
            showError("当前角色无法处理入群申请")
            return
        }
        val groupId = selected?.groupId ?: return
        // Pages are 1-based. A reset always starts again from page 1.
        val nextPage = if (reset) 1 else applicationPage + 1
        val token = generation
        // Incrementing the serial makes earlier in-flight responses stale. It also disables any
        // open editor or menu that captured the old serial.
        val serial = ++requestSerial
        loading = true
        clearStatus()
        render()
        sdk.groupApplications.list(groupId, { rows, error ->
            if (!valid(token, serial)) return@list
            loading = false
            if (error != null) {
                fail(error)
            } else {
                val loaded = rows.orEmpty()
                // The page advances only on success, so a retry after an error fetches the same
                // page again.
                applicationPage = nextPage
                // The page size is 20, and a full page means more may follow. If exactly 20
                // remain, the next call returns an empty page and ends paging.
                applicationsHaveMore = loaded.size == 20
                // Duplicates across pages are dropped by id, or by the raw json when there is no
                // id. The first occurrence is kept, so earlier pages win.
                applications = if (reset) loaded else (applications + loaded).distinctBy {
                    it.string("id") ?: it.json
                }
                clearStatus()
            }
            render()
        }, nextPage, 20)
    }

}
