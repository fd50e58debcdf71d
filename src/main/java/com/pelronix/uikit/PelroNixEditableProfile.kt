/*
 * Pairs a user with account text and profile fields that default to empty.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixUser

data class PelroNixEditableProfile(
    val user: PelroNixUser,
    val account: String,
    val gender: String = "",
    val birthday: String = "",
    val signature: String = ""
)
