/*
 * Exercises the contact screens through their own views against real signed-in users. befriend and
 * friendsOf set up and read friendships through the contacts API, blocking on each callback with
 * await. Each test arranges state in the core, shows a view, taps it, waits with idle until text
 * appears or disappears, and then checks both the host callbacks and the core's resulting state.
 * page reads whichever dialog was shown most recently, so it must be called right after the tap
 * that opens a page. confirm likewise acts on the newest alert.
 */
package com.pelronix.uikit

import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.idle
import com.pelronix.sdk.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The contact screens as a host builds them, on the stand-in IM core with two or three signed-in users. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h2000dp")
class ContactsViewTest : SettingsViewsHost() {
    /**
     * Lazy, so the activity is read only when a test first passes the theme to a view.
     */
    private val theme by lazy { PelroNixTheme.system(activity) }

    /**
     * b asks and a accepts, in that order: the accept needs b's request to be pending, and await
     * returns only once the request call has completed.
     */
    private fun befriend(a: SignedIn, b: SignedIn) {
        await<String?> { b.sdk.contacts.requestFriend(a.userId, "0", "", it) }
        await<String?> { a.sdk.contacts.accept(b.userId, null, null, null, it) }
    }

    /**
     * Refreshes from the core rather than trusting a cached list, so it reflects whatever the
     * views just changed.
     */
    private fun friendsOf(user: SignedIn) = await<List<PelroNixUser>> { user.sdk.contacts.refresh(it) }

    /** The page the view opened last (a full-page dialog). */
    private fun page(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Clicks the positive button of the most recent alert, then settles so the confirmed action
     * can run. Use it only right after a tap that opens a confirmation.
     */
    private fun confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle() }

    @Test
    fun newFriendsAreAcceptedOrRejectedFromTheRequestsPage() {
        // b's request carries a description and c's does not, so the page shows "我是b" for b but
        // c's nickname for c.
        val a = signIn("a"); val b = signIn("b"); val c = signIn("c")
        await<String?> { b.sdk.contacts.requestFriend(a.userId, "0", "", it, description = "我是b") }
        await<String?> { c.sdk.contacts.requestFriend(a.userId, "0", "", it) }
        val contacts = show(PelroNixContactsView(activity, a.sdk, a.userId))
        idle { contacts.friendRequestCount == 2 }
        contacts.tap("新的朋友")
        val requests = page()
        idle { requests.textOrNull("我是b") != null && requests.textOrNull("昵称c") != null }
        // Accepting b must drop b's row, and rejecting c must drop c's. The contacts list then
        // gains b only, the request count falls from 2 to 0, and in the core b's sole friend is a
        // while c has none.
        requests.described("同意 昵称b").performClick()
        idle { requests.textOrNull("昵称b") == null }
        requests.described("拒绝 昵称c").performClick()
        idle { requests.textOrNull("昵称c") == null }
        idle { contacts.textOrNull("昵称b") != null && contacts.friendRequestCount == 0 }
        assertNull(contacts.textOrNull("昵称c"))
        assertEquals(listOf(a.userId), friendsOf(b).map { it.userId })
        assertTrue(friendsOf(c).isEmpty())
    }

    @Test
    fun directoryOpensTheProfileWhoseButtonsReachTheHost() {
        val a = signIn("a"); val b = signIn("b"); val c = signIn("c"); befriend(a, b); befriend(a, c)
        val calls = mutableListOf<String>()
        // 周 comes before 张 by code point, after it in pinyin.
        val names = mapOf("昵称b" to "周五", "昵称c" to "张三")
        // displayName maps each directory name to a shown name. The sort order checked below
        // therefore comes from the names the view displays, not from the nicknames.
        val contacts = show(PelroNixContactsView(activity, a.sdk, a.userId, onOpenConversation = { calls += "chat ${it.userId}" }, displayName = { names[directoryName(it)] }))
        contacts.onEditRemark = { calls += "remark ${it.userId}" }
        contacts.onVoiceCall = { calls += "call ${it.userId}" }
        idle { contacts.textOrNull("周五") != null && contacts.textOrNull("张三") != null }
        assertNotNull("the section header of the names' letter", contacts.textOrNull("#"))
        // Texts are collected in view-tree order, so comparing their indices compares their
        // on-screen order.
        val shown = contacts.all().mapNotNull { (it as? TextView)?.text?.toString() }
        assertTrue("pinyin order within a letter", shown.indexOf("张三") < shown.indexOf("周五"))
        contacts.tap("周五")
        val profile = page()
        // The profile's buttons are tapped only once 发消息 is enabled.
        idle { profile.button("发消息").isEnabled }
        listOf("设置备注描述", "语音通话", "发消息").forEach { profile.tap(it) }
        // The taps run remark, call, chat, and each callback must fire in tap order with b's id.
        assertEquals(listOf("remark ${b.userId}", "call ${b.userId}", "chat ${b.userId}"), calls)
    }

