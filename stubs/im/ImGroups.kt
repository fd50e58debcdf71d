/*
 * Stand-in for the IM core libpelronix_jni: the groups of the in-memory store (members and roles,
 * governance, mutes, applications with their createTime as "yyyy-MM-dd HH:mm:ss", lifecycle). Each
 * operation that members see is also a `ntf.system` message in the group conversation, {type, groupId,
 * oprUserUid, targetMembers, value}, with the operation types the UI kit reads (0 create/invite ...
 * 15 apply), which the kit shows as the operation's line of text. Touched only on ImCore.thread.
 */
package com.pelronix.stubs.im

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object ImGroups {
    class Group(val id: String, val info: JSONObject) {
        /** userId → {userId, memberRole (2 owner, 1 administrator, 0 member), muteEndTime, nicknameInGroup, joinTime} */
        val members = LinkedHashMap<String, JSONObject>()
        /** Users no longer members: "left" or "removed". */
        val former = HashMap<String, String>()
        val applications = LinkedHashMap<String, JSONObject>()
        /** Invite capabilities handed out (discover, inviteCapability), by token. */
        val capabilities = HashMap<String, String>()
        val conversationId get() = "g_$id"
    }

    val groups = LinkedHashMap<String, Group>()
    private val flags = listOf("groupingVerification", "privacyGroups", "allowPrivateChat", "allPersonProhibitMsg")

    fun handle(u: ImStore.User, method: String, p: JSONObject): Any? = when (method) {
        "groups.create" -> create(u, p)
        "groups.get" -> record(group(p), u.id)
        "groups.refresh" -> mine(u.id)
        "groups.members" -> JSONArray(group(p).members.values.map(::member))
        "groups.ensureActive" -> active(p.need("groupId"), u.id).let { obj("groupId" to it.id, "state" to "active") }
        "groups.invite" -> invite(u, active(p.need("groupId"), u.id), p)
        "groups.remove" -> managed(u, p) { g, targets -> remove(g, u, targets.filter { role(g, it) < role(g, u.id) }) }
        "groups.setAdministrators" -> owned(u, p) { g ->
            val targets = p.strings("memberUserIds").filter { role(g, it) in 0..1 }
            targets.forEach { g.members.getValue(it).put("memberRole", if (p.optBoolean("enabled")) 1 else 0) }
            notify(g, u, if (p.optBoolean("enabled")) 13 else 14, targets) }
        "groups.setMembersMuted" -> managed(u, p) { g, targets ->
            val muted = targets.filter { role(g, it) < role(g, u.id) }
            val until = if (p.optBoolean("muted")) System.currentTimeMillis() + p.optLong("durationMinutes", 43_200) * 60_000 else 0
            muted.forEach { g.members.getValue(it).put("muteEndTime", until) }
            notify(g, u, if (p.optBoolean("muted")) 7 else 8, muted) }
        "groups.transferOwnership" -> owned(u, p) { g ->
            val target = p.need("memberUserId").takeIf { role(g, it) >= 0 && it != u.id } ?: throw ImFailure("not_group_member", "对方不是群成员")
            g.members.getValue(target).put("memberRole", 2); g.members.getValue(u.id).put("memberRole", 0)
            g.info.put("ownerUserId", target).put("groupOwnerUserUid", target)
            notify(g, u, 12, listOf(target)) }
        "groups.updateGovernance" -> managed(u, p) { g, _ ->
            flags.filter(p::has).forEach { g.info.put(it, if (p.getBoolean(it)) 1 else 0) }
            if (p.has("allPersonProhibitMsg")) notify(g, u, if (p.getBoolean("allPersonProhibitMsg")) 9 else 10) }
        "groups.setAllMuted" -> managed(u, p) { g, _ ->
            g.info.put("allPersonProhibitMsg", if (p.optBoolean("muted")) 1 else 0)
            notify(g, u, if (p.optBoolean("muted")) 9 else 10) }
        "groups.update" -> update(u, active(p.need("groupId"), u.id), p)
        "groups.updateMyNickname" -> active(p.need("groupId"), u.id).let { g ->
            g.members.getValue(u.id).put("nicknameInGroup", p.optString("nickname")); changed(g); record(g, u.id) }
        "groups.leave" -> active(p.need("groupId"), u.id).let { g ->
            if (role(g, u.id) == 2) throw ImFailure("group_owner_cannot_leave", "群主需先转让群主身份")
            notify(g, u, 5); drop(g, listOf(u.id), "left"); changed(g); JSONObject() }
        "groups.disband" -> owned(u, p) { g ->
            notify(g, u, 11)
            g.info.put("state", "dissolved")
            g.members.keys.forEach { lifecycle(g, it, "dissolved") } }
        "groups.inviteCapability" -> active(p.need("groupId"), u.id).let { g ->
            obj("groupId" to g.id, "inviteCapability" to capability(g, u.id), "canInvite" to true,
                "needApproval" to (g.info.optInt("groupingVerification") == 1 && role(g, u.id) == 0)) }
        "groups.discover" -> groups[p.optString("query").trim()]?.takeIf { it.info.optString("state") == "active" }?.let { g ->
            record(g, u.id).put("isMember", role(g, u.id) >= 0).put("inviteCapability", capability(g, u.id)) } ?: JSONObject.NULL
        "groups.applyToJoin" -> apply(u, group(p), p)
        "groupApplications.list" -> managed(u, p, tell = false) { g, _ ->
            val page = p.optInt("page", 1).coerceAtLeast(1); val size = p.optInt("pageSize", 20).coerceAtLeast(1)
            JSONArray(g.applications.values.sortedByDescending { it.optString("requestId").toLong() }.drop((page - 1) * size).take(size)
                .map { JSONObject(it.toString()).put("isFriend", if (it.optString("applicantUid") in u.friends) 1 else 0) }) }
        "groupApplications.approve", "groupApplications.reject" -> managed(u, p, tell = false) { g, _ ->
            val application = g.applications[p.need("applicantUserId")]?.takeIf { it.optInt("applyStatus") == 0 }
                ?: throw ImFailure("application_not_found", "申请不存在或已处理")
            val approve = method.endsWith("approve")
            application.put("applyStatus", if (approve) 1 else 2).put("handleUserUid", u.id).put("handleReason", p.optString("reason"))
            if (approve) join(g, listOf(application.getString("applicantUid")), null, 4)
            applicationsChanged(g)
            application }
        else -> throw ImFailure("unsupported_method", "不支持的方法: $method")
    }

    private fun group(p: JSONObject) = groups[p.need("groupId")] ?: throw ImFailure("group_not_found", "群聊不存在")
    fun role(g: Group, userId: String) = g.members[userId]?.optInt("memberRole") ?: -1
    fun manages(groupId: String?, userId: String) = groupId?.let(groups::get)?.let { role(it, userId) >= 1 } == true

    /** The group while it stands and the user is in it; otherwise fails with group_<state>. */
    fun active(groupId: String, userId: String): Group {
        val g = groups[groupId] ?: throw ImFailure("group_not_found", "群聊不存在")
        val state = lifecycle(g, userId)
        if (state != "active") throw ImFailure("group_$state", "群聊已不可用")
        return g
    }

    fun lifecycle(g: Group, userId: String) = when {
        g.info.optString("state") == "dissolved" -> "dissolved"
        userId in g.members -> "active"
        else -> g.former[userId] ?: "removed"
    }

    fun checkSend(groupId: String, userId: String) {
        val g = active(groupId, userId)
        if (g.members.getValue(userId).optLong("muteEndTime") > System.currentTimeMillis()) throw ImFailure("group_member_muted", "你已被禁言")
        if (g.info.optInt("allPersonProhibitMsg") == 1 && role(g, userId) == 0) throw ImFailure("group_all_muted", "全员禁言中")
    }

    fun memberName(groupId: String?, u: ImStore.User): String = groupId?.let { groups[it]?.members?.get(u.id)?.optString("nicknameInGroup") }
        ?.takeIf(String::isNotBlank) ?: u.profile.optString("nickname")

    fun pendingApplications(g: Group, userId: String) = if (role(g, userId) >= 1) g.applications.values.count { it.optInt("applyStatus") == 0 } else 0

    /** The group as a member sees it: GROUP fields plus their role and the member count. */
    fun record(g: Group, userId: String): JSONObject = JSONObject(g.info.toString()).put("memberRole", role(g, userId))
        .put("groupMemberCount", g.members.size).put("groupLifecycle", obj("state" to lifecycle(g, userId)))

    private fun mine(userId: String) = JSONArray(groups.values.filter { lifecycle(it, userId) == "active" }.map { record(it, userId) })

    private fun member(m: JSONObject): JSONObject {
        val profile = ImStore.user(m.getString("userId")).profile
        return JSONObject(m.toString()).put("nickname", profile.optString("nickname")).put("avatar", profile.opt("avatar"))
            .apply { if (optString("nicknameInGroup").isBlank()) remove("nicknameInGroup") }
    }

    private fun capability(g: Group, userId: String) = UUID.randomUUID().toString().also { g.capabilities[it] = userId }

    private fun create(u: ImStore.User, p: JSONObject): Any {
        val names = p.optJSONObject("memberNicknames") ?: JSONObject()
        val ids = p.strings("memberUserIds").filter { it.isNotBlank() && it != u.id }.distinct()
        ids.forEach { id -> names.optString(id).takeIf { it.isNotBlank() && id !in ImStore.users }?.let { ImStore.user(id).profile.put("nickname", it) } }
        val id = ImStore.nextId()
        val g = Group(id, obj("groupId" to id, "groupName" to (listOf(u.id) + ids).take(3).joinToString("、") { ImStore.user(it).profile.optString("nickname") },
            "groupNotice" to "", "groupIntroduction" to "", "ownerUserId" to u.id, "groupOwnerUserUid" to u.id, "groupingVerification" to 0,
            "privacyGroups" to 0, "allowPrivateChat" to 1, "allPersonProhibitMsg" to 0, "createTime" to System.currentTimeMillis(), "state" to "active"))
        groups[id] = g
        ImStore.convs[g.conversationId] = ImStore.Conv(g.conversationId, id, emptyList())
        (listOf(u.id) + ids).forEach { addMember(g, it, if (it == u.id) 2 else 0) }
        notify(g, u, 0)
        (listOf(u.id) + ids).forEach { groupsChanged(it) }
        return record(g, u.id)
    }

    private fun addMember(g: Group, userId: String, role: Int) {
        g.members[userId] = obj("userId" to userId, "memberRole" to role, "muteEndTime" to 0, "joinTime" to System.currentTimeMillis())
        g.former.remove(userId)
        val c = ImStore.convs.getValue(g.conversationId)
        ImStore.row(ImStore.user(userId), c).apply { clearedSeq = c.maxSeq; readSeq = c.maxSeq; untilSeq = Long.MAX_VALUE; hidden = false }
    }

    private fun join(g: Group, ids: List<String>, operator: ImStore.User?, type: Int) {
        ids.forEach { addMember(g, it, 0) }
        notify(g, operator, type, ids)
        changed(g)
        ids.forEach { groupsChanged(it) }
    }

    /** Those who leave keep the history up to now; they are told of their group's new state. */
    private fun drop(g: Group, ids: List<String>, state: String) {
        val c = ImStore.convs.getValue(g.conversationId)
        ids.forEach { id ->
            g.members.remove(id); g.former[id] = state
            ImStore.user(id).rows[c.id]?.untilSeq = c.maxSeq
            lifecycle(g, id, state)
        }
    }

    private fun lifecycle(g: Group, userId: String, state: String) {
        ImStore.emit(userId, "groupLifecycle", obj("groupId" to g.id, "conversationId" to g.conversationId, "state" to state))
        groupsChanged(userId)
        ImStore.changed(userId)
    }

    private fun invite(u: ImStore.User, g: Group, p: JSONObject): Any {
        val ids = p.strings("memberUserIds").filter { it.isNotBlank() && it !in g.members }.distinct()
        if (g.info.optInt("groupingVerification") == 1 && role(g, u.id) == 0) {
            ids.forEach { id -> application(g, ImStore.user(id), p.optString("applicationReason"), u) }
            applicationsChanged(g)
            return obj("groupId" to g.id, "pending" to true)
        }
        join(g, ids, u, 0)
        return obj("groupId" to g.id, "memberUserIds" to JSONArray(ids))
    }

    private fun remove(g: Group, u: ImStore.User, targets: List<String>) {
        notify(g, u, 6, targets)
        drop(g, targets, "removed")
    }

    private fun update(u: ImStore.User, g: Group, p: JSONObject): Any {
        if (p.has("notice") && role(g, u.id) < 1) throw ImFailure("permission_denied", "只有群主和管理员可以修改群公告")
        p.optString("name").takeIf { p.has("name") }?.let { g.info.put("groupName", it); notify(g, u, 1, value = it) }
        p.optString("avatar").takeIf { p.has("avatar") }?.let { g.info.put("avatar", it); notify(g, u, 2) }
        p.optString("notice").takeIf { p.has("notice") }?.let { g.info.put("groupNotice", it); notify(g, u, 3, value = it) }
        if (p.has("introduction")) g.info.put("groupIntroduction", p.optString("introduction"))
        changed(g)
        return record(g, u.id)
    }

    private fun apply(u: ImStore.User, g: Group, p: JSONObject): Any {
        if (lifecycle(g, u.id) == "active") throw ImFailure("already_group_member", "你已在群聊中")
        if (g.info.optString("state") == "dissolved") throw ImFailure("group_dissolved", "群聊已解散")
        if (g.capabilities[p.optString("inviteCapability")] == null) throw ImFailure("invalid_invite_capability", "邀请已失效")
        if (g.info.optInt("groupingVerification") != 1) { join(g, listOf(u.id), null, 4); return obj("groupId" to g.id, "joined" to true) }
        application(g, u, p.optString("reason"), null, p.optString("userNickname"))
        applicationsChanged(g)
        return obj("groupId" to g.id, "pending" to true)
    }

    private fun application(g: Group, applicant: ImStore.User, reason: String, inviter: ImStore.User?, nickname: String = "") {
        g.applications[applicant.id] = obj("requestId" to ImStore.nextId(), "groupId" to g.id, "applicantUid" to applicant.id,
            "applicantUserNickname" to nickname.ifBlank { applicant.profile.optString("nickname") }, "applicantUserAvatar" to applicant.profile.opt("avatar"),
            "applyReason" to reason, "inviteUserUid" to inviter?.id, "inviteUserNickname" to inviter?.profile?.optString("nickname"),
            "createTime" to LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "applyStatus" to 0)
    }

    /** Runs an operation of the group's owner or administrators on the members named, then tells everyone. */
    private fun managed(u: ImStore.User, p: JSONObject, tell: Boolean = true, operation: (Group, List<String>) -> Any?): Any {
        val g = active(p.need("groupId"), u.id)
        if (role(g, u.id) < 1) throw ImFailure("permission_denied", "只有群主和管理员可以操作")
        val result = operation(g, p.strings("memberUserIds").filter { it in g.members && it != u.id })
        if (tell) changed(g)
        return if (result is JSONObject || result is JSONArray) result else record(g, u.id)
    }

    private fun owned(u: ImStore.User, p: JSONObject, operation: (Group) -> Unit): Any {
        val g = active(p.need("groupId"), u.id)
        if (role(g, u.id) != 2) throw ImFailure("permission_denied", "只有群主可以操作")
        operation(g)
        changed(g)
        return record(g, u.id)
    }

    /** A ntf.system message in the group conversation, delivered like any other message. */
    private fun notify(g: Group, operator: ImStore.User?, type: Int, targets: List<String> = emptyList(), value: String? = null) {
        val c = ImStore.convs.getValue(g.conversationId)
        val content = obj("type" to type, "groupId" to g.id, "oprUserUid" to operator?.id, "oprUserNickname" to operator?.profile?.optString("nickname"),
            "targetMembers" to JSONArray(targets.map { obj("userId" to it, "nickname" to ImStore.user(it).profile.optString("nickname")) }), "value" to value)
        val id = UUID.randomUUID().toString()
        val m = obj("conversationId" to c.id, "clientMsgId" to id, "content" to content.toString(), "contentType" to "ntf.system",
            "sendTime" to System.currentTimeMillis(), "seq" to ++c.maxSeq, "serverMsgId" to id, "senderId" to operator?.id,
            "senderName" to operator?.let { memberName(g.id, it) }, "receiverId" to g.id, "groupId" to g.id)
        c.messages += m
        ImStore.messages[id] = m
        ImStore.deliver(operator?.id, c, m)
    }

    private fun changed(g: Group) = g.members.keys.forEach { id ->
        ImStore.emit(id, "groupMembersChanged", obj("groupId" to g.id)); groupsChanged(id) }

    private fun groupsChanged(userId: String) { if (ImCore.online(userId).isNotEmpty()) ImStore.emit(userId, "groupsChanged", mine(userId)) }

    private fun applicationsChanged(g: Group) = g.members.keys.filter { role(g, it) >= 1 }.forEach { id ->
        ImStore.emit(id, "groupApplicationsChanged", obj("groupId" to g.id)); ImStore.changed(id) }
}
