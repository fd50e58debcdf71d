package com.pelronix.uikit

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixMessagePage
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.signIn
import com.pelronix.sdk.uniqueId
import com.pelronix.stubs.server.StubHttpServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The group jobs through PelroNixGroupsView as a host builds it, on the stand-in IM core with two
 * or three signed-in users, and the role rules the view rests on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h3000dp")
class GroupsViewTest {
    @Test
    fun listTabsSplitOwnedAndJoinedGroups() {
        val (a, b) = users("a", "b")
        val owned = group(a, "甲群", b)
        val joined = group(b, "乙群", a)
        val view = host(a)
        waitFor(view, owned.name!!); assertNull(find(view, joined.name!!))
        tap(view, "我加入的群")
        waitFor(view, joined.name!!); assertNull(find(view, owned.name!!))
    }

    @Test
    fun createsGroupFromPickedContacts() {
        val (a, b) = users("a", "b")
        befriend(a, b)
        val view = host(a)
        tap(view, "建群")
        pick(view, b.userId)
        // The new group opens in the view itself, with its members behind the overview.
        tap(view, "查看全部群成员")
        waitFor(view, "群成员 (2)")
        val created = await<List<PelroNixGroup>> { b.sdk.groups.refresh(it) }
        assertEquals(1, created.size)
        assertEquals(setOf(a.userId, b.userId), members(b, created[0].groupId).map(::directoryUserId).toSet())
    }

    @Test
    fun standaloneCreateViewOpensTheNewGroup() {
        val (a, b) = users("a", "b")
        befriend(a, b)
        var opened: PelroNixGroup? = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PelroNixGroupCreateView(activity, a.sdk, a.userId, onOpenConversation = { opened = it })
        activity.setContentView(view)
        pick(view, b.userId)
        idle { opened != null }
        assertEquals(setOf(a.userId, b.userId), members(b, opened!!.groupId).map(::directoryUserId).toSet())
    }

    @Test
    fun memberInvitesWithReasonAndOwnerDecides() {
        val (a, b, c) = users("a", "b", "c")
        val d = users("d").first()
        val g = group(a, "审批群", b)
        await<String> { a.sdk.groups.updateGovernance(g.groupId, true, null, null, null, it) }
        befriend(b, c); befriend(b, d)
        val member = host(b).also { it.showGroup(own(b, g)) }
        waitFor(member, "群聊天信息")
        tap(member, "邀请")
        pick(member, c.userId, d.userId)
        // The group asks plain members for a reason before the invitation goes out.
        idle { dialogs().flatMap { it.walk() }.any { it is EditText } }
        dialogs().flatMap { it.walk() }.filterIsInstance<EditText>().last().setText("同事")
        tap(member, "完成")
        val owner = host(a).also { it.showApplications(g) }
        fun decisions() = owner.rootView.walk().filter { it.isShown && it.text() in setOf("同意", "拒绝") }.toList()
        idle { decisions().size == 4 }
        decisions().first { it.text() == "同意" }.performClick()
        idle { decisions().size == 2 }
        decisions().first { it.text() == "拒绝" }.performClick()
        idle { decisions().isEmpty() }
        val ids = members(a, g.groupId).map(::directoryUserId)
        assertEquals(1, listOf(c.userId, d.userId).count { it in ids })
    }

