/*
 * Stand-in for the IM core libpelronix_jni: the one in-memory store per process that every ImClient
 * shares (users, conversations, messages, pins, signals), so SDK instances signed in as different
 * users reach each other. Groups are in ImGroups, contacts and the user's own settings in
 * ImContacts. Touched only on ImCore.thread.
 */
package com.pelronix.stubs.im

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

internal object ImStore {
    class User(val id: String) {
        val profile: JSONObject = obj("userId" to id, "nickname" to id, "username" to id)
        val rows = LinkedHashMap<String, Row>()
        /** Messages deleted for this user only, and messages whose send failed (kept for retry). */
        val deleted = HashSet<String>()
        val failed = LinkedHashMap<String, JSONObject>()
        val friends = LinkedHashMap<String, JSONObject>()
        val blocked = LinkedHashSet<String>()
        val preferences = JSONObject()
        val devices = LinkedHashMap<String, JSONObject>()
        val pushEndpoints = mutableListOf<JSONObject>()
    }

    /** One user's side of a conversation. Messages up to clearedSeq and after untilSeq are not theirs. */
    class Row(val conv: Conv) {
        var readSeq = 0L; var clearedSeq = 0L; var untilSeq = Long.MAX_VALUE
        var pinned = false; var muted = false; var hidden = false; var atType = 0
    }

    class Conv(val id: String, val groupId: String?, val pair: List<String>) {
        val messages = mutableListOf<JSONObject>()
        var maxSeq = 0L
        val pins = LinkedHashMap<String, JSONObject>()
        /** The seq up to which each side sent read receipts (direct chats). */
        val receipts = HashMap<String, Long>()
    }

    val users = HashMap<String, User>()
    val convs = HashMap<String, Conv>()
    val messages = HashMap<String, JSONObject>()
    val attachments = HashMap<String, JSONObject>()
    private val ids = AtomicLong(System.currentTimeMillis() % 100_000_000 * 100)
    val methods = listOf("session", "conversations", "messages", "signals", "pinnedMessages", "attachments", "extensions", "contacts",
        "userDirectory", "groups", "groupApplications", "profile", "imPreferences", "devices", "pushEndpoints")

    fun nextId() = ids.incrementAndGet().toString()
    fun user(id: String) = users.getOrPut(id) { User(id) }

    /** A session came up: its nickname and avatar seed a profile that has none of its own, its device is listed. */
    fun signedIn(session: JSONObject) {
        val u = user(session.getString("userId"))
        session.optString("nickname").takeIf { it.isNotBlank() && u.profile.optString("nickname") == u.id }?.let { u.profile.put("nickname", it) }
        session.optString("avatar").takeIf { it.isNotBlank() && u.profile.optString("avatar").isBlank() }?.let { u.profile.put("avatar", it) }
        u.devices[session.optString("deviceCode")] = obj("deviceCode" to session.optString("deviceCode"),
            "platform" to session.optString("platform", "android"), "lastLoginTime" to System.currentTimeMillis())
    }

