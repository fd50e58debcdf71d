package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

class PelroNixGroupsView @JvmOverloads constructor(
    context: Context,
    private val theme: PelroNixTheme = PelroNixTheme.parse(null),
) : PelroNixBoundView(context) {
    private var selected: PelroNixGroup? = null
    private var members: List<PelroNixUser> = emptyList()
    private var dialog: Dialog? = null
    private var editorDialog: PelroNixPagePresentation? = null
    private var pagePresenter: PelroNixPagePresenter? = null
    /**
     * Bumped by each selectContacts call; async callbacks capture it and pass it to valid, so
     * results from an older request are dropped.
     */
    private var requestSerial = 0
    private var loading = false
    var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    private val status: TextView
    private val list = RecyclerView(context)

    private fun applicationUser(application: PelroNixRecord): PelroNixUser? {
        val userId = directoryString(application, "applicantUid", "userId").orEmpty().trim()
        if (userId.isEmpty()) return null
        // If the record cannot be turned into a user, the result is null and the row's identity
        // area is not clickable.
        return runCatching {
            PelroNixUser.fromGroupMemberJson(
                JSONObject()
                    .put("userId", userId)
                    .put("nickname", directoryString(application, "applicantUserNickname", "userNickname").orEmpty())
                    .put("avatar", application.string("applicantUserAvatar").orEmpty())
                    .put("isFriend", application.integer("isFriend") ?: 0L)
                    .toString(),
            )
        }.getOrNull()
    }

    private fun applicationRow(application: PelroNixRecord, first: Boolean): View {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The first row gets 20dp of top padding instead of 10dp.
            setPadding(dp(16), dp(if (first) 20 else 10), dp(16), dp(10))
            setBackgroundColor(theme.surface)
        }
        val name = directoryString(application, "applicantUserNickname", "userNickname").orEmpty()
        val avatar = PelroNixAvatarView(
            context,
            theme.copy(primary = theme.text, surface = theme.chatBackground),
            radius = 14f,
        ).apply {
            bind(
                avatars,
                application.string("applicantUserAvatar"),
                name,
            )
        }
        val inviter = application.string("inviteUserNickname").orEmpty().trim()
        val prefix = if (inviter.isEmpty()) "" else "$inviter 邀请 "
        val text = SpannableString(
            prefix + name + if (inviter.isEmpty()) " 申请进群" else " 进群",
        ).apply {
            // Only the applicant name is highlighted. For example, with inviter "A" the prefix "A
            // 邀请 " has 5 characters, so the span runs from 5 to 5 + name.length; with no inviter
            // it starts at 0.
            setSpan(
                ForegroundColorSpan(theme.primary),
                prefix.length,
                prefix.length + name.length,
                0,
            )
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                this.text = text
                label(14f, theme.text)
            })
            addView(TextView(context).apply {
                this.text = application.string("applyReason").orEmpty()
                label(12f, theme.text)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
            application.string("createTime")?.takeIf(String::isNotBlank)?.let {
                addView(TextView(context).apply {
                    this.text = it
                    label(12f, theme.secondary)
                })
            }
        }
        val applicant = applicationUser(application)
        val identity = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Clickability is fixed when the row is built: if the callback is set later, existing
            // rows stay unclickable, although the listener reads the current callback.
            isClickable = applicant != null && onOpenGroupApplicationProfile != null
            isFocusable = isClickable
            contentDescription = "查看申请人资料"
            setOnClickListener {
                applicant?.let { onOpenGroupApplicationProfile?.invoke(it) }
            }
            addView(avatar, LinearLayout.LayoutParams(dp(50), dp(50)))
            addView(
                content,
                LinearLayout.LayoutParams(0, -2, 1f).apply {
                    setMargins(dp(6), 0, dp(6), 0)
                },
            )
        }
        row.addView(identity, LinearLayout.LayoutParams(0, -2, 1f))
        val status = application.integer("applyStatus")
        // Any applyStatus other than 0, including a missing one, shows a status label and no
        // action buttons; null falls into the else branch.
        if (status != 0L) {
            row.addView(TextView(context).apply {
                this.text = when (status) {
                    1L -> "已同意"
                    2L -> "已拒绝"
                    3L -> "已过期"
                    else -> "待处理"
                }
                label(12f, theme.secondary)
            })
            return row
        }
        // Reject is added before agree, and only agree gets a left margin, so the two buttons sit
        // side by side.
        listOf(false, true).forEach { agree ->
            row.addView(TextView(context).apply {
                this.text = if (agree) "同意" else "拒绝"
                label(14f, if (agree) Color.WHITE else theme.danger)
                gravity = Gravity.CENTER
                background = shape(if (agree) theme.primary else Color.TRANSPARENT, 5f, if (agree) null else theme.danger)
                isEnabled = allowed(PelroNixGroupAction.APPLICATIONS)
                setOnClickListener { decideApplication(application, agree) }
            }, LinearLayout.LayoutParams(dp(49), dp(30)).apply {
                if (agree) leftMargin = dp(6)
            })
        }
        return row
    }

    private fun decideApplication(application: PelroNixRecord, approve: Boolean) {
        // Only pending applications (applyStatus 0) can be decided, and the permission is checked
        // again here as well as when the buttons are built.
        if (!allowed(PelroNixGroupAction.APPLICATIONS) ||
            application.integer("applyStatus") != 0L
        ) return
        val applicant = directoryString(application, "applicantUid", "userId") ?: return
        val group = selected ?: return
        val groupId = group.groupId ?: return
        mutate(
            PelroNixGroupAction.APPLICATIONS,
            onResult = { if (it) sdk.conversationManager.refresh { _, _ -> } },
        ) { onResult ->
            val nickname = directoryString(application, "applicantUserNickname", "userNickname")
            if (approve) {
                sdk.groupApplications.approve(groupId, applicant, nickname, null, onResult)
            } else {
                sdk.groupApplications.reject(groupId, applicant, nickname, null, onResult)
            }
        }
    }

    private fun selectContacts(group: PelroNixGroup?) {
        val action = if (group == null) PelroNixGroupAction.CREATE else PelroNixGroupAction.INVITE
        if (!allowed(action)) return
        val generation = generation
        // The serial and generation are taken before any async work, so this callback and the
        // picker's onSubmit are both checked with valid against this request.
        val serial = ++requestSerial
        loading = true
        clearStatus()
        render()
        loadHostDirectory(theme, PelroNixDirectoryRequest(
            kind = if (group == null) "createGroup" else "inviteMember",
            sessionId = group?.groupId,
            excludedUserIds = members.map(::directoryUserId).toSet() + currentUserId,
        ), refresh = { sdk.contacts.refresh(it) }) { contacts, error ->
            if (!valid(generation, serial)) return@loadHostDirectory
            // Loading is cleared before the error check, so both the error path and the success
            // path leave loading off.
            loading = false
            if (error != null) {
                fail(error)
                render()
                return@loadHostDirectory
            }
            clearStatus()
            render()
            val existing = members.map(::directoryUserId).toSet()
            // The directory result is filtered again here, whatever the request excluded. Existing
            // members are removed only when inviting, not when creating.
            val candidates = (contacts ?: emptyList())
                .filter { directoryUserId(it).isNotBlank() && directoryUserId(it) != currentUserId }
                .filter { group == null || directoryUserId(it) !in existing }
                .distinctBy(::directoryUserId)
            if (candidates.isEmpty()) {
                status.text = "暂无可选择的联系人"
                return@loadHostDirectory
            }
            // With no contactPicker in the theme, a picker page is shown. Otherwise every
            // candidate is submitted directly without a picker.
            if (theme.contactPicker == null) {
                val picker = PelroNixUserPickerView(
                    context = context,
                    users = candidates,
                    theme = theme,
                    avatars = avatars,
                    multiSelect = true,
                    actionLabel = if (group == null) "创建" else "邀请",
                    onSubmit = { picked ->
                        if (valid(generation, serial) && allowed(action)) {
                            // The picker page is dismissed before the create or invite call
                            // starts.
                            editorDialog?.dismiss()
                            val userIds = picked.map(::directoryUserId)
                            val names = picked.associate { directoryUserId(it) to name(it) }
                            if (group == null) createGroup(userIds, names) else submitGroupInvitation(group, userIds, names)
                        }
                    },
                )
                editorDialog = presentPelroNixGroupPage(
                    context = context,
                    title = if (group == null) "选择建群成员" else "邀请群成员",
                    contentView = picker,
                    theme = theme,
                    keyboardAccessory = picker.actionButton,
                    presenter = pagePresenter,
                )
                return@loadHostDirectory
            }
            if (candidates.isNotEmpty() && valid(generation, serial) && allowed(action)) {
                val userIds = candidates.map(::directoryUserId)
                val names = candidates.associate { directoryUserId(it) to name(it) }
                if (group == null) createGroup(userIds, names) else submitGroupInvitation(group, userIds, names)
            }
        }
    }

    internal fun submitGroupInvitation(
        group: PelroNixGroup,
        ids: List<String>,
        names: Map<String, String>,
    ) {
        val generation = generation
        // Reads requestSerial without incrementing it, so the invitation shares the serial of the
        // contact selection that started it; a newer selectContacts call makes it stale.
        val serial = requestSerial
        fun submit(target: PelroNixGroup) {
            if (!valid(generation, serial) ||
                !allowed(PelroNixGroupAction.INVITE)
            ) return
            // A reason is required only when the group has the groupingVerification flag and
            // role() is 0; otherwise the invitation is sent with a null reason.
            if (target.directoryFlag("groupingVerification") && role() == 0) {
                requestGroupInvitationReason(target, ids, names)
            } else {
                performGroupInvitation(target, ids, names, null)
            }
        }
        // Fetches the group again so the verification flag and role check use the latest data; on
        // error or a null result the passed-in group is used instead.
        sdk.groups.get(group.groupId) { authoritative, error ->
            if (!valid(generation, serial)) return@get
            if (error != null || authoritative == null) {
                submit(group)
                return@get
            }
            selected = authoritative
            submit(authoritative)
        }
    }

    private fun requestGroupInvitationReason(
        group: PelroNixGroup,
        ids: List<String>,
        names: Map<String, String>,
    ) {
        val generation = generation
        val serial = requestSerial
        val input = EditText(context).apply {
            hint =
                "\u8bf7\u8f93\u5165\u9080\u8bf7\u7406\u7531"
            label(15f, theme.text)
            setHintTextColor(theme.secondary)
            gravity = Gravity.TOP
            background = shape(theme.input, 8f, theme.border)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minLines = 3
            maxLines = 5
            // The reason is limited to 200 characters. Blank input is rejected by
            // validateUserInput, and the text is trimmed before it is sent.
            filters = arrayOf(InputFilter.LengthFilter(200))
        }
        dialog =
            context.showGroupModal(
                title = "\u9080\u8bf7\u8bf4\u660e",
                content = input,
                validateUserInput = { reason ->
                    if (reason.trim().isEmpty()) "\u8bf7\u586b\u5199\u9080\u8bf7\u7406\u7531" else null
                },
            ) {
                // Sends the invitation with the entered reason if the request is still current.
                if (valid(generation, serial) && allowed(PelroNixGroupAction.INVITE)) {
                    performGroupInvitation(group, ids, names, input.text.toString().trim())
                }
            }
    }
}
