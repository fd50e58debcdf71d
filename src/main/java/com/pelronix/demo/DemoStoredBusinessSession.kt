package com.pelronix.demo

/**
 * The business server's session: its user id, bearer token and expiry in epoch milliseconds.
 */
internal data class DemoStoredBusinessSession(
    val userId: String,
    val accessToken: String,
    val expiresAt: Long,
)
