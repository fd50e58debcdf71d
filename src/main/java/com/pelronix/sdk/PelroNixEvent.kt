/*
 * Pairs an event name with its payload kept as a raw JSON string.
 */
package com.pelronix.sdk

data class PelroNixEvent(
  val name: String,
  val json: String,
)
