/*
 * Delivers an outcome as a nullable value and a nullable error.
 */
package com.pelronix.sdk

fun interface PelroNixCallback<in T> {
    fun complete(value: T?, error: PelroNixError?)
}
