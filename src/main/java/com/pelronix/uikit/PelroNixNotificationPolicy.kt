package com.pelronix.uikit

/**
 * Notifies only for incoming messages on a non-blank account that are from another sender, not
 * revoked, with notifications enabled, not muted, and not duplicates.
 */
internal object PelroNixNotificationPolicy {
    fun eligible(
        accountId: String,
        senderId: String,
        status: String,
        enabled: Boolean,
        muted: Boolean,
        duplicate: Boolean,
        incoming: Boolean = true,
    ): Boolean = incoming &&
        !accountId.isBlank() &&
        senderId != accountId &&
        status != "revoked" &&
        enabled &&
        !muted &&
        !duplicate
}
