/*
 * Runs a command-driven end-to-end acceptance harness on Android. It logs in to a business host
 * over HTTP with phone and SMS values from a config file, then builds the IM SDK and the call SDK
 * and records every outcome as files under the app's filesDir. command() dispatches each string
 * command. Blocking HTTP work runs on a single io thread, and results are handed back through the
 * main-looper Handler. A generation counter, bumped on each login, lets late results from an
 * earlier login be dropped. record() appends NDJSON events, and changed() rewrites a status
 * snapshot and notifies onChanged. Several fixtures reach SDK internals by reflection to force
 * refreshes or a LiveKit reconnect.
 */
package com.pelronix.realmedia

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.pelronix.call.PelroNixCallCompletion
import com.pelronix.call.PelroNixCallConfig
import com.pelronix.call.PelroNixCallMediaType
import com.pelronix.call.PelroNixCallNativeBridge
import com.pelronix.call.PelroNixCallParticipant
import com.pelronix.call.PelroNixCallScope
import com.pelronix.call.PelroNixCallSdk
import com.pelronix.call.PelroNixCallStatus
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConfig
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixSession
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.ReconnectType
import io.livekit.android.room.Room
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all login, IM and call state for one app process. Background work on io never touches the
 * SDKs directly: it posts its results back to main, and those posts first compare the generation
 * they captured with the current one.
 */
internal class MediaRuntime(private val app: Application) {
    companion object {
        /**
         * Sent both as the clientId field of the login body and as the clientid header on every
         * post() request.
         */
        private const val CLIENT_ID = ""
    }

    /**
     * Main-looper handler. It receives io results, the 10-second stats sampler, the 5-second
     * revoke observation and the delayed process kill.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Single thread, so network calls run one at a time in submission order. A fixture waiting on
     * two 20-second handshakes delays any renewal or reconnect queued behind it.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Each call is capped at 30 seconds. Redirects are not followed, so a 3xx from the host fails
     * post() as host_http_3xx instead of being chased.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Replaced by login() with the parsed real_media_config.json. URLs, liveKitUrl, autoAccept and
     * allowInterruptedTokenRenewal are read from it later.
     */
    private var config = JSONObject()
    /**
     * Incremented once per login attempt. Async work captures the value and abandons its result if
     * another login has started since.
     */
    private var generation = 0
    /**
     * Call id of the last incoming call auto-accepted, so repeated incoming state emissions for
     * the same call trigger accept only once.
     */
    private var acceptedCallId: String? = null
    /**
     * When true, the call-state subscriber skips auto-accept even if the config enables
     * autoAccept.
     */
    private var manualAcceptance = false
    /**
     * Guards periodicStats so only one chain of delayed samples is pending at a time.
     */
    private var statsScheduled = false
    /**
     * Counts invocations of the session renewal provider given to the IM SDK. The renewal and
     * revoke fixtures judge results by the change in this count.
     */
    private var sessionRenewalAttempts = 0
    /**
     * Bearer token from auth/login, used for every later im-session and logout request.
     */
    private var businessToken = ""
    /**
     * Sent with every session request and checked by session(), which rejects any host session
     * bound to a different device code.
     */
    private var deviceCode = ""
    /**
     * Last state string from the IM SDK's connection events, or unknown when the event JSON has no
     * state field.
     */
    private var imConnectionState = "disconnected"
    /**
     * Gets the first chance at every command. It is built with this runtime wrapped in the record
     * and error forwarders.
     */
    private val imAcceptance = NativeImAcceptance(app, RecordForwarder(this), ErrorForwarder(this))
    /**
     * Samples media diagnostics every 10 seconds while a call is active. It stops itself and
     * clears statsScheduled when the call SDK is absent or the call ends, so the call-state
     * subscriber can start a new chain for the next call.
     */
    private val periodicStats = object : Runnable {
        override fun run() {
            val calls = calls ?: run {
                statsScheduled = false
                return
            }
            if (!calls.state.active) {
                statsScheduled = false
                return
            }
            // A failed or empty diagnostics read is skipped. Each sample is marked automaticSample
            // and overwrites the previous real_media_stats.json.
            calls.getMediaDiagnostics { json, failure ->
                if (failure != null || json == null) return@getMediaDiagnostics
                val event = JSONObject(json).put("automaticSample", true)
                record("media_stats", event)
                File(app.filesDir, "real_media_stats.json").writeText(event.toString())
            }
            // Reposted right after requesting diagnostics, without waiting for the callback, so
            // the 10-second cadence holds even if diagnostics are slow.
            main.postDelayed(this, 10_000)
        }
    }

    private var im: PelroNixSdk? = null
    val imSdk: PelroNixSdk?
        get() = im
    /**
     * Assigned only inside the IM initialize callback once initialization succeeds. Before that,
     * every call command on it is a silent no-op.
     */
    var calls: PelroNixCallSdk? = null
        private set

