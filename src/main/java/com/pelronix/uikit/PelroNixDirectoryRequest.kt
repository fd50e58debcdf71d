package com.pelronix.uikit

/**
 * Immutable request with a purpose, an optional group, user ids to exclude and an optional
 * maximum.
 */
data class PelroNixDirectoryRequest(
    val purpose: String,
    val groupId: String? = null,
    val excludedUserIds: Set<String> = emptySet(),
    val maximum: Int? = null
)
