/*
 * Wraps a `NativeCall` state machine and carries out the side effects it asks for. Public call
 * actions become `native.request` calls, and everything native emits comes back through `receive`.
 * There, `state` events replace the stored snapshot and go to listeners, while `effect` events run
 * adapter, IM or LiveKit media work and report back as `effectResult`. IM events of type `signal`
 * whose route starts with `sig.call.` are forwarded to native. Session start and end arrive from
 * the IM lifecycle observer and an initial snapshot, and `sessionGeneration` discards callbacks
 * from a superseded session. `close` must run on the main thread and tears down in a fixed chain:
 * native `sessionEnd`, media, subscriptions, adapter, native.
 */
package com.pelronix.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixLifecycleObserver
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import io.livekit.android.room.track.VideoTrack
import java.io.Closeable
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.EglBase
import org.json.JSONArray
import org.json.JSONObject

// 通话操作交给 NativeCall 处理；本类执行它要求的平台、IM 与媒体副作用。
class PelroNixCallSdk(
    context: Context,
    private val im: PelroNixSdk,
    private val config: PelroNixCallConfig,
) : Closeable {
    /**
     * Used to post the first state delivery and to move `close` and `getMediaDiagnostics` onto the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list lets `receive` iterate while listeners unsubscribe during delivery.
     */
    private val listeners = CopyOnWriteArrayList<PelroNixCallListener>()
    /**
     * All native output (state, effects, overflow, errors) is routed to `receive`.
     */
    private val native = NativeCall(::receive)
    /**
     * Media reports its snapshots and disconnections straight back to native as `mediaSnapshot`
     * and `mediaDisconnected` requests.
     */
    private val media = LiveKitMedia(
        context.applicationContext,
        config.allowInterruptedTokenRenewal,
        { native.request("mediaSnapshot", it) },
        { id -> native.request("mediaDisconnected", JSONObject().put("callId", id)) },
    )
    /**
     * Holds the IM signal subscription and the lifecycle observer handle. They are closed only
     * after media has closed in `close`.
     */
    private val subscriptions = mutableListOf<Closeable>()
    /**
     * Replaced wholesale on every native `state` event and never mutated in place.
     */
    var state: PelroNixCallState = PelroNixCallState("""{"status":"idle","participants":{}}""")
        private set
    // closed 阻止重复释放；disposed 之后再调用 close 会直接完成回调。
    private var closed = false
    private var disposed = false
    /**
     * Collects every completion passed to `close` while teardown is running; all are run once when
     * native closes.
     */
    private val closeCompletions = mutableListOf<() -> Unit>()
    /**
     * Set from a non-blank session `userId`, and cleared on session end and on close.
     */
    var currentUserId: String? = null; private set
    // 会话代数：每次会话变化或关闭时递增，用于丢弃过期的回调。
    private var sessionGeneration: Long = 0
    /**
     * Receives JSON strings describing actions, media connect options, effect results and adapter
     * failures.
     */
    var onDiagnostic: ((String) -> Unit)? = null
    var onError: ((PelroNixCallError) -> Unit)? = null
    /**
     * Called after `onError` by `reportError`; it is emptied on close.
     */
    private val errorListeners = CopyOnWriteArrayList<(PelroNixCallError) -> Unit>()

    /**
     * Order matters: the adapter is attached and native initialized before any signal or session
     * can be forwarded, and the session snapshot is requested last.
     */
    init {
        (config.systemAdapter as? PelroNixCallNativeBridge)?.attach(this)
        native.request(
            "initialize",
            JSONObject().put("liveKitUrl", config.liveKitUrl).put("inviteTimeoutMs", config.inviteTimeoutMs),
        ) { _, error -> error?.let(::reportError) }
        // The event JSON may nest the message under `data`. Its `d` object carries `type` and
        // `content`, `f` the sender and `self` the own-message flag. Malformed JSON or other
        // routes are dropped silently.
        subscriptions += im.subscribe { event ->
            if (event.name != "signal") return@subscribe
            val root = runCatching { JSONObject(event.json) }.getOrNull() ?: return@subscribe
            val payload = root.optJSONObject("data") ?: root
            val signal = payload.optJSONObject("d") ?: return@subscribe
            val route = signal.optString("type")
            if (!route.startsWith("sig.call.")) return@subscribe
            // 只把 sig.call. 信令连同发送者和是否来自本人转发给原生层。
            native.request(
                "signal",
                JSONObject()
                    .put("route", signal.optString("type"))
                    .put("content", signal.optJSONObject("content") ?: JSONObject())
                    .put("senderId", payload.optString("f"))
                    .put("toSelf", payload.optBoolean("self")),
            )
        }
        subscriptions += im.addLifecycleObserver(object : PelroNixLifecycleObserver {
            override fun sessionReady(json: String) {
                if (closed) return
                // Bumping first makes any pending snapshot or earlier session callback stale.
                val generation = ++sessionGeneration
                val session = runCatching { JSONObject(json) }.getOrNull() ?: return
                currentUserId = session.optString("userId").takeIf(String::isNotBlank)
                // The system adapter hears `sessionReady` only if native accepted the session and
                // no newer session change or close happened meanwhile.
                native.request("session", session) { _, error ->
                    if (closed || error != null || generation != sessionGeneration) return@request
                    (config.systemAdapter as? PelroNixCallNativeBridge)?.sessionReady(json)
                }
            }
            // The generation bump invalidates session callbacks still in flight. `completion` runs
            // only after native acknowledges `sessionEnd` (even with an error) and all media has
            // disconnected.
            override fun beforeSessionEnd(reason: String, completion: () -> Unit) {
                currentUserId = null
                ++sessionGeneration
                // Only reason `replaceSession` tells the adapter the session is ending for
                // restore.
                val forRestore = reason == "replaceSession"
                (config.systemAdapter as? PelroNixCallNativeBridge)?.sessionEnded(forRestore)
                // 原生层处理完 sessionEnd 后再断开媒体并回调 completion。
                native.request("sessionEnd", JSONObject().put("reason", reason)) { _, _ ->
                    media.disconnectAll(completion)
                }
            }
        })
        // For example, if `sessionReady` fires before the snapshot returns, the generation goes
        // from 0 to 1 and the snapshot callback sees 0 ≠ 1 and returns.
        val generation = sessionGeneration
        // 会话快照只在此后没有新的会话通知时生效。
        im.getSessionSnapshot { json, _ ->
            if (closed || generation != sessionGeneration || json == null) return@getSessionSnapshot
            val session = runCatching { JSONObject(json) }.getOrNull() ?: return@getSessionSnapshot
            currentUserId = session.optString("userId").takeIf(String::isNotBlank)
            native.request("session", session) { _, error ->
                if (closed || error != null || generation != sessionGeneration) return@request
                (config.systemAdapter as? PelroNixCallNativeBridge)?.sessionReady(json)
            }
        }
    }

    /**
     * After close the listener is not added, but a `Closeable` is still returned so callers need
     * no special case.
     */
    fun subscribeErrors(listener: (PelroNixCallError) -> Unit): Closeable {
        if (!closed) errorListeners += listener
        return Closeable { errorListeners -= listener }
    }

    /**
     * `onError` runs first, then each listener. A throwing handler does not stop the others; only
     * `VirtualMachineError` and `ThreadDeath` are rethrown.
     */
    private fun reportError(error: PelroNixCallError) {
        try {
            onError?.invoke(error)
        } catch (thrown: Throwable) {
            if (thrown is VirtualMachineError || thrown is ThreadDeath) throw thrown
        }
        errorListeners.forEach { listener ->
            try {
                listener(error)
            } catch (thrown: Throwable) {
                if (thrown is VirtualMachineError || thrown is ThreadDeath) throw thrown
            }
        }
    }

    /**
     * A `Closeable` is returned even after close; removing a listener that was never added has no
     * effect.
     */
    fun subscribe(listener: PelroNixCallListener): Closeable {
        // 首个状态异步投递；投递前已关闭或已取消订阅则跳过。
        if (!closed) listeners += listener
        main.post {
            if (!closed && listener in listeners) {
                deliverState(listener, state)
            }
        }
        return Closeable { listeners -= listener }
    }

    /**
     * This overload sends no current-user name or avatar.
     */
    @JvmOverloads
    fun startCall(
        participants: List<PelroNixCallParticipant>, mediaType: PelroNixCallMediaType,
        scope: PelroNixCallScope = PelroNixCallScope.single, groupId: String? = null,
        groupName: String? = null, initialCameraEnabled: Boolean? = null,
        completion: PelroNixCallCompletion? = null,
    ) = startCallInternal(
        participants, mediaType, null, null, scope, groupId, groupName,
        initialCameraEnabled, completion,
    )

    // 当前用户的展示名称和头像由调用方传入。
    @JvmOverloads
    fun startCall(
        participants: List<PelroNixCallParticipant>, mediaType: PelroNixCallMediaType,
        currentUserName: String, currentUserAvatar: String = "",
        scope: PelroNixCallScope = PelroNixCallScope.single,
        groupId: String? = null, groupName: String? = null,
        initialCameraEnabled: Boolean? = null,
        completion: PelroNixCallCompletion? = null,
    ) = startCallInternal(
        participants, mediaType, currentUserName, currentUserAvatar, scope, groupId,
        groupName, initialCameraEnabled, completion,
    )

    /**
     * `put` with a null `groupId` or `groupName` removes that key in org.json, so absent group
     * data is simply omitted from the start arguments.
     */
    private fun startCallInternal(
        participants: List<PelroNixCallParticipant>, mediaType: PelroNixCallMediaType,
        currentUserName: String?, currentUserAvatar: String?,
        scope: PelroNixCallScope,
        groupId: String?, groupName: String?, initialCameraEnabled: Boolean?,
        completion: PelroNixCallCompletion?,
    ) {
        val args = JSONObject().put("participants", JSONArray(participants.map { it.json() }))
            .put("mediaType", mediaType.name)
            .put("scope", scope.name)
            .put("groupId", groupId)
            .put("groupName", groupName)
        // 去掉首尾空白后为空的名称和头像不发送。
        currentUserName?.trim()?.takeIf(String::isNotEmpty)?.let { args.put("currentUserName", it) }
        currentUserAvatar?.trim()?.takeIf(String::isNotEmpty)?.let { args.put("currentUserAvatar", it) }
        // The key is omitted when null, letting native pick the camera default.
        initialCameraEnabled?.let { args.put("initialCameraEnabled", it) }
        // For example, an audio call to one participant sends
        // `{"participants":[…],"mediaType":"audio","scope":"single"}` as `start`.
        action("start", args, completion)
    }

    /**
     * Each action maps to one native method name, and its completion receives the native error or
     * null.
     */
    @JvmOverloads
    fun accept(completion: PelroNixCallCompletion? = null) = action("accept", JSONObject(), completion)
    @JvmOverloads
    fun reject(reason: String = "rejected", completion: PelroNixCallCompletion? = null) =
        action("reject", JSONObject().put("reason", reason), completion)
    @JvmOverloads
    fun hangup(reason: String = "hangup", completion: PelroNixCallCompletion? = null) =
        action("hangup", JSONObject().put("reason", reason), completion)
    @JvmOverloads
    fun addParticipants(participants: List<PelroNixCallParticipant>, completion: PelroNixCallCompletion? = null) =
        action("addParticipants", JSONObject().put("participants", JSONArray(participants.map { it.json() })), completion)
    @JvmOverloads
    fun setMicrophoneEnabled(enabled: Boolean, completion: PelroNixCallCompletion? = null) =
        action("microphone", JSONObject().put("enabled", enabled), completion)
    @JvmOverloads
    fun setCameraEnabled(enabled: Boolean, completion: PelroNixCallCompletion? = null) =
        action("camera", JSONObject().put("enabled", enabled), completion)
    @JvmOverloads
    fun switchToAudio(completion: PelroNixCallCompletion? = null) = action("switchToAudio", JSONObject(), completion)
    @JvmOverloads
    fun switchCamera(completion: PelroNixCallCompletion? = null) = action("switchCamera", JSONObject(), completion)
    /**
     * A null device id is sent as an empty string.
     */
    @JvmOverloads
    fun selectAudioDevice(deviceId: String?, completion: PelroNixCallCompletion? = null) =
        action("audioRoute", JSONObject().put("deviceId", deviceId ?: ""), completion)

    /**
     * No completion is attached; the result is visible only through later state.
     */
    fun handleNativeAction(callId: String, action: String) {
        native.request("nativeAction", JSONObject().put("callId", callId).put("action", action))
    }

    /**
     * Unlike IM signals there is no route filter here; the parsed object is tagged `fromPush:
     * true` and passed on, and invalid JSON is ignored.
     */
    fun handlePushSignal(json: String) {
        val signal = runCatching { JSONObject(json) }.getOrNull() ?: return
        native.request("signal", signal.put("fromPush", true))
    }

    /**
     * Returns null when the current state has no call id.
     */
    fun videoTrackFor(userId: String): VideoTrack? {
        return state.callId?.let { media.videoTrack(it, userId) }
    }

    val rendererContext: EglBase.Context? get() = state.callId?.let(media::rendererContext)

    /**
     * Re-posts itself to the main thread. It fails with `call_disposed` after close and with
     * `call_media_not_connected` when there is no call id or the status is idle, ended or failed.
     */
    fun getMediaDiagnostics(callback: PelroNixCallback<String?>) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { getMediaDiagnostics(callback) }; return }
        if (closed) { callback.complete(null, PelroNixError("call_disposed", "Call SDK 已销毁")); return }
        val callId = state.callId
        if (callId == null || !state.active) { callback.complete(null, PelroNixError("call_media_not_connected", "没有活动媒体房间")); return }
        media.diagnostics(callId) { json, error ->
            callback.complete(json?.toString(), error?.let { PelroNixError(it.code, it.message) })
        }
    }

    private fun safeDiagnostic(value: String) {
        // 诊断回调抛出的异常被忽略。
        try {
            onDiagnostic?.invoke(value)
        } catch (thrown: Throwable) {
            if (thrown is VirtualMachineError || thrown is ThreadDeath) throw thrown
        }
    }

    /**
     * The diagnostic copies only the listed keys that are present. For example,
     * `setMicrophoneEnabled(true)` yields
     * `{"event":"call_action","action":"microphone","enabled":true}`, and no participant or reason
     * data is included.
     */
    private fun action(method: String, args: JSONObject, completion: PelroNixCallCompletion?) {
        val diagnostic = JSONObject().put("event", "call_action").put("action", method)
        for (key in listOf("mediaType", "scope", "enabled", "initialCameraEnabled")) {
            if (args.has(key)) diagnostic.put(key, args.opt(key))
        }
        safeDiagnostic(diagnostic.toString())
        // The native result value is ignored; only the error reaches `completion`.
        native.request(method, args) { _, error -> completion?.complete(error) }
    }

    private fun deliverState(listener: PelroNixCallListener, snapshot: PelroNixCallState) =
        deliverCallState(listener, snapshot, ::reportError)

    /**
     * Unknown event names are ignored, and a missing `data` becomes an empty object.
     */
    private fun receive(event: JSONObject) {
        val data = event.optJSONObject("data") ?: JSONObject()
        when (event.optString("event")) {
            "state" -> {
                state = PelroNixCallState(data.toString())
                // Listeners removed during this loop, or a close triggered by a listener, stop
                // further deliveries.
                listeners.forEach { listener -> if (!closed && listener in listeners) deliverState(listener, state) }
            }
            "effect" -> runEffect(data)
            "bridgeOverflow" -> {
                // 桥接队列溢出时上报错误并关闭整个 SDK。
                reportError(PelroNixCallError("bridge_backpressure"))
                close()
            }
            "error" -> reportError(PelroNixCallError(data.optString("code", "call_failed")))
        }
    }

    /**
     * Each effect carries `kind`, `effectId` and `args`. Outcomes go back to native through
     * `complete` as `effectResult` with the same `effectId`, an ok flag and a payload.
     */
    private fun runEffect(effect: JSONObject) {
        val args = effect.optJSONObject("args") ?: JSONObject()
        // For `media.*` kinds it also emits a `media_effect_result` diagnostic with the code and
        // camera flag taken from the payload.
        val complete: (Boolean, JSONObject) -> Unit = { ok, payload ->
            if (effect.optString("kind").startsWith("media.")) {
                safeDiagnostic(JSONObject().put("event", "media_effect_result").put("kind", effect.optString("kind")).put("ok", ok).put("code", payload.optString("code")).put("cameraEnabled", payload.optBoolean("cameraEnabled")).toString())
            }
            native.request("effectResult", JSONObject().put("effectId", effect.optString("effectId")).put("ok", ok).put("data", payload))
        }
        try {
            if (effect.optString("kind") == "media.connect") {
                // 只诊断连接时的摄像头开关。
                safeDiagnostic(JSONObject().put("event", "media_connect_options").put("cameraEnabled", args.optBoolean("cameraEnabled")).toString())
            }
            // Shared by the IM effects. The result string is parsed into the payload (anything
            // unparseable becomes an empty object), errors add `errorCode` and `errorMessage`, and
            // success means the error is null.
            val callback = PelroNixCallback<String?> { value, error ->
                val payload = value?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
                if (error != null) payload.put("errorCode", error.code).put("errorMessage", error.message)
                // For capability requests only a type-and-validity summary of the response is
                // logged, not its values.
                if (args.optString("path").startsWith("app/live/call/capability")) {
                    safeDiagnostic(capabilityShape(payload, error?.code).toString())
                }
                complete(error == null, payload)
            }
            when (effect.optString("kind")) {
                "system.incoming" -> {
                    // With no system adapter configured, the `system.*` effects do nothing but
                    // still report success.
                    config.systemAdapter?.incoming(args.getString("callId"), args.getJSONObject("signal").toString())
                    complete(true, JSONObject())
                }
                "system.connecting" -> {
                    config.systemAdapter?.connecting(
                        args.getString("callId"), args.optBoolean("hasVideo"),
                    )
                    complete(true, JSONObject())
                }
                "system.connected" -> {
                    config.systemAdapter?.connected(args.getString("callId"))
                    complete(true, JSONObject())
                }
                "system.ended" -> {
                    config.systemAdapter?.ended(args.getString("callId"), args.optString("reason"))
                    complete(true, JSONObject())
                }
                "im.ensureGroupActive" -> im.ensureGroupActive(args.getString("groupId"), callback)
                "im.request" -> im.requestExtensionJson(
                    args.getString("method"),
                    args.getString("path"),
                    args.optJSONObject("query")?.toString(),
                    args.optJSONObject("body")?.toString(),
                    callback,
                )
                "im.signal" -> im.sendSignal(args.getString("clientMessageId"), args.getString("route"), args.getString("to"), false, args.getJSONObject("content").toString(), callback)
                "im.record" -> writeRecord(args, callback)
                else -> if (effect.optString("kind").startsWith("media.")) {
                    // Only the `PelroNixCallNativeBridge` adapter gates media; other adapters or
                    // none run media directly. The prefix is stripped, so `media.connect` executes
                    // as `connect`.
                    val systemBridge = config.systemAdapter as? PelroNixCallNativeBridge
                    // 连接或开启摄像头前，先由平台准备前台媒体。
                    if (systemBridge != null && (effect.optString("kind") == "media.connect" || (effect.optString("kind") == "media.camera" && args.optBoolean("enabled")))) {
                        // The camera flag for preparation comes from `cameraEnabled` on connect
                        // and is always true when enabling the camera. A false answer fails the
                        // effect with `foreground_media_unavailable`.
                        systemBridge.prepareMedia(args.getString("callId"), if (effect.optString("kind") == "media.connect") args.optBoolean("cameraEnabled") else true) { ready ->
                            if (ready) media.execute(effect.optString("kind").removePrefix("media."), args, complete)
                            else complete(false, JSONObject().put("code", "foreground_media_unavailable"))
                        }
                    } else media.execute(effect.optString("kind").removePrefix("media."), args, complete)
                } else complete(false, JSONObject())
            }
        } catch (thrown: Exception) {
            // Records only the exception type and its first stack frame as `class.method:line`, or
            // `unknown` when there is no frame.
            safeDiagnostic(JSONObject().put("event", "adapter_failure").put("kind", effect.optString("kind")).put("exceptionType", thrown.javaClass.simpleName).put("exceptionOrigin", thrown.stackTrace.firstOrNull()?.let { "${it.className}.${it.methodName}:${it.lineNumber}" } ?: "unknown").toString())
            // 适配器异常作为该 effect 的失败结果回报。
            complete(false, JSONObject().put("code", "call_adapter_failed"))
        }
    }

    /**
     * Writes a call record as an IM message into the group or one-to-one conversation between
     * sender and peer.
     */
    private fun writeRecord(args: JSONObject, callback: PelroNixCallback<String?>) {
        val groupId = args.optString("groupId")
        val sender = args.getString("senderId")
        val peer = args.getString("peerId")
        // Ids that both parse as integers are compared numerically, otherwise as strings. For
        // example, sender `10` and peer `9` give `si_9_10`, where string order would give
        // `si_10_9`.
        val conversation = if (groupId.isNotEmpty()) "g_$groupId" else listOf(sender, peer).sortedWith { a, b ->
            val x = a.toBigIntegerOrNull(); val y = b.toBigIntegerOrNull()
            if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
        }.let { "si_${it[0]}_${it[1]}" }
        // 有去重键时用 UUIDv5 生成稳定的消息 ID。
        val dedupKey = args.optString("deduplicationKey")
        // The same deduplication key always produces the same id, so a repeated write of one
        // record reuses its message id.
        val clientMessageId = if (dedupKey.isNotEmpty()) uuid5(dedupKey) else args.getString("clientMessageId")
        val content = args.getJSONObject("content")
        // The timestamp is the content's `endedAt`, whose absence throws and fails the effect as
        // `call_adapter_failed`. The target is the group id or else the peer, and the group field
        // is null for one-to-one records.
        im.sendMessage(
            PelroNixMessage(
                conversation,
                clientMessageId,
                content.toString(),
                content.getLong("endedAt"),
                sender,
                groupId.ifEmpty { peer },
                groupId.ifEmpty { null },
                args.getString("contentType"),
            ),
            callback,
        )
    }

    /**
     * 释放媒体、订阅和原生桥；异步释放完成前不标记为已销毁。
     */
    override fun close() {
        // Starts the same teardown with an empty completion and returns without waiting.
        close {}
    }

    /** 在主线程上释放，全部完成后调用 completion。 */
    fun close(completion: () -> Unit) {
        // Teardown always runs on the main thread; calls from other threads are re-posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { close(completion) }; return
        }
        // After teardown has finished, later calls complete immediately.
        if (disposed) { completion(); return }
        closeCompletions += completion
        // While teardown is running, later calls only queue their completion.
        if (closed) return
        closed = true
        currentUserId = null
        // Makes every pending session callback stale.
        sessionGeneration += 1
        // Cleared up front so no state or error reaches callers during teardown.
        listeners.clear(); errorListeners.clear()
        (config.systemAdapter as? PelroNixCallNativeBridge)?.sessionEnded()
        // Each step starts only in the previous one's callback, and errors from `sessionEnd` are
        // ignored.
        native.request("sessionEnd", JSONObject().put("reason", "call_sdk_disposed")) { _, _ ->
            media.close {
                subscriptions.forEach(Closeable::close); subscriptions.clear()
                (config.systemAdapter as? PelroNixCallNativeBridge)?.shutdown()
                native.close {
                    disposed = true
                    // The queue is copied and emptied before running, and a throwing completion
                    // does not stop the rest.
                    closeCompletions.toList().also { closeCompletions.clear() }.forEach { call ->
                        try {
                            call()
                        } catch (thrown: Throwable) {
                            if (thrown is VirtualMachineError || thrown is ThreadDeath) throw thrown
                        }
                    }
                }
            }
        }
    }

    /**
     * Name-based UUID: SHA-1 over the 16 namespace bytes and then the UTF-8 bytes of `name`. The
     * first 16 of the 20 digest bytes form the UUID.
     */
    private fun uuid5(name: String): String {
        val namespace = UUID.fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8")
        val message = ByteBuffer.allocate(16).putLong(namespace.mostSignificantBits)
            .putLong(namespace.leastSignificantBits).array()
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update(message); digest.update(name.toByteArray())
        val bytes = digest.digest()
        // Keeps the low nibble and sets the version nibble to 5.
        bytes[6] = (bytes[6].toInt() and 0x0f or 0x50).toByte()
        // Keeps the low six bits and sets the top two bits to `10`, the RFC 4122 variant.
        bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
        val bb = ByteBuffer.wrap(bytes)
        return UUID(bb.long, bb.long).toString()
    }

    /**
     * Maps each fixed key to a type name, or to `missing` when absent. For example,
     * `{"inviteeUserIds":["a",1]}` gives `array` plus `inviteeUserIdsItemTypes`
     * `["string","number"]` and `missing` for every other key.
     */
    private fun shapeOf(value: JSONObject): JSONObject {
        val shape = JSONObject()
        for (key in listOf("code", "data", "callId", "roomName", "scope", "mediaType", "groupId", "originatorUserId", "inviteeUserIds", "actorVersion", "version", "expiresAt")) {
            if (!value.has(key)) { shape.put(key, "missing"); continue }
            val candidate = value.opt(key)
            shape.put(key, when (candidate) {
                null, JSONObject.NULL -> "null"
                is String -> "string"
                is Number -> "number"
                is Boolean -> "boolean"
                is JSONArray -> "array"
                is JSONObject -> "object"
                else -> "other"
            })
            if (candidate is JSONArray) {
                shape.put("${key}ItemTypes", JSONArray((0 until candidate.length()).map { when (candidate.opt(it)) {
                    is String -> "string"; is Number -> "number"; null, JSONObject.NULL -> "null"; else -> "other"
                } }.distinct()))
            }
        }
        return shape
    }

    /**
     * A missing `expiresAt` defaults to -1 and so reads as not in the future.
     */
    private fun capabilityShape(value: JSONObject, errorCode: String?) = JSONObject()
        .put("event", "capability_response_shape")
        .put("errorCode", errorCode)
        .put("types", shapeOf(value))
        .put("dataTypes", value.optJSONObject("data")?.let(::shapeOf))
        .put("expiresAtInFuture", value.optLong("expiresAt", -1) > System.currentTimeMillis())
        .put("scopeValid", value.optString("scope") in listOf("single", "group"))
        .put("mediaTypeValid", value.optString("mediaType") in listOf("audio", "video"))
}

