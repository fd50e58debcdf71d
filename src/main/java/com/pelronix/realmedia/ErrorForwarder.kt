/*
 * Adapts MediaRuntime.error to a plain (String) -> Unit callback, passing each message straight
 * through.
 */
package com.pelronix.realmedia

internal class ErrorForwarder(
  private val receiver: MediaRuntime,
) : (String) -> Unit {
  override fun invoke(value: String) {
    receiver.error(value)
  }
}
