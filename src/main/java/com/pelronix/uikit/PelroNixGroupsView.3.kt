package com.pelronix.uikit

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser

class PelroNixGroupsView : PelroNixBoundView {
    private enum class Page { GROUPS, DETAILS, MEMBERS, APPLICATIONS, GOVERNANCE, ADMINISTRATORS, MUTED,
        REMOVAL, TRANSFER, PROFILE, NOTICE }

    private lateinit var theme: PelroNixTheme
    private var onClose: (() -> Unit)? = null
    private var onOpenConversation: ((PelroNixGroup) -> Unit)? = null
    private var onOpenProfile: ((PelroNixUser) -> Unit)? = null
    private var onOpenGroupQr: ((PelroNixGroup) -> Unit)? = null
    private var onReportGroup: ((PelroNixGroup) -> Unit)? = null
    private var onSearchHistory: (() -> Unit)? = null
    private var onPickBackground: ((PelroNixConversation) -> Unit)? = null
    private var page = Page.GROUPS
    private var selected: PelroNixGroup? = null
    private var conversation: PelroNixConversation? = null
    private var loading = false
    private var busy = false
    private var groupLoadFailed = false
    private var suppressEmptyStatus = false
    private lateinit var status: TextView
    private lateinit var emptyStatus: TextView
    private lateinit var title: TextView
    private lateinit var back: Button
    private lateinit var create: Button
    private lateinit var groupTabs: FrameLayout
    private lateinit var groupTags: TextView
    private var profileAvatarPicking = false
    private lateinit var list: RecyclerView
    private lateinit var rows: PelroNixGroupAdapter
    private lateinit var groups: List<PelroNixGroup>
    private lateinit var members: List<PelroNixUser>
    private lateinit var applications: List<PelroNixRecord>
    private var applicationsHaveMore = false
    private var visibleCount = 20
    private var selectedGroupTab = 0

