/*
 * Every hook has an empty default body, so an implementer overrides only the call stages it needs;
 * each is declared as throwing JSONException, which Java callers must then handle.
 */
package com.pelronix.call

import org.json.JSONException

/** Optional host-owned mapping from completed SDK events to Android's system call surface. */
interface PelroNixCallSystemAdapter {
    @Throws(JSONException::class)
    fun incoming(callId: String, signalJson: String) = Unit

    @Throws(JSONException::class)
    fun connecting(callId: String, hasVideo: Boolean) = Unit

    @Throws(JSONException::class)
    fun connected(callId: String) = Unit

    @Throws(JSONException::class)
    fun ended(callId: String, reason: String) = Unit
}