    fun handle(client: ImClient, u: User, method: String, p: JSONObject): Any? = when (method.substringBefore('.')) {
        "groups", "groupApplications" -> ImGroups.handle(u, method, p)
        "contacts", "userDirectory", "profile", "imPreferences", "preferences", "devices", "pushEndpoints" -> ImContacts.handle(client, u, method, p)
        else -> when (method) {
            "sendMessage" -> send(u, p.optJSONObject("message") ?: throw ImFailure("invalid_message", "缺少消息"))
            "sendSignal" -> signal(client, u, p)
            "loadMessages" -> JSONArray(visible(u, conv(u, p)).map { view(u, it) })
            "loadMessage" -> messages[p.need("clientMessageId")]?.takeIf { visibleTo(u, it) }?.let { view(u, it) } ?: JSONObject.NULL
            "conversations.list" -> conversations(u)
            "conversations.markRead" -> markRead(u, row(u, p), p.optLong("readSequence"), p.optBoolean("sendReadReceipt", true))
            "conversations.update" -> row(u, p).let { row ->
                if (p.has("pinned")) row.pinned = p.getBoolean("pinned")
                if (p.has("muted")) row.muted = p.getBoolean("muted")
                changed(u.id); conversation(u, row) }
            "conversations.refresh" -> { changed(u.id); JSONObject().put("count", conversations(u).length()) }
            "conversations.hide" -> { row(u, p).hidden = true; changed(u.id); JSONObject() }
            "conversations.delete" -> row(u, p).let { row -> clear(u, row); row.hidden = true; changed(u.id); JSONObject() }
            "messages.clear" -> row(u, p).let { row -> clear(u, row)
                emit(u.id, "conversationCleared", obj("conversationId" to row.conv.id)); changed(u.id); JSONObject() }
            "messages.load" -> page(u, conv(u, p), p.optJSONObject("cursor")?.optLong("anchorSequence"), p.optInt("limit", 50))
            "messages.cachedPage" -> page(u, conv(u, p), p.optLong("beforeSequence").takeIf { it > 0 }, p.optInt("limit", 50)).getJSONArray("messages")
            "messages.loadAround" -> around(u, conv(u, p), p.optLong("sequence"), p.optInt("before", 20), p.optInt("after", 20))
            "messages.getMany" -> JSONArray(p.strings("clientMessageIds").mapNotNull { messages[it]?.takeIf { m -> visibleTo(u, m) }?.let { m -> view(u, m) } })
            "messages.search" -> JSONArray(search(u, p).drop(p.optInt("offset")).take(p.optInt("limit", 50)).map { view(u, it) })
            "messages.searchConversations" -> JSONArray(search(u, p).groupBy { it.getString("conversationId") }.entries
                .drop(p.optInt("offset")).take(p.optInt("limit", 50)).map { (id, hits) ->
                    obj("conversationId" to id, "matchCount" to hits.size, "latestMessage" to view(u, hits.first())) })
            "messages.retry" -> p.need("clientMessageId").let { id -> u.failed[id]?.let { send(u, it) }
                ?: messages[id]?.takeIf { it.optString("senderId") == u.id }?.let { view(u, it) } ?: throw ImFailure("message_not_found", "消息不存在") }
            "messages.revoke" -> revoke(u, p.need("clientMessageId"))
            "messages.deleteForCurrentUser" -> delete(u, conv(u, p), p.strings("clientMessageIds"), false)
            "messages.deleteForAll" -> delete(u, conv(u, p), p.strings("clientMessageIds"), true)
            "pinnedMessages.list" -> JSONArray(conv(u, p).pins.values.sortedByDescending { it.optLong("pinTime") })
            "pinnedMessages.pin", "pinnedMessages.cancel" -> pin(u, conv(u, p), p.need("clientMessageId"), method.endsWith("pin"))
            else -> throw ImFailure("unsupported_method", "不支持的方法: $method")
        }
    }

    // ---- conversations

    /** si_<lo>_<hi> (numeric order when both ids are numbers) as the SDK and the kits build it. */
    fun directId(a: String, b: String): String {
        val x = a.toBigIntegerOrNull(); val y = b.toBigIntegerOrNull()
        val ordered = if (x != null && y != null) x <= y else a <= b
        return if (ordered) "si_${a}_$b" else "si_${b}_$a"
    }

    /** The conversation an id names for this user: g_<groupId>, or a direct chat with the user in it. */
    fun conv(u: User, id: String): Conv {
        convs[id]?.let { return it }
        if (id.startsWith("g_")) throw ImFailure("conversation_not_found", "会话不存在")
        val rest = id.removePrefix("si_")
        val peer = when { rest.startsWith(u.id + "_") -> rest.removePrefix(u.id + "_"); rest.endsWith("_" + u.id) -> rest.removeSuffix("_" + u.id); else -> "" }
        if (peer.isEmpty() || directId(u.id, peer) != id || peer !in users) throw ImFailure("conversation_not_found", "会话不存在")
        return convs.getOrPut(id) { Conv(id, null, listOf(u.id, peer)) }
    }

    private fun conv(u: User, p: JSONObject) = conv(u, p.need("conversationId"))
    /** The user's row of a conversation; one not yet in the list is made hidden. */
    private fun row(u: User, p: JSONObject) = conv(u, p).let { c -> u.rows[c.id] ?: row(u, c).apply { hidden = true } }
    fun row(u: User, c: Conv) = u.rows.getOrPut(c.id) { Row(c) }

    /** Who a conversation's messages go to. */
    fun members(c: Conv): Collection<String> = c.groupId?.let { ImGroups.groups[it]?.members?.keys } ?: c.pair.distinct()

    fun conversations(u: User) = JSONArray(u.rows.values.filter { !it.hidden }
        .map { conversation(u, it) }.sortedWith(compareByDescending<JSONObject> { it.optInt("isPinned") }.thenByDescending { it.optLong("lastMessageTime") }))