    private fun render() {
        groupTags.text = selected?.let { theme.groupTagProvider?.invoke(it) }?.joinToString(" · ").orEmpty()
        groupTags.visibility = if (groupTags.text.isEmpty()) GONE else VISIBLE
        (0 until childCount).map(::getChildAt).filterIsInstance<PelroNixPagePluginView>().forEach(PelroNixPagePluginView::refresh)
        list.setBackgroundColor(if (page == Page.APPLICATIONS || page == Page.NOTICE) theme.surface else theme.chatBackground)
        title.text = when (page) {
            Page.GROUPS -> "我的群聊"
            Page.DETAILS -> "群聊天信息"
            // Shows the full member count, not the number of rows currently listed.
            Page.MEMBERS -> "群成员 (${members.size})"
            Page.APPLICATIONS -> "入群申请"
            Page.GOVERNANCE -> "群管理"
            Page.ADMINISTRATORS -> "设置管理员"
            Page.MUTED -> "群内禁言"
            Page.REMOVAL -> "移除群成员"
            Page.TRANSFER -> "转让群主"
            Page.PROFILE -> "编辑群资料"
            Page.NOTICE -> "群公告"
        }
        // INVISIBLE, not GONE, keeps the back button's space so the title does not shift.
        back.visibility = if (page == Page.GROUPS && onClose == null) INVISIBLE else VISIBLE
        back.isEnabled = !busy
        groupTabs.visibility = if (page == Page.GROUPS) VISIBLE else GONE
        if (page == Page.PROFILE || page == Page.NOTICE) {
            create.foreground = null; create.setCompoundDrawables(null, null, null, null)
            create.background = shape(0)
            create.text = if (page == Page.PROFILE) "保存" else "编辑"
            create.contentDescription = create.text
            label(create, 14f, theme.primary)
            val writable = allowed(PelroNixGroupAction.EDIT)
            // Saving the profile stays disabled while an avatar is being picked.
            create.isEnabled = writable && (page != Page.PROFILE || !profileAvatarPicking)
            // Without edit rights the button is hidden but keeps its space.
            create.visibility = if (writable) VISIBLE else INVISIBLE
            create.setOnClickListener { if (page == Page.PROFILE) saveProfile() else editNotice() }
        } else if (page == Page.GROUPS) {
            defaultIcon(create, "add", "建群", theme)
            create.isEnabled = allowed(PelroNixGroupAction.CREATE)
            create.visibility = VISIBLE; create.setOnClickListener { selectContacts(null) }
        } else {
            // Other pages clear the button and its listener, so a handler from an earlier page
            // cannot fire.
            create.foreground = null; create.text = ""; create.visibility = INVISIBLE; create.setOnClickListener(null)
        }
        val items = mutableListOf<PelroNixDirectoryRow>()
        when (page) {
            Page.GROUPS -> {
                // Tab 0 lists the groups the current user owns, the other tab the remaining ones.
                val mine = groups.filter { (directoryString(it, "groupOwnerUserUid", "ownerUserId") == currentUserId) == (selectedGroupTab == 0) }
                mine.take(visibleCount).forEachIndexed { index, group -> items += PelroNixDirectoryRow(
                    group.name ?: group.groupId, "共 ${group.integer("groupMemberCount") ?: 0} 人", avatar = group.avatar.orEmpty(),
                    enabled = !busy && !loading, topGap = if (index == 0) 12 else 0, clickable = true
                ) { onOpenConversation?.invoke(group) ?: showGroup(group) } }
                // A "more" row is added only when entries are hidden. With 35 groups and
                // visibleCount 20, 20 rows plus the more row are shown.
                if (mine.size > visibleCount) items += moreLocal(mine.size)
            }
            Page.DETAILS -> {
                // After a failed load, a single retry row replaces every detail row.
                if (groupLoadFailed) items += PelroNixDirectoryRow(
                    "加载或操作失败", "点此重试", enabled = !loading && !busy
                ) { reload() }
                else selected?.let { group ->
                items += PelroNixDirectoryRow("群成员", content = groupMembersOverview(
                    context, members, role() > 0, theme, avatars,
                    onMore = { navigate(Page.MEMBERS) },
                    onAdd = { selectContacts(group) },
                    onRemove = { openMemberPicker(PelroNixGroupAction.REMOVE_MEMBER, true) }
                ) { member -> onOpenProfile?.invoke(member) })
                items += PelroNixDirectoryRow("群资料", topGap = 12) { navigate(Page.PROFILE) }
                onOpenGroupQr?.let { items += PelroNixDirectoryRow("群二维码") { it(group) } }
                items += PelroNixDirectoryRow("群公告") { navigate(Page.NOTICE) }
                if (role() > 0) items += PelroNixDirectoryRow("群管理") { navigate(Page.GOVERNANCE) }
                items += PelroNixDirectoryRow("我在本群的昵称", actionText = (members.firstOrNull { directoryUserId(it) == currentUserId }?.nicknameInGroup).orEmpty()) {
                    // Reads the nickname again at click time instead of reusing the row label, so
                    // it reflects the members list as it is at the click.
                    val current = members.firstOrNull { directoryUserId(it) == currentUserId }?.nicknameInGroup.orEmpty()
                    prompt("我在本群的昵称", current, true) { value -> mutate(PelroNixGroupAction.NICKNAME) { sdk.groups.updateMyNickname(group.groupId, value, it) } }
                }
                conversation?.let { current ->
                    onPickBackground?.let { items += PelroNixDirectoryRow("更换聊天背景") { it(current) } }
                    items += PelroNixDirectoryRow("搜索聊天记录") { onSearchHistory?.invoke() }
                    items += PelroNixDirectoryRow("消息免打扰", switchState = current.muted, topGap = 12) { updateConversation(null, !current.muted) }
                    items += PelroNixDirectoryRow("置顶聊天", switchState = current.pinned) { updateConversation(!current.pinned, null) }
                    items += PelroNixDirectoryRow("清空聊天记录", destructive = true, topGap = 12) {
                        confirm("清空当前账号的聊天记录？") {
                            // Captures the generation before the asynchronous clear. An error is
                            // reported only if the account is still active and no newer generation
                            // began meanwhile, so a late callback cannot touch a replaced session.
                            val generation = generation
                            sdk.messageManager.clear(current.conversationId) { _, error ->
                                if (accountActive && this.generation == generation) error?.let(::fail)
                            }
                        }
                    }
                }
                onReportGroup?.let { report -> items += PelroNixDirectoryRow("举报", destructive = true, topGap = 12) { report(group) } }
                if (visible(PelroNixGroupAction.LEAVE)) items += PelroNixDirectoryRow("退出群聊", destructive = true, topGap = 12, centered = true) {
                    confirm("退出后将不再接收本群消息，是否继续？") { mutate(PelroNixGroupAction.LEAVE, refreshAfter = true) { sdk.groups.leave(group.groupId, it) } }
                }
            } }
            Page.MEMBERS -> {
                // memberRole 2 is the owner, 1 an administrator, anything else or absent a plain
                // member.
                members.take(visibleCount).forEach { member -> items += PelroNixDirectoryRow(name(member), when (member.integer("memberRole")) {
                    2L -> "群主"; 1L -> "管理员"; else -> "群成员"
                }, avatar = member.avatar.orEmpty(), enabled = !busy && !loading) { onOpenProfile?.invoke(member) ?: memberActions(member) } }
                if (members.size > visibleCount) items += moreLocal(members.size)
            }
            Page.APPLICATIONS -> {
                applications.forEachIndexed { index, item -> items += PelroNixDirectoryRow("入群申请", content = applicationRow(item, index == 0)) }
                if (applicationsHaveMore) items += PelroNixDirectoryRow("加载更多申请", enabled = !loading && !busy) { loadApplications(false) }
            }
            Page.GOVERNANCE -> selected?.let { group ->
                listOf("groupingVerification" to ("入群审批" to "启用后，群成员邀请朋友进群需经群主或管理员确认。"),
                    "allPersonProhibitMsg" to ("群内禁言" to "开启后，仅群主和管理员可发言。")).forEach { (key, meta) ->
                    val checked = directoryFlag(group, key)
                    items += PelroNixDirectoryRow(meta.first, meta.second, enabled = allowed(PelroNixGroupAction.GOVERNANCE), switchState = checked, topGap = 12) { toggleFlag(key, checked) }
                    // The applications entry appears only while verification is on and the user
                    // may handle applications. Opening it starts a fresh load.
                    if (key == "groupingVerification" && checked && allowed(PelroNixGroupAction.APPLICATIONS)) items += PelroNixDirectoryRow("入群申请") { navigate(Page.APPLICATIONS).also { loadApplications(true) } }
                    if (key == "allPersonProhibitMsg" && role() > 0) items += PelroNixDirectoryRow("设置成员禁言") { navigate(Page.MUTED) }
                }
                if (role() == 2) {
                    // Counts administrators for the "n/10" label. With 3 administrators it reads
                    // "3/10".
                    val admins = members.count { (it.integer("memberRole") ?: 0).toLong() == 1L }
                    items += PelroNixDirectoryRow("设置管理员", actionText = "$admins/10", topGap = 12) { navigate(Page.ADMINISTRATORS) }
                }
                // The owner already has the administrators row above, so the gap is only needed
                // when that row is absent.
                if (role() > 0) items += PelroNixDirectoryRow("移除群成员", topGap = if (role() == 2) 0 else 12) { openMemberPicker(PelroNixGroupAction.REMOVE_MEMBER) }
                if (role() == 2) items += PelroNixDirectoryRow("转让群主") { openMemberPicker(PelroNixGroupAction.TRANSFER_OWNERSHIP) }
                val muted = members.filter { groupMemberMuted(it) }
                muted.forEachIndexed { index, member -> items += PelroNixDirectoryRow(name(member), "已禁言", avatar = member.avatar.orEmpty(),
                    actionText = if (visible(PelroNixGroupAction.MUTE_MEMBER, member)) "解除" else "",
                    topGap = if (index == 0) 12 else 0, actionTextSizeSp = 14) { performModeration(PelroNixGroupAction.MUTE_MEMBER, member) } }
                if (role() == 2 && visible(PelroNixGroupAction.DISBAND)) items += PelroNixDirectoryRow(
                    "解散群聊", destructive = true, topGap = 12, centered = true) {
                    confirm("解散后群成员将无法继续使用本群，是否确认？") { mutate(PelroNixGroupAction.DISBAND, refreshAfter = true) { sdk.groups.disband(group.groupId, it) } }
                }
            }
            Page.ADMINISTRATORS, Page.MUTED, Page.REMOVAL, Page.TRANSFER -> moderationRows(items)
            Page.PROFILE -> selected?.let { items += PelroNixDirectoryRow("群资料", content = profileForm(it)) }
            Page.NOTICE -> items += PelroNixDirectoryRow("群公告", content = TextView(context).apply {
                text = selected?.string("groupNotice").orEmpty()
                label(this, 15f, theme.text)
                setPadding(dp(16), dp(24), dp(16), dp(24))
                setBackgroundColor(theme.surface)
                // Fills the view height minus 48dp, so a short notice still covers the page.
                minHeight = this@PelroNixGroupsView.height - dp(48)
            })
        }
        rows.submit(items)
        // Status is rewritten only when it is blank or holds an earlier "暂无" message, so any other
        // status text survives repeated renders. suppressEmptyStatus turns this rewrite off.
        if (!suppressEmptyStatus && (status.text.isBlank() || status.text.startsWith("暂无")))
            // Only the members and applications pages have an empty message. Every other page
            // clears it, and so does any page while loading or busy.
            status.text = if (items.isEmpty() && !loading && !busy) when (page) {
                Page.MEMBERS -> "暂无群成员"; Page.APPLICATIONS -> "暂无入群申请"; else -> ""
            } else ""
        // The empty state is shown only when the status holds one of the two empty-list messages.
        // The text then moves to emptyStatus and status is hidden. Nothing here makes status
        // visible again when the state ends.
        val stateEmpty = items.isEmpty() && !loading && !busy && status.text.toString() in setOf("暂无群成员", "暂无入群申请")
        emptyStatus.text = if (stateEmpty) status.text else ""
        emptyStatus.visibility = if (stateEmpty) VISIBLE else GONE
        if (stateEmpty) status.visibility = GONE
    }

}