    @Test
    fun starredContactsListTheStarAndTheHostRemovesIt() {
        val a = signIn("a"); val b = signIn("b"); val c = signIn("c"); befriend(a, b); befriend(a, c)
        await<String?> { a.sdk.contacts.setStarred(b.userId, true, it) }
        val contacts = show(PelroNixContactsView(activity, a.sdk, a.userId))
        // The host does the unstarring in the core and hands done the error message, or null on
        // success.
        contacts.onRemoveStar = { user, done -> a.sdk.contacts.setStarred(user.userId, false) { _, error -> done(error?.message) } }
        idle { contacts.textOrNull("昵称c") != null }
        contacts.tap("标星好友")
        val starred = page()
        idle { starred.textOrNull("昵称b") != null }
        assertNull(starred.textOrNull("昵称c"))
        starred.button("移除").performClick()
        confirm()
        idle { starred.textOrNull("暂无标星好友") != null }
        // isStar is read back from the core for every friend, so the removal must have reached the
        // core and not just the page.
        assertTrue(friendsOf(a).all { it.integer("isStar") == 0L })
    }

    @Test
    fun blockedListIsTheHostsAndUnblocksAfterConfirmation() {
        val a = signIn("a"); val b = signIn("b"); befriend(a, b)
        await<String?> { a.sdk.contacts.block(b.userId, it) }
        val contacts = show(PelroNixContactsView(activity, a.sdk, a.userId))
        // The blacklist shortcut appears only once onOpenBlockedContacts is set, which here
        // happens after this check.
        assertNull("no host page, no shortcut", contacts.textOrNull("通讯录黑名单"))
        var opened = 0
        contacts.onOpenBlockedContacts = { opened++ }
        contacts.tap("通讯录黑名单")
        assertEquals(1, opened)
        // The blocked view is handed its user list instead of loading one, so the core's blacklist
        // records are converted into users here.
        val users = await<List<PelroNixRecord>> { a.sdk.contacts.blacklist(it) }.map { PelroNixUser.fromContactJson(it.json) }
        // The trailing lambda is the unblock action the view runs after confirmation. It reports
        // an error message or null through done.
        val blocked = show(PelroNixBlockedContactsView(activity, a.sdk, a.userId, users, theme, {}) { user, done ->
            a.sdk.contacts.unblock(user.userId) { _, error -> done(error?.message) }
        })
        idle { blocked.textOrNull("昵称b") != null }
        blocked.button("移出").performClick()
        confirm()
        idle { blocked.textOrNull("昵称b") == null }
        assertFalse(await<Boolean> { a.sdk.contacts.isBlocked(b.userId, it) })
    }

    @Test
    fun contactSearchFindsFriendsAndGroups() {
        val a = signIn("a"); val b = signIn("b"); befriend(a, b)
        val group = await<PelroNixGroup> { a.sdk.groups.create(listOf(b.userId), mapOf(b.userId to "昵称b"), it) }
        val opened = mutableListOf<String>()
        val search = show(PelroNixContactSearchView(activity, a.sdk, a.userId, theme, { opened += it.userId }, { opened += it.groupId }))
        search.input("搜索").setText(b.userId)
        // Searching by b's id must yield a 联系人 section and no 群聊 section; searching by the group
        // id must yield a 群聊 section.
        idle { search.textOrNull("联系人") != null }
        assertNull(search.textOrNull("群聊"))
        search.tap("昵称b")
        search.input("搜索").setText(group.groupId)
        idle { search.textOrNull("群聊") != null }
        // A group with no name is listed under its id.
        search.tap(group.name ?: group.groupId)
        search.input("搜索").setText("不存在的人")
        // Checked without waiting for the view to idle.
        assertNotNull(search.textOrNull("没有匹配的结果"))
        // Each result tap reports its id through the matching callback, friend first and group
        // second.
        assertEquals(listOf(b.userId, group.groupId), opened)
    }