    /**
     * Set by connect() from the validated session. It is used in direct conversation ids, as the
     * message sender, and to exclude the caller from group members.
     */
    var userId = ""
        private set
    var loginState = ""
        private set
    var lastError = ""
        private set
    /**
     * Invoked at the end of every changed(), after the status file has been rewritten.
     */
    var onChanged: (() -> Unit)? = null

    /**
     * Records the command name, offers it to imAcceptance, then dispatches. A branch that returns
     * leaves before the trailing changed(), so such branches rely on error() or their own
     * changed() to refresh the status file.
     */
    fun command(
        command: String,
        peers: String,
        groupId: String?,
        deviceId: String?,
        text: String? = null
    ) {
        record("command", JSONObject().put("name", command))
        if (imAcceptance.handle(command, im, userId, peers, groupId)) {
            return
        }
        // Shared completion for the call commands: a failure only becomes lastError, and success
        // adds nothing beyond the trailing changed().
        val callback = PelroNixCallCompletion { failure ->
            if (failure != null) error(failure.code)
        }
        when (command) {
            "login" -> login()
            "reconnect" -> {
                // Obtains a fresh im-session for the same device and user on io, validates it with
                // session(), then reconnects the existing IM SDK on main.
                val callSdk = im ?: return
                val currentGeneration = generation
                io.execute {
                    try {
                        val authence = JSONObject()
                            .put("deviceCode", deviceCode)
                            .put("deviceType", "android")
                        val session = session(post("auth/im-session", authence, businessToken), userId)
                        main.post {
                            // A login that started after this reconnect owns the SDK now, so the
                            // older session is discarded.
                            if (currentGeneration != generation) return@post
                            callSdk.connect(session, PelroNixCallback<String> { _, failure ->
                                if (failure != null) {
                                    error(failure.code)
                                } else {
                                    loginState = ""
                                    record("reconnected", JSONObject().put("bindingVerified", true))
                                    changed()
                                }
                            })
                        }
                    } catch (_: Exception) {
                        main.post { error("host_reconnect_failed") }
                    }
                }
            }
            "snapshot" -> Unit
            "auth_binding_matrix" -> {
                // Runs only for user 1 or 4 with a business token. It requests sessions with a
                // wrong binding and expects the host to refuse each one.
                if (userId !in setOf("1", "4") || businessToken.isBlank()) {
                    error("dedicated_session_required")
                    return
                } else {
                    val currentGeneration = generation
                    io.execute {
                        // Asks for a session with a mismatched binding; the host is expected to refuse it.
                        fun check(label: String, candidateDevice: String, candidatePlatform: String): JSONObject {
                            // The default result stays when the request fails in a way other than
                            // a HostFailure, such as a timeout or an unparseable body.
                            var resultCode = "transport_or_contract_failed"
                            val rejected = try {
                                val authence = JSONObject().put("deviceCode", candidateDevice).put("deviceType", candidatePlatform)
                                post("auth/im-session", authence, businessToken)
                                resultCode = "unexpected_session_issued"
                                false
                            } catch (failure: HostFailure) {
                                resultCode = failure.code
                                // Counts as rejected only for a 401 or 403, given either as the
                                // HTTP status or as the envelope code. For example, HTTP 200 with
                                // envelope code 403 makes post() throw host_result_403, which
                                // passes.
                                failure.code in setOf("host_http_401", "host_http_403", "host_result_401", "host_result_403")
                            } catch (_: Exception) {
                                false
                            }
                            return JSONObject().put("case", label).put("rejected", rejected)
                                .put("resultCode", resultCode)
                        }
                        val checks = JSONArray()
                        // The first case changes only the device code, and the second keeps the
                        // real device code but changes the platform.
                        checks.put(check("wrong_device", deviceCode + "-mismatch", "android"))
                        checks.put(check("wrong_platform", deviceCode, ""))
                        val result = JSONObject().put("checks", checks).put("", System.currentTimeMillis())
                        // Passes only if every case in checks was rejected, so a single issued
                        // session fails the whole matrix.
                        val passed = (0 until checks.length()).all { checks.getJSONObject(it).getBoolean("rejected") }
                        result.put("passed", passed)
                        main.post {
                            if (currentGeneration != generation) return@post
                            File(app.filesDir, "real_auth_binding.json").writeText(result.toString())
                            record("auth_binding_matrix", result)
                            if (!passed) error("device_binding_acceptance_failed")
                        }
                    }
                }
            }
            "renewal_matrix" -> {
                // The renewal merge fixture needs a live IM connection, because the refresh
                // requests go through the SDK's native client.
                val callSdk = im
                if (callSdk == null || imConnectionState != "connected") {
                    error("connected_session_required")
                    return
                }
                // Eight concurrent refreshes pass only if none fails, the renewal provider ran
                // exactly once and the connection stayed connected. If the SDK called the provider
                // twice, providerCalls would be 2 and the run fails.
                val baseline = sessionRenewalAttempts
                val total = 8
                val results = JSONArray()
                var completed = 0
                try {
                    // Fires concurrent refresh requests straight at the SDK's native layer.
                    val native = callSdk.javaClass.getDeclaredField("nativeClient").apply { isAccessible = true }.get(callSdk)
                    val send = native.javaClass.getDeclaredMethod(
                        "request",
                        String::class.java,
                        JSONObject::class.java,
                        PelroNixCallback::class.java
                    ).apply { isAccessible = true }
                    repeat(total) {
                        send.invoke(native, "refreshSession", JSONObject(), PelroNixCallback<String> { _, failure ->
                            if (failure != null) results.put(failure.code)
                            // Counts successes and failures alike. The result is written only when
                            // the eighth callback arrives, so if a callback never fires, no file
                            // is produced.
                            completed += 1
                            if (completed == total) {
                                val passed = results.length() == 0 &&
                                    sessionRenewalAttempts - baseline == 1 &&
                                    imConnectionState == "connected"
                                val result = JSONObject()
                                    .put("", System.currentTimeMillis())
                                    .put("requests", total)
                                    .put("completed", completed)
                                    .put("providerCalls", sessionRenewalAttempts - baseline)
                                    .put("errors", results)
                                    .put("connectionState", imConnectionState)
                                    .put("passed", passed)
                                File(app.filesDir, "real_auth_renewal.json").writeText(result.toString())
                                record("renewal_matrix", result)
                                if (!passed) error("renewal_merge_acceptance_failed")
                            }
                        })
                    }
                } catch (_: Exception) {
                    error("renewal_fixture_adapter_unavailable")
                }
            }
            "auth_ticket_replay" -> {
                // Fetches a websocket ticket with a fresh session and uses it for two handshakes.
                // It passes when the first opens with 101 and the reused ticket is refused with
                // 401 or 403.
                if (userId !in setOf("1", "4") || businessToken.isBlank()) {
                    error("dedicated_session_required")
                    return
                } else {
                    val currentGeneration = generation
                    io.execute {
                        try {
                            val authence = JSONObject().put("deviceCode", deviceCode).put("deviceType", "android")
                            val imSession = post("auth/im-session", authence, businessToken)
                            val session = session(imSession, userId)
                            val apiUrl = imSession.optString("api_url").ifBlank { config.getString("imApiUrl") }.trimEnd(*charArrayOf())
                            val ticketRequest = Request.Builder()
                                .url("$apiUrl/app/im/session/websocket-ticket")
                                .header("Authorization", "Bearer ${session.accessToken}")
                                .header("uid", session.userId)
                                .post(ByteArray(0).toRequestBody("application/json".toMediaType()))
                                .build()
                            val ticket = http.newCall(ticketRequest).execute().use { response ->
                                check(response.isSuccessful)
                                val body = response.body.source()
                                // request() returns true when at least 65,537 bytes can be
                                // buffered, so ticket bodies longer than 65,536 bytes are refused
                                // before parsing.
                                check(!body.request(65_537))
                                JSONObject(body.readUtf8()).getJSONObject("data").getString("ticket")
                            }
                            val rawSocket = imSession.optString("websocket_url").ifBlank { config.getString("websocketUrl") }
                            val socket = if (Uri.parse(rawSocket).path.isNullOrEmpty() || Uri.parse(rawSocket).path == "/") {
                                "${rawSocket.trimEnd(*charArrayOf())}/websocket"
                            } else {
                                rawSocket
                            }
                            // Opens a socket with the ticket and reports the handshake status code.
                            fun handshake(): Int {
                                val opened = CountDownLatch(1)
                                val status = AtomicInteger(0)
                                val socketHandle = http.newWebSocket(
                                    Request.Builder().url(socket)
                                        .header("Sec-WebSocket-Protocol", "chat, im-ticket.$ticket")
                                        .build(),
                                    object : WebSocketListener() {
                                        override fun onOpen(webSocket: WebSocket, response: Response) {
                                            // A successful upgrade reports the handshake response
                                            // code, which the pass rule expects to be 101.
                                            status.compareAndSet(0, response.code)
                                            webSocket.close(1000, "fixture completed")
                                            opened.countDown()
                                        }
                                        override fun onFailure(webSocket: WebSocket, socketFailure: Throwable, response: Response?) {
                                            status.compareAndSet(0, response?.code ?: -1)
                                            opened.countDown()
                                        }
                                    }
                                )
                                try {
                                    check(opened.await(20, TimeUnit.SECONDS))
                                    return status.get()
                                } finally {
                                    socketHandle.cancel()
                                }
                            }
                            // The handshakes run one after the other with the same ticket, so the
                            // second one tests replay of an already used ticket.
                            val firstStatus = handshake()
                            val replayStatus = handshake()
                            val result = JSONObject()
                                .put("firstHandshakeStatus", firstStatus)
                                .put("replayHandshakeStatus", replayStatus)
                                .put("passed", firstStatus == 101 && replayStatus in setOf(401, 403))
                                .put("", System.currentTimeMillis())
                            main.post {
                                if (currentGeneration != generation) return@post
                                File(app.filesDir, "real_auth_ticket.json").writeText(result.toString())
                                record("auth_ticket_replay", result)
                                if (!result.getBoolean("passed")) error("ticket_replay_acceptance_failed")
                            }
                        } catch (_: Exception) {
                            main.post {
                                if (currentGeneration != generation) return@post
                                error("ticket_replay_transport_or_contract_failed")
                            }
                        }
                    }
                }
            }
            "auth_session_revoke" -> {
                // Needs a dedicated user and a connected IM session, because the pass rule expects
                // the live connection to drop to authenticationRequired after logout.
                if (userId !in setOf("1", "4") || businessToken.isBlank() || imConnectionState != "connected") {
                    error("dedicated_connected_session_required")
                    return
                }
                val currentGeneration = generation
                val baselineRenewals = sessionRenewalAttempts
                io.execute {
                    try {
                        val authence = JSONObject().put("deviceCode", deviceCode).put("deviceType", "android")
                        // Gets a session, logs the business token out, then asks for a ticket with
                        // the session obtained before logout.
                        val imSession = post("auth/im-session", authence, businessToken)
                        val session = session(imSession, userId)
                        val logout = post("auth/logout", authence, businessToken)
                        val apiUrl = imSession.optString("api_url").ifBlank { config.getString("imApiUrl") }.trimEnd(*charArrayOf())
                        val ticketRequest = Request.Builder()
                            .url("$apiUrl/app/im/session/websocket-ticket")
                            .header("Authorization", "Bearer ${session.accessToken}")
                            .header("uid", session.userId)
                            .post(ByteArray(0).toRequestBody("application/json".toMediaType()))
                            .build()
                        // Unlike the replay fixture, a non-2xx status does not throw here. It
                        // records the HTTP status, the envelope code (-1 when missing or
                        // unparseable) and whether a ticket came back.
                        val resultCode = http.newCall(ticketRequest).execute().use { response ->
                            val body = response.body.source()
                            check(!body.request(65_537))
                            val envelope = runCatching { JSONObject(body.readUtf8()) }.getOrDefault(JSONObject())
                            JSONObject()
                                .put("httpStatus", response.code)
                                .put("resultCode", envelope.optInt("code", -1))
                                .put("ticketIssued", !envelope.optJSONObject("data")?.optString("ticket").isNullOrBlank())
                        }
                        // Waits 5 seconds on main before judging, so connection events and any
                        // renewal attempts triggered by the revocation have time to arrive.
                        main.postDelayed({
                            if (currentGeneration != generation) return@postDelayed
                            val renewalsAfter = sessionRenewalAttempts - baselineRenewals
                            // Counts as denied only when no ticket was issued and the host
                            // answered 401 or 403, either as the HTTP status or as one of the
                            // listed envelope codes.
                            val denied = !resultCode.getBoolean("ticketIssued") &&
                                (resultCode.getInt("httpStatus") in setOf(401, 403) ||
                                    resultCode.getInt("resultCode") in setOf(401, 403, 40003, 40004))
                            // Passes only if logout reported im_status available, the old session
                            // was denied, the IM state reached authenticationRequired and no
                            // renewal was attempted. A single renewal attempt in the window makes
                            // renewalsAfter 1 and fails the run.
                            val observed = JSONObject()
                                .put("", System.currentTimeMillis())
                                .put("logoutImStatus", logout.optString("im_status"))
                                .put("oldSession", resultCode)
                                .put("connectionState", imConnectionState)
                                .put("renewalAttemptsAfterRevoke", renewalsAfter)
                                .put("observationMillis", 5_000)
                                .put("passed", logout.optString("im_status") == "available" && denied &&
                                    imConnectionState == "authenticationRequired" && renewalsAfter == 0)
                            File(app.filesDir, "real_auth_revoke.json").writeText(observed.toString())
                            record("auth_session_revoke", observed)
                            if (!observed.getBoolean("passed")) error("session_revoke_acceptance_failed")
                        }, 5_000)
                    } catch (_: Exception) {
                        main.post {
                            if (currentGeneration != generation) return@post
                            error("session_revoke_transport_or_contract_failed")
                        }
                    }
                }
            }
            "history" -> {
                // Without an IM SDK there is nothing to query, so it only refreshes the status
                // file.
                val callSdk = im ?: run {
                    changed()
                    return
                }
                val conversation = conversationId(peers.trim(), groupId)
                callSdk.messages(conversation) { json, failure ->
                    if (failure != null) {
                        error(failure.code)
                    } else if (json != null) {
                        // count reflects every returned message, and each entry is reduced by
                        // messageSummary, which leaves out message content.
                        val raw = JSONArray(json)
                        val messages = JSONArray()
                        for (index in 0 until raw.length()) {
                            messages.put(messageSummary(raw.getJSONObject(index)))
                        }
                        val result = JSONObject().put("count", raw.length()).put("messages", messages)
                        record("history", result)
                        File(app.filesDir, "real_media_history.json").writeText(result.toString())
                    }
                }
            }
            "create_group" -> {
                val callSdk = im
                // Splits the peer list, trims it, and drops blanks, the caller and duplicates. For
                // example, with userId 1, the input 2, 3,2,,1 becomes [2, 3].
                val members = peers.split(',')
                    .map(String::trim)
                    .filter { it.isNotEmpty() && it != userId }
                    .distinct()
                if (callSdk == null || userId.isBlank() || members.isEmpty()) {
                    error("group_members_required")
                    return
                } else {
                    callSdk.groups.create(members, emptyMap()) { group, failure ->
                        if (failure != null || group == null || group.groupId.isBlank()) {
                            error(failure?.code ?: "created_group_missing")
                        } else {
                            val result = JSONObject()
                                .put("groupId", group.groupId)
                                .put("creatorUserId", userId)
                                .put("memberUserIds", JSONArray(members))
                                .put("", System.currentTimeMillis())
                            File(app.filesDir, "real_media_group.json").writeText(result.toString())
                            record("group_created", result)
                        }
                    }
                }
            }
            "send_text" -> {
                val targetPeer = peers.trim()
                if (targetPeer.isBlank() || userId.isBlank()) {
                    error("message_peer_required")
                    return
                }
                // Created before the SDK check. It serves as the client message id and as the text
                // body when no text was supplied.
                val messageId = UUID.randomUUID().toString()
                val callSdk = im ?: run {
                    changed()
                    return
                }
                val message = PelroNixMessage(
                    conversationId = conversationId(targetPeer, groupId),
                    clientMessageId = messageId,
                    content = JSONObject().put("text", text ?: messageId).toString(),
                    sentAt = System.currentTimeMillis(),
                    senderId = userId,
                    receiverId = groupId?.takeIf { it.isNotBlank() } ?: targetPeer,
                    groupId = groupId?.takeIf { it.isNotBlank() }
                )
                callSdk.sendMessage(message) { _, failure ->
                    if (failure != null) {
                        error(failure.code)
                    } else {
                        // Success only means the SDK accepted the message. Later delivery changes
                        // arrive as messageChanged events recorded by connect().
                        record("message_queued", JSONObject().put("clientMsgId", messageId))
                    }
                }
            }
            "start_audio", "start_video" -> {
                // Unlike create_group, the caller is not removed from the participant list here.
                val participants = peers.split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .map { PelroNixCallParticipant(it) }
                // A call is group-scoped whenever groupId is non-blank, and the same id is passed
                // as the group. If the call SDK does not exist yet, the command does nothing.
                calls?.startCall(
                    participants,
                    if (command == "start_video") PelroNixCallMediaType.video else PelroNixCallMediaType.audio,
                    if (groupId.isNullOrBlank()) PelroNixCallScope.single else PelroNixCallScope.group,
                    groupId?.takeIf { it.isNotBlank() },
                    "原生互通验收",
                    null,
                    callback
                )
            }
            "accept" -> calls?.accept(callback)
            "reject" -> calls?.reject(completion = callback)
            "hangup" -> calls?.hangup(completion = callback)
            "media_full_reconnect" -> {
                // Any failure inside, including a call that is not connected or a missing room for
                // the current call id, becomes consumer_media_reconnect_unavailable.
                val result = runCatching {
                    val callSdk = requireNotNull(calls)
                    require(callSdk.state.status == PelroNixCallStatus.connected)
                    // Reaches the LiveKit room held inside the call SDK to force a full reconnect.
                    val media = callSdk.javaClass.getDeclaredField("media").apply { isAccessible = true }.get(callSdk)
                    val room = requireNotNull(
                        (media.javaClass.getDeclaredField("rooms").apply { isAccessible = true }.get(media)
                            as Map<*, *>)[callSdk.state.callId]
                    )
                    val sdkRoom = room.javaClass.getDeclaredField("room").apply { isAccessible = true }.get(room) as Room
                    // Refreshes the status once on the first Reconnected or Disconnected event,
                    // then cancels its own scope so it stops collecting.
                    val reconnectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
                    reconnectScope.launch(start = CoroutineStart.UNDISPATCHED) {
                        sdkRoom.events.collect { event ->
                            if (event is RoomEvent.Reconnected || event is RoomEvent.Disconnected) {
                                changed()
                                reconnectScope.cancel()
                            }
                        }
                    }
                    // Records the room's reconnect events for up to a minute and restores the default type.
                    val observation = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
                    // Both collectors start UNDISPATCHED, so they run on this thread up to their
                    // first suspension and are collecting before reconnect is invoked below.
                    observation.launch(start = CoroutineStart.UNDISPATCHED) {
                        observeRoomEvents(observation, sdkRoom, this@MediaRuntime, callSdk)
                    }
                    // Sets the reconnect type first, so the private reconnect call that follows
                    // does a full rejoin rather than a resume.
                    sdkRoom.setReconnectionType(ReconnectType.FORCE_FULL_RECONNECT)
                    sdkRoom.javaClass.getDeclaredMethod("reconnect").apply { isAccessible = true }.invoke(sdkRoom)
                    record("media_reconnect_requested", JSONObject().put("callId", callSdk.state.callId))
                }
                if (result.isFailure) error("consumer_media_reconnect_unavailable")
            }
            "mic_off", "mic_on" -> calls?.setMicrophoneEnabled(command == "", callback)
            "camera_off", "camera_on" -> calls?.setCameraEnabled(command == "camera_on", callback)
            "switch_camera" -> calls?.switchCamera(callback)
            "audio_route" -> calls?.selectAudioDevice(deviceId, callback)
            "media_stats" -> calls?.getMediaDiagnostics { json, failure ->
                if (failure != null) {
                    error(failure.code)
                } else if (json != null) {
                    record("media_stats", JSONObject(json))
                    File(app.filesDir, "real_media_stats.json").writeText(json)
                }
            }
            "terminate_incoming" -> {
                // Works only for user 1 or 4 while the call state reports incoming. It then kills
                // this app's own process one second later, while the call is still ringing.
                val isolatedRecipient = userId in setOf("1", "4")
                val state = calls?.state?.json?.let(::JSONObject)
                if (!isolatedRecipient || state?.optString("status") != "incoming") {
                    error("dedicated_incoming_required")
                    return
                } else {
                    main.postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 1_000)
                }
            }
            "automatic_acceptance" -> manualAcceptance = false
            "manual_acceptance" -> {
                manualAcceptance = true
                record("manual_acceptance", JSONObject().put("enabled", true))
            }
            "login_direct", "login_fault_proxy" -> {
                // The transport mode is read only in connect(), so it can be chosen only before an
                // IM SDK exists in this process.
                if (im != null) {
                    error("restart_before_transport_selection")
                    return
                }
                // Persisted in filesDir, so the chosen mode applies to this login and to any later
                // login that does not rewrite the file.
                File(app.filesDir, "im_fault_proxy_mode")
                    .writeText(if (command == "login_fault_proxy") "enabled" else "disabled")
                login()
            }
            "disconnect" -> im?.disconnect { _, failure ->
                if (failure != null) error(failure.code) else {
                    loginState = ""
                    changed()
                }
            }
            else -> error("unknown_consumer_command")
        }
        // Runs for every branch that did not return early, including snapshot, which exists only
        // to trigger this refresh.
        changed()
    }

    /**
     * Loads and checks the config, then on io requests an SMS challenge, logs in, and obtains an
     * IM session, either from the login response or through a separate request. The session is
     * validated, and connect() runs on main only if no newer login started meanwhile.
     */
    private fun login() {
        if (loginState == "" || im != null) return
        try {
            val file = File(app.filesDir, "real_media_config.json")
            // A missing file has length 0, so an absent, empty or larger-than-64 KiB config fails
            // here along with a missing required key.
            require(file.length() in 1..65_536)
            config = JSONObject(file.readText())
            listOf("businessApiUrl", "imApiUrl", "websocketUrl", "liveKitUrl", "phone", "smsCode")
                .forEach { require(config.getString(it).isNotBlank()) }
            // Without a configured deviceCode, each login generates a new one, so each run appears
            // to the host as a new device.
            deviceCode = config.optString("deviceCode").ifBlank { "native-media-${UUID.randomUUID()}" }
        } catch (_: Exception) {
            error("runtime_config_missing_or_invalid")
            return
        }
        loginState = ""
        lastError = ""
        changed()
        // Bumped before the io work starts, so a reconnect or fixture still in flight from the
        // previous login discards its result.
        val currentGeneration = ++generation
        io.execute {
            try {
                val codeRequest = JSONObject().put("areaCode", "86")
                    .put("phonenumber", config.getString("phone"))
                    .put("purpose", "login")
                    .put("deviceCode", deviceCode)
                val challenge = post("resource/sms/code", codeRequest)
                val login = JSONObject().put("clientId", CLIENT_ID)
                    .put("grantType", "sms")
                    .put("challengeId", challenge.getString("challengeId"))
                    .put("deviceCode", deviceCode)
                    .put("deviceType", "android")
                    .put("osType", "0")
                    .put("phonenumber", config.getString("phone"))
                    .put("smsCode", config.getString("smsCode"))
                    .put("areaCode", "86")
                    .put("loginType", "2")
                    .put("clientVersion", "native-media-candidate")
                val auth = post("auth/login", login)
                businessToken = auth.getString("access_token")
                val returnedUserId = auth.getString("userId")
                // Uses the im_session embedded in the login response when present, otherwise makes
                // a separate session request with the new token.
                val imSession = auth.optJSONObject("im_session") ?: run {
                    val sessionRequest = JSONObject().put("deviceCode", deviceCode).put("deviceType", "android")
                    post("auth/im-session", sessionRequest, businessToken)
                }
                val session = session(imSession, returnedUserId)
                main.post {
                    if (currentGeneration == generation) connect(imSession, session)
                }
            } catch (failure: HostFailure) {
                main.post {
                    loginState = ""
                    error(failure.code)
                }
            } catch (_: Exception) {
                main.post {
                    loginState = ""
                    error("host_login_transport_or_contract_failed")
                }
            }
        }
    }

    /**
     * Posts JSON to businessApiUrl plus path. It succeeds only for HTTP 2xx with envelope code 200
     * or 10000 and returns the envelope's data object. HTTP 200 with code 500 throws
     * host_result_500, a missing code reads as 0, and a missing data object throws a
     * JSONException.
     */
    private fun post(path: String, body: JSONObject, token: String = ""): JSONObject {
        val request = Request.Builder()
            .url(config.getString("businessApiUrl").trimEnd(*charArrayOf()) + "/" + path)
            .header("clientid", CLIENT_ID)
            .header("content-language", "")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        http.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw HostFailure("host_http_${response.code}")
            val bytes = response.body.source()
            // Bodies longer than 1,048,576 bytes are refused before any JSON parsing.
            if (bytes.request(1_048_577)) throw HostFailure("host_response_too_large")
            val envelope = JSONObject(bytes.readUtf8())
            val result = envelope.optInt("code")
            if (result != 200 && result != 10_000) throw HostFailure("host_result_$result")
            return envelope.getJSONObject("data")
        }
    }

    /**
     * Accepts a host session only if its user, device code (snake or camel key) and device type
     * match and expires_at is later than now in epoch milliseconds. An expiry given in seconds
     * would always be below the current millisecond time and be rejected.
     */
    private fun session(value: JSONObject, expectedUser: String): PelroNixSession {
        if (value.optString("userId") != expectedUser ||
            value.optString("device_code", value.optString("deviceCode")) != deviceCode ||
            value.optString("device_type", value.optString("deviceType")) != "android" ||
            value.optLong("expires_at") <= System.currentTimeMillis()) {
            throw HostFailure("host_session_binding_invalid")
        }
        return PelroNixSession(
            userId = expectedUser,
            accessToken = value.getString("access_token"),
            deviceCode = deviceCode,
            expiresAt = value.getLong("expires_at"),
            nickname = value.optString("username", expectedUser)
        )
    }

    /**
     * Builds the IM SDK with a session renewal provider and an event listener, initializes it,
     * creates the call SDK and subscribes to call state, and only then connects. Calls are
     * therefore wired before the IM connection comes up.
     */
    private fun connect(value: JSONObject, typed: PelroNixSession) {
        userId = typed.userId
        val callSdk = PelroNixSdk(app, { binding, callback ->
            sessionRenewalAttempts += 1
            val currentGeneration = generation
            io.execute {
                try {
                    val request = JSONObject().put("deviceCode", binding.deviceCode)
                        .put("deviceType", binding.platform)
                    // The renewed session must match the user and device that the SDK asks about,
                    // not just the runtime's current values.
                    val renewed = session(post("auth/im-session", request, businessToken), binding.userId)
                    main.post {
                        if (currentGeneration == generation) {
                            record("session_renewed", JSONObject().put("bindingVerified", true))
                            callback.complete(renewed, null)
                        } else {
                            // A login that started after this renewal owns the runtime, so the SDK
                            // is told the renewal was cancelled rather than given the older
                            // session.
                            callback.complete(null, PelroNixError("operation_cancelled", ""))
                        }
                    }
                } catch (_: Exception) {
                    main.post { callback.complete(null, PelroNixError("host_session_refresh_failed", "")) }
                }
            }
        }) { event ->
            if (event.name == "connectionState" || event.name == "connectionStateChanged") {
                imConnectionState = runCatching {
                    JSONObject(event.json).getString("state")
                }.getOrDefault("unknown")
                record("im_connection", JSONObject().put("state", event.json))
                loginState = when (imConnectionState) {
                    "connecting", "reconnecting" -> ""
                    "connected", "disconnected", "authenticationRequired" -> ""
                    else -> loginState
                }
                // Clears only a connection_unavailable error once connected again. Any other
                // lastError stays until it is overwritten.
                if (imConnectionState == "connected" && lastError == "connection_unavailable") {
                    lastError = ""
                }
                changed()
            }
            if (event.name == "error") {
                val data = runCatching { JSONObject(event.json) }.getOrDefault(JSONObject())
                record("im_error", JSONObject().put("code", data.optString("code")))
            }
            if (event.name == "messageChanged") {
                runCatching { JSONObject(event.json) }.getOrNull()?.let { data ->
                    record("message_changed", messageSummary(data))
                }
            }
        }
        im = callSdk
        val configuredSocket = value.optString("websocket_url").ifBlank { config.getString("websocketUrl") }
        var socketUrl = configuredSocket
        // The fault proxy mode routes the IM socket through a local proxy.
        val faultProxyEnabled = runCatching {
            File(app.filesDir, "im_fault_proxy_mode").readText()
        }.getOrDefault("disabled") == "enabled"
        // When the mode file says enabled, the host's socket URL is replaced by a local proxy on
        // loopback port 19841.
        if (faultProxyEnabled) socketUrl = "ws://127.0.0.1:19841/websocket"
        // Same normalization as the ticket fixture: a URL with no path gets /websocket appended.
        if (Uri.parse(socketUrl).path.isNullOrEmpty() || Uri.parse(socketUrl).path == "/") {
            socketUrl = "${socketUrl.trimEnd(*charArrayOf())}/websocket"
        }
        callSdk.initialize(
            PelroNixConfig(
                apiBaseUrl = value.optString("api_url").ifBlank { config.getString("imApiUrl") },
                websocketUrl = socketUrl,
                storageNamespace = "native_real_media"
            )
        ) { _, failure ->
            if (failure != null) {
                loginState = ""
                error(failure.code)
                return@initialize
            }
            val callConfig = PelroNixCallConfig(
                liveKitUrl = config.getString("liveKitUrl"),
                allowInterruptedTokenRenewal = config.optBoolean("allowInterruptedTokenRenewal"),
                systemAdapter = PelroNixCallNativeBridge(app)
            )
            val callHost = PelroNixCallSdk(app, callSdk, callConfig)
            calls = callHost
            callHost.onError = { error(it.code) }
            callHost.onDiagnostic = { record("sdk_diagnostic", JSONObject(it)) }
            // Each state is logged and refreshes the status file. The first active state starts
            // the stats sampler, and an incoming call is auto-accepted when the config enables it,
            // manual mode is off and this call id was not already accepted.
            callHost.subscribe { state ->
                record("call_state", JSONObject(state.json))
                changed()
                if (state.active && !statsScheduled) {
                    statsScheduled = true
                    main.postDelayed(periodicStats, 10_000)
                }
                if (state.status == PelroNixCallStatus.incoming &&
                    config.optBoolean("autoAccept") &&
                    !manualAcceptance &&
                    acceptedCallId != state.callId
                ) {
                    // Recorded before accept is issued, so a repeat incoming emission for the same
                    // call arriving meanwhile is ignored.
                    acceptedCallId = state.callId
                    callHost.accept { failure -> if (failure != null) error(failure.code) }
                }
            }
            // Connects only after initialization succeeds and the call SDK is subscribed, so call
            // events from the new connection have a listener.
            callSdk.connect(typed, PelroNixCallback<String> { _, failure ->
                loginState = ""
                if (failure != null) error(failure.code)
                changed()
            })
        }
    }

    /**
     * Writes a snapshot containing the login state, user, device code, last error and the current
     * call state (an empty object when there is no call). It writes to a temporary file and
     * renames it onto real_media_status.json, then invokes onChanged.
     */
    private fun changed() {
        val value = JSONObject().put("schemaVersion", 1)
            .put("", System.currentTimeMillis())
            .put("loginState", loginState)
            .put("userId", userId)
            .put("deviceCode", deviceCode)
            .put("lastError", lastError)
            .put("call", JSONObject(calls?.state?.json ?: "{}"))
        val temporary = File(app.filesDir, "real_media_status.tmp")
        temporary.writeText(value.toString())
        temporary.renameTo(File(app.filesDir, "real_media_status.json"))
        onChanged?.invoke()
    }

    /**
     * Appends one JSON line per event with a timestamp, the event name and its data, so
     * real_media_events.ndjson grows for the life of the app's files.
     */
    internal fun record(name: String, data: JSONObject) {
        File(app.filesDir, "real_media_events.ndjson").appendText(
            JSONObject().put("", System.currentTimeMillis())
                .put("event", name).put("data", data).toString() + "\n"
        )
    }

    /**
     * Copies only the listed metadata fields that are present, so message text never reaches the
     * event log. hasServerMessageId is true only for a non-null, non-blank serverMsgId.
     */
    private fun messageSummary(value: JSONObject): JSONObject = JSONObject().apply {
        for (field in arrayOf("clientMsgId", "conversationId", "sdkStatus", "seq", "contentType", "sendTime")) {
            if (value.has(field)) put(field, value.opt(field))
        }
        put("hasServerMessageId", !value.isNull("serverMsgId") && value.optString("serverMsgId").isNotBlank())
    }

    /**
     * Each error overwrites lastError, is logged as an event and refreshes the status file.
     */
    internal fun error(code: String) {
        lastError = code
        record("error", JSONObject().put("code", code))
        changed()
    }

    // Direct conversations are keyed by both user ids, ordered numerically when possible.
    private fun conversationId(peer: String, group: String?): String =
        if (!group.isNullOrBlank()) "$group" else listOf(userId, peer)
            .sortedWith { left, right ->
                val leftNumber = left.toBigIntegerOrNull()
                val rightNumber = right.toBigIntegerOrNull()
                // For userId 10 and peer 9, numeric order gives 9_10, where string order would
                // give 10_9. If either id is not an integer, both are compared as strings, and a
                // non-blank group id is returned as the conversation id unchanged.
                if (leftNumber != null && rightNumber != null) leftNumber.compareTo(rightNumber) else left.compareTo(right)
            }
            .let { "${it[0]}_${it[1]}" }

    /**
     * Thrown by post() and session() with a specific code, which callers pass on to error() or use
     * as a fixture result.
     */
    private class HostFailure(val code: String) : Exception()
}
