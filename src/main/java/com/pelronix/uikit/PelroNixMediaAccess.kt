/*
 * Requests media access, flagged for recording, and reports the result through a Boolean callback.
 */
package com.pelronix.uikit

internal fun interface PelroNixMediaAccess {
    fun request(recording: Boolean, completion: (Boolean) -> Unit)
}
