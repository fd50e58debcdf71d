/*
 * Checks group, contact and pin features across several signed-in users. Each step asserts on what
 * one user's SDK reads after another user acts, and waits on the peer's events where the change
 * arrives asynchronously. The first group test takes one group through creation, settings,
 * applications, roles, muting, ownership transfer, removal, leaving and dissolution; the second
 * covers discovery, joining and group signals. The contact test follows a friend request from
 * discovery to removal and ends with a rejected request; the pin test pins and cancels one
 * message. Error codes are compared as the strings the SDK reports.
 */
package com.pelronix.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Groups, contacts and pins between users on one stand-in core. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixSocialTest {
    private fun members(who: SignedIn, groupId: String) = await<List<PelroNixUser>> { who.sdk.groups.members(groupId, it) }
    /**
     * Maps each member's user id to the memberRole integer.
     */
    private fun roles(who: SignedIn, groupId: String) = members(who, groupId).associate { it.userId to it.integer("memberRole") }

    @Test
    fun groupsGovernMembersApplicationsAndLifecycle() {
        val owner = signIn("gina"); val member = signIn("hank"); val guest = signIn("ivan")
        // The group is created with one member and a nickname for that member; its conversation id
        // is the group id prefixed with "g_".
        val groupId = await<PelroNixGroup> { owner.sdk.groups.create(listOf(member.userId), mapOf(member.userId to "汉克"), it) }.groupId
        val conversation = "g_$groupId"
        idle { member.heardText("groupsChanged", groupId) }
        // The creator has role 2 and the invited member has role 0.
        assertEquals(mapOf(owner.userId to 2L, member.userId to 0L), roles(owner, groupId))
        assertTrue(await<List<PelroNixGroup>> { member.sdk.groups.refresh(it) }.any { it.groupId == groupId })
        // Group messages use the group id as their target.
        await<String> { owner.sdk.messageManager.send(text(conversation, owner, groupId, "大家好"), it) }
        idle { member.heard("incomingMessage") { it.getString("conversationId") == conversation && it.getString("contentType") == "txt" } }

        // Updates the name, notice and introduction, and passes null for the one argument between
        // the name and the notice.
        await<String> { owner.sdk.groups.update(groupId, "新群名", null, "公告", "简介", it) }
        val info = await<PelroNixGroup> { member.sdk.groups.get(groupId, it) }
        assertEquals(listOf("新群名", "公告", "简介"), listOf(info.string("groupName"), info.string("groupNotice"), info.string("groupIntroduction")))
        // After this governance change, the member's invitation creates applications for the owner
        // to handle instead of adding the invitees directly.
        await<String> { owner.sdk.groups.updateGovernance(groupId, true, null, null, null, it) }
        val late = signIn("jack")
        await<String> { member.sdk.groups.invite(groupId, listOf(guest.userId, late.userId), mapOf(), "一起聊", it) }
        idle { owner.heard("groupApplicationsChanged") }
        // Applications of the same second are listed newest first too.
        assertEquals(listOf(late.userId, guest.userId), await<List<PelroNixRecord>> { owner.sdk.groupApplications.list(groupId, it) }.map { it.string("applicantUid") })
        // Approving one application makes the guest see the group, and the existing member sees
        // the member list change.
        await<String> { owner.sdk.groupApplications.approve(groupId, guest.userId, null, null, it) }
        idle { guest.heardText("groupsChanged", groupId) && member.heard("groupMembersChanged") }

        await<String> { owner.sdk.groups.setAdministrators(groupId, listOf(member.userId), mapOf(), true, it) }
        await<String> { owner.sdk.groups.setMembersMuted(groupId, listOf(guest.userId), mapOf(), true, 10, it) }
        // A muted member's send fails with group_member_muted.
        assertEquals("group_member_muted", failure<String> { guest.sdk.messageManager.send(text(conversation, guest, groupId, "禁言中"), it) })
        await<String> { owner.sdk.groups.setMembersMuted(groupId, listOf(guest.userId), mapOf(), false, null, it) }
        await<String> { owner.sdk.groups.setAllMuted(groupId, true, it) }
        // Once the whole group is muted, the guest, who is not an admin, gets group_all_muted.
        assertEquals("group_all_muted", failure<String> { guest.sdk.messageManager.send(text(conversation, guest, groupId, "全员禁言"), it) })
        await<String> { member.sdk.groups.updateMyNickname(groupId, "小汉", it) }
        await<String> { owner.sdk.groups.transferOwnership(groupId, member.userId, null, it) }
        // After the transfer, the old owner drops to role 0 and the new owner has role 2, as read
        // from the guest's SDK.
        assertEquals(mapOf(owner.userId to 0L, member.userId to 2L, guest.userId to 0L), roles(guest, groupId))
        assertEquals("小汉", members(owner, groupId).single { it.userId == member.userId }.nickname)

        // The new owner removes the guest, and the guest's conversation moves to the "removed"
        // state.
        await<String> { member.sdk.groups.remove(groupId, listOf(guest.userId), mapOf(), it) }
        idle { guest.heard("groupLifecycle") { it.getString("state") == "removed" } }
        assertEquals("removed", guest.conversation(conversation).lifecycleState)
        // ensureGroupActive fails for a group the user was removed from.
        assertEquals("group_removed", failure<String> { guest.sdk.ensureGroupActive(groupId, it) })
        await<String> { owner.sdk.groups.leave(groupId, it) }
        // Leaving puts the conversation into the "left" state.
        assertEquals("left", owner.conversation(conversation).lifecycleState)
        await<String> { member.sdk.groups.disband(groupId, it) }
        idle { member.heard("groupLifecycle") { it.getString("state") == "dissolved" } }
        // Disbanding a group makes its conversation read-only.
        assertTrue(member.conversation(conversation).isReadOnly)
    }

    @Test
    fun groupsAreDiscoveredJoinedAndSignalled() {
        val owner = signIn("jack"); val guest = signIn("kate")
        // The group is created with no other members and no nicknames.
        val groupId = await<PelroNixGroup> { owner.sdk.groups.create(emptyList(), emptyMap(), it) }.groupId
        // Applying with a capability string the group never issued is refused with
        // invalid_invite_capability.
        assertEquals("invalid_invite_capability", failure<String> { guest.sdk.groups.applyToJoin(groupId, "凯特", "你好", "forged", it) })
        val found = await<PelroNixRecord?> { guest.sdk.groups.discover(groupId, it) }!!
        await<String> { guest.sdk.groups.applyToJoin(groupId, "凯特", "你好", found.string("inviteCapability")!!, it) }
        // In this group, applying with the discovered capability makes the guest active right
        // away, without approval.
        await<String> { guest.sdk.ensureGroupActive(groupId, it) }
        assertTrue(await<PelroNixRecord> { owner.sdk.groups.inviteCapability(groupId, it) }.string("inviteCapability")!!.isNotBlank())
        // The last argument marks this as a group signal: the owner receives it with tk "group"
        // and the group id as the target.
        await<String> { guest.sdk.sendSignal("sig.call.invite", groupId, "{}", it, true) }
        idle { owner.heard("signal") { it.getString("tk") == "group" && it.getString("t") == groupId && it.getString("f") == guest.userId } }
    }

    @Test
    fun contactsRequestAcceptRemarkStarBlockAndRemove() {
        val a = signIn("liam"); val b = signIn("mia"); val c = signIn("noah")
        val chat = direct(a, b)
        await<String> { a.sdk.messageManager.send(text(chat, a, b.userId, "你好"), it) }
        // Requesting with "2" and an empty capability fails with code 71005.
        assertEquals("71005", failure<String?> { a.sdk.contacts.requestFriend(b.userId, "2", "", it) })
        // Fetching the contact card with 4 and the chat id returns isFriend 0 and the
        // discoveryCapability that the next request needs.
        val card = await<PelroNixRecord> { a.sdk.contacts.get(b.userId, it, 4, chat) }
        assertEquals(0L, card.integer("isFriend"))
        // The request carries a greeting and the remark "米娅", and the remark later appears on the
        // friend entry.
        await<String?> { a.sdk.contacts.requestFriend(b.userId, "4", card.string("discoveryCapability")!!, it, "我是利亚姆", "米娅") }
        idle { b.heard("friendRequestsChanged") }
        assertEquals(1L, await<Long> { b.sdk.contacts.requestCount(it) })
        assertEquals(a.userId, await<List<PelroNixUser>> { b.sdk.contacts.requestUsers(it) }.single().userId)
        val request = await<List<PelroNixRecord>> { b.sdk.contacts.requests(it) }.single()
        // Accepting needs the requestId and requestVersion from the listed request.
        await<String?> { b.sdk.contacts.accept(a.userId, null, request.string("requestId"), request.integer("requestVersion"), it) }
        idle { a.heardText("contactsChanged", b.userId) && b.heardText("contactsChanged", a.userId) }
        // Once the two are friends, another request fails with code 71001.
        assertEquals("71001", failure<String?> { a.sdk.contacts.requestFriend(b.userId, "0", "", it) })
        assertEquals("米娅", await<List<PelroNixUser>> { a.sdk.contacts.refresh(it) }.single().string("remark"))
        await<String?> { a.sdk.contacts.updateRemark(b.userId, "小米", "同学", it) }
        await<String?> { a.sdk.contacts.setStarred(b.userId, true, it) }
        val friend = await<List<PelroNixUser>> { a.sdk.contacts.refresh(it) }.single()
        assertEquals(listOf("小米", 1L), listOf(friend.string("remark"), friend.integer("isStar")))
        // The direct conversation's name follows the friend's current remark.
        assertEquals("小米", a.conversation(chat).name)
        assertEquals(b.userId, await<PelroNixRecord?> { a.sdk.contacts.search(b.userId, it) }!!.string("userId"))
        assertEquals("昵称mia", await<PelroNixRecord> { a.sdk.userDirectory.get(b.userId, it) }.string("nickname"))
        assertEquals(null, await<PelroNixRecord?> { a.sdk.userDirectory.search("nobody-${a.userId}", it) })
        // Online status comes back in the same order as the ids asked about: true for the friend,
        // false for the unknown id.
        assertEquals(listOf(true, false), await<List<PelroNixRecord>> { a.sdk.userDirectory.online(listOf(b.userId, "nobody"), it) }
            .map { org.json.JSONObject(it.json).getBoolean("online") })

        await<String?> { a.sdk.contacts.block(b.userId, it) }
        assertTrue(await<Boolean> { a.sdk.contacts.isBlocked(b.userId, it) })
        assertEquals(b.userId, await<List<PelroNixRecord>> { a.sdk.contacts.blacklist(it) }.single().string("userId"))
        await<String?> { a.sdk.contacts.unblock(b.userId, it) }
        await<String?> { a.sdk.contacts.remove(b.userId, it) }
        // Removing a friend clears the list on both sides, including the other user's refreshed
        // contacts.
        assertTrue(await<List<PelroNixUser>> { b.sdk.contacts.refresh(it) }.isEmpty())
        // A third user's request with "0" and an empty capability is accepted, and rejecting it
        // brings the pending count back to 0.
        await<String?> { c.sdk.contacts.requestFriend(b.userId, "0", "", it) }
        await<String?> { b.sdk.contacts.reject(c.userId, "不认识", null, null, it) }
        assertEquals(0L, await<Long> { b.sdk.contacts.requestCount(it) })
    }

    @Test
    fun pinsAreListedPinnedAndCancelled() {
        val a = signIn("olga"); val b = signIn("pete")
        val chat = direct(a, b)
        val message = text(chat, a, b.userId, "置顶我")
        await<String> { a.sdk.messageManager.send(message, it) }
        await<String> { a.sdk.pinnedMessages.pin(chat, message.clientMessageId, it) }
        // The peer learns about the pin through a mutationsApplied event whose text contains
        // "PIN".
        idle { b.heardText("mutationsApplied", "PIN") }
        val pinned = await<List<PelroNixPinnedMessage>> { b.sdk.pinnedMessages.list(chat, it) }.single()
        assertEquals(listOf(message.clientMessageId, a.userId), listOf(pinned.clientMessageId, pinned.operatorId))
        // The pinned record includes the source message with its original content.
        assertEquals(message.content, pinned.sourceMessage!!.content)
        await<String> { b.sdk.pinnedMessages.cancel(chat, message.clientMessageId, it) }
        // The original sender sees an UNPIN mutation that names the same client message id.
        idle { a.heardText("mutationsApplied", "UNPIN") && a.heardText("mutationsApplied", message.clientMessageId) }
        assertTrue(await<List<PelroNixPinnedMessage>> { a.sdk.pinnedMessages.list(chat, it) }.isEmpty())
    }
}
