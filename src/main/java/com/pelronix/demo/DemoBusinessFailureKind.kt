/*
 * Marks a business failure as needing authentication or as worth retrying.
 */
package com.pelronix.demo

internal enum class DemoBusinessFailureKind {
    AUTHENTICATION_REQUIRED,
    RETRYABLE,
}