    @Test
    fun editsProfileNoticeAndNickname() {
        val (a, b) = users("a", "b")
        val g = group(a, "旧名", b)
        val avatar = "${StubHttpServer.baseUrl}/files/avatar.png"
        val view = host(a).also { it.onPickGroupAvatar = { _, done -> done(avatar, null) }; it.showGroup(g) }
        waitFor(view, "群资料"); tap(view, "群资料")
        val fields = view.rootView.walk().filterIsInstance<EditText>().toList()
        fields[0].setText("新名"); fields[1].setText("简介")
        tap(view, "更换群头像")
        tap(view, "保存")
        waitFor(view, "群聊天信息")
        tap(view, "群公告"); tap(view, "编辑")
        dialogs().flatMap { it.walk() }.filterIsInstance<EditText>().last().setText("今晚聚餐")
        tap(view, "完成")
        idle { dialogs().isEmpty() }
        back(view)
        tap(view, "我在本群的昵称")
        dialogs().flatMap { it.walk() }.filterIsInstance<EditText>().last().setText("老大")
        tap(view, "完成")
        val fresh = own(b, g)
        assertEquals("新名", fresh.name)
        assertEquals(avatar, fresh.avatar)
        assertEquals("简介", directoryString(fresh, "groupIntroduction", "introduction"))
        assertEquals("今晚聚餐", fresh.string("groupNotice"))
        idle { members(b, g.groupId).first { directoryUserId(it) == a.userId }.nicknameInGroup == "老大" }
        val notices = await<PelroNixMessagePage> { b.sdk.messageManager.load("g_${g.groupId}", it) }.messages
        assertTrue(notices.any { it.contentType == "ntf.group" && it.content.contains("今晚聚餐") })
    }

    @Test
    fun governanceTogglesReachTheGroup() {
        val (a, b) = users("a", "b")
        val g = group(a, "治理群", b)
        val view = host(a).also { it.showGroup(g) }
        waitFor(view, "群管理"); tap(view, "群管理")
        tap(view, "入群审批，已关闭"); waitFor(view, "入群审批，已开启")
        tap(view, "群内禁言，已关闭"); waitFor(view, "群内禁言，已开启")
        val fresh = own(b, g)
        assertTrue(directoryFlag(fresh, "groupingVerification"))
        assertTrue(directoryFlag(fresh, "allPersonProhibitMsg"))
        // A plain member sees no governance entry at all.
        val member = host(b).also { it.showGroup(own(b, g)) }
        waitFor(member, "群资料")
        assertNull(find(member, "群管理"))
    }

    @Test
    fun ownerSetsAdministratorMutesAndRemoves() {
        val (a, b, c) = users("a", "b", "c")
        val g = group(a, "管理群", b, c)
        val view = host(a).also { it.showGroup(g) }
        waitFor(view, "群管理"); tap(view, "群管理")
        tap(view, "设置管理员"); tap(view, "添加管理员")
        pick(view, b.userId)
        waitFor(view, "1/10")
        // Governance rows are enabled again once the page has reloaded.
        fun governance() { back(view); idle { find(view, "入群审批，已关闭")?.isEnabled == true } }
        governance()
        tap(view, "设置成员禁言"); tap(view, "添加禁言成员")
        pick(view, c.userId)
        tap(view, "1 小时")
        waitFor(view, "已禁言")
        assertTrue(groupMemberMuted(members(c, g.groupId).first { directoryUserId(it) == c.userId }))
        governance()
        tap(view, "移除群成员")
        pick(view, c.userId)
        idle { members(a, g.groupId).none { directoryUserId(it) == c.userId } }
        assertEquals(1L, members(a, g.groupId).first { directoryUserId(it) == b.userId }.integer("memberRole"))
    }

    @Test
    fun transferHandsOwnershipToPickedMember() {
        val (a, b) = users("a", "b")
        val g = group(a, "转让群", b)
        var transferredTo: String? = null
        val view = host(a).also { it.onOwnershipTransferred = { id -> transferredTo = id }; it.showGroup(g) }
        waitFor(view, "群管理"); tap(view, "群管理"); tap(view, "转让群主")
        pick(view, b.userId)
        tap(view, "确定")
        idle { transferredTo != null }
        assertEquals(b.userId, transferredTo)
        val fresh = own(b, g)
        assertEquals(b.userId, directoryString(fresh, "groupOwnerUserUid", "ownerUserId"))
    }

    @Test
    fun leavingClearsHistoryAndRunsTheChatHook() {
        val (a, b) = users("a", "b")
        val g = group(a, "退群", b)
        val conversation = groupConversation(b, g)
        var left: PelroNixError? = PelroNixError("pending", "")
        val view = host(b).also {
            it.conversation = conversation
            it.onGroupLeft = { error -> left = error }
            it.showGroup(own(b, g))
        }
        waitFor(view, "退出群聊"); tap(view, "退出群聊"); tap(view, "确定")
        idle { left?.code != "pending" }
        assertNull(left)
        assertTrue(await<PelroNixMessagePage> { b.sdk.messageManager.load(conversation.conversationId, it) }.messages.isEmpty())
        assertTrue(await<List<PelroNixGroup>> { b.sdk.groups.refresh(it) }.none { it.groupId == g.groupId })
        // The owner has no leave entry: ownership must be transferred or the group disbanded.
        val owner = host(a).also { it.showGroup(g) }
        waitFor(owner, "群资料")
        assertNull(find(owner, "退出群聊"))
    }