    fun conversation(u: User, row: Row): JSONObject {
        val c = row.conv
        val list = visible(u, c)
        val last = list.lastOrNull()
        val peer = c.pair.firstOrNull { it != u.id } ?: u.id
        val group = c.groupId?.let { ImGroups.groups[it] }
        return obj("conversationId" to c.id, "conversationType" to if (c.groupId != null) 2 else 1,
            "userId" to if (c.groupId == null) peer else null, "groupId" to c.groupId,
            "name" to (group?.info?.optString("groupName") ?: ImContacts.displayName(u, peer)),
            "avatar" to (group?.info?.opt("avatar") ?: users[peer]?.profile?.opt("avatar")),
            "lastMessage" to last?.let { if (it.has("revokeInfo")) it.getJSONObject("revokeInfo").toString() else it.optString("content") },
            "lastMessageType" to last?.let { if (it.has("revokeInfo")) "cmd.revoke" else it.optString("contentType") },
            "lastMessageTime" to last?.optLong("sendTime"), "minSeq" to (list.firstOrNull()?.optLong("seq") ?: 0),
            "maxSeq" to minOf(c.maxSeq, row.untilSeq), "readSeq" to maxOf(row.readSeq, row.clearedSeq),
            "isPinned" to if (row.pinned) 1 else 0, "receiveMsgOpt" to if (row.muted) 2 else 0, "groupAtType" to row.atType,
            "groupLifecycle" to group?.let { obj("state" to ImGroups.lifecycle(it, u.id)) },
            "applyGroup" to group?.let { ImGroups.pendingApplications(it, u.id) })
    }

    fun changed(userId: String) { if (ImCore.online(userId).isNotEmpty()) emit(userId, "conversationsChanged", conversations(user(userId))) }

    private fun markRead(u: User, row: Row, sequence: Long, receipt: Boolean): Any {
        val c = row.conv
        val read = minOf(sequence, c.maxSeq, row.untilSeq)
        if (read > row.readSeq) row.readSeq = read
        if (row.readSeq >= c.maxSeq) row.atType = 0
        val before = c.receipts[u.id] ?: 0
        val peer = c.pair.firstOrNull { it != u.id }
        if (c.groupId == null && receipt && peer != null && read > before) {
            c.receipts[u.id] = read
            // The sender is told of its messages now read, the latest few at most.
            c.messages.filter { it.optString("senderId") == peer && it.optLong("seq") in (before + 1)..read }.takeLast(20)
                .forEach { emit(peer, "messageChanged", view(user(peer), it)) }
        }
        changed(u.id)
        return obj("conversationId" to c.id, "readSeq" to row.readSeq)
    }

    private fun clear(u: User, row: Row) {
        row.clearedSeq = row.conv.maxSeq; row.readSeq = row.conv.maxSeq; row.atType = 0
        u.failed.values.removeAll { it.optString("conversationId") == row.conv.id }
    }

    // ---- messages

    fun visibleTo(u: User, m: JSONObject): Boolean {
        val row = u.rows[m.optString("conversationId")] ?: return false
        val seq = m.optLong("seq")
        return seq > row.clearedSeq && seq <= row.untilSeq && m.optString("clientMsgId") !in u.deleted && !m.optBoolean("deletedForAll")
    }

    fun visible(u: User, c: Conv) = c.messages.filter { visibleTo(u, it) }

    /** A message as this user sees it: revoked, read by the peer, or sent. */
    fun view(u: User, m: JSONObject): JSONObject {
        val out = JSONObject(m.toString()).apply { remove("deletedForAll") }
        val c = convs[m.optString("conversationId")]
        val peer = c?.pair?.firstOrNull { it != u.id }
        return out.put("sdkStatus", when {
            m.has("revokeInfo") -> "revoked"
            c?.groupId == null && m.optString("senderId") == u.id && peer != null && (c?.receipts?.get(peer) ?: 0) >= m.optLong("seq") -> "read"
            else -> "sent"
        })
    }

