package com.pelronix.uikit

/**
 * Holds a list of actions and a replaceDefault flag, both defaulted.
 */
data class PelroNixMessageActionSet(
    val actions: List<PelroNixMessageAction> = emptyList(),
    val replaceDefault: Boolean = false,
)