/**
 * Maps error codes to user-facing Chinese messages, with several codes sharing one message and any
 * unknown code getting the generic one.
 */
internal fun callErrorMessage(code: String): String = when (code) {
    "peer_busy", "device_busy", "busy" -> "对方忙线中"
    "self_busy" -> "当前账号忙线中，请稍后重试"
    "call_target_blocked" -> "你已将对方加入黑名单，无法发起音视频通话"
    "call_peer_blocked" -> "由于对方的设置，你无法发起通话"
    "call_relationship_denied" -> "你们还不是好友，添加好友后才能拨打音视频"
    "call_permission_denied" -> "服务器拒绝发起通话（403），请检查通话权限或服务版本"
    "call_already_active" -> "当前正在通话，无法再次拨打"
    "media_device_unavailable", "audio_device_unavailable" -> "设备已断开，请重新选择音频设备"
    "camera_permission_denied" -> "请在系统设置中允许摄像头权限"
    "microphone_permission_denied" -> "请在系统设置中允许麦克风权限"
    "call_audio_switch_unsupported" -> "部分成员版本暂不支持转为语音"
    "call_media_failed", "call_media_operation_failed" -> "媒体操作未完成，请检查权限和设备后重试"
    else -> "通话操作未完成"
}

/**
 * Each listener gets its own `PelroNixCallState` instance. A listener exception is reported as
 * `listener_failed`, and an exception from reporting is swallowed too.
 */
internal fun deliverCallState(
    listener: PelroNixCallListener,
    snapshot: PelroNixCallState,
    report: (PelroNixCallError) -> Unit,
) {
    try {
        listener.onState(PelroNixCallState(snapshot.json))
    } catch (error: Throwable) {
        if (error is VirtualMachineError || error is ThreadDeath) throw error
        try {
            report(PelroNixCallError("listener_failed"))
        } catch (reportError: Throwable) {
            if (reportError is VirtualMachineError || reportError is ThreadDeath) throw reportError
        }
    }
}
