/*
 * Reports whether the requested call permissions were granted, and can be written as a lambda.
 */
package com.pelronix.call.uikit

fun interface PelroNixCallPermissionResult {
    fun complete(granted: Boolean)
}
