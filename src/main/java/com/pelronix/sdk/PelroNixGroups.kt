/*
 * Wraps the SDK's group operations. Each method builds a JSONObject of parameters and passes it,
 * under a "groups." method name, to the read or write helper inherited from PelroNixManager. Read
 * calls also pass a parser that turns the raw result into a PelroNixRecord, a PelroNixGroup or a
 * list; write calls deliver a String to the callback. The private group and members helpers build
 * the shared groupId and member-list parameters, and many methods chain extra put calls onto them.
 * With org.json, putting a null value leaves that key out.
 */
package com.pelronix.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is internal, so only code in the module creates this. The sdk goes to
 * PelroNixManager, which supplies the read, write, params and jsonList helpers used below.
 */
class PelroNixGroups internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    fun inviteCapability(groupId: String, callback: PelroNixCallback<PelroNixRecord>) = read("groups.inviteCapability", group(groupId), callback, ::PelroNixRecord)

    // A literal "null" result means nothing was found
    @JvmOverloads
    fun discover(query: String, callback: PelroNixCallback<PelroNixRecord?>, source: Int = 0) = read("groups.discover", params("query" to query, "source" to source), callback) { if (it == "null") null else PelroNixRecord(it) }

    /**
     * The nickname is sent under the key userNickname, while updateMyNickname sends its value
     * under nickname.
     */
    fun applyToJoin(groupId: String, nickname: String, reason: String, inviteCapability: String, callback: PelroNixCallback<String>) = write("groups.applyToJoin", params("groupId" to groupId, "userNickname" to nickname, "reason" to reason, "inviteCapability" to inviteCapability), callback)

    /**
     * Sends an empty parameter object. jsonList turns the result into one PelroNixGroup per
     * element.
     */
    fun refresh(callback: PelroNixCallback<List<PelroNixGroup>>) = read("groups.refresh", JSONObject(), callback) { groups -> jsonList(groups, ::PelroNixGroup) }

    fun get(groupId: String, callback: PelroNixCallback<PelroNixGroup>) = read("groups.get", group(groupId), callback, ::PelroNixGroup)

    /**
     * Each list entry is parsed by PelroNixUser.fromGroupMemberJson rather than by a constructor.
     */
    fun members(groupId: String, callback: PelroNixCallback<List<PelroNixUser>>) = read("groups.members", group(groupId), callback) { members -> jsonList(members, PelroNixUser::fromGroupMemberJson) }

    /**
     * Goes through read, not write, so the result reaches the callback as a PelroNixGroup. The
     * members helper gets a null groupId here.
     */
    fun create(memberUserIds: List<String>, memberNicknames: Map<String, String>, callback: PelroNixCallback<PelroNixGroup>) = read("groups.create", members(null, memberUserIds, memberNicknames), callback, ::PelroNixGroup)

    fun invite(groupId: String, memberUserIds: List<String>, memberNicknames: Map<String, String>, applicationReason: String?, callback: PelroNixCallback<String>) = write("groups.invite", members(groupId, memberUserIds, memberNicknames).put("applicationReason", applicationReason), callback)

    fun remove(groupId: String, memberUserIds: List<String>, memberNicknames: Map<String, String>, callback: PelroNixCallback<String>) = write("groups.remove", members(groupId, memberUserIds, memberNicknames), callback)

    fun setAdministrators(groupId: String, memberUserIds: List<String>, memberNicknames: Map<String, String>, enabled: Boolean, callback: PelroNixCallback<String>) = write("groups.setAdministrators", members(groupId, memberUserIds, memberNicknames).put("enabled", enabled), callback)

    /**
     * durationMinutes is nullable. When it is null, muted is sent without a duration key.
     */
    fun setMembersMuted(groupId: String, memberUserIds: List<String>, memberNicknames: Map<String, String>, muted: Boolean, durationMinutes: Int?, callback: PelroNixCallback<String>) = write("groups.setMembersMuted", members(groupId, memberUserIds, memberNicknames).put("muted", muted).put("durationMinutes", durationMinutes), callback)

    fun transferOwnership(groupId: String, memberUserId: String, memberNickname: String?, callback: PelroNixCallback<String>) = write("groups.transferOwnership", group(groupId).put("memberUserId", memberUserId).put("memberNickname", memberNickname), callback)

    /**
     * Each governance flag is a nullable Boolean, so only the flags that are not null end up in
     * the parameters.
     */
    fun updateGovernance(groupId: String, groupingVerification: Boolean?, privacyGroups: Boolean?, allowPrivateChat: Boolean?, allPersonProhibitMsg: Boolean?, callback: PelroNixCallback<String>) = write("groups.updateGovernance", group(groupId).put("groupingVerification", groupingVerification).put("privacyGroups", privacyGroups).put("allowPrivateChat", allowPrivateChat).put("allPersonProhibitMsg", allPersonProhibitMsg), callback)

    fun setAllMuted(groupId: String, muted: Boolean, callback: PelroNixCallback<String>) = write("groups.setAllMuted", group(groupId).put("muted", muted), callback)

    /**
     * Only the non-null values among name, avatar, notice and introduction are included.
     */
    fun update(groupId: String, name: String?, avatar: String?, notice: String?, introduction: String?, callback: PelroNixCallback<String>) = write("groups.update", group(groupId).put("name", name).put("avatar", avatar).put("notice", notice).put("introduction", introduction), callback)

    fun updateMyNickname(groupId: String, nickname: String, callback: PelroNixCallback<String>) = write("groups.updateMyNickname", group(groupId).put("nickname", nickname), callback)

    fun leave(groupId: String, callback: PelroNixCallback<String>) = write("groups.leave", group(groupId), callback)

    fun disband(groupId: String, callback: PelroNixCallback<String>) = write("groups.disband", group(groupId), callback)

    private fun group(id: String) = params("groupId" to id)

    /**
     * Converts ids into a JSONArray and names into a JSONObject. For example, ids [u1, u2] with
     * names {u1: n1} give memberUserIds ["u1","u2"] and memberNicknames {"u1":"n1"}.
     */
    private fun members(groupId: String?, ids: List<String>, names: Map<String, String>) = params("groupId" to groupId, "memberUserIds" to JSONArray(ids), "memberNicknames" to JSONObject(names))
}
