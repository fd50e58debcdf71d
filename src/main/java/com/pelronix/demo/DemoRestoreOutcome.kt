/*
 * Lists the four results that a restore attempt can report.
 */
package com.pelronix.demo

enum class DemoRestoreOutcome { LOCAL_READY, READY, AUTHENTICATION_REQUIRED, RETRYABLE_FAILURE }
