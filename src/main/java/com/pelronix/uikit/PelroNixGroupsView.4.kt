package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixUser

class PelroNixGroupsView(
    context: Context,
    private val theme: PelroNixTheme,
) : PelroNixBoundView(context) {
    private enum class Page { GROUPS, DETAILS, MEMBERS, APPLICATIONS, GOVERNANCE, ADMINISTRATORS, MUTED, REMOVAL, TRANSFER, PROFILE, NOTICE }

    private lateinit var status: TextView
    private lateinit var list: RecyclerView

    private val pageHistory = mutableListOf<Page>()
    private var page = Page.GROUPS
    private var selected: PelroNixGroup? = null
    private var conversation: PelroNixConversation? = null
    private var members: List<PelroNixUser> = emptyList()
    private var visibleCount = 50
    private var busy = false
    private var requestSerial = 0
    private var dialog: Dialog? = null
    private var pagePresenter: PelroNixPagePresenter? = null
    private var editorDialog: PelroNixPagePresentation? = null

    /**
     * The toggle sends the opposite of the current value.
     */
    private fun renderGovernanceToggle(field: String, current: Boolean) {
        toggleGovernance(field, !current)
    }

    private fun navigate(next: Page) {
        // Navigation is blocked while a mutation is in progress.
        if (busy) return
        if (next == Page.PROFILE) selected?.let { beginProfileDraft(it) }
        // The current page is pushed onto the history before switching, and paging starts again at
        // 50 rows.
        pageHistory += page; page = next; visibleCount = 50; render()
    }

    private fun toggleGovernance(field: String, value: Boolean) {
        val group = selected ?: return
        mutate(PelroNixGroupAction.GOVERNANCE) {
            // Only the updateGovernance argument that matches the field gets a value; every other
            // argument is null.
            sdk.groups.updateGovernance(
                group.groupId,
                if (field == "groupingVerification") value else null,
                null,
                null,
                if (field == "allPersonProhibitMsg") value else null,
                it,
            )
        }
    }

    private fun updateConversation(pin: Boolean?, mute: Boolean?) {
        val local = conversation ?: return
        val token = generation
        // The generation is captured so that replies arriving after an account change or a newer
        // generation are ignored.
        sdk.conversationManager.update(local.conversationId, pin, mute) { _, error ->
            if (!accountActive || generation != token) return@update
            if (error != null) fail(error)
            else sdk.conversationManager.list { found, _ ->
                if (accountActive && generation == token) {
                    // If the list no longer contains this conversation, the field becomes null
                    // instead of keeping stale data.
                    conversation = found.orEmpty().firstOrNull { it.conversationId == local.conversationId }
                    render()
                }
            }
        }
    }

    private fun moderationRows(output: MutableList<PelroNixDirectoryRow>) {
        val administrators = page == Page.ADMINISTRATORS
        val muted = page == Page.MUTED
        if (administrators) output += PelroNixDirectoryRow("", "·群管理员可以修改群名称、头像和公告\n·可以添加与移除群成员、审批入群申请\n·群最多支持设置 10 名管理员")
        if (administrators || muted) {
            val fixedLabel = if (administrators) "添加管理员" else "添加禁言成员"
            val currentAdministrators = members.count { it.integer("memberRole") == 1L }
            // This limit matches the 10 shown in the info row and the check in pickModeration.
            val administratorCapacity = 10
            output += PelroNixDirectoryRow(
                name = fixedLabel,
                actionLabelSize = 12,
                actionLabel = if (administrators) "$currentAdministrators/$administratorCapacity" else "",
                actionEnabled = if (administrators) currentAdministrators < administratorCapacity else true,
                onClick = { pickModeration(administrators) },
            )
        }
        val action = when {
            administrators -> PelroNixGroupAction.SET_ADMINISTRATOR
            muted -> PelroNixGroupAction.MUTE_MEMBER
            page == Page.REMOVAL -> PelroNixGroupAction.REMOVE_MEMBER
            else -> PelroNixGroupAction.TRANSFER_OWNERSHIP
        }
        // The administrator page lists role 1 members and the muted page lists muted members.
        // Other pages list members the action is allowed on.
        val visible = members.filter { if (administrators) it.integer("memberRole") == 1L else if (muted) groupMemberMuted(it) else allowed(action, it) }
        for (user in visible.take(visibleCount)) output += PelroNixDirectoryRow(name(user), if (muted) "已禁言" else "", avatar = user.avatar ?: "", actionLabel = when { administrators -> "移除"; muted -> "解除" ; else -> "" }, onClick = { performModeration(action, user) })
        // A trailing row is added only when matches exceed the current page size.
        if (visible.size > visibleCount) output += moreLocal(visible.size)
    }

    private fun pickModeration(administrators: Boolean) {
        val action = if (administrators) PelroNixGroupAction.SET_ADMINISTRATOR else PelroNixGroupAction.MUTE_MEMBER
        // Only role 0 members are offered. When muting, members who are already muted are left
        // out.
        val eligible = members.filter { it.integer("memberRole") == 0L && allowed(action, it) && !(!administrators && groupMemberMuted(it)) }
        // The administrator limit is the free slots left, floored at zero. With 7 members at role
        // 1, at most 3 can be picked. Muting allows every eligible member.
        val maximum = if (administrators) maxOf(0, 10 - members.count { it.integer("memberRole") == 1L }) else eligible.size
        if (maximum == 0) {
            if (administrators) showError("管理员最多支持 10 人") else status.text = "暂无可选择成员"
            return
        }
        val token = generation
        // Both the generation and the request serial are captured, so a completion from an older
        // request is dropped.
        val serial = requestSerial
        // The picker is declared lateinit so its own completion callback can toggle its submitting
        // state.
        lateinit var picker: PelroNixUserPickerView
        picker = PelroNixUserPickerView(
            context = context,
            users = eligible,
            theme = theme,
            avatars = avatars,
            maximum = maximum,
            showsSearch = true,
            actionLabel = "完成",
            onComplete = { selected ->
                if (!valid(token, serial)) return@PelroNixUserPickerView
                if (selected.size > maximum) return@PelroNixUserPickerView showToast("最多选择 $maximum 人")
                if (selected.any { !allowed(action, it) }) return@PelroNixUserPickerView
                val group = this.selected ?: return@PelroNixUserPickerView
                if (!administrators) editorDialog?.dismiss()
                val ids = selected.map(::directoryUserId)
                val names = selected.associate { directoryUserId(it) to name(it) }
                if (administrators) { picker.setSubmitting(true); mutate(action, selected.firstOrNull(), selectorDismisses = { dismissSuccess -> if (dismissSuccess) editorDialog?.dismiss() else picker.setSubmitting(false) }) { sdk.groups.setAdministrators(group.groupId, ids, names, true, it) } }
                else dialog = showGroupModal(context, "设置禁言时长", options = listOf("10 分钟", "1 小时", "12 小时", "24 小时", "30 天")) { choice ->
                    if (!accountActive || generation != token) return@showGroupModal
                    // Permission is checked again because the member list can change while the
                    // duration modal is open.
                    if (selected.any { !allowed(action, it) }) return@showGroupModal
                    // The choice index picks minutes in the same order as the options, so index 2
                    // sends 720 (12 × 60) and index 4 sends 43200 (30 × 1440).
                    mutate(action, selected.firstOrNull()) { sdk.groups.setMembersMuted(group.groupId, ids, names, true, listOf(10, 60, 720, 1440, 43200)[choice], it) }
                }
            },
        )
        // The presentation is kept so that completion callbacks can dismiss it.
        editorDialog = presentPelroNixGroupPage(context, if (administrators) "添加管理员" else "设置禁言人员", picker, theme, picker.actionButton, pagePresenter)
    }

    private fun openMemberPicker(action: PelroNixGroupAction, fromSettings: Boolean = false) {
        val group = selected ?: return
        val transferring = action == PelroNixGroupAction.TRANSFER_OWNERSHIP
        // Removal normally offers only role 0 members. Transfers and calls from settings skip that
        // role filter.
        val eligible = members.filter { allowed(action, it) && (transferring || fromSettings || it.integer("memberRole") == 0L) }
        val token = generation
        val picker = PelroNixUserPickerView(
            context = context,
            users = eligible,
            theme = theme,
            avatars = avatars,
            multiSelect = !transferring,
            showsSearch = true,
            actionLabel = if (transferring) "转让" else "移除",
            onComplete = { values ->
                if (!accountActive || generation != token || values.any { !allowed(action, it) }) return@PelroNixUserPickerView
                val run = {
                    confirmMemberPick(this, action, values, transferring, group)
                }
                if (transferring) confirm("确认将群主转让给 ${name(values.single())} 吗？", run) else run()
            },
        )
        editorDialog = presentPelroNixGroupPage(context, if (transferring) "转让群主" else "移除群成员", picker, theme, picker.actionButton, pagePresenter)
    }

}
