/*
 * Drives the conversation list, search and fragments through their real views, finding on-screen
 * elements by exact text or content description in the activity and in any showing dialogs. Users
 * message each other through the SDK. idle and waitFor pump the main looper until a condition
 * holds, failing after 8 s, while settle runs a fixed slice of looper time after taps that open
 * menus or dialogs. The row helpers climb from a label to its RecyclerView child for clicks and
 * long-presses, and pick selects from the newest popup menu. Most tests then check the core too,
 * through list.
 */
package com.pelronix.uikit

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.view.menu.MenuBuilder
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPlugin
import com.pelronix.sdk.PelroNixPluginRegistry
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.await
import com.pelronix.sdk.direct
import com.pelronix.sdk.signIn
import com.pelronix.sdk.text
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The conversation list jobs through PelroNixConversationListView as a host builds it (and through
 * the Fragment with a PelroNixUIKitHost), on the stand-in IM core with two or three signed-in users.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h2000dp")
class ConversationListViewTest {
    @Test
    fun liveListShowsIncomingMessagesWithUnreadBadges() {
        val a = signIn("a"); val b = signIn("b")
        val opened = mutableListOf<PelroNixConversation>()
        val view = host(a) { opened += it }
        send(b, a, "你好"); send(b, a, "在吗")
        val badge = row(view, "昵称b").walk().filterIsInstance<PelroNixUnreadBadgeView>().first()
        idle { badge.text.toString() == "2" && badge.isShown }
        waitFor(view, "在吗")
        row(view, "昵称b").performClick()
        assertEquals(b.userId, opened.single().targetId)
        // Marking the conversation read through the core, not the view, must be enough to hide the
        // badge.
        await<String> { a.sdk.conversationManager.markRead(direct(a, b), 2, it) }
        idle { !row(view, "昵称b").walk().filterIsInstance<PelroNixUnreadBadgeView>().first().isShown }
    }

    @Test
    fun rowMenuPinsMutesHidesAndDeletes() {
        // c's message is sent last, so c's row leads before any pinning. Pinning b must then move
        // b to the top.
        val a = signIn("a"); val b = signIn("b"); val c = signIn("c")
        send(b, a, "早"); send(c, a, "晚")
        val view = host(a)
        idle { leads(view, "昵称c") }
        menu(view, "昵称b", "置顶")
        idle { leads(view, "昵称b") }
        menu(view, "昵称b", "消息免打扰")
        // The muted state shows as a visible view whose content description is 消息免打扰.
        idle { row(view, "昵称b").walk().any { it.contentDescription == "消息免打扰" && it.isShown } }
        assertTrue(list(a).first { it.conversationId == direct(a, b) }.let { it.pinned && it.muted })
        // Hiding c drops its row. Deleting b needs the alert's confirmation, after which the view
        // shows its empty text and the core list is empty too.
        menu(view, "昵称c", "隐藏会话")
        idle { find(view, "昵称c") == null }
        menu(view, "昵称b", "删除会话")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(view, "暂无会话")
        assertTrue(list(a).isEmpty())
    }

