/*
 * Renews a session for the given binding and delivers the result through the callback.
 */
package com.pelronix.sdk

import org.json.JSONException

fun interface PelroNixSessionProvider { @Throws(JSONException::class) fun renew(binding: PelroNixSessionBinding, callback: PelroNixCallback<PelroNixSession>) }
