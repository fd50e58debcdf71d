/*
 * Gives a plugin scoped access to named services and a way to register cleanups; once active is
 * cleared, both service and defer fail.
 */
package com.pelronix.sdk

class PelroNixPluginContext internal constructor(
    val kind: String,
    val id: String,
    val sessionKey: String?,
    private val services: Map<String, Any?>
) {
    var active = true
        internal set
    internal val cleanups = mutableListOf<(() -> Unit) -> Unit>()
    fun assertActive() = check(active) { "plugin_scope_closed" }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> service(name: String): T {
        assertActive()
        // A missing or null service fails with its name in the message.
        return services[name] as? T ?: error("plugin_capability_missing:$name")
    }

    fun defer(cleanup: (() -> Unit) -> Unit) {
        assertActive()
        cleanups += cleanup
    }
}
