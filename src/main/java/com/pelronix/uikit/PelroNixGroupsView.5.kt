package com.pelronix.uikit

import android.content.Context
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixUser

class PelroNixGroupsView @JvmOverloads constructor(
    context: Context,
    private val theme: PelroNixTheme = PelroNixTheme(),
    private var onPickGroupAvatar: ((PelroNixGroup, (String?, String?) -> Unit) -> Unit)? = null
) : PelroNixBoundView(context) {
    private enum class Page {
        GROUPS, DETAILS, MEMBERS, APPLICATIONS, GOVERNANCE, ADMINISTRATORS, MUTED, REMOVAL, TRANSFER, PROFILE, NOTICE
    }

    private var groups: List<PelroNixGroup>? = null
    private var selected: PelroNixGroup? = null
    private var page = Page.GROUPS
    private var requestSerial = 0
    private lateinit var back: Button
    private lateinit var list: RecyclerView
    private var editorDialog: PelroNixPagePresentation? = null
    private var profileName: EditText? = null
    private var profileIntroduction: EditText? = null
    private var profileDraftName: String? = null
    private var profileDraftIntroduction: String? = null
    private var profileDraftAvatar: String? = null
    private var profileAvatarPicking = false

    private fun profileForm(group: PelroNixGroup): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(theme.chatBackground)
        setPadding(0, 0, 0, dp(24))
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(24), dp(16), dp(24))
            setBackgroundColor(theme.surface)
            addView(PelroNixAvatarView(context, theme, null, circular = true).apply {
                bind(avatars, profileDraftAvatar ?: group.avatar, profileDraftName ?: group.name.orEmpty())
            }, LinearLayout.LayoutParams(dp(72), dp(72)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(TextView(context).apply {
                text = if (profileAvatarPicking) "正在处理头像…" else "更换群头像"
                label(this, 13f, theme.secondary)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            // The header is tappable only when editing is visible, no pick is running and a picker
            // was supplied. pickGroupAvatar() still checks the EDIT permission itself.
            if (visible(PelroNixGroupAction.EDIT) && !profileAvatarPicking && onPickGroupAvatar != null) {
                isClickable = true
                isFocusable = true
                contentDescription = "更换群头像"
                setOnClickListener { pickGroupAvatar(group) }
            }
        }.let(::addView)
        profileName = profileFormField(this, "群名称", profileDraftName ?: group.name.orEmpty(), lines = 1, maxLength = 20)
        profileIntroduction = profileFormField(this, "群简介", profileDraftIntroduction ?: directoryString(group, "groupIntroduction", "introduction").orEmpty(), lines = 5, maxLength = 200)
    }

    // Adds a titled input to the profile form and returns the input.
    private fun profileFormField(layout: LinearLayout, title: String, value: String, lines: Int, maxLength: Int): EditText {
        layout.addView(TextView(context).apply {
            text = title
            label(this, 16f, theme.secondary)
            setPadding(dp(30), dp(15), dp(30), dp(15))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        val field = EditText(context).apply {
            setText(value)
            label(this, 15f, theme.text)
            // Without EDIT permission the fields stay visible but read-only.
            isEnabled = allowed(PelroNixGroupAction.EDIT)
            setTextColor(theme.text)
            minLines = lines
            maxLines = lines
            gravity = Gravity.TOP
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            background = shape(this, theme.input, 8f, theme.border)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            if (lines == 1) setSingleLine()
        }
        // Height fits the line count: 51dp for a single line and 135dp for five lines.
        layout.addView(field, LinearLayout.LayoutParams(-1, dp(if (lines == 1) 51 else 135)).apply {
            setMargins(dp(16), 0, dp(16), 0)
        })
        return field
    }

    private fun pickGroupAvatar(group: PelroNixGroup) {
        val picker = onPickGroupAvatar ?: return
        if (!allowed(PelroNixGroupAction.EDIT) || profileAvatarPicking) return
        // Save typed text before rendering, because render() rebuilds the form and would otherwise
        // lose unsaved edits.
        captureProfileDraft()
        profileAvatarPicking = true
        render()
        // Snapshot the session and request state so a picker result that arrives after navigation
        // or a newer request is dropped rather than applied to a different form.
        val sessionGeneration = generation
        val serial = requestSerial
        picker(group) { uri, failure ->
            post {
                // Ignore results that arrive after the session or request changed.
                if (!valid(sessionGeneration, serial)) return@post
                // Capture again, since the user may have typed while the picker was open and the
                // next render rebuilds the fields.
                captureProfileDraft()
                profileAvatarPicking = false
                when {
                    failure != null -> {
                        showError(failure)
                        render()
                    }
                    // A blank result counts as a cancel and keeps any avatar picked earlier in
                    // this draft.
                    uri?.trim().isNullOrEmpty() -> render()
                    else -> {
                        profileDraftAvatar = uri!!.trim()
                        render()
                    }
                }
            }
        }
    }

    private fun saveProfile() {
        val group = selected ?: return
        // Saving is blocked while a pick is in flight so its result cannot arrive after the update
        // is sent.
        if (profileAvatarPicking) return
        captureProfileDraft()
        // Only the name is trimmed. These limits match the input filters, so a name of only spaces
        // fails here even though the field accepted it.
        val name = profileDraftName.orEmpty().trim()
        val description = profileDraftIntroduction.orEmpty()
        // This is null unless an avatar was picked since beginProfileDraft().
        val avatarUrl = profileDraftAvatar
        if (name.isBlank() || name.length > 20 || description.length > 200) {
            showError("群名称为 1–20 字，群简介最多 200 字")
            return
        }
        mutate(PelroNixGroupAction.EDIT, success = { if (it) back() }) {
            sdk.groups.update(group.groupId, name, avatarUrl, null, description, it)
        }
    }

    private fun beginProfileDraft(group: PelroNixGroup) {
        profileDraftName = group.name.orEmpty()
        profileDraftIntroduction = directoryString(group, "groupIntroduction", "introduction").orEmpty()
        // Resetting to null makes the form show the group's current avatar until a new one is
        // picked.
        profileDraftAvatar = null
        profileAvatarPicking = false
    }

    private fun captureProfileDraft() {
        // Field references can be left over from an earlier profile render, so they are read only
        // while that page is showing.
        if (page != Page.PROFILE) return
        profileName?.let { profileDraftName = it.text.toString() }
        profileIntroduction?.let { profileDraftIntroduction = it.text.toString() }
    }

    private fun clearProfileDraft() {
        profileName = null
        profileIntroduction = null
        profileDraftName = null
        profileDraftIntroduction = null
        profileDraftAvatar = null
        profileAvatarPicking = false
    }

    /**
     * SET_ADMINISTRATOR and MUTE_MEMBER always undo here (administrator = false, muted = false),
     * so they run without a prompt. Removal and transfer ask for confirmation first.
     */
    private fun performModeration(action: PelroNixGroupAction, user: PelroNixUser) {
        val group = selected ?: return
        if (!allowed(action, user)) return
        val title = when (action) {
            PelroNixGroupAction.REMOVE_MEMBER -> "移除"
            PelroNixGroupAction.SET_ADMINISTRATOR -> "移除管理员"
            PelroNixGroupAction.TRANSFER_OWNERSHIP -> "转让群主给"
            else -> "解除禁言"
        }
        fun execute() = mutate(
            action,
            user = user,
            refresh = action != PelroNixGroupAction.TRANSFER_OWNERSHIP,
            success = { if (it && action == PelroNixGroupAction.TRANSFER_OWNERSHIP) finishOwnershipTransfer(user) }
        ) {
            when (action) {
                PelroNixGroupAction.REMOVE_MEMBER ->
                    sdk.groups.remove(group.groupId, listOf(directoryUserId(user)), mapOf(directoryUserId(user) to name(user)), it)
                PelroNixGroupAction.SET_ADMINISTRATOR ->
                    sdk.groups.setAdministrators(group.groupId, listOf(directoryUserId(user)), mapOf(directoryUserId(user) to name(user)), administrator = false, it)
                PelroNixGroupAction.MUTE_MEMBER ->
                    sdk.groups.setMembersMuted(group.groupId, listOf(directoryUserId(user)), mapOf(directoryUserId(user) to name(user)), muted = false, until = null, it)
                PelroNixGroupAction.TRANSFER_OWNERSHIP ->
                    sdk.groups.transferOwnership(group.groupId, directoryUserId(user), name(user), it)
                else -> Unit
            }
        }
        if (action == PelroNixGroupAction.SET_ADMINISTRATOR || action == PelroNixGroupAction.MUTE_MEMBER) {
            execute()
        } else {
            confirm("$title ${name(user)}？", ::execute)
        }
    }
}
