/*
 * Carries a message plus its own-or-group flags into the style resolver.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage

public data class PelroNixMessageStyleTarget(
    val message: PelroNixMessage,
    val isSelf: Boolean,
    val isGroup: Boolean,
)
