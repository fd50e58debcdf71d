/*
 * Turns favorites actions into SDK extension JSON requests, with each action choosing its own
 * endpoint. An unrecognized action completes the callback with an INVALID_ARGUMENT error and sends
 * nothing.
 */
package com.pelronix.demo

import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixSdk
import org.json.JSONObject

class DemoFavoritesProvider(private val sdk: PelroNixSdk) : DemoDomainProvider {
  override fun request(action: String, parameters: JSONObject, callback: PelroNixCallback<String>) {
    val path = when (action) {
      "list" -> "msgCollect/query"
      "add" -> "msgCollect/add"
      "remove" -> "msgCollect/delete"
      else -> return callback.complete(null, PelroNixError("INVALID_ARGUMENT", "Unknown favorites action"))
    }
    // A list request sends the serialized parameters as a GET query with no body; add and remove
    // send them as a POST body.
    val body = if (action != "list") parameters.toString() else null
    val query = if (action == "list") parameters.toString() else null
    sdk.requestExtensionJson(if (action == "list") "GET" else "POST", path, query, body, callback)
  }
}
