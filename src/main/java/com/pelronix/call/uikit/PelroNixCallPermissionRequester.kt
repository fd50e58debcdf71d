/*
 * Asks for call permissions, with or without video, and reports back through a callback.
 */
package com.pelronix.call.uikit

interface PelroNixCallPermissionRequester {
    fun request(video: Boolean, completion: PelroNixCallPermissionResult)
}
