/*
 * Tests forwarding in two ways: through PelroNixForwardTargetView with two signed-in users, and by
 * calling forwardDrafts and pelroNixDecodeForwardRecord directly on hand-built messages. The
 * boolean after the sender name picks the mode. With true the sources are packed into one forward
 * message, and with false each source becomes its own draft. PelroNixForwardDetailView renders a
 * decoded record and passes nested records to its open callback.
 */
package com.pelronix.uikit

import android.app.Application
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixMessagePage
import com.pelronix.sdk.await
import com.pelronix.sdk.direct
import com.pelronix.sdk.signIn
import com.pelronix.sdk.text
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Forwarding messages to a picked chat, one by one or as a merged record, and reading such a record. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ForwardViewsTest : RichMessageViewsHost() {
    /**
     * Builds a text message whose content is {"text": ...}, reusing the sender id as the display
     * name.
     */
    private fun said(conversationId: String, id: String, text: String, sender: String, at: Long) =
        PelroNixMessage(conversationId, id, JSONObject().put("text", text).toString(), at, sender, senderName = sender)

    private fun chat(json: String) = PelroNixConversation.fromJson(json)

    @Test
    fun pickedChatReceivesTheMergedRecord() {
        val a = signIn("fwda")
        val b = signIn("fwdb")
        val original = text(direct(a, b), a, b.userId, "周五开会")
        await<String> { a.sdk.messageManager.send(original, it) }

        var forwarded = false
        val picker = PelroNixForwardTargetView(activity, a.sdk, a.userId, listOf(original), "Alice", true, theme) { forwarded = true }
        activity.setContentView(picker)
        // The picker lists b under its nickname label, and picking that row forwards the message
        // and fires the done callback.
        idle { picker.texts().contains("昵称fwdb") }
        picker.tap("昵称fwdb")
        idle { forwarded }

        // The last message b loads in the direct chat is the merged record. Its title is the given
        // name Alice followed by 的聊天记录.
        val received = await<PelroNixMessagePage> { b.sdk.messageManager.load(direct(a, b), it) }.messages.last()
        assertEquals("forward", received.contentType)
        val record = pelroNixDecodeForwardRecord(received)!!
        assertEquals("Alice的聊天记录", record.title)
        assertEquals(listOf("周五开会"), record.messages.map { JSONObject(it.content).getString("text") })
    }

    @Test
    fun detailShowsTheRecordAndOpensNestedRecords() {
        val target = chat("""{"conversationId":"si_9_10","userId":"10"}""")
        // A merged record of one older message, named after Bob, is made a source of the outer
        // record.
        val nested = forwardDrafts(listOf(said("si_9_10", "n1", "旧消息", "9", 1_000)), listOf(target), "9", "Bob", true).single()
        val sources = listOf(said("si_9_10", "m1", "你好", "9", 2_000), nested.copy(sentAt = 3_000, senderId = "10", senderName = "Carol"))
        val record = pelroNixDecodeForwardRecord(forwardDrafts(sources, listOf(target), "9", "Alice", true).single())!!
        // The outer record keeps each source's content type, so the nested record stays a forward
        // message.
        assertEquals(listOf("txt", "forward"), record.messages.map { it.contentType })

        val opened = mutableListOf<PelroNixMessage>()
        val detail = PelroNixForwardDetailView(activity, record, "9", theme, null, "", { message, _ -> opened += message })
        activity.setContentView(detail)
        idle { detail.texts().contains("你好") }
        // The description gives the title and the number of top-level messages, two here.
        assertEquals("Alice的聊天记录, 2 messages", detail.contentDescription)
        // Tapping the nested title passes that message to the open callback, and decoding it
        // yields the single old message.
        detail.tap("Bob的聊天记录")
        assertEquals("forward", opened.single().contentType)
        assertEquals("旧消息", JSONObject(pelroNixDecodeForwardRecord(opened.single())!!.messages.single().content).getString("text"))
    }

    @Test
    fun draftRules() {
        val single = chat("""{"conversationId":"si_9_10","userId":"10"}""")
        val call = PelroNixMessage("si_9_10", "c1", """{"mediaType":"video"}""", 1, "9", contentType = "call", extraJson = "{}")
        val draft = forwardDrafts(listOf(call), listOf(single), "9", "", false).single()
        // Numeric ids put the smaller number first, a call record goes as its text placeholder.
        assertEquals("si_9_10", draft.conversationId)
        // Sender 9 forwards into si_9_10, so the receiver is the other id, 10.
        assertEquals("10", draft.receiverId)
        assertEquals("txt" to "[视频通话]", draft.contentType to JSONObject(draft.content).getString("text"))
        val group = chat("""{"conversationId":"g_7","conversationType":2}""")
        // A forward into group chat g_7 carries group id 7.
        assertEquals("7", forwardDrafts(listOf(call), listOf(group), "9", "", false).single().groupId)

        val left = chat("""{"conversationId":"g_8","conversationType":2,"groupLifecycle":{"state":"left"}}""")
        // A chat whose group lifecycle state is left is refused with this message.
        assertEquals("你已退出群聊", assertThrows(IllegalArgumentException::class.java) { forwardDrafts(listOf(call), listOf(left), "9", "", false) }.message)
        val revoked = call.copy(status = "revoked")
        // A revoked source also makes forwardDrafts throw.
        assertThrows(IllegalArgumentException::class.java) { forwardDrafts(listOf(revoked), listOf(single), "9", "", false) }
    }
}
