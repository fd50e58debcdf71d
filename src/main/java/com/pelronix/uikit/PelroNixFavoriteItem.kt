/*
 * An immutable favorite entry, which may carry an attached message as its media.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage

data class PelroNixFavoriteItem(
    val id: String,
    val title: String,
    val metadata: String = "",
    val type: Int = 0,
    val media: PelroNixMessage? = null,
)
