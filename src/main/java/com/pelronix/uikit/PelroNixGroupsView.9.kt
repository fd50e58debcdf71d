package com.pelronix.uikit

import com.pelronix.sdk.PelroNixRecord

/**
 * Only "1" or "true" (any case) counts as set. An absent field gives the fallback, and any other
 * value gives false.
 */
internal fun directoryFlag(record: PelroNixRecord, field: String, fallback: Boolean = false): Boolean = record.string(field)?.let { it == "1" || it.equals("true", true) } ?: fallback

internal fun directoryGroupActionAllowed(action: PelroNixGroupAction, role: Int, hasGroup: Boolean, currentId: String, targetId: String?, targetRole: Int): Boolean {
    if (action == PelroNixGroupAction.CREATE) return true
    // Without a group, every action except CREATE is denied.
    if (!hasGroup) return false
    val owner = role == 2
    val admin = role in 1..2
    // A valid target is another member who is not the owner.
    val target = !targetId.isNullOrBlank() && targetId != currentId && targetRole != 2
    return when (action) {
        PelroNixGroupAction.INVITE, PelroNixGroupAction.CREATE, PelroNixGroupAction.NICKNAME -> true
        PelroNixGroupAction.EDIT, PelroNixGroupAction.GOVERNANCE, PelroNixGroupAction.APPLICATIONS -> admin
        // Admins can mute only plain members (role 0), never other admins.
        PelroNixGroupAction.MUTE_MEMBER -> target && admin && targetRole == 0
        // The owner can remove any non-owner. An admin can remove only plain members.
        PelroNixGroupAction.REMOVE_MEMBER -> target && admin && (owner || targetRole == 0)
        PelroNixGroupAction.SET_ADMINISTRATOR, PelroNixGroupAction.TRANSFER_OWNERSHIP -> target && owner
        // The owner cannot leave, so ownership must be transferred or the group disbanded.
        PelroNixGroupAction.LEAVE -> !owner
        PelroNixGroupAction.DISBAND -> owner
    }
}
