/*
 * Pairs a business failure's kind with its user-facing message.
 */
package com.pelronix.demo

internal data class DemoBusinessFailure(
    val kind: DemoBusinessFailureKind,
    val message: String,
)
