/*
 * Turns call action broadcasts into queued bridge actions. Only accept, reject or hangup is
 * forwarded, and only for a call id that parses as a UUID. An optional nonce extra travels along
 * with the action.
 */
package com.pelronix.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.UUID

class PelroNixCallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing call id or action ends handling without queuing anything.
        val callId = intent.getStringExtra("callId") ?: return
        val action = intent.getStringExtra("action") ?: return
        // Only well-formed call ids are forwarded
        if (runCatching { UUID.fromString(callId) }.isFailure) return
        // Any other action string is dropped silently; the nonce may be null and is passed through
        // unchanged.
        if (setOf("accept", "reject", "hangup").contains(action)) {
            PelroNixCallNativeBridge.queueAction(
                context,
                callId,
                action,
                intent.getStringExtra("pelronix.call.nonce"),
            )
        }
    }
}
