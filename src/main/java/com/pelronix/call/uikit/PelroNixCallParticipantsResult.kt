/*
 * Receives a loaded participant list, and can be written as a lambda.
 */
package com.pelronix.call.uikit

import com.pelronix.call.PelroNixCallParticipant

fun interface PelroNixCallParticipantsResult {
    fun complete(participants: List<PelroNixCallParticipant>)
}
