/*
 * Loads call participants and hands them to the given result callback.
 */
package com.pelronix.call.uikit

fun interface PelroNixCallParticipantSource {
    fun load(completion: PelroNixCallParticipantsResult)
}