    /**
     * Sends a message: it gets a seq, the rows their preview; the sender and every member are told.
     * The sender is the senderId given when that user is in the conversation (a call record that
     * either side writes), else the signed-in user; a clientMsgId sent again is answered as stored.
     */
    fun send(u: User, given: JSONObject): Any {
        val id = given.need("clientMsgId")
        val c = conv(u, given.need("conversationId"))
        messages[id]?.let { if (it.optString("conversationId") == c.id && visibleTo(u, it)) return view(u, it) else throw ImFailure("duplicate_message", "消息已存在") }
        val sender = user(given.optString("senderId").takeIf { it in members(c) } ?: u.id)
        try {
            if (c.groupId != null) ImGroups.checkSend(c.groupId, sender.id)
            else if (sender.id in (users[c.pair.firstOrNull { it != sender.id }]?.blocked ?: emptySet<String>())) throw ImFailure("blocked_by_peer", "消息已发出，但被对方拒收了")
        } catch (failure: ImFailure) {
            val failed = JSONObject(given.toString()).put("senderId", sender.id).put("sdkStatus", "failed").put("failureCode", failure.code)
            u.failed[id] = failed
            emit(u.id, "messageChanged", failed)
            throw failure
        }
        u.failed.remove(id)
        val stored = JSONObject(given.toString()).apply { remove("sdkStatus"); remove("failureCode"); remove("revokeInfo") }
        stored.put("seq", ++c.maxSeq).put("serverMsgId", UUID.randomUUID().toString()).put("senderId", sender.id)
            .put("sendTime", given.optLong("sendTime").takeIf { it > 0 } ?: System.currentTimeMillis())
            .put("receiverId", c.groupId ?: c.pair.firstOrNull { it != sender.id } ?: sender.id).put("groupId", c.groupId)
            .put("senderName", ImGroups.memberName(c.groupId, sender)).put("senderAvatar", sender.profile.opt("avatar"))
        c.messages += stored
        messages[id] = stored
        deliver(sender.id, c, stored)
        return view(u, stored)
    }

    /** Puts a stored message in every member's rows and tells them: incomingMessage to the others. */
    fun deliver(sender: String?, c: Conv, m: JSONObject) {
        val seq = m.getLong("seq")
        val mentions = runCatching { JSONObject(m.optString("ex")).optJSONArray("mentions") }.getOrNull()
        for (member in members(c).toList()) {
            val u = user(member)
            val row = row(u, c).apply { hidden = false; untilSeq = Long.MAX_VALUE }
            if (member == sender) row.readSeq = seq
            else if (mentions != null) (0 until mentions.length()).map { mentions.optString(it) }.let { ids ->
                if ("-1" in ids) row.atType = 1 else if (member in ids && row.atType == 0) row.atType = 2 }
            val view = view(u, m)
            if (member != sender) emit(member, "incomingMessage", view)
            emit(member, "messageChanged", view)
            changed(member)
        }
    }

    private fun page(u: User, c: Conv, before: Long?, limit: Int): JSONObject {
        val older = visible(u, c).filter { before == null || it.optLong("seq") < before }
        val list = older.takeLast(limit.coerceAtLeast(1))
        val more = older.size > list.size
        val failed = if (before == null) u.failed.values.filter { it.optString("conversationId") == c.id } else emptyList()
        return obj("messages" to JSONArray(list.map { view(u, it) } + failed), "hasMore" to more, "complete" to !more,
            "nextCursor" to list.firstOrNull()?.takeIf { more }?.let { obj("anchorSequence" to it.optLong("seq"), "direction" to "older", "includeAnchor" to false) })
    }

    private fun around(u: User, c: Conv, sequence: Long, before: Int, after: Int): JSONObject {
        val all = visible(u, c)
        val older = all.filter { it.optLong("seq") < sequence }
        val list = older.takeLast(before) + all.filter { it.optLong("seq") >= sequence }.take(after + 1)
        val more = older.size > before
        return obj("messages" to JSONArray(list.map { view(u, it) }), "hasMore" to more, "complete" to !more,
            "nextCursor" to list.firstOrNull()?.takeIf { more }?.let { obj("anchorSequence" to it.optLong("seq"), "direction" to "older", "includeAnchor" to false) })
    }

    /** The searchable text of a message: its content's text fields, or the content itself. */
    private fun text(m: JSONObject): String = m.optString("content").let { content ->
        runCatching { JSONObject(content) }.getOrNull()?.let { body -> body.keys().asSequence().mapNotNull { body.opt(it) as? String }.joinToString(" ") } ?: content
    }

    private fun search(u: User, p: JSONObject): List<JSONObject> {
        val keyword = p.optString("keyword").trim().lowercase()
        val types = p.strings("contentTypes"); val excluded = p.strings("excludedContentTypes")
        val conversation = p.optString("conversationId").ifEmpty { null }
        return u.rows.values.filter { conversation == null || it.conv.id == conversation }.flatMap { visible(u, it.conv) }.filter { m ->
            val type = m.optString("contentType"); val time = m.optLong("sendTime")
            (types.isEmpty() || type in types) && type !in excluded && !m.has("revokeInfo") && text(m).lowercase().contains(keyword) &&
                (!p.has("sentAfter") || time >= p.getLong("sentAfter")) && (!p.has("sentBefore") || time <= p.getLong("sentBefore"))
        }.sortedByDescending { it.optLong("sendTime") }
    }

