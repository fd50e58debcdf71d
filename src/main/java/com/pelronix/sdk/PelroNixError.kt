/*
 * An exception carrying an error code, a message, a recoverable flag and an optional, settable
 * serverMessage.
 */
package com.pelronix.sdk

data class PelroNixError(
  val code: String,
  override val message: String,
  val recoverable: Boolean = false,
) : Exception(message) {
  var serverMessage: String? = null
}
