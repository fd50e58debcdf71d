/*
 * Call settings: a LiveKit URL, an invite timeout (60 seconds by default), a renewal flag and an
 * optional system adapter.
 */
package com.pelronix.call

data class PelroNixCallConfig(
    val liveKitUrl: String,
    val inviteTimeoutMs: Long = 60_000,
    val allowInterruptedTokenRenewal: Boolean = false,
    val systemAdapter: PelroNixCallSystemAdapter? = null,
)
