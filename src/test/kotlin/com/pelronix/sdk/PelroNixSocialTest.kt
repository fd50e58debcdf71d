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
    private fun roles(who: SignedIn, groupId: String) = members(who, groupId).associate { it.userId to it.integer("memberRole") }

    @Test
    fun groupsGovernMembersApplicationsAndLifecycle() {
        val owner = signIn("gina"); val member = signIn("hank"); val guest = signIn("ivan")
        val groupId = await<PelroNixGroup> { owner.sdk.groups.create(listOf(member.userId), mapOf(member.userId to "汉克"), it) }.groupId
        val conversation = "g_$groupId"
        idle { member.heardText("groupsChanged", groupId) }
        assertEquals(mapOf(owner.userId to 2L, member.userId to 0L), roles(owner, groupId))
        assertTrue(await<List<PelroNixGroup>> { member.sdk.groups.refresh(it) }.any { it.groupId == groupId })
        await<String> { owner.sdk.messageManager.send(text(conversation, owner, groupId, "大家好"), it) }
        idle { member.heard("incomingMessage") { it.getString("conversationId") == conversation && it.getString("contentType") == "txt" } }

        await<String> { owner.sdk.groups.update(groupId, "新群名", null, "公告", "简介", it) }
        val info = await<PelroNixGroup> { member.sdk.groups.get(groupId, it) }
        assertEquals(listOf("新群名", "公告", "简介"), listOf(info.string("groupName"), info.string("groupNotice"), info.string("groupIntroduction")))
        await<String> { owner.sdk.groups.updateGovernance(groupId, true, null, null, null, it) }
        await<String> { member.sdk.groups.invite(groupId, listOf(guest.userId), mapOf(), "一起聊", it) }
        idle { owner.heard("groupApplicationsChanged") }
        assertEquals(guest.userId, await<List<PelroNixRecord>> { owner.sdk.groupApplications.list(groupId, it) }.single().string("applicantUid"))
        await<String> { owner.sdk.groupApplications.approve(groupId, guest.userId, null, null, it) }
        idle { guest.heardText("groupsChanged", groupId) && member.heard("groupMembersChanged") }

        await<String> { owner.sdk.groups.setAdministrators(groupId, listOf(member.userId), mapOf(), true, it) }
        await<String> { owner.sdk.groups.setMembersMuted(groupId, listOf(guest.userId), mapOf(), true, 10, it) }
        assertEquals("group_member_muted", failure<String> { guest.sdk.messageManager.send(text(conversation, guest, groupId, "禁言中"), it) })
        await<String> { owner.sdk.groups.setMembersMuted(groupId, listOf(guest.userId), mapOf(), false, null, it) }
        await<String> { owner.sdk.groups.setAllMuted(groupId, true, it) }
        assertEquals("group_all_muted", failure<String> { guest.sdk.messageManager.send(text(conversation, guest, groupId, "全员禁言"), it) })
        await<String> { member.sdk.groups.updateMyNickname(groupId, "小汉", it) }
        await<String> { owner.sdk.groups.transferOwnership(groupId, member.userId, null, it) }
        assertEquals(mapOf(owner.userId to 0L, member.userId to 2L, guest.userId to 0L), roles(guest, groupId))
        assertEquals("小汉", members(owner, groupId).single { it.userId == member.userId }.nickname)

        await<String> { member.sdk.groups.remove(groupId, listOf(guest.userId), mapOf(), it) }
        idle { guest.heard("groupLifecycle") { it.getString("state") == "removed" } }
        assertEquals("removed", guest.conversation(conversation).lifecycleState)
        assertEquals("group_removed", failure<String> { guest.sdk.ensureGroupActive(groupId, it) })
        await<String> { owner.sdk.groups.leave(groupId, it) }
        assertEquals("left", owner.conversation(conversation).lifecycleState)
        await<String> { member.sdk.groups.disband(groupId, it) }
        idle { member.heard("groupLifecycle") { it.getString("state") == "dissolved" } }
        assertTrue(member.conversation(conversation).isReadOnly)
    }

    @Test
    fun groupsAreDiscoveredJoinedAndSignalled() {
        val owner = signIn("jack"); val guest = signIn("kate")
        val groupId = await<PelroNixGroup> { owner.sdk.groups.create(emptyList(), emptyMap(), it) }.groupId
        assertEquals("invalid_invite_capability", failure<String> { guest.sdk.groups.applyToJoin(groupId, "凯特", "你好", "forged", it) })
        val found = await<PelroNixRecord?> { guest.sdk.groups.discover(groupId, it) }!!
        await<String> { guest.sdk.groups.applyToJoin(groupId, "凯特", "你好", found.string("inviteCapability")!!, it) }
        await<String> { guest.sdk.ensureGroupActive(groupId, it) }
        assertTrue(await<PelroNixRecord> { owner.sdk.groups.inviteCapability(groupId, it) }.string("inviteCapability")!!.isNotBlank())
        await<String> { guest.sdk.sendSignal("sig.call.invite", groupId, "{}", it, true) }
        idle { owner.heard("signal") { it.getString("tk") == "group" && it.getString("t") == groupId && it.getString("f") == guest.userId } }
    }
}
