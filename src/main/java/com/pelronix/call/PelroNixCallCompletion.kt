/*
 * Single-method callback that is invoked with a call error or with null.
 */
package com.pelronix.call

fun interface PelroNixCallCompletion {
    fun complete(error: PelroNixCallError?)
}
