package com.pelronix.uikit

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.direct
import com.pelronix.sdk.signIn
import com.pelronix.sdk.text
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The chat jobs through PelroNixChatView as a host opens it, on the stand-in IM core. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatViewTest {
    /** Runs the main looper (and its delayed frames) until done holds; the core answers on its own thread. */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(3)
        }
    }

    private fun open(user: SignedIn, conversationId: String, setup: PelroNixChatView.() -> Unit = {}): PelroNixChatView {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val view = PelroNixChatView(controller.get(), user.sdk, user.userId, user.conversation(conversationId)).apply(setup)
        controller.get().setContentView(view)
        controller.windowFocusChanged(true)
        settle { view.isAttachedToWindow && view.list.alpha == 1f }
        return view
    }

    private fun send(from: SignedIn, to: SignedIn, body: String, sentAt: Long = System.currentTimeMillis()): PelroNixMessage =
        text(direct(from, to), from, to.userId, body).copy(sentAt = sentAt).also { m -> await<String> { from.sdk.messageManager.send(m, it) } }

    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
    private fun View.described(label: String) = all().first { it.contentDescription?.toString() == label }
    private fun View.labelled(label: String) = all().first { it is TextView && it.text.toString() == label }
    private val PelroNixChatView.list get() = all().filterIsInstance<RecyclerView>().first()
    private val PelroNixChatView.rows get() = (list.adapter as PelroNixChatView.MessageAdapter).items
    private val PelroNixChatView.input get() = all().filterIsInstance<EditText>().first()
    private fun body(m: PelroNixMessage) = JSONObject(m.content).optString("text")
    private fun PelroNixChatView.texts() = rows.map(::body)

    private fun PelroNixChatView.type(value: String) {
        input.setText(value)
        described("发送").performClick()
    }

    /** The row of a message, scrolled into view. */
    private fun PelroNixChatView.row(id: String): View {
        val index = rows.indexOfFirst { it.clientMessageId == id }
        list.scrollToPosition(index)
        settle { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Long-presses a message and returns the titles of its menu; pick taps one of them. */
    private fun PelroNixChatView.menu(id: String, pick: String? = null): List<String> {
        row(id).all().first { it.isShown && it.isLongClickable }.performLongClick()
        val content = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val titles = content.all().mapNotNull { it.contentDescription?.toString() }.toList()
        if (pick != null) content.described(pick).performClick()
        settle { true }
        return titles
    }

    private fun latestPage(): View = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun opensCachedThenFreshHistoryPagesOlderAndReturnsToLatest() {
        val a = signIn("a"); val b = signIn("b")
        val sent = (0 until 60).map { send(a, b, "m$it") }
        val chat = open(b, direct(a, b))
        assertEquals((10 until 60).map { "m$it" }, chat.texts())
        chat.labelled("加载更早消息").performClick()
        settle { chat.rows.size == 60 }
        assertEquals("m0", chat.texts().first())
        // Jumping to an old message leaves the live window; a new message is counted, and the
        // notice takes the chat back to the latest messages.
        chat.locateMessage(sent[5].clientMessageId, await<PelroNixMessage?> { b.sdk.messageManager.get(sent[5].clientMessageId, it) }!!.sequence!!)
        settle { ShadowToast.getTextOfLatestToast() == "已定位，正在显示附近消息" }
        send(a, b, "new")
        settle { chat.all().any { it is TextView && it.isShown && it.text == "1 条新消息" } }
        chat.labelled("1 条新消息").performClick()
        settle { chat.texts().last() == "new" && !chat.labelled("返回最新消息").isShown }
    }

    @Test
    fun sentTextIsShownToThePeerWhoReadsItAndTheSenderSeesTheReadTick() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "hi")
        val peer = open(b, direct(a, b))
        val chat = open(a, direct(a, b))
        chat.type("在吗")
        settle { peer.texts().last() == "在吗" }
        settle { chat.rows.last().status == "read" }
        val footer = chat.row(chat.rows.last().clientMessageId).all().filterIsInstance<TextView>().first { it.compoundDrawables[2] != null }
        assertTrue(footer.compoundDrawables[2] is PelroNixChatViewDeliveryStatusDrawable)
        assertEquals("", chat.input.text.toString())
    }

    @Test
    fun quotesAMessageAndJumpsBackToIt() {
        val a = signIn("a"); val b = signIn("b")
        val original = send(b, a, "原文")
        val chat = open(a, direct(a, b))
        chat.menu(original.clientMessageId, "引用")
        assertTrue(chat.labelled("取消引用").let { (it.parent as View).isShown })
        chat.type("回复")
        settle { chat.texts().last() == "回复" }
        val reply = chat.rows.last()
        assertEquals(original.clientMessageId, JSONObject(reply.quoteJson!!).optString("clientMessageId"))
        chat.row(reply.clientMessageId).all().first { it is TextView && it.text.startsWith("对方") || it is TextView && it.text.contains("原文") && it.isClickable }.performClick()
        settle { ShadowToast.getTextOfLatestToast() == "已定位，正在显示附近消息" }
    }

    @Test
    fun mentionPickerOffersEveryoneToAdminsOnlyAndSendsTheMention() {
        val a = signIn("a"); val b = signIn("b"); val c = signIn("c")
        val group = await<com.pelronix.sdk.PelroNixGroup> { a.sdk.groups.create(listOf(b.userId, c.userId), emptyMap(), it) }
        val id = "g_${group.groupId}"
        fun candidates(chat: PelroNixChatView): ListView {
            chat.input.setText("@")
            settle { ShadowDialog.getLatestDialog()?.isShowing == true && latestPage().all().any { it is ListView } }
            return latestPage().all().filterIsInstance<ListView>().first()
        }
        val owner = open(a, id)
        val offered = candidates(owner)
        val users = (0 until offered.adapter.count).map { (offered.adapter.getItem(it) as com.pelronix.sdk.PelroNixUser).userId }
        assertEquals(listOf("-1", b.userId, c.userId), users.sortedBy { if (it == "-1") "" else it }.let { listOf(it[0]) + it.drop(1).sorted() })
        offered.performItemClick(offered, users.indexOf(b.userId), 0)
        latestPage().all().first { it is android.widget.Button && it.isShown && it.isEnabled && (it as TextView).text.startsWith("确定") }.performClick()
        settle { owner.input.text.contains("@") && owner.input.text.length > 1 }
        owner.described("发送").performClick()
        settle { owner.rows.any { it.extraJson?.contains(b.userId) == true } }
        ShadowDialog.getLatestDialog().dismiss()
        val member = open(c, id)
        val memberUsers = candidates(member).let { v -> (0 until v.adapter.count).map { (v.adapter.getItem(it) as com.pelronix.sdk.PelroNixUser).userId } }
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
        panel.onEmojiSelected!!.invoke("😀")
        assertEquals("😀", chat.input.text.toString())
    }
}
