package com.pelronix.sdk

/** A callback admission budget bounded by event count and total bytes. */
class CallbackBudget(private val maxEvents: Int = 1024, private val maxBytes: Long = 16 * 1024 * 1024L) {
  private var events = 0
  private var bytes = 0L
  private var terminal = false
  /** True only when the budget closed because a new event could not be admitted. */
  @get:Synchronized
  var overflowed: Boolean = false
    private set

  /**
   * The first rejection closes the budget for good; later releases never reopen it.
   */
  @Synchronized fun acquire(size: Int): Boolean =
    if (terminal) {
      false
    } else if (events >= maxEvents || size.toLong() > maxBytes - bytes) {
      terminal = true
      overflowed = true
      false
    } else {
      events += 1
      bytes += size.toLong()
      true
    }

  @Synchronized fun release(size: Int) { events -= 1; bytes -= size.toLong() }
  /** Closes the budget without marking it overflowed. */
  @Synchronized fun close() { terminal = true }
}
