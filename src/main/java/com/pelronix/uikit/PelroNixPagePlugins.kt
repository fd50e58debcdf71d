/*
 * Bundles the plugin registry with a lambda that returns the current session key.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixPluginRegistry

class PelroNixPagePlugins(
    val registry: PelroNixPluginRegistry<PelroNixUIKitExtension>,
    val sessionKey: () -> String?,
)
