/*
 * Checks a fixed set of plugins once, then builds every plugin's contribution for each instance,
 * session or page scope it opens. After bind, SDK lifecycle callbacks and connectionState events
 * drive the scopes: a ready session opens one, and a session end or authenticationRequired closes
 * all non-instance scopes. Dispose closes every scope.
 */
package com.pelronix.sdk

import java.io.Closeable
import org.json.JSONObject

/** Plugin registry bound to the lifecycle of a PelroNixSdk instance. */
public class PelroNixPluginRegistry<C : Any>(
    plugins: List<PelroNixPlugin<C>>,
    services: Map<String, Any?> = mapOf(),
) : PelroNixLifecycleObserver, Closeable {
    public val plugins: List<PelroNixPlugin<C>> = plugins.map { it.copy(
        capabilities = it.capabilities.toList(),
        messageTypes = it.messageTypes.toList(),
        actionIds = it.actionIds.toList(),
    ) }
    public val messageTypes: List<String>
    private val services = services.toMap()
    private val scopes = linkedSetOf<PelroNixPluginScope<C>>()
    private var binding: Closeable? = null
    private var events: Closeable? = null
    private var session: PelroNixPluginScope<C>? = null
    private var ended = false
    init {
        val ids = linkedSetOf<String>()
        val types = linkedSetOf<String>()
        val actions = linkedSetOf<String>()
        // Matches x.<a>.<b>. Each segment has 1–16 lowercase letters, digits, '_' or '-' and
        // starts with a letter or digit, and only the second segment may contain dots, e.g.
        // x.chat.poll.
        val messageType = Regex("^x\\.[a-z0-9][a-z0-9_-]{0,15}\\.[a-z0-9][a-z0-9._-]{0,15}$")
        this.plugins.forEach { plugin ->
            require(plugin.id.isNotBlank() && plugin.version.isNotBlank() && plugin.apiVersion == 1 && ids.add(plugin.id)) { "invalid_or_duplicate_plugin:${plugin.id}" }
            // A capability only needs a key in services, so a null value still counts.
            plugin.capabilities.forEach { capability -> require(capability in this.services) { "plugin_capability_missing:$capability" } }
            plugin.messageTypes.forEach { require(it.length <= 32 && messageType.matches(it) && types.add(it)) { "plugin_message_type_conflict:$it" } }
            plugin.actionIds.forEach { require(it.startsWith(plugin.id + ".") && actions.add(it)) { "plugin_action_conflict:$it" } }
        }
        messageTypes = types.toList()
    }
    public fun openScope(kind: String, id: String, sessionKey: String? = null): PelroNixPluginScope<C> {
        check(!ended && kind in listOf("instance", "session", "page") && id.isNotBlank()) { "invalid_plugin_scope" }
        check(kind == "instance" || !sessionKey.isNullOrBlank()) { "invalid_plugin_scope" }
        lateinit var scope: PelroNixPluginScope<C>
        scope = PelroNixPluginScope(
            PelroNixPluginContext(kind, id, sessionKey, services),
            released = { scopes.remove(scope) },
        )
        // The scope is registered before create runs, so when a plugin throws, close() goes
        // through the normal release path.
        scopes.add(scope)
        try {
            scope.contributions = plugins.map { it.create(scope.context) }
        } catch (error: Exception) {
            scope.close()
            throw error
        }
        return scope
    }
    fun bind(sdk: PelroNixSdk) {
        check(binding == null && !ended)
        openScope("instance", "sdk")
        binding = sdk.addLifecycleObserver(this)
        events = sdk.subscribe {
            if (it.name != "connectionState") return@subscribe
            when (JSONObject(it.json).optString("state")) {
                "authenticationRequired" -> beforeSessionEnd("authenticationRequired", {})
                else -> {}
            }
        }
    }
    /**
     * Opens at most one active session scope, using the non-blank userId as both its id and its
     * session key.
     */
    override fun sessionReady(json: String) { if (!ended && session?.active != true) JSONObject(json).optString("userId").takeIf { it.isNotBlank() }?.let { session = openScope("session", it, it) } }
    override fun beforeSessionEnd(reason: String, completion: () -> Unit) {
        if (reason == "dispose") { dispose(completion); return }
        // Reversing the snapshot closes the newest scopes first, and the copy stays unchanged
        // while scopes remove themselves on release.
        val list = scopes.filter { it.context.kind != "instance" }.reversed()
        if (list.isEmpty()) { completion(); return }
        // Completion runs when the last scope's callback brings pending down to zero.
        var pending = list.size
        list.forEach { scope -> scope.close { if (--pending == 0) completion() } }
    }
    fun dispose(completion: () -> Unit) {
        // A repeated dispose completes at once only after every scope has released.
        if (ended && scopes.isEmpty()) { completion(); return }
        ended = true
        binding?.close(); binding = null; events?.close(); events = null
        val list = scopes.toList().reversed()
        if (list.isEmpty()) { completion(); return }
        var pending = list.size
        list.forEach { scope -> scope.close { if (--pending == 0) completion() } }
    }
    override fun close() = dispose({})
}
