package com.pelronix.call.uikit

/**
 * Delivers the participant list through the given completion, not as a return value.
 */
interface PelroNixCallParticipantSource {
    fun load(completion: PelroNixCallParticipantsResult)
}
