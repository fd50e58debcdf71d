package com.pelronix.uikit

/** Where a user is drawn when a [PelroNixUserDecorationResolver] is asked for a decoration. */
enum class PelroNixUserDecorationScene {
    CONTACT,
    CONVERSATION,
    MESSAGE
}
