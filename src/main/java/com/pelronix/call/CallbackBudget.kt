/*
 * Caps in-flight callbacks by count and total bytes; each successful acquire must be paired with a
 * release of the same size.
 */
package com.pelronix.call

class CallbackBudget(
  private val maxEvents: Int = 1024,
  private val maxBytes: Long = 16L * 1024L * 1024L,
) {
  private var events = 0
  private var bytes = 0L

  @get:Synchronized
  var overflowed = false
    private set
  private var terminal = false

  @Synchronized
  fun acquire(size: Int): Boolean {
    if (terminal) return false
    if (events < maxEvents && size <= maxBytes - bytes) {
      events += 1
      bytes += size
      return true
    }
    // One refusal shuts the budget, so later acquires fail even after releases free room.
    terminal = true
    overflowed = true
    return false
  }

  @Synchronized
  fun release(size: Int) {
    events -= 1
    bytes -= size
  }

  @Synchronized
  fun close() {
    terminal = true
  }
}
