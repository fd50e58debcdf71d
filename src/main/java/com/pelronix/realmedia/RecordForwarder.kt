/*
 * Adapts MediaRuntime.record to a (String, JSONObject) -> Unit callback, passing the name and
 * payload through unchanged.
 */
package com.pelronix.realmedia

import org.json.JSONObject

internal class RecordForwarder(
  private val receiver: MediaRuntime,
) : (String, JSONObject) -> Unit {
  override fun invoke(name: String, value: JSONObject) {
    receiver.record(name, value)
  }
}