    @Test
    fun disbandRunsTheChatHook() {
        val (a, b) = users("a", "b")
        val g = group(a, "解散群", b)
        var disbanded = false
        val view = host(a).also { it.onGroupDisbanded = { disbanded = true }; it.showGroup(g) }
        waitFor(view, "群管理"); tap(view, "群管理"); tap(view, "解散群聊"); tap(view, "确定")
        idle { disbanded }
        assertTrue(await<List<PelroNixGroup>> { b.sdk.groups.refresh(it) }.none { it.groupId == g.groupId })
    }

    @Test
    fun conversationSettingsPinAndMute() {
        val (a, b) = users("a", "b")
        val g = group(a, "设置群", b)
        val conversation = groupConversation(a, g)
        val view = host(a).also { it.conversation = conversation; it.showGroup(g) }
        waitFor(view, "置顶聊天，已关闭"); tap(view, "置顶聊天，已关闭")
        waitFor(view, "置顶聊天，已开启")
        tap(view, "消息免打扰，已关闭"); waitFor(view, "消息免打扰，已开启")
        val fresh = a.conversation(conversation.conversationId)
        assertTrue(fresh.pinned && fresh.muted)
    }

    @Test
    fun roleRules() {
        fun allowed(action: PelroNixGroupAction, role: Int, targetRole: Int = 0, target: String? = "t", group: Boolean = true) =
            directoryGroupActionAllowed(action, role, group, "me", target, targetRole)
        assertTrue(allowed(PelroNixGroupAction.CREATE, 0, group = false))
        assertFalse(allowed(PelroNixGroupAction.INVITE, 2, group = false))
        assertTrue(allowed(PelroNixGroupAction.INVITE, 0) && allowed(PelroNixGroupAction.NICKNAME, 0))
        for (action in listOf(PelroNixGroupAction.EDIT, PelroNixGroupAction.GOVERNANCE, PelroNixGroupAction.APPLICATIONS)) {
            assertFalse(allowed(action, 0)); assertTrue(allowed(action, 1)); assertTrue(allowed(action, 2))
        }
        // Administrators act on plain members only; the owner also on administrators, never on itself.
        assertTrue(allowed(PelroNixGroupAction.REMOVE_MEMBER, 1, 0)); assertFalse(allowed(PelroNixGroupAction.REMOVE_MEMBER, 1, 1))
        assertTrue(allowed(PelroNixGroupAction.REMOVE_MEMBER, 2, 1)); assertFalse(allowed(PelroNixGroupAction.REMOVE_MEMBER, 2, 2))
        assertFalse(allowed(PelroNixGroupAction.REMOVE_MEMBER, 2, 0, target = "me"))
        assertFalse(allowed(PelroNixGroupAction.MUTE_MEMBER, 2, 1)); assertTrue(allowed(PelroNixGroupAction.MUTE_MEMBER, 1, 0))
        assertFalse(allowed(PelroNixGroupAction.MUTE_MEMBER, 0, 0))
        assertFalse(allowed(PelroNixGroupAction.SET_ADMINISTRATOR, 1)); assertTrue(allowed(PelroNixGroupAction.SET_ADMINISTRATOR, 2))
        assertFalse(allowed(PelroNixGroupAction.TRANSFER_OWNERSHIP, 2, target = null))
        assertTrue(allowed(PelroNixGroupAction.LEAVE, 1)); assertFalse(allowed(PelroNixGroupAction.LEAVE, 2))
        assertTrue(allowed(PelroNixGroupAction.DISBAND, 2)); assertFalse(allowed(PelroNixGroupAction.DISBAND, 1))
        val record = PelroNixUser.fromGroupMemberJson("""{"a":"1","b":"TRUE","c":"0","d":"yes"}""")
        assertTrue(directoryFlag(record, "a") && directoryFlag(record, "b"))
        assertFalse(directoryFlag(record, "c") || directoryFlag(record, "d", true))
        assertTrue(directoryFlag(record, "missing", true))
    }

