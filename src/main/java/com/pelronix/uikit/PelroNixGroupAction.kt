/*
 * Enumerates group management operations, from creation through member moderation to leaving or
 * disbanding.
 */
package com.pelronix.uikit

enum class PelroNixGroupAction {
    CREATE,
    INVITE,
    EDIT,
    NICKNAME,
    GOVERNANCE,
    APPLICATIONS,
    REMOVE_MEMBER,
    SET_ADMINISTRATOR,
    MUTE_MEMBER,
    TRANSFER_OWNERSHIP,
    LEAVE,
    DISBAND
}
