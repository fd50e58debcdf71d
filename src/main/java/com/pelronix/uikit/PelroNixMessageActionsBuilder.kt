package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage

/**
 * Single-method interface that maps a message to its action set.
 */
fun interface PelroNixMessageActionsBuilder {
    fun build(message: PelroNixMessage): PelroNixMessageActionSet
}
