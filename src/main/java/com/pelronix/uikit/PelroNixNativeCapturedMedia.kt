package com.pelronix.uikit

import java.io.File

/**
 * Media captured through [PelroNixNativeCameraCapture], with its display name and MIME type.
 */
public data class PelroNixNativeCapturedMedia(
    val file: File,
    val fileName: String,
    val mimeType: String,
)