    @Test
    fun pagePluginsAddAStripAndRowMenuActions() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "插件")
        val taps = mutableListOf<String>()
        // The plugin adds one action, 记一笔, which records the point and the entity's
        // conversationId.
        val notes = PelroNixPlugin<PelroNixUIKitExtension>("notes", "1.0.0", {
            object : PelroNixUIKitExtension {
                override val id = "notes"
                override fun buildPageActions(context: Context, point: String, entity: JSONObject, theme: PelroNixTheme) =
                    listOf(PelroNixChatAction("记一笔") { taps += point + ":" + entity.optString("conversationId") })
            }
        })
        val view = host(a, PelroNixTheme(pagePlugins = PelroNixPagePlugins(PelroNixPluginRegistry(listOf(notes))) { a.userId }))
        waitFor(view, "昵称b")
        find(view, "记一笔")!!.performClick()
        menu(view, "昵称b", "记一笔")
        // The strip button's entity has no conversationId, so optString yields "" and the entry
        // ends at the colon. The row-menu action carries b's conversation id, and both report the
        // same point.
        assertEquals(listOf("conversation.menu:", "conversation.menu:" + direct(a, b)), taps)
    }

    @Test
    fun syncReloadsAndSessionEndClearsTheList() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "同步")
        val view = host(a)
        waitFor(view, "昵称b")
        // 添加 opens a popup menu that holds the 刷新 item.
        find(view, "添加")!!.performClick()
        pick("刷新")
        waitFor(view, "昵称b")
        assertNull(find(view, "当前账号尚未连接"))
        // After disconnecting, the not-connected notice appears and the rows are cleared.
        await<String> { a.sdk.disconnect(it) }
        waitFor(view, "当前账号尚未连接")
        idle { find(view, "昵称b") == null }
    }

    @Test
    fun offlineSnapshotShowsFirstThenLiveRowsReplaceIt() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "新消息")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PelroNixConversationListView(activity, a.sdk, a.userId) {}
        val cached = PelroNixConversation.fromJson(JSONObject().put("conversationId", "si_cached_${a.userId}")
            .put("conversationType", 1).put("userId", "cached").put("name", "离线会话")
            .put("lastMessage", """{"text":"缓存"}""").put("maxSeq", 3).toString())
        // A snapshot for a user other than the view's own is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { view.restoreLocalSnapshot(b.userId, listOf(cached)) }
        view.restoreLocalSnapshot(a.userId, listOf(cached), "ab".repeat(32))
        activity.setContentView(view)
        waitFor(view, "离线会话")
        // Settling with the snapshot shown checks that live rows stay out until resumeLocalSession
        // is called.
        settle()
        assertNull(find(view, "昵称b"))
        // Resuming loads the live rows, which replace the cached row.
        view.resumeLocalSession()
        waitFor(view, "昵称b")
        idle { find(view, "离线会话") == null }
    }

    @Test
    fun globalSearchFindsHistoryAndOpensItsConversation() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "周末去爬山")
        val opened = mutableListOf<PelroNixConversation>()
        val view = host(a) { opened += it }
        find(view, "搜索")!!.performClick(); settle()
        // The search opens in a dialog, so the view is found among the showing dialogs' trees.
        val search = dialogs().flatMap { it.walk() }.filterIsInstance<PelroNixSearchView>().single()
        search.search("爬山")
        waitFor(view, "聊天记录")
        tapRow(waitFor(view, "昵称b"))
        assertEquals(direct(a, b), opened.single().conversationId)
        // Opening a result also closes the search dialog.
        assertTrue(dialogs().none { dialog -> dialog.walk().any { it is PelroNixSearchView } })
    }

    @Test
    fun inConversationSearchSelectsTheMessage() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "会议改到三点"); send(b, a, "收到")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val selected = mutableListOf<PelroNixMessage>()
        // Scoped to the direct conversation with b. It searches before being attached, and its
        // callback gets the tapped message.
        val view = PelroNixSearchView(activity, a.sdk, a.userId, direct(a, b)) { selected += it }
        view.search("三点")
        activity.setContentView(view)
        tapRow(waitFor(view, "会议改到三点"))
        assertEquals("会议改到三点", JSONObject(selected.single().content).getString("text"))
        // Only the matching message is listed.
        assertNull(find(view, "收到"))
    }

    @Test
    fun fragmentsTakeSdkUserAndNavigationFromTheirHost() {
        val a = signIn("a"); val b = signIn("b")
        send(b, a, "在线吗")
        // The fragments take the SDK and user from their host activity, and opening a row calls
        // the host's openPelroNixConversation.
        val lists = hostActivity(a, PelroNixConversationListFragment())
        tapRow(waitFor(lists.window.decorView, "昵称b"))
        assertEquals(direct(a, b), lists.opened.single().conversationId)
        val chat = hostActivity(a, PelroNixChatFragment.newInstance(lists.opened.single())).window.decorView
        waitFor(chat, "在线吗")
        chat.walk().filterIsInstance<EditText>().first { it.hint == "输入消息" }.setText("在的")
        find(chat, "发送")!!.performClick()
        // A message sent from the chat fragment must reach b's conversation list in the core.
        idle { list(b).single().lastMessage.orEmpty().contains("在的") }
        val plain = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A FragmentActivity that is not a PelroNixUIKitHost cannot hold the list fragment, and
        // commitNow throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            plain.supportFragmentManager.beginTransaction().add(android.R.id.content, PelroNixConversationListFragment()).commitNow()
        }
    }

    private fun hostActivity(user: SignedIn, fragment: Fragment) = Robolectric.buildActivity(UiHostActivity::class.java).setup().get().apply {
        // Both lateinit properties are set before the fragment is added. Reading them unset would
        // throw UninitializedPropertyAccessException.
        pelroNixSdk = user.sdk; pelroNixCurrentUserId = user.userId
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    /**
     * Records every conversation it is asked to open and always denies media access.
     */
    class UiHostActivity : FragmentActivity(), PelroNixUIKitHost {
        override lateinit var pelroNixSdk: PelroNixSdk
        override lateinit var pelroNixCurrentUserId: String
        val opened = mutableListOf<PelroNixConversation>()
        override fun openPelroNixConversation(conversation: PelroNixConversation) { opened += conversation }
        override fun requestPelroNixMediaAccess(recording: Boolean, completion: (Boolean) -> Unit) = completion(false)
    }

    // ---- users and the view as a host builds it ----

    private fun send(from: SignedIn, to: SignedIn, body: String) =
        await<String> { from.sdk.messageManager.send(text(direct(from, to), from, to.userId, body), it) }

    /**
     * The conversation list as the core holds it, used to check that view actions reached the
     * core.
     */
    private fun list(user: SignedIn) = await<List<PelroNixConversation>> { user.sdk.conversationManager.list(it) }

    /**
     * Waits for the 消息 title, so every test starts from a list that has been drawn. The system
     * theme is used when none is given.
     */
    private fun host(user: SignedIn, theme: PelroNixTheme? = null, onOpen: (PelroNixConversation) -> Unit = {}): PelroNixConversationListView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PelroNixConversationListView(activity, user.sdk, user.userId, theme ?: PelroNixTheme.system(activity), onOpen)
        activity.setContentView(view)
        waitFor(view, "消息")
        return view
    }

    // ---- driving the screen through its views ----

    private fun View.walk(): Sequence<View> = sequence {
        // Depth-first, with each parent yielded before its children.
        yield(this@walk)
        if (this@walk is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).walk())
    }

    /**
     * Only dialogs that are still showing; dismissed ones are dropped.
     */
    private fun dialogs(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    /**
     * Searches the newest dialog first and the activity's root last. Only shown views count, and a
     * match needs the label to equal the text or the content description exactly.
     */
    private fun find(view: View, label: String): View? = (dialogs().reversed() + view.rootView).firstNotNullOfOrNull { root ->
        root.walk().firstOrNull { it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label) }
    }

    /**
     * If the label never appears, idle's timeout fails the test.
     */
    private fun waitFor(view: View, label: String): View { var found: View? = null; idle { found = find(view, label); found != null }; return found!! }

    /** The list row (the RecyclerView's child) that holds [view]. */
    private fun rowOf(view: View): View { var v = view; while (v.parent !is RecyclerView) v = v.parent as View; return v }

    /**
     * Waits for the title first, so rows that arrive later are still found.
     */
    private fun row(view: View, title: String) = rowOf(waitFor(view, title))

    private fun tapRow(view: View) { rowOf(view).performClick(); settle() }

    /**
     * The first RecyclerView's child 0 is the top row on screen. An empty list yields false rather
     * than a null.
     */
    private fun leads(view: View, title: String) = view.walk().filterIsInstance<RecyclerView>().first().getChildAt(0)
        ?.walk()?.any { (it as? TextView)?.text?.toString() == title } == true

    /** Long-presses the row titled [title] and picks [item] from its menu. */
    private fun menu(view: View, title: String, item: String) {
        // Settling lets the popup menu show before pick reads it.
        row(view, title).performLongClick(); settle()
        pick(item)
    }

    private fun pick(item: String) {
        // Uses the latest popup and the first item whose title matches exactly. A missing item
        // throws NoSuchElementException.
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        (menu as MenuBuilder).performItemAction((0 until menu.size()).map(menu::getItem).first { it.title == item }, 0)
        settle()
    }

    /**
     * Five 20 ms steps, so 100 ms of main-looper time.
     */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun idle(done: () -> Boolean) {
        // An 8000 ms wall-clock limit. check throws IllegalStateException "timed out" once the
        // limit passes.
        val deadline = System.currentTimeMillis() + 8000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each round advances the main looper by 10 ms and then sleeps 5 ms, so work running
            // off the main thread can post its results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }
}