    // ---- host side: users, groups, the view in an Activity ----

    private fun users(vararg names: String): List<SignedIn> = names.map { signIn("grp-$it-") }

    private fun befriend(a: SignedIn, b: SignedIn) {
        await<String?> { a.sdk.contacts.requestFriend(b.userId, "search", "", it) }
        val request = await<List<PelroNixRecord>> { b.sdk.contacts.requests(it) }.first { directoryUserId(it) == a.userId }
        await<String?> { b.sdk.contacts.accept(a.userId, null, request.string("requestId"), request.integer("requestVersion"), it) }
    }

    private fun group(owner: SignedIn, name: String, vararg others: SignedIn): PelroNixGroup {
        val created = await<PelroNixGroup> { owner.sdk.groups.create(others.map { it.userId }, others.associate { it.userId to it.userId }, it) }
        await<String> { owner.sdk.groups.update(created.groupId, name + uniqueId(""), null, null, null, it) }
        return await { owner.sdk.groups.get(created.groupId, it) }
    }

    /** The group as [user]'s own SDK reports it (the member's role comes with it). */
    private fun own(user: SignedIn, group: PelroNixGroup) = await<PelroNixGroup> { user.sdk.groups.get(group.groupId, it) }

    private fun members(user: SignedIn, groupId: String) = await<List<PelroNixUser>> { user.sdk.groups.members(groupId, it) }

    private fun groupConversation(user: SignedIn, group: PelroNixGroup): PelroNixConversation {
        val id = "g_${group.groupId}"
        await<String> { user.sdk.messageManager.send(PelroNixMessage(id, uniqueId("m"), """{"text":"hi"}""", System.currentTimeMillis(), user.userId, null, group.groupId), it) }
        return user.conversation(id)
    }

    private fun host(user: SignedIn): PelroNixGroupsView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PelroNixGroupsView(activity, user.sdk, user.userId)
        activity.setContentView(view)
        // The create entry is enabled once the account is active and the first load is done.
        idle { find(view, "建群")?.isEnabled == true }
        settle()
        return view
    }

    // ---- driving the screen through its views ----

    private fun View.walk(): Sequence<View> = sequence {
        yield(this@walk)
        if (this@walk is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).walk())
    }

    private fun View.text(): String? = (this as? TextView)?.text?.toString()

    private fun dialogs(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    /** The topmost shown view whose text or description is [label]: dialogs first, newest first. */
    private fun find(view: View, label: String): View? = (dialogs().reversed() + view.rootView).firstNotNullOfOrNull { root ->
        root.walk().firstOrNull { it.isShown && (it.text() == label || it.contentDescription?.toString() == label) }
    }

    private fun waitFor(view: View, label: String): View { var found: View? = null; idle { found = find(view, label); found != null }; return found!! }

    private fun tap(view: View, label: String) {
        var target = waitFor(view, label)
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        settle()
    }

    private fun back(view: PelroNixGroupsView) { assertTrue(view.back()); settle() }

    /** Picks [ids] in the shown member picker and submits it. */
    private fun pick(view: View, vararg ids: String) {
        var picker: PelroNixUserPickerView? = null
        idle { picker = (listOf(view.rootView) + dialogs()).flatMap { it.walk() }.filterIsInstance<PelroNixUserPickerView>().lastOrNull(); picker != null }
        val list = picker!!.walk().filterIsInstance<ListView>().first()
        for (id in ids) {
            val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as PelroNixUser).userId == id }
            list.performItemClick(null, position, 0)
        }
        picker!!.actionButton.performClick()
        settle()
    }

    /** Lets the stand-in core answer and the main looper run what it posted. */
    private fun settle() = repeat(5) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** The shared idle, with the clock moving so layout passes and posted retries run. */
    private fun idle(done: () -> Boolean) = com.pelronix.sdk.idle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }
}
