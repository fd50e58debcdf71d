/*
 * A picked file with its optional name and MIME type, plus an optional callback to release its
 * source.
 */
package com.pelronix.uikit

import java.io.File

public data class PelroNixPickedAttachment(
    public val file: File,
    public val fileName: String?,
    public val mimeType: String?,
    public val releaseSource: (() -> Unit)? = null,
)
