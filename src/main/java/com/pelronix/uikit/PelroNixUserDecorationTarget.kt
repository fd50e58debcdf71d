/*
 * Carries a scene plus an optional user id, name, avatar URL, conversation id and current-user
 * flag.
 */
package com.pelronix.uikit

data class PelroNixUserDecorationTarget(
    val scene: PelroNixUserDecorationScene,
    val userId: String? = null,
    val displayName: String = "",
    val avatarUrl: String? = null,
    val conversationId: String? = null,
    val isCurrentUser: Boolean = false,
)
