/*
 * Exception keyed by a code string, whose message defaults to callErrorMessage(code).
 */
package com.pelronix.call

data class PelroNixCallError(
    val code: String,
    override val message: String = callErrorMessage(code),
) : Exception(message)
