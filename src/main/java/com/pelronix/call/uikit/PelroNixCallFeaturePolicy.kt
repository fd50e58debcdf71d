/*
 * Turns a feature or action key into an enabled and visibility decision. The key is expanded
 * through the companion's alias table, and every resulting key is checked against overrides, the
 * caller's legacy map, visibility flags and capability facts. A setting on a shared alias such as
 * "call" therefore reaches voiceCall, videoCall and groupCall at once. The policy holds nothing
 * beyond its constructor values, so resolve calls need no particular order.
 */
package com.pelronix.call.uikit

/**
 * Resolves action keys, together with their aliases, into [PelroNixCallFeatureDecision]s using
 * overrides, visibility flags, capability facts and the read-only state.
 */
data class PelroNixCallFeaturePolicy(
    val overrides: Map<String, Boolean> = emptyMap(),
    val visibility: Map<String, Boolean> = emptyMap(),
    val capabilities: Map<String, PelroNixCallFeatureFacts> = emptyMap(),
    val readOnly: Boolean = false,
) {
    /**
     * Legacy entries act like overrides: a false value for any expanded key disables it. A
     * "readOnly" entry set to true forces read-only mode even when readOnly is false.
     */
    fun resolve(key: String, legacy: Map<String, Boolean> = emptyMap()): PelroNixCallFeatureDecision {
        // For example, "sendImage" becomes ["sendImage", "media"].
        val keys = keys(key)
        // Keys without a capabilities entry are dropped here, so they add no facts and pass every
        // fact check below.
        val facts = keys.mapNotNull(capabilities::get)
        // Checks are evaluated in order; the first failing one determines the reason.
        val reason = when {
            // An explicit false on the key or on any alias wins over all capability facts.
            keys.any { overrides[it] == false || legacy[it] == false } -> "user_disabled"
            facts.any { !it.enabled } -> "user_disabled"
            // Applies only when one of the expanded keys is a listed action. In read-only mode
            // "sendImage" gives "read_only", while "locationPreview" and its alias "location"
            // match no entry and go on to the fact checks.
            keys.isNotEmpty() && (readOnly || legacy["readOnly"] == true) &&
                keys.any(readOnlyActions::contains) -> "read_only"
            facts.any { !it.platformSupported } -> "platform_unsupported"
            facts.any { !it.installed } -> "not_installed"
            facts.any { !it.eligible } -> "business_ineligible"
            facts.any { !it.permissionGranted } -> "permission_denied"
            else -> "available"
        }
        val enabled = reason == "available"
        // An explicit hidden flag always wins; otherwise unavailable entries stay visible only when
        // the permission is missing or visibility is explicitly requested.
        val visible = keys.none { visibility[it] == false } &&
            (enabled ||
                reason == "permission_denied" ||
                keys.any { visibility[it] == true })
        return PelroNixCallFeatureDecision(enabled = enabled, visible = visible, reasonCode = reason)
    }

    companion object {
        /**
         * Expansion is one level deep, so "map.pick" lists both "locationPicker" and "location"
         * itself; an unknown key yields just [key].
         */
        fun keys(key: String): List<String> = listOf(key) + aliases[key].orEmpty()

        private val aliases = mapOf(
            "sendImage" to listOf("media"),
            "sendVideo" to listOf("media"),
            "capturePhoto" to listOf("camera"),
            "captureVideo" to listOf("camera"),
            "voiceCall" to listOf("call"),
            "videoCall" to listOf("call"),
            "groupCall" to listOf("call"),
            "sendReadReceipts" to listOf("readReceipts"),
            "sendTyping" to listOf("typing"),
            "showTyping" to listOf("typing"),
            "favorites" to listOf("favorite"),
            "favoriteForward" to listOf("favorite"),
            "pinManage" to listOf("pin"),
            "showPinnedBar" to listOf("pin"),
            "groupApprove" to listOf("groupApplications"),
            "localDelete" to listOf("delete"),
            "select" to listOf("multi"),
            "forwardSingle" to listOf("forward"),
            "forwardMerged" to listOf("forward"),
            "locationPicker" to listOf("location"),
            "locationPreview" to listOf("location"),
            "mapNavigation" to listOf("location"),
            "recordVoice" to listOf("voice"),
            "sendContactCard" to listOf("contactCard"),
            "sendFile" to listOf("file"),
            "showBackgroundPicker" to listOf("background"),
            "map.pick" to listOf("locationPicker", "location"),
            "map.preview" to listOf("locationPreview", "location"),
            "map.navigate" to listOf("mapNavigation", "location"),
            "poll.create" to listOf("pollCreate"),
            "poll.vote" to listOf("pollVote"),
        )

        /**
         * Matched against the requested key and its aliases, so adding an alias name here blocks
         * every action that maps to it.
         */
        private val readOnlyActions = setOf(
            "sendCustomMessage",
            "acceptFriend",
            "rejectFriend",
            "editFriendRemark",
            "starFriend",
            "blockFriend",
            "joinGroup",
            "leaveGroup",
            "editGroupNickname",
            "groupGovernance",
            "clearHistory",
            "localDelete",
            "showComposer",
            "sendText",
            "sendImage",
            "sendVideo",
            "recordVoice",
            "sendFile",
            "sendContactCard",
            "locationPicker",
            "voiceCall",
            "videoCall",
            "groupCall",
            "capturePhoto",
            "captureVideo",
            "pasteAttachment",
            "forwardSingle",
            "forwardMerged",
            "favoriteForward",
            "revoke",
            "deleteForAll",
            "pinManage",
            "pollCreate",
            "pollVote",
            "addFriend",
            "deleteFriend",
            "createGroup",
            "inviteMember",
            "groupApprove",
            "editGroupProfile",
            "editGroupAnnouncement",
            "setMute",
            "grantAdmin",
            "transferOwner",
            "removeMember",
            "disbandGroup",
        )
    }
}
