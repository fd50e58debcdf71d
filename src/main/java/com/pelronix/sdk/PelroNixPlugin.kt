/*
 * Describes a plugin: its identity, version, a factory that builds it from a context, and declared
 * features.
 */
package com.pelronix.sdk

data class PelroNixPlugin<C : Any>(
    val id: String,
    val version: String,
    val create: (PelroNixPluginContext) -> C,
    val apiVersion: Int = 1,
    val capabilities: List<String> = emptyList(),
    val messageTypes: List<String> = emptyList(),
    val actionIds: List<String> = emptyList()
)