    @Test
    fun remarkEditSavesRemarkAndDescription() {
        val a = signIn("a"); val b = signIn("b"); befriend(a, b)
        var changed: PelroNixUser? = null
        // remark builds the edit page; its callback receives the user once the change is saved.
        val edit = show(PelroNixContactController(a.sdk, friendsOf(a).single(), theme) { true }.remark(activity) { changed = it })
        edit.input("添加备注名").setText("老同学")
        edit.input("添加描述").setText("大学室友")
        // Pressing the navigation action is what saves both fields.
        edit.navigationAction.performClick()
        idle { changed != null }
        assertEquals("老同学", changed!!.string("remark"))
        // Read back from the core to show that the description was stored as well, not just the
        // remark that the callback exposes.
        val saved = friendsOf(a).single()
        assertEquals(listOf("老同学", "大学室友"), listOf(saved.string("remark"), saved.string("description")))
    }

    @Test
    fun friendSettingsStarAndBlockOnceTheCoreConfirms() {
        val a = signIn("a"); val b = signIn("b"); befriend(a, b)
        val calls = mutableListOf<String>()
        var settings: PelroNixFriendSettingsView? = null
        // settings hands back its view through the last callback, asynchronously, so the test
        // waits until settings is set before showing it.
        PelroNixContactController(a.sdk, friendsOf(a).single(), theme) { true }.settings(
            activity,
            { user, blocked -> calls += "star=${user.integer("isStar")} blocked=$blocked" },
            { calls += "error $it" },
            { calls += "delete" },
            { calls += "report" },
        ) { settings = it }
        idle { settings != null }
        val view = show(settings!!)
        // Destructured in order: the star switch first, the block switch second.
        val (star, block) = view.switches()
        star.performClick()
        // Straight after the tap, the star is still unchecked and both switches are disabled until
        // the core answers.
        assertFalse("both wait for the core", star.checked() || star.isEnabled || block.isEnabled)
        // The first callback reports star=1 with the user not blocked. Blocking then yields a
        // second entry with the star kept at 1.
        idle { calls.size == 1 && star.isEnabled }
        assertTrue(star.checked())
        block.performClick()
        idle { calls.size == 2 }
        view.tap("举报")
        // These host callbacks only record the tap, so the core below still shows b as a blocked
        // friend with a star.
        view.tap("删除")
        assertEquals(listOf("star=1 blocked=false", "star=1 blocked=true", "report", "delete"), calls)
        assertTrue(await<Boolean> { a.sdk.contacts.isBlocked(b.userId, it) })
        assertEquals(1L, friendsOf(a).single().integer("isStar"))
    }

    @Test
    fun addFriendConfirmSendsTheRequestOrShowsTheRefusal() {
        val a = signIn("a"); val b = signIn("b")
        // The target user comes from a core search by id, as it would when adding a stranger.
        val user = PelroNixUser.fromContactJson(await<PelroNixRecord?> { a.sdk.contacts.search(b.userId, it) }!!.json)
        var completed = 0
        val failures = mutableListOf<String>()
        val confirm = show(PelroNixAddFriendConfirmView(activity, a.sdk, a.userId, user, "我是a", theme, { message, done ->
            a.sdk.contacts.requestFriend(user.userId, "0", "", { _, error -> done(error?.message) }, description = message)
        }, { completed++ }) { failures += it })
        // The confirm view holds exactly one Button, the send button.
        val send = confirm.all().filterIsInstance<Button>().single()
        idle { send.isEnabled }
        // With a blocked by b, the request is refused. The refusal message goes to the failure
        // callback, and the button becomes enabled again.
        await<String?> { b.sdk.contacts.block(a.userId, it) }
        send.performClick()
        idle { failures.isNotEmpty() && send.isEnabled }
        await<String?> { b.sdk.contacts.unblock(a.userId, it) }
        send.performClick()
        idle { completed == 1 }
        // After the unblock the second send succeeds. b then holds exactly one request, from a,
        // carrying the "我是a" text the view was given.
        val request = await<List<PelroNixRecord>> { b.sdk.contacts.requests(it) }.single()
        assertEquals(listOf(a.userId, "我是a"), listOf(request.string("userId"), request.string("description")))
        assertEquals(listOf("对方拒绝了你的好友申请"), failures)
    }
}
