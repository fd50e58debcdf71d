/*
 * Holds SDK settings: endpoints, storage namespace and directory, client metadata and custom
 * message types; websocket tickets are required by default.
 */
package com.pelronix.sdk

import java.io.File

data class PelroNixConfig @JvmOverloads constructor(
    val apiBaseUrl: String,
    val websocketUrl: String,
    val storageNamespace: String,
    val websocketTicketRequired: Boolean = true,
    val baseDirectory: File? = null,
    val clientMetadata: Map<String, String> = emptyMap(),
    val customMessageTypes: List<String> = emptyList()
)
