package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser
import org.json.JSONArray

/**
 * 群组仓库驱动的完整群聊页面。
 */
class PelroNixGroupsView(
    context: Context,
    private val theme: PelroNixTheme = PelroNixTheme(),
    private val displayName: ((PelroNixRecord) -> String?)? = null,
    /** 仅决定群治理入口是否展示和是否可操作；Feature 开关不参与判断。 */
    private val canPerformAction: (PelroNixGroup?, PelroNixGroupAction, PelroNixUser?) -> Boolean = { _, _, _ -> true }
) : PelroNixBoundView(context) {
    private enum class Page {
        GROUPS,
        DETAILS,
        MEMBERS,
        APPLICATIONS,
        GOVERNANCE,
        ADMINISTRATORS,
        MUTED,
        REMOVAL,
        TRANSFER,
        PROFILE,
        NOTICE
    }

    private val pageHistory: MutableList<Page> = ArrayList()
    private var page: Page = Page.GROUPS
    private var groups: List<PelroNixGroup> = emptyList()
    private var selected: PelroNixGroup? = null
    private var members: List<PelroNixUser> = emptyList()
    private var applications: List<PelroNixRecord> = emptyList()
    private var dialog: Dialog? = null
    private var editorDialog: PelroNixPagePresentation? = null
    private lateinit var status: TextView
    private lateinit var rows: PelroNixGroupAdapter
    private lateinit var list: RecyclerView
    private var busy: Boolean = false
    private var loading: Boolean = false
    private var groupLoadFailed: Boolean = false
    private var requestSerial: Int = 0

    /** 刷新群组和成员。 */
    fun refresh() { reload() }

    override fun reload() {        if (!accountActive || !isAttachedToWindow() || busy) return
        val token = generation
        // Each reload takes a new serial. Callbacks from an earlier reload, or from before a
        // detach or account change, fail valid() and are dropped.
        val serial = requestSerial + 1
        requestSerial = serial
        loading = true
        clearStatus()
        render()
        if (page == Page.GROUPS) {
            sdk.groups.refresh { values, error ->
                if (!valid(token, serial)) return@refresh
                loading = false
                if (error != null) fail(error) else { groups = values ?: emptyList(); clearStatus() }
                render()
            }
        } else {
            selected?.groupId?.let { groupId ->
                sdk.groups.get(groupId) { fetched, getError ->
                    if (!valid(token, serial)) return@get
                    if (getError == null && fetched != null) {
                        selected = fetched
                        sdk.groups.members(groupId) { freshMembers, membersError ->
                            if (!valid(token, serial)) return@members
                            // The members are ordered against the freshly fetched group rather
                            // than the old selection, so a new owner sorts first.
                            members = orderedMembers(freshMembers ?: emptyList(), fetched)
                            loading = false
                            if (membersError != null) {
                                groupLoadFailed = true
                                // If the member list fails to load, the page falls back to details
                                // and drops history, so back navigation cannot reach pages built
                                // on members.
                                page = Page.DETAILS
                                pageHistory.clear()
                                fail(membersError)
                            } else {
                                groupLoadFailed = false
                                clearStatus()
                            }
                            // The applications page chains its own load after members, and that
                            // load renders when it finishes.
                            if (page == Page.APPLICATIONS) loadApplications(true) else render()
                        }
                    } else {
                        loading = false
                        groupLoadFailed = true
                        clearProfileDraft()
                        members = emptyList()
                        applications = emptyList()
                        page = Page.DETAILS
                        pageHistory.clear()
                        // A successful call that returns no group is still reported as a failure.
                        fail(getError ?: PelroNixError("invalid_response", "缺少群资料"))
                        render()
                    }
                }
            }
        }
    }    override fun accountEnded() {
        // Bumping the serial makes in-flight callbacks fail valid(), so they cannot repopulate the
        // state cleared below.
        requestSerial += 1
        loading = false
        busy = false
        selected = null
        clearProfileDraft()
        groups = emptyList()
        members = emptyList()
        applications = emptyList()
        groupLoadFailed = false
        page = Page.GROUPS
        dialog?.dismiss()
        dialog = null
        editorDialog?.dismiss()
        editorDialog = null
        rows.submit(emptyList())
        render()
        clearStatus()
        // Set after clearStatus so the message stays visible.
        status.text = "当前账号已退出，请重新打开页面"
    }

    override fun onDetachedFromWindow() {
        // Same invalidation as accountEnded, so results that arrive after detaching never touch
        // the emptied lists.
        requestSerial += 1
        loading = false
        busy = false
        dialog?.dismiss()
        dialog = null
        editorDialog?.dismiss()
        editorDialog = null
        clearProfileDraft()
        groups = emptyList()
        selected = null
        members = emptyList()
        applications = emptyList()
        groupLoadFailed = false
        page = Page.GROUPS
        rows.submit(emptyList())
        super.onDetachedFromWindow()
    }    override fun onImEvent(event: PelroNixEvent) {
        if (event.name == "groupsChanged") {
            try {
                val items = JSONArray(event.json)
                // The list is assigned only after every element parses. A bad payload leaves the
                // previous groups in place.
                groups = List(items.length()) { index -> PelroNixGroup.fromJson(items.getJSONObject(index).toString()) }
                if (page == Page.GROUPS) render()
            } catch (_: Exception) { }
        }
        if (event.name == "groupApplicationsChanged" || (event.name == "controlSignal" && (event.json.contains("evt.group.") || event.json.contains("ntf.group.")))) {
            // Open dialogs may show stale group data, so they are closed. The reload is skipped
            // while an operation is busy.
            dialog?.dismiss(); dialog = null; editorDialog?.dismiss(); editorDialog = null
            if (!busy) reload()
        }
    }    private fun valid(token: Int, serial: Int): Boolean = accountActive && isAttachedToWindow() && generation == token && requestSerial == serial

    private fun name(record: PelroNixRecord): String {
        return displayName?.invoke(record)?.takeIf { it.isNotBlank() } ?: directoryName(record)
    }

    private fun role(): Int {
        val group = selected ?: return 0
        // The group's owner id decides owner status (2) even if the member record says otherwise.
        // Values outside 0..2 count as 0.
        if (directoryString(group, "groupOwnerUserUid", "ownerUserId") == currentUserId) return 2
        val current = members.firstOrNull { directoryUserId(it) == currentUserId }
        val role = (current?.integer("memberRole") ?: group.integer("memberRole"))?.toInt() ?: 0
        return role.takeIf { it in 0..2 } ?: 0
    }    private fun orderedMembers(values: List<PelroNixUser>, group: PelroNixGroup? = selected): List<PelroNixUser> {
        // With no owner id this is empty. sortedBy is stable, so server order is kept within each
        // tier.
        val owner = group?.let { directoryString(it, "groupOwnerUserUid", "ownerUserId") }.orEmpty()
        // 群主在前，其次管理员，其余成员在后。
        return values.sortedBy { user ->
            when {
                directoryUserId(user) == owner -> 0
                user.integer("memberRole") == 1L -> 1
                else -> 2
            }
        }
    }

    private fun groupFeature(action: PelroNixGroupAction): String = when (action) {
        PelroNixGroupAction.CREATE -> "createGroup"
        PelroNixGroupAction.INVITE -> "inviteMember"
        PelroNixGroupAction.EDIT -> "editGroupProfile"
        PelroNixGroupAction.NICKNAME -> "editGroupNickname"
        PelroNixGroupAction.GOVERNANCE -> "groupGovernance"
        PelroNixGroupAction.APPLICATIONS -> "groupApprove"
        PelroNixGroupAction.REMOVE_MEMBER -> "removeMember"
        PelroNixGroupAction.SET_ADMINISTRATOR -> "grantAdmin"
        PelroNixGroupAction.MUTE_MEMBER -> "setMute"
        PelroNixGroupAction.TRANSFER_OWNERSHIP -> "transferOwner"
        PelroNixGroupAction.LEAVE -> "leaveGroup"
        PelroNixGroupAction.DISBAND -> "disbandGroup"
    }

    private fun allowed(action: PelroNixGroupAction, target: PelroNixUser? = null): Boolean {
        // Feature flags and transient loading or busy state gate actions here, before the role
        // check and the caller's canPerformAction.
        if (!accountActive || loading || busy || !theme.featureEnabled(groupFeature(action))) return false
        // Granting admin is refused once 10 members already hold role 1. Targets that are already
        // admins skip this cap.
        if (action == PelroNixGroupAction.SET_ADMINISTRATOR && target != null && target.integer("memberRole") != 1L && members.count { it.integer("memberRole") == 1L } >= 10) return false
        val currentRole = role()
        val callerIsMember = selected != null
        return directoryGroupActionAllowed(action, currentRole, callerIsMember, currentUserId, target?.let { directoryUserId(it) }, target?.integer("memberRole")?.toInt() ?: 0)
            && canPerformAction(selected, action, target)
    }
    /** 入口展示同时受预设功能和调用方授权控制。 */
    private fun visible(action: PelroNixGroupAction, target: PelroNixUser? = null): Boolean = allowed(action, target) && theme.featureVisible(groupFeature(action))
}
