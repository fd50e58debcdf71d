/*
 * Single-method callback for each PelroNixEvent; a lambda can implement it.
 */
package com.pelronix.sdk

fun interface PelroNixEventListener {
  fun onEvent(event: PelroNixEvent)
}
