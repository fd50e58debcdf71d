/*
 * Signs in pairs of users and checks that what one sends through the SDK appears in the other's
 * conversation list, message store, event stream, typing subscription and agent stream store. Most
 * steps call the SDK through await and then assert on the resulting state. Effects that reach the
 * other user asynchronously are waited for with idle and heard(...) checks on that user's recorded
 * events. Sequence numbers and counts in the assertions follow from the messages sent in each
 * test; a conversation's first message has sequence 1.
 */
package com.pelronix.sdk

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two users on one stand-in core: conversations, messages, signals and typing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixMessagingTest {
    /**
     * Returns the full conversation list, as opposed to conversation(id), which looks up a single
     * entry.
     */
    private fun conversations(who: SignedIn) = await<List<PelroNixConversation>> { who.sdk.conversationManager.list(it) }

    @Test
    fun conversationsFollowMessagesReadsPinsHidesAndDeletes() {
        val a = signIn("alice"); val b = signIn("bob")
        val id = direct(a, b)
        await<String> { a.sdk.messageManager.send(text(id, a, b.userId, "一"), it) }
        await<String> { a.sdk.messageManager.send(text(id, a, b.userId, "二"), it) }
        // Waits for both the incoming message and a conversationsChanged event that mentions the
        // conversation, so the counts below reflect both messages.
        idle { b.heard("incomingMessage") && b.heardText("conversationsChanged", id) }
        assertEquals(2L, b.conversation(id).unreadCount)
        // The sender's own messages never count as unread for the sender.
        assertEquals(0L, a.conversation(id).unreadCount)
        assertEquals(a.userId, b.conversation(id).targetId)
        assertEquals("二", JSONObject(b.conversation(id).lastMessage!!).getString("text"))
        // Marking read up to sequence 1 leaves only sequence 2 unread, so the unread count drops
        // from 2 to 1.
        await<String> { b.sdk.conversationManager.markRead(id, 1, it) }
        assertEquals(1L, b.conversation(id).unreadCount)
        await<String> { b.sdk.conversationManager.update(id, true, true, it) }
        assertTrue(b.conversation(id).pinned && b.conversation(id).muted)
        await<String> { b.sdk.conversationManager.refresh(it) }
        await<String> { b.sdk.conversationManager.hide(id, it) }
        // A hidden conversation no longer appears in the list, but it can still be looked up by
        // id.
        assertTrue(conversations(b).none { it.conversationId == id })
        await<String> { a.sdk.messageManager.send(text(id, a, b.userId, "三"), it) }
        // The third message has sequence 3, so hiding the conversation did not reset its sequence.
        assertEquals(3L, b.conversation(id).maxSeq)
        await<String> { b.sdk.conversationManager.delete(id, it) }
        assertTrue(conversations(b).none { it.conversationId == id })
        assertEquals(0, JSONArray(await<String> { b.sdk.messages(id, it) }).length())
        // Deleting the conversation clears only the recipient's copy of its messages; the sender
        // still has all 3.
        assertEquals(3, JSONArray(await<String> { a.sdk.messages(id, it) }).length())
    }

    @Test
    fun messagesPageSearchReceiptRevokeDeleteClearAndRetry() {
        val a = signIn("carol"); val b = signIn("dave")
        val id = direct(a, b)
        // Sends five messages whose text runs from "消息1 hello" to "消息5 hello" and keeps their
        // client ids in sending order.
        val ids = (1..5).map { n -> text(id, a, b.userId, "消息$n hello").also { m -> await<String> { a.sdk.messageManager.send(m, it) } }.clientMessageId }
        val latest = await<PelroNixMessagePage> { b.sdk.messageManager.load(id, it, 2) }
        // The newest page with a limit of 2 holds sequences 4 and 5 in ascending order and reports
        // that older messages exist.
        assertEquals(listOf(4L, 5L), latest.messages.map { it.sequence })
        assertTrue(latest.hasMore)
        // Passing the cursor from the first page continues from sequence 3 downward; with a limit
        // of 10, this last page holds 1 to 3 and has no more.
        val older = await<PelroNixMessagePage> { b.sdk.messageManager.load(id, it, 10, latest.nextCursorJson) }
        assertEquals(listOf(1L, 2L, 3L), older.messages.map { it.sequence })
        assertFalse(older.hasMore)
        // A cached page called with 2 and 4 returns sequences 2 and 3.
        assertEquals(listOf(2L, 3L), await<List<PelroNixMessage>> { b.sdk.messageManager.cachedPage(id, it, 2, 4) }.map { it.sequence })
        // Loading around sequence 3 with 1 and 1 returns one message on each side: 2, 3 and 4.
        assertEquals(listOf(2L, 3L, 4L), await<PelroNixMessagePage> { b.sdk.messageManager.loadAround(id, 3, it, 1, 1) }.messages.map { it.sequence })
        assertEquals(2, await<List<PelroNixMessage>> { b.sdk.messageManager.getMany(listOf(ids[0], ids[4]), it) }.size)
        assertEquals(a.userId, await<PelroNixMessage?> { b.sdk.messageManager.get(ids[0], it) }!!.senderId)
        // An unknown client id returns null rather than an error.
        assertNull(await<PelroNixMessage?> { b.sdk.messageManager.get("missing", it) })
        assertEquals(ids[2], await<List<PelroNixMessage>> { b.sdk.messageManager.search("消息3", it) }.single().clientMessageId)
        // The uppercase "HELLO" still matches all five lowercase messages, which all sit in one
        // conversation.
        assertEquals(5L, await<List<PelroNixConversationSearchResult>> { b.sdk.messageManager.searchConversations("HELLO", it) }.single().matchCount)

        // Marking read up to sequence 5 with the extra flag set leads to a messageChanged event on
        // the sender's side, with status "read" for the last message.
        await<String> { b.sdk.conversationManager.markRead(id, 5, true, it) }
        idle { a.heard("messageChanged") { it.getString("clientMsgId") == ids[4] && it.getString("sdkStatus") == "read" } }
        await<String> { a.sdk.messageManager.revoke(ids[4], it) }
        idle { b.heard("messageChanged") { it.getString("sdkStatus") == "revoked" && it.getJSONObject("revokeInfo").getString("operatorId") == a.userId } }
        // The recipient cannot delete the sender's message for everyone, so the call fails with
        // permission_denied.
        assertEquals("permission_denied", failure<String> { b.sdk.messageManager.deleteForAll(id, listOf(ids[3]), it) })
        await<String> { b.sdk.messageManager.deleteForCurrentUser(id, listOf(ids[0]), it) }
        await<String> { a.sdk.messageManager.deleteForAll(id, listOf(ids[1]), it) }
        idle { b.heard("messagesDeleted") { it.getJSONArray("clientMessageIds").getString(0) == ids[1] } }
        // The recipient has lost one message to its own delete and one to the sender's
        // delete-for-all, so 5 − 2 = 3 remain; the sender lost only the one it deleted for all, so
        // 4 remain.
        assertEquals(3, JSONArray(await<String> { b.sdk.messages(id, it) }).length())
        assertEquals(4, JSONArray(await<String> { a.sdk.messages(id, it) }).length())
        await<String> { b.sdk.setActiveConversation(id, it) }
        await<String> { b.sdk.messageManager.clear(id, it) }
        idle { b.heard("conversationCleared") }
        // After the clear, loading the conversation returns no messages.
        assertTrue(await<PelroNixMessagePage> { b.sdk.messageManager.load(id, it) }.messages.isEmpty())

        await<String?> { b.sdk.contacts.block(a.userId, it) }
        val refused = text(id, a, b.userId, "被拒收")
        // While blocked, sending fails with blocked_by_peer, yet the message stays in the sender's
        // store as the last entry, marked "failed".
        assertEquals("blocked_by_peer", failure<String> { a.sdk.messageManager.send(refused, it) })
        assertEquals("failed", await<PelroNixMessagePage> { a.sdk.messageManager.load(id, it) }.messages.last().status)
        await<String?> { b.sdk.contacts.unblock(a.userId, it) }
        // Retrying under the same client id after unblocking delivers that same message to the
        // peer.
        await<String> { a.sdk.messageManager.retry(refused.clientMessageId, it) }
        idle { b.heard("incomingMessage") { it.getString("clientMsgId") == refused.clientMessageId } }
    }

    @Test
    fun signalsTypingAndAgentStreamsReachThePeer() {
        val a = signIn("erin"); val b = signIn("frank")
        val id = direct(a, b)
        await<String> { a.sdk.sendSignal("sig.call.invite", b.userId, """{"callId":"c1"}""", it) }
        idle { b.heard("signal") { it.getJSONObject("d").getString("type") == "sig.call.invite" } }
        // Received signals use short keys: f is the sender, t the target, tk the target kind, and
        // d carries the type and content.
        val signal = JSONObject(b.events.last { it.name == "signal" }.json)
        assertEquals(listOf(a.userId, b.userId, "user", "c1"), listOf(signal.getString("f"), signal.getString("t"), signal.getString("tk"),
            signal.getJSONObject("d").getJSONObject("content").getString("callId")))
        // A signal that arrives from another user is flagged as not self.
        assertFalse(signal.getBoolean("self"))

        val seenByA = mutableListOf<PelroNixTypingEvent>(); val seenByB = mutableListOf<PelroNixTypingEvent>()
        a.sdk.typing.subscribe { seenByA += it }; b.sdk.typing.subscribe { seenByB += it }
        await<String> { a.sdk.getConnectionState(it) }; await<String> { b.sdk.getConnectionState(it) }
        await<String> { a.sdk.typing.start(id, b.userId, it) }
        // Typing events are matched on sender and conversation, because both subscriptions can
        // receive several events.
        idle { seenByB.any { it.isTyping && it.senderId == a.userId && it.conversationId == id } }
        await<String> { b.sdk.typing.start(id, a.userId, it) }
        idle { seenByA.any { it.isTyping && it.senderId == b.userId } }
        await<String> { a.sdk.typing.stop(id, b.userId, it) }
        // After stop, the peer's latest typing event from the sender must be a non-typing one.
        idle { seenByB.lastOrNull()?.let { !it.isTyping && it.senderId == a.userId } == true }

        val agent = signIn("agent")
        val conversation = direct(agent, b)
        var changes = 0
        b.sdk.agentStreams.subscribe { changes++ }
        // A stream is identified by its streamId, messageId and conversation; the chunk signal
        // reuses the same fields and adds a chunks array.
        val stream = JSONObject().put("streamId", "s-${agent.userId}").put("messageId", "am-${agent.userId}").put("conversationId", conversation)
            .put("conversationType", "PRIVATE").put("agentUserId", agent.userId).put("agentId", "ag").put("agentName", "助手")
        await<String> { agent.sdk.sendSignal("sig.agent.stream.started", b.userId, stream.toString(), it) }
        val chunk = JSONObject(stream.toString()).put("chunks", JSONArray().put(JSONObject().put("sequence", 0).put("text", "你好")))
        await<String> { agent.sdk.sendSignal("sig.agent.stream.chunk", b.userId, chunk.toString(), it) }
        idle { b.sdk.agentStreams.messagesForConversation(conversation).any { JSONObject(it.content).optString("text") == "你好" } }
        // At least two changes are expected, one for the stream starting and one for the chunk.
        assertTrue(changes >= 2)
    }
}
