package com.pelronix.call.uikit

/**
 * Result of resolving a feature key against a [PelroNixCallFeaturePolicy].
 *
 * [visible] describes whether the caller should keep rendering an entry. [enabled] describes whether
 * that entry may receive interaction. [reasonCode] is "available" when the entry is enabled, otherwise
 * the first failing check.
 */
data class PelroNixCallFeatureDecision(
    val enabled: Boolean,
    val visible: Boolean,
    val reasonCode: String = "available",
)
