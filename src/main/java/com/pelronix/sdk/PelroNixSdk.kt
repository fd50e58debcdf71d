/*
 * Puts a Kotlin facade over a native messaging client. Each public call turns its arguments into a
 * JSONObject and passes it, with a method name, to NativeClient.request, and the result comes back
 * through PelroNixCallback as a string snapshot and an optional error. Events from the native side
 * are passed to registered listeners until the SDK is closed. Connect, disconnect and dispose each
 * run inside lifecycle.change and call finish once their native request completes.
 * setAppForeground only forwards state after initialize has succeeded.
 */
package com.pelronix.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The service managers below each receive this instance, and they send their work through the
 * internal request method.
 */
class PelroNixSdk @JvmOverloads constructor(
    context: Context,
    sessionProvider: PelroNixSessionProvider? = null,
    listener: PelroNixEventListener? = null,
) : Closeable {
    /**
     * Set only after the native initialize call succeeds; until then setAppForeground just records
     * the value.
     */
    @Volatile private var initialized = false
    /**
     * Holds a fresh random value for each instance until initialize succeeds, so uninitialized
     * instances never share a namespace.
     */
    @Volatile var mediaCacheNamespace: String = "uninitialized:${UUID.randomUUID()}"
        private set
    
    /**
     * Fallback base directory, used when config.baseDirectory is null.
     */
    private val directory = context.applicationContext.filesDir.absolutePath
    /**
     * Copy-on-write storage lets event dispatch iterate while subscribe or a returned Closeable
     * changes the list.
     */
    private val listeners = CopyOnWriteArrayList<PelroNixEventListener>()
    private val closed = AtomicBoolean(false)
    private val lifecycle = PelroNixLifecycle()
    /**
     * closed is checked again before each listener, so a close during dispatch skips the rest. A
     * listener's exception is swallowed so the others still run, but VirtualMachineError and
     * ThreadDeath are rethrown.
     */
    private val nativeClient = NativeClient(sessionProvider) { event ->
        if (!closed.get()) {
            for (registered in listeners) if (closed.get()) break else try {
                registered.onEvent(event)
            } catch (e: Throwable) {
                if (e is VirtualMachineError || e is ThreadDeath) throw e
            }
        }
        // A bridgeOverflow event closes the SDK even after listeners have seen it, and even if
        // close already ran.
        if (event.name == "bridgeOverflow") close()
    }
    /**
     * Remembered so a successful initialize can report the current foreground state.
     */
    @Volatile private var foreground = true
    private val environment = PelroNixEnvironment(context) { value ->
        if (!closed.get()) nativeClient.request("setEnvironment", value, null)
    }
    init {
        if (listener != null) listeners.add(listener)
    }

    /**
     * These managers are created eagerly, with the instance; only agentStreams and typing below
     * are lazy.
     */
    val conversationManager = PelroNixConversations(this)
    val messageManager = PelroNixMessages(this)
    val userDirectory = PelroNixUserDirectory(this)
    val profile = PelroNixProfile(this)
    val imPreferences = PelroNixPreferences(this)
    val devices = PelroNixDevices(this)
    val pushEndpoints = PelroNixPushEndpoints(this)
    val contacts = PelroNixContacts(this)
    val groups = PelroNixGroups(this)
    val groupApplications = PelroNixGroupApplications(this)
    val pinnedMessages = PelroNixPinnedMessages(this)
    val attachments = PelroNixAttachments(this)
    /**
     * Kept as Lazy objects so close can ask isInitialized and close only the instances that were
     * actually created.
     */
    private val agentStreamsDelegate = lazy { PelroNixAgentStreams(this) }
    val agentStreams: PelroNixAgentStreams by agentStreamsDelegate
    private val typingDelegate = lazy { PelroNixTyping(this) }
    val typing: PelroNixTyping by typingDelegate

    /**
     * Each call wraps the listener, so subscribing the same listener twice adds two entries, and
     * each Closeable removes only its own. After close nothing is added, and the returned
     * Closeable then does nothing.
     */
    fun subscribe(listener: PelroNixEventListener): Closeable {
        val registered = PelroNixEventListener { event -> listener.onEvent(event) }
        if (!closed.get()) listeners.add(registered)
        return Closeable { listeners.remove(registered) }
    }

    fun addLifecycleObserver(observer: PelroNixLifecycleObserver): Closeable = lifecycle.add(observer)

    /**
     * Forwards a standard `module.operation` service command to the native client;
     * any other command fails with INVALID_ARGUMENT.
     */
    fun requestService(method: String, parameters: JSONObject, callback: PelroNixCallback<String>) {
        // The method needs exactly two segments and an allowed first one: "contacts.star" passes,
        // while "contacts.a.b" and "messages.send" get INVALID_ARGUMENT.
        val segments = method.split('.')
        val allowed = setOf("contacts", "groups", "groupApplications", "pinnedMessages", "userDirectory", "profile", "imPreferences", "preferences", "devices", "pushEndpoints")
        if (segments.size != 2 || segments[0] !in allowed) {
            callback.complete(null, PelroNixError("INVALID_ARGUMENT", "Expected a standard SDK service command"))
            return
        }
        // The parameters are copied, so adding "starred" never changes the caller's object.
        val normalizedParameters = JSONObject(parameters.toString())
        // For example, "contacts.unstar" with {"id":1} is sent as "contacts.setStarred" with
        // {"id":1,"starred":false}.
        val normalizedMethod = when (method) {
            "contacts.star" -> { normalizedParameters.put("starred", true); "contacts.setStarred" }
            "contacts.unstar" -> { normalizedParameters.put("starred", false); "contacts.setStarred" }
            else -> method
        }
        request(normalizedMethod, normalizedParameters, callback)
    }

    internal fun request(method: String, params: JSONObject, callback: PelroNixCallback<String>) =
        nativeClient.request(method, params, callback)

    /**
     * On failure, initialized stays false, the namespace keeps its random value and environment
     * observation never starts. The callback gets the snapshot and error in both cases.
     */
    fun initialize(config: PelroNixConfig, callback: PelroNixCallback<String>) {
        nativeClient.request("initialize", JSONObject()
            .put("baseDirectory", config.baseDirectory?.absolutePath ?: directory)
            .put("storageNamespace", config.storageNamespace)
            .put("apiBaseUrl", config.apiBaseUrl)
            .put("websocketUrl", config.websocketUrl)
            .put("websocketTicketRequired", config.websocketTicketRequired)
            .put("clientMetadata", JSONObject(config.clientMetadata))
            .put("customMessageTypes", JSONArray(config.customMessageTypes))) { snapshot, error ->
                if (error == null) {
                    mediaCacheNamespace = mediaStorageIdentity(config.apiBaseUrl, config.storageNamespace)
                    initialized = true
                    // Sends the foreground value recorded before initialization, since
                    // setAppForeground does not forward anything while initialized is false.
                    nativeClient.request("setEnvironment", JSONObject().put("foreground", foreground), null)
                    environment.start()
                }
                callback.complete(snapshot, error)
            }
    }

    fun connect(session: PelroNixSession, callback: PelroNixCallback<String>) = connect(session, callback, null)

    /**
     * Runs as a "replaceSession" lifecycle change. Success marks the session ready, with its
     * accessToken stripped from the JSON.
     */
    fun connect(session: PelroNixSession, callback: PelroNixCallback<String>, databaseKeyHex: String?) {
        lifecycle.change("replaceSession") { finish ->
            nativeClient.request("connect", JSONObject()
                .put("session", session.json())
                .put("databaseKeyHex", databaseKeyHex)) { snapshot, error ->
                // set once the currentSession callback has taken over finishing the change
                var pending = false
                // try/finally makes sure finish runs even if the caller's callback throws, unless
                // the currentSession branch has taken it over.
                try { if (error == null) {
                        lifecycle.ready(session.json().apply { remove("accessToken") }.toString())
                        callback.complete(snapshot, null)
                    }
                    else if (error.code == "connection_unavailable") {
                        // A connection_unavailable error can still leave a usable session. If the
                        // stored session's userId and deviceCode both match, for example "u1" and
                        // "d1", the lifecycle is marked ready with that state. The caller still
                        // receives the original error.
                        nativeClient.request("currentSession", JSONObject()) { current, _ ->
                            val state = current?.let { runCatching { JSONObject(it) }.getOrNull() }
                            try { if (!closed.get() && state?.optString("userId") == session.userId &&
                                    state?.optString("deviceCode") == session.deviceCode) lifecycle.ready(state.toString())
                                callback.complete(snapshot, error) } finally { finish() }
                        }
                        pending = true
                    }
                    else callback.complete(snapshot, error) } finally { if (!pending) finish() }
            }
        }
    }
    /**
     * Runs as a "disconnect" lifecycle change, and finish is called after the callback even if the
     * callback throws.
     */
    fun disconnect(callback: PelroNixCallback<String>) {
        lifecycle.change("disconnect") { finish ->
            nativeClient.request("disconnect", JSONObject()) { snapshot, error -> try { callback.complete(snapshot, error) } finally { finish() } }
        }
    }
    /**
     * Always records the value, but forwards it only after a successful initialize and before
     * close.
     */
    fun setAppForeground(value: Boolean) { foreground = value; if (initialized && !closed.get()) nativeClient.request("setEnvironment", JSONObject().put("foreground", value), null) }
    fun synchronize(callback: PelroNixCallback<String>) = nativeClient.request("synchronize", JSONObject(), callback)
    fun capabilities(callback: PelroNixCallback<String>) = nativeClient.request("getCapabilities", JSONObject(), callback)
    fun getConnectionState(callback: PelroNixCallback<String>) = nativeClient.request("getConnectionState", JSONObject(), callback)
    fun conversations(callback: PelroNixCallback<String>) = nativeClient.request("loadConversations", JSONObject(), callback)
    fun messages(conversationId: String, callback: PelroNixCallback<String>) = nativeClient.request("loadMessages", JSONObject().put("conversationId", conversationId), callback)
    fun sendMessage(message: PelroNixMessage, callback: PelroNixCallback<String>) {
        // If building the message JSON or making the request throws, an invalid_message error is
        // posted to the main looper, so the callback still runs later on the main thread.
        try { nativeClient.request("sendMessage", JSONObject().put("message", message.json()), callback) }
        catch (_: Exception) { Handler(Looper.getMainLooper()).post { callback.complete(null, PelroNixError("invalid_message", "消息字段不合法")) } }
    }

    /**
     * Targets a user and delegates to the group overload.
     */
    fun sendSignal(type: String, targetId: String, contentJson: String, callback: PelroNixCallback<String>) =
        sendSignal(type, targetId, contentJson, callback, false)

    /**
     * Generates a random UUID as the client message id.
     */
    fun sendSignal(type: String, targetId: String, contentJson: String, callback: PelroNixCallback<String>, group: Boolean) =
        sendSignal(UUID.randomUUID().toString(), type, targetId, group, contentJson, callback)

    /** Sends the signal with qos enabled. */
    fun sendSignal(clientMessageId: String, type: String, targetId: String, group: Boolean, contentJson: String, callback: PelroNixCallback<String>) =
        sendSignal(clientMessageId, type, targetId, group, contentJson, true, callback)

    /** Sends the signal with qos disabled. */
    fun sendEphemeralSignal(clientMessageId: String, type: String, targetId: String, group: Boolean, contentJson: String, callback: PelroNixCallback<String>) =
        sendSignal(clientMessageId, type, targetId, group, contentJson, false, callback)

    /**
     * Every public sendSignal overload ends here with qos true; only sendEphemeralSignal passes
     * false. For example, group=true gives targetKind "group".
     */
    private fun sendSignal(clientMessageId: String, type: String, targetId: String, group: Boolean, contentJson: String, qos: Boolean, callback: PelroNixCallback<String>) {
        try {
            nativeClient.request("sendSignal", JSONObject()
                .put("clientMessageId", clientMessageId)
                .put("type", type).put("targetId", targetId)
                .put("targetKind", if (group) "group" else "user")
                .put("content", JSONObject(contentJson))
                .put("qos", qos), callback)
        } catch (_: Exception) {
            Handler(Looper.getMainLooper()).post { callback.complete(null, PelroNixError("invalid_signal", "信令必须是 JSON 对象")) }
        }
    }

    /**
     * Forwards a JSON request through "extensions.requestJson"; query and body,
     * when given, must be JSON objects.
     */
    fun requestExtensionJson(
        method: String,
        path: String,
        queryJson: String?,
        bodyJson: String?,
        callback: PelroNixCallback<String>,
    ) {
        // A null query or body is passed as null, while a string that is not a JSON object throws
        // here and is reported as invalid_argument.
        try {
            nativeClient.request(
                "extensions.requestJson",
                params(
                    "method" to method,
                    "path" to path,
                    "query" to queryJson?.let { JSONObject(it) },
                    "body" to bodyJson?.let { JSONObject(it) },
                ),
                callback,
            )
        } catch (_: Exception) {
            // The error is posted to the main looper rather than delivered directly, like the
            // other argument failures in this class.
            Handler(Looper.getMainLooper()).post {
                callback.complete(null, PelroNixError("invalid_argument", "扩展参数必须是 JSON 对象"))
            }
        }
    }
    fun getSessionSnapshot(callback: PelroNixCallback<String>) = nativeClient.request("currentSession", JSONObject(), callback)
    fun ensureGroupActive(groupId: String, callback: PelroNixCallback<String>) =
        nativeClient.request("groups.ensureActive", params("groupId" to groupId), callback)
    fun setActiveConversation(conversationId: String?, callback: PelroNixCallback<String>) =
        nativeClient.request("setActiveConversation", params("conversationId" to conversationId), callback)

    /**
     * Closes with a callback that ignores the result.
     */
    override fun close() = close { _, _ -> }

    /** Stops observation, closes the native client, then delivers the final callback. */
    fun close(callback: PelroNixCallback<String>) {
        // Typing and agent streams are closed before the dispose change starts, and only if they
        // were created.
        if (typingDelegate.isInitialized()) typing.close()
        if (agentStreamsDelegate.isInitialized()) agentStreams.close()
        // Inside the change, closed is set first, so event dispatch and environment updates stop.
        // The environment and listeners are then cleared before the native client closes.
        // Lifecycle observers are cleared before the final callback, and finish runs even if that
        // callback throws.
        lifecycle.change("dispose") { finish ->
            closed.set(true)
            environment.close()
            listeners.clear()
            nativeClient.close { snapshot, error ->
                lifecycle.clear()
                try { callback.complete(snapshot, error) } finally { finish() }
            }
        }
    }
}
