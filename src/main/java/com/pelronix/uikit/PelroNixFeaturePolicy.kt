/*
 * Turns per-key capability facts, user overrides, caller-supplied legacy flags, a read-only mode
 * and optional host install checks into a PelroNixFeatureDecision. resolve expands the key with
 * its aliases, collects the facts of every expanded key and tests a ranked list of failure
 * reasons, so the earliest match wins. Visibility is then derived from that reason and the
 * visibility map. hostIntegration is a var declared outside the constructor, so equals, hashCode
 * and copy ignore it and each instance needs it set separately.
 */
package com.pelronix.uikit

/**
 * 将业务或产品层的四类独立事实、兼容可见性和独立用户开关统一求值。
 *
 * 插件安装状态可通过 [hostIntegration] 提供；未设置时不做安装校验。
 */
data class PelroNixFeaturePolicy(
    val overrides: Map<String, Boolean> = emptyMap(),
    val visibility: Map<String, Boolean> = emptyMap(),
    val capabilities: Map<String, PelroNixFeatureFacts> = emptyMap(),
    val readOnly: Boolean = false
) {
    /**
     * When null, the ?. call in resolve yields null, which never equals false, so the install
     * check passes.
     */
    var hostIntegration: PelroNixHostIntegration? = null

    /** 按功能键及其别名求值，返回第一个未通过检查的原因和可见性。 */
    fun resolve(key: String, legacy: Map<String, Boolean> = emptyMap()): PelroNixFeatureDecision {
        // For example, sendImage becomes [sendImage, media] and map.pick becomes [map.pick,
        // locationPicker, location]; aliases are not expanded again.
        val keys = keys(key)
        // Keys without a capabilities entry add no facts and so pass every fact check.
        val facts = keys.mapNotNull { capabilities[it] }
        // Order fixes the reported reason: a key that is both disabled and unsupported reports
        // user_disabled, and legacy["readOnly"] == true turns read-only on for this call only.
        val reason = when {
            // Only an explicit false disables; a missing key or true leaves the feature open.
            keys.any { overrides[it] == false || legacy[it] == false } -> "user_disabled"
            facts.any { !it.enabled } -> "user_disabled"
            (readOnly || legacy["readOnly"] == true) && keys.any { it in readOnlyActions } -> "read_only"
            facts.any { !it.platformSupported } -> "platform_unsupported"
            facts.any { !it.installed } -> "not_installed"
            keys.any { hostIntegration?.installed(it) == false } -> "not_installed"
            facts.any { !it.eligible } -> "business_ineligible"
            facts.any { !it.permissionGranted } -> "permission_denied"
            else -> "available"
        }
        val enabled = reason == "available"
        // An explicit visibility false hides even an enabled feature. Other failures, such as
        // read_only with no visibility entries, stay hidden unless some key is marked true.
        val visible = when {
            keys.any { visibility[it] == false } -> false
            enabled || reason == "permission_denied" -> true
            else -> keys.any { visibility[it] == true }
        }
        return PelroNixFeatureDecision(enabled, visible, reason)
    }

    companion object {
        private val aliases = mapOf(
            "sendImage" to listOf("media"), "sendVideo" to listOf("media"), "capturePhoto" to listOf("camera"),
            "captureVideo" to listOf("camera"), "voiceCall" to listOf("call"), "videoCall" to listOf("call"),
            "groupCall" to listOf("call"), "sendReadReceipts" to listOf("readReceipts"), "sendTyping" to listOf("typing"),
            "showTyping" to listOf("typing"), "favorites" to listOf("favorite"), "favoriteForward" to listOf("favorite"),
            "pinManage" to listOf("pin"), "showPinnedBar" to listOf("pin"), "groupApprove" to listOf("groupApplications"),
            "localDelete" to listOf("delete"), "select" to listOf("multi"), "forwardSingle" to listOf("forward"),
            "forwardMerged" to listOf("forward"), "locationPicker" to listOf("location"), "locationPreview" to listOf("location"),
            "mapNavigation" to listOf("location"), "recordVoice" to listOf("voice"), "sendContactCard" to listOf("contactCard"),
            "sendFile" to listOf("file"), "showBackgroundPicker" to listOf("background"),
            "map.pick" to listOf("locationPicker", "location"), "map.preview" to listOf("locationPreview", "location"),
            "map.navigate" to listOf("mapNavigation", "location"), "poll.create" to listOf("pollCreate"), "poll.vote" to listOf("pollVote")
        )
        /**
         * Matched against every expanded key, so an unlisted key is still blocked through a listed
         * alias, as map.pick is through locationPicker.
         */
        private val readOnlyActions = setOf(
            "sendCustomMessage", "acceptFriend", "rejectFriend", "editFriendRemark", "starFriend", "blockFriend", "joinGroup",
            "leaveGroup", "editGroupNickname", "groupGovernance", "clearHistory", "localDelete", "showComposer", "sendText",
            "sendImage", "sendVideo", "recordVoice", "sendFile", "sendContactCard", "locationPicker", "voiceCall", "videoCall",
            "groupCall", "capturePhoto", "captureVideo", "pasteAttachment", "forwardSingle", "forwardMerged", "favoriteForward",
            "revoke", "deleteForAll", "pinManage", "pollCreate", "pollVote", "addFriend", "deleteFriend", "createGroup",
            "inviteMember", "groupApprove", "editGroupProfile", "editGroupAnnouncement", "setMute", "grantAdmin", "transferOwner",
            "removeMember", "disbandGroup"
        )
        /**
         * The requested key always comes first, and an unknown key yields a one-element list.
         */
        fun keys(key: String): List<String> = listOf(key) + (aliases[key] ?: emptyList())
    }
}
