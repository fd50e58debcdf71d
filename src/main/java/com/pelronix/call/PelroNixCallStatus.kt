/*
 * Lists the call statuses read from the state snapshot.
 */
package com.pelronix.call

enum class PelroNixCallStatus {
    idle,
    outgoing,
    incoming,
    connecting,
    connected,
    ended,
    failed
}
