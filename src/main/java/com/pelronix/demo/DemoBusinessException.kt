/*
 * Wraps a DemoBusinessFailure in an unchecked exception that reuses its message.
 */
package com.pelronix.demo

internal class DemoBusinessException(val failure: DemoBusinessFailure) : RuntimeException(failure.message)