    private fun revoke(u: User, id: String): Any {
        val m = messages[id]?.takeIf { visibleTo(u, it) } ?: throw ImFailure("message_not_found", "消息不存在")
        val c = convs.getValue(m.getString("conversationId"))
        if (m.optString("senderId") != u.id && !ImGroups.manages(c.groupId, u.id)) throw ImFailure("permission_denied", "无权撤回该消息")
        m.put("revokeInfo", obj("operatorId" to u.id, "operatorName" to u.profile.optString("nickname"), "recalledAt" to System.currentTimeMillis(), "clientMsgId" to id))
        members(c).forEach { member -> emit(member, "messageChanged", view(user(member), m)); changed(member) }
        return view(u, m)
    }

    private fun delete(u: User, c: Conv, ids: List<String>, forAll: Boolean): Any {
        val found = ids.mapNotNull { messages[it] }.filter { it.optString("conversationId") == c.id && visibleTo(u, it) }
        if (forAll && found.any { it.optString("senderId") != u.id && !ImGroups.manages(c.groupId, u.id) }) throw ImFailure("permission_denied", "只能删除自己的消息")
        found.forEach { if (forAll) it.put("deletedForAll", true) else u.deleted += it.getString("clientMsgId") }
        val event = obj("conversationId" to c.id, "clientMessageIds" to JSONArray(found.map { it.getString("clientMsgId") }))
        (if (forAll) members(c) else listOf(u.id)).forEach { member -> emit(member, "messagesDeleted", event); changed(member) }
        return event
    }

    private fun pin(u: User, c: Conv, id: String, pin: Boolean): Any {
        val m = messages[id]?.takeIf { it.optString("conversationId") == c.id && visibleTo(u, it) } ?: throw ImFailure("message_not_found", "消息不存在")
        if (pin) c.pins[id] = JSONObject(m.toString()).put("id", "pin_$id").put("clientMsgId", id).put("operatorId", u.id)
            .put("pinTime", System.currentTimeMillis()).put("status", 1).put("conversationType", if (c.groupId != null) 2 else 1)
        else c.pins.remove(id) ?: throw ImFailure("pin_not_found", "消息未置顶")
        val event = JSONArray().put(obj("conversationId" to c.id, "eventType" to if (pin) "PIN" else "UNPIN", "sourceClientMsgId" to id, "operatorId" to u.id))
        members(c).forEach { emit(it, "mutationsApplied", event) }
        return event.getJSONObject(0)
    }

    // ---- signals

    /**
     * sendSignal: reaches every signed-in device of the target user (or of each group member), and
     * the sender's other devices with self set, as {d:{type,content}, f, t, tk, self}. Agent stream
     * routes (sig.agent.*) arrive as controlSignal, the rest as signal.
     */
    private fun signal(client: ImClient, u: User, p: JSONObject): Any {
        val type = p.need("type"); val target = p.need("targetId")
        val group = p.optString("targetKind") == "group"
        val recipients = if (group) ImGroups.active(target, u.id).members.keys.toList() else listOf(target, u.id).distinct()
        val event = if (type.startsWith("sig.agent.")) "controlSignal" else "signal"
        var delivered = 0
        for (member in recipients) for (device in ImCore.online(member)) if (device !== client) {
            device.emit(event, obj("d" to obj("type" to type, "content" to (p.optJSONObject("content") ?: JSONObject())), "f" to u.id, "t" to target,
                "tk" to if (group) "group" else "user", "self" to (member == u.id), "clientMessageId" to p.optString("clientMessageId"),
                "qos" to p.optBoolean("qos"), "sendTime" to System.currentTimeMillis()))
            delivered++
        }
        return obj("clientMessageId" to p.optString("clientMessageId"), "delivered" to delivered)
    }

    fun emit(userId: String, event: String, data: Any) = ImCore.online(userId).forEach { it.emit(event, data) }

    fun refreshAccess(u: User, p: JSONObject, base: String): Any {
        val attachment = attachments[p.need("attachmentId")] ?: throw ImFailure("attachment_not_found", "附件不存在")
        p.optString("clientMessageId").takeIf(String::isNotEmpty)?.let { id ->
            if (messages[id]?.let { visibleTo(u, it) } != true) throw ImFailure("message_not_found", "消息不存在") }
        val expiresAt = System.currentTimeMillis() + 3_600_000
        return JSONObject(attachment.toString()).put("url", base + attachment.getString("path") + "?expires=$expiresAt").put("expiresAt", expiresAt)
    }
}

/** A JSON object of the pairs given; null values are left out. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((key, value) in pairs) put(key, value) }

internal fun JSONObject.need(key: String): String = optString(key).trim().ifEmpty { throw ImFailure("invalid_argument", "缺少参数 $key") }

internal fun JSONObject.strings(key: String): List<String> = optJSONArray(key)?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
