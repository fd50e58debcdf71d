package com.pelronix.call

/**
 * Single-method interface so Kotlin callers can pass a lambda.
 */
fun interface PelroNixCallListener {
    /** 收到 CallState 副本；listener 抛出的异常会被捕获并上报。 */
    fun onState(state: PelroNixCallState)
}
