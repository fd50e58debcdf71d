/*
 * Drives PelroNixChatView end to end under Robolectric. Each test signs users in on separate SDK
 * instances, seeds messages with send, and opens a chat per user inside a built Activity. It acts
 * through lookups by content description, by text and by view type. It then waits with settle,
 * because the core answers on its own thread. What one user does is checked by what shows up in
 * the other user's open chat rows. Dialog pages are read through ShadowDialog and message menus
 * through the latest PopupWindow. ChatHostActivity at the end reads its companion, so that
 * companion must be set before the activity is built.
 */
package com.pelronix.uikit

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.SparseArray
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixUser
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.direct
import com.pelronix.sdk.signIn
import com.pelronix.sdk.text
import com.pelronix.sdk.uniqueId
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The chat jobs through PelroNixChatView as a host opens it, on the stand-in IM core. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatViewTest {
    /** Runs the main looper (and its delayed frames; stepwise one task at a time) until done holds; the core answers on its own thread. */
    private fun settle(stepwise: Boolean = false, done: () -> Boolean) {
        // Ten seconds of wall time; check throws "timed out", so a condition that never holds
        // fails the test instead of hanging it.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // runOneTask lets a caller see each intermediate state between queued tasks, such as
            // upload progress. idleFor moves the looper clock 20 ms per pass, so delayed posts
            // also run.
            if (stepwise) shadowOf(Looper.getMainLooper()).runOneTask() else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The real sleep gives the core's thread time to deliver answers between passes.
            Thread.sleep(3)
        }
    }

    private fun open(
        user: SignedIn, conversationId: String, picker: PelroNixAttachmentPicker? = null, host: Class<out Activity> = Activity::class.java,
        onBack: (() -> Unit)? = null, setup: PelroNixChatView.() -> Unit = {},
    ): PelroNixChatView {
        val controller = Robolectric.buildActivity(host).setup()
        // single() throws unless the conversation is already listed, which is why tests send a
        // message or create a group before opening.
        val conversation = user.conversation(conversationId)
        val view = PelroNixChatView(controller.get(), user.sdk, user.userId, conversation, PelroNixTheme.system(controller.get()), picker,
            onBack, mediaAccess = { _, granted -> granted(true) }).apply(setup)
        controller.get().setContentView(view)
        controller.windowFocusChanged(true)
        // Opening returns only once the view is attached and its message list has reached full
        // alpha, so every test starts from a shown list.
        settle { view.isAttachedToWindow && view.list.alpha == 1f }
        return view
    }

    /**
     * sentAt is overridden after building so a test can back-date a message, as the revoke test
     * does with 180 seconds. await fails the test if the SDK rejects the send.
     */
    private fun send(from: SignedIn, to: SignedIn, body: String, sentAt: Long = System.currentTimeMillis()): PelroNixMessage =
        text(direct(from, to), from, to.userId, body).copy(sentAt = sentAt).also { m -> await<String> { from.sdk.messageManager.send(m, it) } }

    /**
     * Pre-order walk that includes the view itself. It is lazy, so first() stops at the first
     * match.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
    private fun View.described(label: String) = all().first { it.contentDescription?.toString() == label }
    private fun View.labelled(label: String) = all().first { it is TextView && it.text.toString() == label }
    /**
     * Labels are often not clickable themselves, so tap climbs from the label to the nearest
     * ancestor with a click listener. It returns performClick's result, which two settle
     * conditions below rely on.
     */
    private fun View.tap(label: String) = generateSequence(labelled(label)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    /**
     * isShown also requires every ancestor to be visible, so text inside a hidden panel does not
     * count.
     */
    private fun View.shows(label: String) = all().any { it is TextView && it.isShown && it.text.toString() == label }
    private val PelroNixChatView.list get() = all().filterIsInstance<RecyclerView>().first()
    /**
     * These are the adapter's items, the chat's whole loaded list, not only the rows on screen.
     */
    private val PelroNixChatView.rows get() = (list.adapter as PelroNixChatView.MessageAdapter).items
    private val PelroNixChatView.input get() = all().filterIsInstance<EditText>().first()
    private fun PelroNixChatView.composing() = all().any { it is EditText && it.isShown }
    private fun body(m: PelroNixMessage) = JSONObject(m.content).optString("text")
    private fun PelroNixChatView.texts() = rows.map(::body)

    private fun PelroNixChatView.type(value: String) {
        input.setText(value)
        described("发送").performClick()
    }

    /** The row of a message, scrolled into view. */
    private fun PelroNixChatView.row(id: String): View {
        // Rows outside the viewport have no holder, so the list is scrolled and the holder awaited
        // before the item view is read.
        val index = rows.indexOfFirst { it.clientMessageId == id }
        list.scrollToPosition(index)
        settle { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Long-presses a message and returns the titles of its menu; pick taps one of them. */
    private fun PelroNixChatView.menu(id: String, pick: String? = null): List<String> {
        // The first shown long-clickable view in the row opens the message menu as a PopupWindow.
        row(id).all().first { it.isShown && it.isLongClickable }.performLongClick()
        val content = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // Menu titles come from the content descriptions of the popup's views, in tree order.
        val titles = content.all().mapNotNull { it.contentDescription?.toString() }.toList()
        if (pick != null) content.described(pick).performClick()
        // Lets the main looper run whatever the picked action posted before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle()
        return titles
    }

    /**
     * Assumes a dialog exists and fails otherwise; page() below is the form that can be polled
     * while nothing is open.
     */
    private fun latestPage(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /** The views of the page (dialog) shown last, none while it is closed. */
    private fun page(): Sequence<View> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.all() ?: emptySequence()

    @Test
    fun opensCachedThenFreshHistoryPagesOlderAndReturnsToLatest() {
        val a = signIn("a"); val b = signIn("b")
        // Sixty messages; the open chat first holds the last fifty, 10 to 59, and one tap on
        // load-earlier brings in the other ten.
        val sent = (0 until 60).map { send(a, b, "m$it") }
        val chat = open(b, direct(a, b))
        assertEquals((10 until 60).map { "m$it" }, chat.texts())
        chat.labelled("加载更早消息").performClick()
        settle { chat.rows.size == 60 }
        assertEquals("m0", chat.texts().first())
        // Jumping to an old message leaves the live window; a new message is counted, and the
        // notice takes the chat back to the latest messages.
        chat.locateMessage(sent[5].clientMessageId, await<PelroNixMessage?> { b.sdk.messageManager.get(sent[5].clientMessageId, it) }!!.sequence!!)
        // locateMessage, fed the id and the sequence read back from the SDK, moves the chat to
        // that old message and confirms with a toast. A message sent afterwards is then counted in
        // a notice instead of being scrolled to.
        settle { ShadowToast.getTextOfLatestToast() == "已定位，正在显示附近消息" }
        send(a, b, "new")
        settle { chat.shows("1 条新消息") }
        chat.labelled("1 条新消息").performClick()
        // The wait covers both the new message arriving last and the return-to-latest notice going
        // away.
        settle { chat.texts().lastOrNull() == "new" && !chat.shows("返回最新消息") }
    }

    @Test
    fun sentTextIsShownToThePeerWhoReadsItAndTheSenderSeesTheReadTick() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b))
        chat.type("在吗")
        // The peer's chat is open at the time, so it receives the text and reads it; the second
        // wait sees the sender's row turn to read.
        settle { peer.texts().last() == "在吗" }
        settle { chat.rows.last().status == "read" }
        // compoundDrawables lists left, top, right, bottom, so index 2 finds the footer text with
        // a drawable on its right.
        val footer = chat.row(chat.rows.last().clientMessageId).all().filterIsInstance<TextView>().first { it.compoundDrawables[2] != null }
        assertTrue(footer.compoundDrawables[2] is PelroNixChatViewDeliveryStatusDrawable)
        // The draft is emptied after a send.
        assertEquals("", chat.input.text.toString())
    }

    @Test
    fun quotesAMessageAndJumpsBackToIt() {
        val a = signIn("a"); val b = signIn("b")
        val original = send(b, a, "原文")
        val chat = open(a, direct(a, b))
        chat.menu(original.clientMessageId, "引用")
        // Choosing quote shows a cancel-quote control above the composer until the reply is sent.
        assertTrue(chat.described("取消引用").isShown)
        chat.type("回复")
        settle { chat.texts().last() == "回复" }
        val reply = chat.rows.last()
        // The reply's quoteJson carries the quoted message's clientMessageId.
        assertEquals(original.clientMessageId, JSONObject(reply.quoteJson!!).optString("clientMessageId"))
        // The quote preview inside the reply ends with a colon and the original text; tapping it
        // locates the original.
        chat.row(reply.clientMessageId).all().first { it is TextView && it.isShown && it.text.endsWith(": 原文") }.performClick()
        settle { ShadowToast.getTextOfLatestToast() == "已定位，正在显示附近消息" }
    }

    @Test
    fun mentionPickerOffersEveryoneToAdminsOnlyAndSendsTheMention() {
        val a = signIn("a"); val b = signIn("b"); val c = signIn("c")
        val group = await<PelroNixGroup> { a.sdk.groups.create(listOf(b.userId, c.userId), emptyMap(), it) }
        // Group conversation ids are "g_" followed by the group id, the form used by every group
        // test here.
        val id = "g_${group.groupId}"
        fun candidates(chat: PelroNixChatView): ListView {
            // Typing "@" into the draft opens the mention picker as a dialog holding a ListView.
            chat.input.setText("@")
            settle { page().any { it is ListView } }
            return page().filterIsInstance<ListView>().first()
        }
        val owner = open(a, id)
        val offered = candidates(owner)
        val users = (0 until offered.adapter.count).map { (offered.adapter.getItem(it) as PelroNixUser).userId }
        // "-1" must come first for the owner. The rest are sorted before comparing, so only
        // membership is checked, and the owner's own id is not offered.
        assertEquals(listOf("-1", b.userId, c.userId), listOf(users[0]) + users.drop(1).sorted())
        offered.performItemClick(offered, users.indexOf(b.userId), 0)
        // Confirms with the enabled button whose text starts with the confirm label, which may
        // carry more text after it.
        page().first { it is android.widget.Button && it.isShown && it.isEnabled && (it as TextView).text.startsWith("确定") }.performClick()
        settle { owner.input.text.contains("@") && owner.input.text.length > 1 }
        owner.described("发送").performClick()
        // The sent message's extraJson carries the mentioned user's id.
        settle { owner.rows.any { it.extraJson?.contains(b.userId) == true } }
        // The owner's picker is dismissed so that page() reads the member's picker next.
        ShadowDialog.getLatestDialog().dismiss()
        val member = open(c, id)
        val memberUsers = candidates(member).let { v -> (0 until v.adapter.count).map { (v.adapter.getItem(it) as PelroNixUser).userId } }
        // The member is offered no "-1" entry, and is offered the owner but not themself.
        assertFalse("-1" in memberUsers)
        assertTrue(a.userId in memberUsers && c.userId !in memberUsers)
    }

    @Test
    fun emojiPanelInsertsIntoTheDraft() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val chat = open(a, direct(a, b))
        chat.described("表情").performClick()
        val panel = chat.all().filterIsInstance<PelroNixEmojiPanel>().first()
        assertTrue(panel.isShown)
        // Calls the panel's callback directly, as a tap on an emoji would.
        panel.onEmojiSelected!!.invoke("😀")
        assertEquals("😀", chat.input.text.toString())
    }

    @Test
    fun onlyTheSenderMayRevokeWithinTwoMinutesAndThenReEditTheText() {
        val a = signIn("a"); val b = signIn("b")
        val theirs = send(b, a, "theirs")
        // Sent 180 seconds ago, past the two-minute window. Its menu offers delete-for-both but no
        // revoke, while the peer's message offers neither.
        val old = send(a, b, "old", System.currentTimeMillis() - 180_000)
        val fresh = send(a, b, "fresh")
        val chat = open(a, direct(a, b))
        assertFalse(chat.menu(theirs.clientMessageId).any { it == "撤回" || it == "双向删除" })
        assertEquals(listOf(true, false), chat.menu(old.clientMessageId).let { listOf("双向删除" in it, "撤回" in it) })
        chat.menu(fresh.clientMessageId, "撤回")
        settle { chat.rows.single { it.clientMessageId == fresh.clientMessageId }.status == "revoked" }
        // The notice carries exactly one clickable span, and clicking it puts the revoked text
        // back into the draft.
        val notice = chat.row(fresh.clientMessageId).all().filterIsInstance<TextView>().first { it.text.startsWith("你撤回了一条消息") }
        (notice.text as Spanned).getSpans(0, notice.text.length, ClickableSpan::class.java).single().onClick(notice)
        assertEquals("fresh", chat.input.text.toString())
    }

    @Test
    fun menuCopiesFavoritesReportsForwardsAndDeletes() {
        val a = signIn("a"); val b = signIn("b")
        val m = send(b, a, "x")
        val handed = mutableListOf<String>()
        val chat = open(a, direct(a, b)) {
            // These callbacks are set through setup, before the chat is attached; each menu item
            // hands the message body to its own callback, and the list records the order.
            onCollectMessage = { handed += "收藏:" + body(it) }
            onReportMessage = { handed += "举报:" + body(it) }
        }
        chat.menu(m.clientMessageId, "复制")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("x", clipboard.primaryClip!!.getItemAt(0).text.toString())
        chat.menu(m.clientMessageId, "收藏")
        chat.menu(m.clientMessageId, "举报")
        assertEquals(listOf("收藏:x", "举报:x"), handed)
        chat.menu(m.clientMessageId, "转发")
        // Forward opens a page with the forward target view instead of sending at once.
        assertTrue(page().any { it is PelroNixForwardTargetView })
        chat.menu(m.clientMessageId, "删除")
        // Deleting the only message leaves the chat empty.
        settle { chat.rows.isEmpty() }
    }

    @Test
    fun multiSelectForwardsMergedAndDeletesTheSelection() {
        val a = signIn("a"); val b = signIn("b")
        val first = send(a, b, "1"); val second = send(b, a, "2"); send(a, b, "3")
        val chat = open(a, direct(a, b))
        // Entering multi-select from a message's menu already selects that message; the checkbox
        // adds the second.
        chat.menu(first.clientMessageId, "多选")
        chat.row(second.clientMessageId).all().first { it is CheckBox }.performClick()
        chat.labelled("合并分享").performClick()
        assertTrue(page().any { it is PelroNixForwardTargetView })
        chat.labelled("删除").performClick()
        // Delete asks for confirmation, and the positive button removes both selected messages,
        // leaving only "3".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { chat.texts() == listOf("3") }
        // The selection toolbar is gone once the delete completes.
        assertFalse(chat.labelled("合并分享").isShown)
    }

    @Test
    fun pinsShowInTheBarOfBothSidesAndInThePinnedList() {
        val a = signIn("a"); val b = signIn("b")
        val m = send(a, b, "置顶我")
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b))
        chat.menu(m.clientMessageId, "置顶")
        // Both chats must show the bar, so the pin reaches the peer through the core as well as
        // the pinner's own view.
        for (view in listOf(chat, peer)) settle { view.all().any { it is PelroNixPinnedMessageBar && it.isShown } }
        peer.showPinnedMessages()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        chat.menu(m.clientMessageId, "取消置顶")
        // Unpinning from the other side removes the peer's bar.
        settle { peer.all().none { it is PelroNixPinnedMessageBar && it.isShown } }
    }

    @Test
    fun theOpenChatFollowsRevokesDeletesAndClears() {
        val a = signIn("a"); val b = signIn("b")
        val revoked = send(a, b, "r"); val deleted = send(a, b, "d"); send(a, b, "k")
        val chat = open(b, direct(a, b))
        await<String> { a.sdk.messageManager.revoke(revoked.clientMessageId, it) }
        // A revoke by the sender turns the receiver's row into a notice in place.
        settle { chat.rows.first().status == "revoked" && chat.all().any { it is TextView && it.text == "对方撤回了一条消息" } }
        await<String> { a.sdk.messageManager.deleteForAll(direct(a, b), listOf(deleted.clientMessageId), it) }
        // deleteForAll by the other user drops the row from this open chat.
        settle { chat.texts() == listOf("r", "k") }
        await<String> { b.sdk.messageManager.clear(direct(a, b), it) }
        // clear is called by the chat's own user and empties the open list.
        settle { chat.rows.isEmpty() }
    }

    @Test
    fun typingIsSentAndShownInThePeersTitle() {
        val a = signIn("a"); val b = signIn("b")
        send(a, b, "hi")
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b))
        // Focus and text together make the sender report typing to the peer, whose title then
        // shows the indicator.
        chat.input.requestFocus()
        chat.input.setText("正在写")
        settle { peer.shows("对方正在输入…") }
        // Clearing the draft stops typing at once, well before the peer's indicator expires (7 s).
        val cleared = SystemClock.uptimeMillis()
        // uptimeMillis is the looper clock that settle advances 20 ms per pass. The 3-second bound
        // therefore counts looper time, not wall time.
        chat.input.setText("")
        settle { !peer.shows("对方正在输入…") }
        assertTrue(SystemClock.uptimeMillis() - cleared < 3_000)
    }

    @Test
    fun groupMuteClosesTheMembersComposerButNotTheOwners() {
        val a = signIn("a"); val b = signIn("b")
        val group = await<PelroNixGroup> { a.sdk.groups.create(listOf(b.userId), emptyMap(), it) }
        val member = open(b, "g_${group.groupId}")
        val owner = open(a, "g_${group.groupId}")
        // Muting everyone closes the member's composer and shows a notice, while the owner can
        // still write.
        await<String> { a.sdk.groups.setAllMuted(group.groupId, true, it) }
        // The operation reads as its line of text in the chat.
        settle { member.shows("当前群聊已禁言") && member.shows("全体禁言") && !member.composing() }
        assertTrue(owner.composing())
        await<String> { a.sdk.groups.setAllMuted(group.groupId, false, it) }
        settle { member.composing() }
        await<String> { a.sdk.groups.disband(group.groupId, it) }
        // Disbanding also closes the composer and marks the chat as disbanded.
        settle { member.shows("群聊已解散") && !member.composing() }
    }

    @Test
    fun settingsOpenTheDirectPageWithSearchAndTheGroupPage() {
        val a = signIn("a"); val b = signIn("b")
        send(a, b, "hi")
        val chat = open(a, direct(a, b))
        chat.described("聊天设置").performClick()
        // The settings page is a dialog. Its search entry is tapped again on each pass, as at the
        // background-picker test, until the search page opens.
        settle { page().any { it is PelroNixChatSettingsView } }
        // The settings page takes taps once its own session is bound.
        settle { page().any { it is PelroNixSearchView } || latestPage().shows("查找聊天内容") && !latestPage().tap("查找聊天内容") }
        val group = await<PelroNixGroup> { a.sdk.groups.create(listOf(b.userId), emptyMap(), it) }
        val groupChat = open(a, "g_${group.groupId}")
        groupChat.described("聊天设置").performClick()
        settle { page().any { it is PelroNixGroupsView } }
        // Once the owner hands the group over, it may no longer pin.
        await<String> { a.sdk.messageManager.send(text("g_${group.groupId}", a, group.groupId, "g"), it) }
        // A group message is addressed to the group id.
        settle { groupChat.rows.isNotEmpty() }
        assertTrue("置顶" in groupChat.menu(groupChat.rows.last().clientMessageId))
        // ownershipTransferred updates the open chat's role at once, so the next menu drops pin.
        groupChat.ownershipTransferred(b.userId)
        assertFalse("置顶" in groupChat.menu(groupChat.rows.last().clientMessageId))
    }

    @Test
    fun joinRequestsShowABannerThatOpensTheApplications() {
        val a = signIn("a"); val b = signIn("b"); val d = signIn("d")
        val group = await<PelroNixGroup> { a.sdk.groups.create(listOf(b.userId), emptyMap(), it) }
        await<String> { a.sdk.groups.updateGovernance(group.groupId, true, null, null, null, it) }
        val chat = open(a, "g_${group.groupId}")
        // applyToJoin needs the invite capability string that the owner reads from the group.
        val capability = await<PelroNixRecord> { a.sdk.groups.inviteCapability(group.groupId, it) }.string("inviteCapability")!!
        await<String> { d.sdk.groups.applyToJoin(group.groupId, "D", "请加我", capability, it) }
        // The banner counts pending applications; tapping it opens the groups page.
        settle { chat.shows("1 条入群申请待处理  ›") }
        chat.tap("1 条入群申请待处理  ›")
        settle { page().any { it is PelroNixGroupsView } }
    }

    @Test
    fun rowTapsOpenProfilesCardsLocationsMergedHistoryAndApplicants() {
        val a = signIn("a"); val b = signIn("b")
        val id = direct(a, b)
        // A blank text message is built, then its type and content are replaced, so each post
        // differs only in those two fields.
        fun post(type: String, content: JSONObject) = text(id, a, b.userId, "").copy(contentType = type, content = content.toString())
            .also { m -> await<String> { a.sdk.messageManager.send(m, it) } }
        val card = post("x.mixin.card", JSONObject().put("userId", a.userId).put("name", "名片"))
        val place = post("loc", JSONObject(PelroNixLocation(31.2, 121.5, "外滩").toJson()))
        // A merged record with one inner text message; tapping it opens a detail page rather than
        // a callback.
        val record = post("forward", JSONObject().put("title", "聊天记录").put("messages", JSONArray().put(
            JSONObject().put("clientMsgId", "inner").put("content", "{\"text\":\"里面\"}").put("contentType", "txt").put("sendTime", 1).put("senderId", a.userId))))
        // A system notice of type 15 naming an applicant; its clickable text hands the applicant
        // to onOpenGroupApplicationProfile.
        val applicant = post("ntf.system", JSONObject().put("type", 15).put("applicantUid", "x1").put("applicantUserNickname", "申请人"))
        val opened = mutableListOf<String>()
        val chat = open(b, id) {
            onOpenProfile = { opened += "profile:" + it.userId }
            onOpenContactCardProfile = { user, _ -> opened += "card:" + user.userId }
            onOpenLocation = { opened += "loc:" + it.name }
            onOpenGroupApplicationProfile = { opened += "applicant:" + it.userId }
        }
        chat.row(card.clientMessageId).all().first { it is PelroNixAvatarView && it.isShown }.performClick()
        chat.row(card.clientMessageId).all().first { it is PelroNixRichMessageView }.performClick()
        chat.row(place.clientMessageId).all().first { it is PelroNixRichMessageView }.performClick()
        chat.row(applicant.clientMessageId).all().first { it is TextView && it.isShown && it.hasOnClickListeners() }.performClick()
        // The entries follow the order of the four taps above, so each one reached its own
        // callback once.
        assertEquals(listOf("profile:${a.userId}", "card:${a.userId}", "loc:外滩", "applicant:x1"), opened)
        chat.row(record.clientMessageId).all().first { it is PelroNixRichMessageView }.performClick()
        settle { page().any { it is PelroNixForwardDetailView } }
    }

    @Test
    fun attachmentPanelSendsGalleryImagesFilesAndLocationsAndHandsCallsToTheHost() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // A real 8 by 8 PNG is written so image handling has decodable pixels.
        val image = File(cache, "p.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val document = File(cache, "d.txt").apply { writeText("hello") }
        val picker = object : PelroNixAttachmentPicker {
            override fun pick(completion: (File?, String?, String?) -> Unit) = completion(document, "d.txt", "text/plain")
            override fun pickMedia(completion: (File?, String?, String?) -> Unit) = completion(image, "p.png", "image/png")
        }
        val calls = mutableListOf<Boolean>()
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b), picker) {
            onStartCall = { calls += it }
            onPickLocation = { done -> done(PelroNixLocation(31.2, 121.5, "外滩").toJson()) }
        }
        val friend = signIn("c")
        // a and c become friends, so the card picker lists c; the last assertion checks that the
        // first entry picked is c.
        await<String?> { a.sdk.contacts.requestFriend(friend.userId, "0", "", it) }
        await<String?> { friend.sdk.contacts.accept(a.userId, null, null, null, it) }
        // Each panel action must deliver one message of the paired content type to the peer's open
        // chat.
        for ((action, type) in listOf("相册" to "img", "文件" to "file", "位置" to "loc", "名片" to "x.mixin.card")) {
            chat.described("选择图片、视频或文件").performClick()
            chat.described(action).performClick()
            // Only the card action opens a list page; its first item is then clicked.
            if (type == "x.mixin.card") settle { page().any { it is ListView } }.also {
                page().filterIsInstance<ListView>().first().let { it.performItemClick(it, 0, 0) } }
            settle { peer.rows.any { it.contentType == type } }
        }
        assertEquals(friend.userId, JSONObject(peer.rows.last().content).optString("userId"))
        // The peer opens the image in the gallery.
        peer.row(peer.rows.first { it.contentType == "img" }.clientMessageId).all().first { it.tag?.toString()?.startsWith("media-") == true }.performClick()
        // A tap on the view tagged with the "media-" prefix in the peer's image row opens the
        // gallery dialog.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        chat.described("选择图片、视频或文件").performClick()
        chat.described("视频通话").performClick()
        // The video call action hands true to onStartCall and sends nothing.
        assertEquals(listOf(true), calls)
    }

    @Test
    fun holdToTalkCancelsWhenDraggedUp() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        // The recording permission is granted up front so hold-to-talk can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val chat = open(a, direct(a, b))
        chat.described("录音").performClick()
        val hold = chat.labelled("按住 说话")
        // Press low at y 900, then force the long press that starts recording.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        hold.performLongClick()
        settle { (hold as TextView).text == "松开 发送" }
        // Moving up to y 100 turns the label to cancel, and releasing there discards the
        // recording.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f, 100f, 0))
        assertEquals("松开 取消", (hold as TextView).text)
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10f, 100f, 0))
        settle { hold.text == "按住 说话" }
        // Only the seeded message remains, so nothing was sent.
        assertEquals(1, chat.rows.size)
    }

    @Test
    fun agentStreamsShowAsTemporaryRows() {
        val agent = signIn("agent"); val b = signIn("b")
        send(agent, b, "hello")
        val chat = open(b, direct(agent, b))
        val stream = JSONObject().put("streamId", uniqueId("s")).put("messageId", uniqueId("am")).put("conversationId", direct(agent, b))
            .put("conversationType", "PRIVATE").put("agentUserId", agent.userId).put("agentId", "bot").put("agentName", "助手")
        // A started signal and then a chunk signal, both carrying the same stream fields. The
        // chunk's text appears as a temporary agent row in the receiver's chat.
        await<String> { agent.sdk.sendSignal("sig.agent.stream.started", b.userId, stream.toString(), it) }
        stream.put("chunks", JSONArray().put(JSONObject().put("sequence", 0).put("text", "思考中")))
        await<String> { agent.sdk.sendSignal("sig.agent.stream.chunk", b.userId, stream.toString(), it) }
        settle { chat.rows.any { it.contentType == "x.mixin.agent" && body(it) == "思考中" } }
    }

    @Test
    fun hostBuildersAndComposerActionsAreShown() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val poll = send(b, a, "poll")
        var tapped = false
        val taps = mutableListOf<String>()
        val chat = open(a, direct(a, b)) {
            // The extension builds content only for the "poll" message and returns null otherwise.
            // The poll row shows its card while other rows go through messageBuilder.
            extensions = listOf(object : PelroNixUIKitExtension {
                override val id = "poll"
                override fun buildMessageContent(context: android.content.Context, message: PelroNixMessage, isSelf: Boolean, theme: PelroNixTheme) =
                    if (body(message) == "poll") TextView(context).apply { text = "投票卡片" } else null
                override fun handleMessageTap(message: PelroNixMessage, conversation: PelroNixConversation) = taps.add(body(message))
            })
            messageBuilder = { m, _ -> TextView(context).apply { text = "自定义:" + body(m) } }
            navigationViewBuilder = { context, conversation -> TextView(context).apply { text = "导航:" + conversation.conversationId } }
            topViewBuilder = { context, _ -> EditText(context).apply { contentDescription = "自定义输入" } }
            composerActions = listOf(PelroNixComposerAction("投票", "forward") { tapped = true })
        }
        assertTrue(chat.labelled("自定义:hi").isShown && chat.labelled("导航:" + direct(a, b)).isShown)
        // A render after a send keeps the host's top view and what was typed in it.
        (chat.described("自定义输入") as EditText).setText("草稿")
        // The composer is taken as the last EditText, since the host's top view comes before it in
        // the walk.
        chat.all().filterIsInstance<EditText>().last().setText("again")
        chat.described("发送").performClick()
        settle { chat.all().any { it is TextView && it.text.toString() == "自定义:again" } }
        // The send re-renders the chat, yet the host's top view keeps its typed text.
        assertEquals("草稿", (chat.described("自定义输入") as EditText).text.toString())
        chat.described("投票").performClick()
        assertTrue(tapped)
        // The tap goes to the card's parent, whose click reaches handleMessageTap.
        chat.row(poll.clientMessageId).labelled("投票卡片").let { it.parent as View }.performClick()
        assertEquals(listOf("poll"), taps)
    }

    @Test
    fun theDraftIsKeptAcrossRecreation() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val state = SparseArray<Parcelable>()
        // State saved from one chat view is restored into a fresh view of the same conversation,
        // and the draft comes back.
        open(a, direct(a, b)).apply { input.setText("草稿") }.saveHierarchyState(state)
        val again = open(a, direct(a, b))
        again.restoreHierarchyState(state)
        assertEquals("草稿", again.input.text.toString())
    }

    @Test
    fun theFragmentOpensTheChatInAHost() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        // The host's getters read this companion, so it must be set before the activity is built.
        ChatHostActivity.signedIn = a
        val host = Robolectric.buildActivity(ChatHostActivity::class.java).setup().get()
        val fragment = PelroNixChatFragment.newInstance(a.conversation(direct(a, b)))
        // commitNow attaches the fragment at once, so its view can be read right after.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        settle { (fragment.view as PelroNixChatView).rows.isNotEmpty() }
    }

    @Test
    fun holdToTalkSendsTheRecordingToThePeer() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b))
        chat.described("录音").performClick()
        val hold = chat.labelled("按住 说话") as TextView
        // The press turns into a long press as the finger stays down.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        settle { hold.text == "松开 发送" }
        // The microphone's output, which Robolectric's recorder does not write.
        chat.context.cacheDir.listFiles()!!.single { it.name.startsWith("pelronix_voice_") }.writeBytes(ByteArray(512) { 1 })
        // The looper clock moves 1.5 seconds between press and release, and the voice message
        // reaching the peer carries a duration of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 10f, 900f, 0))
        settle { peer.rows.any { it.contentType == "voice" } }
        assertEquals(1, JSONObject(peer.rows.last().content).getInt("duration"))
    }

    /**
     * This test only uses MediaCaptureTest's camera shadow.
     */
    @Test
    @Config(shadows = [MediaCaptureTest.JpegCamera::class])
    fun cameraShotFromTheAttachmentPanelReachesThePeer() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val app = RuntimeEnvironment.getApplication()
        // Capture needs a camera feature, both permissions, and one back-facing camera registered
        // with the shadow.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val peer = open(b, direct(a, b))
        // The capture dialog lives in a support fragment manager, so this chat is hosted in a
        // FragmentActivity. Its picker completes with nothing.
        val chat = open(a, direct(a, b), picker({ it(null, null, null) }), FragmentActivity::class.java)
        chat.described("选择图片、视频或文件").performClick()
        chat.described("拍摄").performClick()
        val fragments = (chat.context as FragmentActivity).supportFragmentManager
        settle { fragments.fragments.any { it is PelroNixNativeCameraCaptureDialog } }
        val capture = fragments.fragments.filterIsInstance<PelroNixNativeCameraCaptureDialog>().single()
        // The surface reports itself ready, as the window does on a device.
        capture.surfaceCreated(capture.requireView().all().filterIsInstance<SurfaceView>().single().holder)
        // A press and release 10 ms apart, a tap rather than a hold, takes one shot and then
        // offers the confirm button.
        val shutter = capture.requireView().described("拍照或摄像")
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
        settle { capture.requireView().shows("确认") }
        capture.requireView().tap("确认")
        settle { peer.rows.any { it.contentType == "img" } }
    }

    /**
     * Builds a picker from one lambda; release counts down the latch, so a test can wait until the
     * view is done with the picked file.
     */
    private fun picker(pick: ((File?, String?, String?) -> Unit) -> Unit, released: CountDownLatch? = null) = object : PelroNixAttachmentPicker {
        override fun pick(completion: (File?, String?, String?) -> Unit) = pick(completion)
        override fun release(file: File) { released?.countDown() }
    }

    /** Picks through the attachment panel; the staged copy vanishes before the main thread hands it to the SDK. */
    private fun PelroNixChatView.pickVanishing(action: String, released: CountDownLatch): Pair<File, ByteArray> {
        val attach = described("选择图片、视频或文件").apply { performClick() }
        described(action).performClick()
        // Once the pick runs the composer is busy, and a worker stages the copy and releases the pick.
        settle(stepwise = true) { !attach.isEnabled }
        assertTrue(released.await(10, TimeUnit.SECONDS))
        // The staged copy is read and then deleted, so the upload that follows fails. The bytes
        // are returned so the test can restore the file.
        val staged = context.cacheDir.listFiles()!!.single { it.name.startsWith("pelronix_upload_") }
        return (staged to staged.readBytes()).also { staged.delete() }
    }

    @Test
    fun aFileUploadThatFailsIsSentByTheRetryButtonOnceTheFileIsBack() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val document = File(RuntimeEnvironment.getApplication().cacheDir, "d.txt").apply { writeText("hello") }
        val released = CountDownLatch(1)
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b), picker({ it(document, "d.txt", "text/plain") }, released))
        val (staged, bytes) = chat.pickVanishing("文件", released)
        // After the failure a retry button is shown. Once the file is written back, the retry
        // delivers it, the button goes away and the staged copy is removed.
        settle { chat.shows("重试上传") }
        staged.writeBytes(bytes)
        chat.tap("重试上传")
        settle { peer.rows.any { it.contentType == "file" } }
        assertFalse(chat.shows("重试上传") || staged.exists())
    }

    @Test
    fun aFailedImageUploadIsRetriedFromItsRowShowingItsProgress() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "p.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val released = CountDownLatch(1)
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b), picker({ it(image, "p.png", "image/png") }, released))
        val (staged, bytes) = chat.pickVanishing("相册", released)
        // The failed row is drawn without progress; only its menu offers the retry.
        settle { chat.rows.lastOrNull()?.status == "failed" && chat.all().none { it is PelroNixUploadProgressView && it.isShown } }
        staged.writeBytes(bytes)
        chat.menu(chat.rows.last().clientMessageId)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.described("重试").performClick()
        // Task by task, so that the row's progress is seen before the sent image replaces it.
        val shown = mutableSetOf<String>()
        settle(stepwise = true) {
            chat.all().filter { it is PelroNixUploadProgressView && it.isShown }.mapTo(shown) { it.contentDescription.toString() }
            peer.rows.any { it.contentType == "img" }
        }
        assertTrue(shown.toString(), "上传中 100%" in shown)
        // After the send, the row's content no longer holds a local path and no progress view
        // remains.
        settle { !chat.rows.last().content.contains("localPath") && chat.all().none { it is PelroNixUploadProgressView && it.isShown } }
    }

    @Test
    @Config(qualifiers = "w480dp-h3000dp")
    fun leavingOrDisbandingFromTheGroupPageClosesTheChatAndLocksIt() {
        val a = signIn("a"); val b = signIn("b")
        val group = await<PelroNixGroup> { a.sdk.groups.create(listOf(b.userId), emptyMap(), it) }
        val closed = mutableListOf<String>()
        // Waits for the label in the latest dialog before tapping, since each step opens or
        // changes a page.
        fun pageTap(label: String) {
            settle { page().any { it is TextView && it.isShown && it.text.toString() == label } }
            latestPage().tap(label)
        }
        val member = open(b, "g_${group.groupId}", onBack = { closed += "b" })
        member.described("聊天设置").performClick()
        pageTap("退出群聊"); pageTap("确定")
        // Leaving the group through its pages calls the chat's onBack.
        settle { closed == listOf("b") }
        val owner = open(a, "g_${group.groupId}", onBack = { closed += "a" })
        owner.described("聊天设置").performClick()
        pageTap("群管理"); pageTap("解散群聊"); pageTap("确定")
        // Disbanding calls onBack too, and also locks the owner's chat with the disbanded notice
        // and no composer.
        settle { closed == listOf("b", "a") && owner.shows("群聊已解散") && !owner.composing() }
    }

    @Test
    fun theHostPicksABackgroundFromTheChatSettings() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val chat = open(a, direct(a, b)) {
            // The host sets a background builder and calls refreshCustomizations so the open chat
            // redraws with it.
            onPickBackground = { conversation ->
                backgroundViewBuilder = { context, _ -> View(context).apply { contentDescription = "背景" + conversation.conversationId } }
                refreshCustomizations()
            }
        }
        chat.described("聊天设置").performClick()
        settle { page().any { it is PelroNixChatSettingsView } }
        // tap returns true when a click listener ran, and the negation then keeps the loop going.
        // The entry is tapped again each pass until the background view appears in the chat.
        settle { chat.all().any { it.contentDescription == "背景" + direct(a, b) } || latestPage().shows("更换聊天背景") && !latestPage().tap("更换聊天背景") }
        assertTrue(chat.described("背景" + direct(a, b)).isShown)
    }
}

/** A host Activity as an app writes it: it hands the fragment the signed-in SDK. */
class ChatHostActivity : FragmentActivity(), PelroNixUIKitHost {
    /**
     * Both getters read the companion set by the test.
     */
    override val pelroNixSdk get() = signedIn.sdk
    override val pelroNixCurrentUserId get() = signedIn.userId
    override fun openPelroNixConversation(conversation: PelroNixConversation) = Unit
    /**
     * Media access is granted immediately.
     */
    override fun requestPelroNixMediaAccess(recording: Boolean, completion: (Boolean) -> Unit) = completion(true)
    internal companion object { lateinit var signedIn: SignedIn }
}
