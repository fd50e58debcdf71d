package com.pelronix.demo

import com.pelronix.sdk.PelroNixSession

/**
 * One signed-in business account as DemoCredentialStore keeps it: the business session, the IM
 * session it was last issued, and the cached conversation list (a JSON array) with the media cache
 * namespace it belongs to.
 */
internal data class DemoStoredBusinessAccount(
    val loginAccount: String,
    val displayName: String,
    val avatar: String,
    val session: DemoStoredBusinessSession,
    val imSession: PelroNixSession? = null,
    val conversationSnapshot: String? = null,
    val mediaCacheNamespace: String? = null,
)
