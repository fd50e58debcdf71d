/*
 * Stand-in for the IM core libpelronix_jni: contacts, friend requests, the blacklist and the user
 * directory of the in-memory store, and each user's own profile, IM preferences, devices and push
 * endpoints. Touched only on ImCore.thread.
 */
package com.pelronix.stubs.im

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object ImContacts {
    /** Friend requests by requestId: {requestId, requestVersion, userId (applicant), toUserId, applyStatus 0/1/2, ...}. */
    private val requests = LinkedHashMap<String, JSONObject>()
    /** discoveryCapability tokens: who may ask whom, found through which source. */
    private val discoveries = HashMap<String, String>()

    fun handle(client: ImClient, u: ImStore.User, method: String, p: JSONObject): Any? = when (method) {
        "contacts.get", "userDirectory.get" -> card(u, existing(p.need("userId")), p)
        "contacts.search", "userDirectory.search" -> p.optString("query").trim().let { q ->
            ImStore.users[q] ?: ImStore.users.values.firstOrNull { it.profile.optString("username") == q } }?.let { card(u, it, p) } ?: JSONObject.NULL
        "contacts.updateRemark" -> friend(u, p).put("remark", p.optString("remark")).put("description", p.optString("description"))
            .also { contactsChanged(u.id); ImStore.changed(u.id) }
        "contacts.setStarred" -> friend(u, p).put("isStar", if (p.optBoolean("starred")) 1 else 0).also { contactsChanged(u.id) }
        "contacts.requestFriend" -> request(u, existing(p.need("userId")), p)
        "contacts.remove" -> p.need("userId").let { id ->
            u.friends.remove(id); ImStore.users[id]?.friends?.remove(u.id)
            contactsChanged(u.id); contactsChanged(id); JSONObject() }
        "contacts.blacklist" -> JSONArray(u.blocked.map { contact(u, it) })
        "contacts.block" -> { u.blocked += existing(p.need("userId")).id; contactsChanged(u.id); JSONObject() }
        "contacts.unblock" -> { u.blocked -= p.need("userId"); contactsChanged(u.id); JSONObject() }
        "contacts.isBlocked" -> p.need("userId") in u.blocked
        "contacts.requestCount" -> pending(u).size
        "contacts.requests" -> JSONArray(pending(u).map { r ->
            JSONObject(r.toString()).put("nickname", ImStore.user(r.getString("userId")).profile.optString("nickname"))
                .put("avatar", ImStore.user(r.getString("userId")).profile.opt("avatar")) })
        "contacts.accept", "contacts.reject" -> decide(u, p, method == "contacts.accept")
        "contacts.refresh" -> friends(u)
        "userDirectory.online" -> JSONArray(p.strings("userIds").map { id ->
            obj("userId" to id, "online" to ImCore.online(id).isNotEmpty(), "devices" to JSONArray(ImCore.online(id).mapNotNull { it.deviceCode })) })
        "profile.get" -> JSONObject(u.profile.toString())
        "profile.update" -> {
            p.keys().forEach { if (it != "userId") u.profile.put(it, p.get(it)) }
            (u.friends.keys + u.id).forEach { contactsChanged(it); ImStore.changed(it) }
            JSONObject(u.profile.toString()) }
        "imPreferences.get", "preferences.get" -> JSONObject(u.preferences.toString())
        "imPreferences.update", "preferences.update" -> { p.keys().forEach { u.preferences.put(it, p.getInt(it)) }; JSONObject(u.preferences.toString()) }
        "devices.list" -> JSONArray(u.devices.values.map { d ->
            JSONObject(d.toString()).put("online", ImCore.online(u.id).any { it.deviceCode == d.optString("deviceCode") })
                .put("current", d.optString("deviceCode") == client.deviceCode) })
        "pushEndpoints.register" -> {
            u.pushEndpoints.removeAll { it.optString("deviceCode") == client.deviceCode && it.optString("pushVendor") == p.need("pushVendor") }
            u.pushEndpoints += obj("pushVendor" to p.need("pushVendor"), "deviceToken" to p.need("deviceToken"), "pushRouteType" to p.opt("pushRouteType"),
                "deviceCode" to client.deviceCode, "registeredAt" to System.currentTimeMillis())
            obj("registered" to u.pushEndpoints.count { it.optString("deviceCode") == client.deviceCode }) }
        "pushEndpoints.unregister" -> u.pushEndpoints.size.let { before ->
            u.pushEndpoints.removeAll { e -> e.optString("deviceCode") == client.deviceCode &&
                listOf("pushVendor", "deviceToken", "pushRouteType").all { !p.has(it) || p.optString(it) == e.optString(it) } }
            obj("removed" to before - u.pushEndpoints.size) }
        else -> throw ImFailure("unsupported_method", "不支持的方法: $method")
    }

    private fun existing(id: String) = ImStore.users[id] ?: throw ImFailure("user_not_found", "用户不存在")
    private fun friend(u: ImStore.User, p: JSONObject) = u.friends[p.need("userId")] ?: throw ImFailure("not_friend", "对方不是你的好友")
    private fun pending(u: ImStore.User) = requests.values.filter { it.optString("toUserId") == u.id && it.optInt("applyStatus") == 0 }

    fun displayName(u: ImStore.User, id: String): String = u.friends[id]?.optString("remark")?.takeIf(String::isNotBlank)
        ?: ImStore.users[id]?.profile?.optString("nickname") ?: id

    /** A friend-list entry: the profile with this user's remark, description and star. */
    private fun contact(u: ImStore.User, id: String): JSONObject {
        val entry = u.friends[id]
        val name = displayName(u, id)
        return JSONObject(ImStore.user(id).profile.toString()).put("id", id).put("isFriend", if (entry != null) 1 else 0)
            .put("remark", entry?.optString("remark")).put("description", entry?.optString("description")).put("isStar", entry?.optInt("isStar") ?: 0)
            .put("indexLetter", name.first().uppercaseChar().takeIf { it in 'A'..'Z' }?.toString() ?: "#")
    }

    private fun friends(u: ImStore.User) = JSONArray(u.friends.keys.map { contact(u, it) }.sortedBy { it.optString("indexLetter") })

    private fun contactsChanged(userId: String) { if (ImCore.online(userId).isNotEmpty()) ImStore.emit(userId, "contactsChanged", friends(ImStore.user(userId))) }

    /**
     * A profile card. A stranger found through a source that allows it (1 a shared group without
     * privacy, 2 a QR code, 3 a contact card this user received, 4 a chat with them) carries the
     * discoveryCapability that contacts.requestFriend asks for.
     */
    private fun card(u: ImStore.User, t: ImStore.User, p: JSONObject): JSONObject {
        val out = contact(u, t.id).put("isBlocked", if (t.id in u.blocked) 1 else 0)
        val source = p.optInt("source")
        val conversation = p.optString("conversationId")
        val allowed = when (source) {
            1 -> ImGroups.groups[conversation.removePrefix("g_")]?.let { g -> g.info.optInt("privacyGroups") != 1 &&
                ImGroups.lifecycle(g, u.id) == "active" && ImGroups.lifecycle(g, t.id) == "active" } == true
            2 -> true
            3 -> ImStore.messages[p.optString("cardClientMsgId")]?.let { ImStore.visibleTo(u, it) && it.optString("content").contains(t.id) } == true
            4 -> conversation == ImStore.directId(u.id, t.id)
            else -> false
        }
        if (allowed && t.id !in u.friends && t.id != u.id) out.put("discoveryCapability", UUID.randomUUID().toString().also { discoveries[it] = "${u.id}|${t.id}|$source" })
        return out
    }

    /** contacts.requestFriend: 71001 when already friends, 71005 when the source needs a capability it lacks. */
    private fun request(u: ImStore.User, t: ImStore.User, p: JSONObject): Any {
        if (t.id == u.id) throw ImFailure("invalid_argument", "不能添加自己")
        if (t.id in u.friends) throw ImFailure("71001", "已经是好友", "已经是好友")
        val source = p.optString("srcFrom").toIntOrNull() ?: 0
        if (source in 1..3 && discoveries[p.optString("discoveryCapability")] != "${u.id}|${t.id}|$source") throw ImFailure("71005", "不允许通过此方式添加好友", "不允许通过此方式添加好友")
        if (u.id in t.blocked) throw ImFailure("blocked_by_peer", "对方拒绝了你的好友申请")
        val existing = requests.values.firstOrNull { it.optString("userId") == u.id && it.optString("toUserId") == t.id && it.optInt("applyStatus") == 0 }
        val request = (existing ?: obj("requestId" to ImStore.nextId(), "requestVersion" to 0, "userId" to u.id, "toUserId" to t.id).also { requests[it.getString("requestId")] = it })
            .put("requestVersion", (existing?.optLong("requestVersion") ?: 0) + 1).put("description", p.optString("description"))
            .put("remark", p.optString("remark")).put("srcFrom", source).put("applyStatus", 0).put("createTime", System.currentTimeMillis())
        listOf(u.id, t.id).forEach { ImStore.emit(it, "friendRequestsChanged", obj("requestId" to request.getString("requestId"))) }
        return obj("requestId" to request.getString("requestId"), "requestVersion" to request.getLong("requestVersion"))
    }

    private fun decide(u: ImStore.User, p: JSONObject, accept: Boolean): Any {
        val from = p.need("userId")
        val request = pending(u).lastOrNull { it.optString("userId") == from && (!p.has("requestId") || it.optString("requestId") == p.optString("requestId")) }
            ?: throw ImFailure("request_not_found", "好友申请不存在或已处理")
        if (p.has("requestVersion") && p.optLong("requestVersion") != request.optLong("requestVersion")) throw ImFailure("request_version_conflict", "好友申请已更新")
        request.put("applyStatus", if (accept) 1 else 2)
        if (accept) {
            u.friends[from] = obj("remark" to "", "description" to "", "isStar" to 0)
            ImStore.user(from).friends[u.id] = obj("remark" to request.optString("remark"), "description" to request.optString("description"), "isStar" to 0)
        }
        listOf(u.id, from).forEach { id ->
            ImStore.emit(id, "friendRequestsChanged", obj("requestId" to request.getString("requestId")))
            if (accept) { contactsChanged(id); ImStore.changed(id) }
        }
        return obj("requestId" to request.getString("requestId"), "applyStatus" to request.getInt("applyStatus"))
    }
}
