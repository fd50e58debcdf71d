/*
 * Bridges a native client library to Android networking and the main thread. Requests are wrapped
 * as JSON envelopes and submitted to the native handle from a single worker thread. Native replies
 * arrive as JSON events, and each one is counted against a byte budget. An event is either a
 * result for a pending callback, a listener event, or an effect request (HTTP, WebSocket, session
 * renewal, cancel). Effect outcomes flow back to the native side as "adapter." requests. All
 * user-facing callbacks run on the main looper through one batched queue, and close tears
 * everything down in a fixed order on the worker thread.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

import org.json.JSONObject

internal class NativeClient(private val sessions: PelroNixSessionProvider?, private val listener: PelroNixEventListener?) {
    /**
     * Single worker thread; the callbacks map, the calls set, the socket and the handle are only
     * read or written from tasks run here.
     */
    private val serial = Executors.newSingleThreadExecutor { Thread(it, "pelronix-adapter") }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by mainQueueLock, and true while a drainMain is posted, so a burst of postMain calls
     * posts only one drain.
     */
    private var mainDrainScheduled = false
    private val mainQueue = ArrayDeque<() -> Unit>()
    private val mainQueueLock = Any()
    /**
     * Holds bytes for each received event from receive until its handling ends; release points
     * differ per event kind in receiveEvent.
     */
    private val budget = CallbackBudget()
    /**
     * Set once, so only the first budget overflow closes the client and emits bridgeOverflow;
     * close also reads it to choose the error code.
     */
    private val overflow = AtomicBoolean(false)
    /**
     * Incremented before use, so the first request id is 1.
     */
    private val ids = AtomicLong(0)
    private val closed = AtomicBoolean(false)
    private val closeLock = Any()
    private val closeCallbacks = mutableListOf<PelroNixCallback<String>>()
    private var disposed = false
    private val callbacks = linkedMapOf<String, PelroNixCallback<String>>()
    private val calls = linkedSetOf<Call>()
    /**
     * Redirects are disabled, so a 3xx status is passed back to the native side as-is.
     */
    private val http = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
    private var socket: WebSocket? = null
    private var socketEpoch: String? = null
    /**
     * Throws IllegalStateException from the constructor when the native side returns 0; close
     * later resets it to 0 before destroying it.
     */
    private var handle = nativeCreate().also { check(it != 0L) { "Native IM client could not be created" } }

    /**
     * The queue add and the scheduled-flag check share one lock, so a drain that has just found
     * the queue empty cannot miss newly added work.
     */
    private fun postMain(work: () -> Unit) {
        val schedule = synchronized(mainQueueLock) {
            mainQueue.addLast(work)
            if (mainDrainScheduled) false else { mainDrainScheduled = true; true }
        }
        if (schedule) main.post { drainMain() }
    }

    /**
     * Runs at most 32 items or about 4 ms per main-looper message, then reposts itself, so a long
     * queue does not block the UI. With 40 queued items and fast work, 32 run now and 8 in the
     * next pass.
     */
    private fun drainMain() {
        val deadline = SystemClock.uptimeMillis() + 4L
        repeat(32) {
            if (SystemClock.uptimeMillis() >= deadline) return@repeat
            val work = synchronized(mainQueueLock) {
                // Clearing the flag under the lock when the queue is empty lets the next postMain
                // schedule a fresh drain.
                mainQueue.pollFirst().also { if (it == null) mainDrainScheduled = false }
            } ?: return
            // Ordinary exceptions from a callback are swallowed so the remaining items still run;
            // VM errors and ThreadDeath are rethrown.
            runCatching(work).onFailure { if (it is VirtualMachineError || it is ThreadDeath) throw it }
        }
        // Reached when the deadline or the 32-item cap stops the loop; once the deadline passes,
        // the remaining iterations do nothing.
        main.post { drainMain() }
    }

    /**
     * Closed is checked both at submit and at run time, so work queued just before close is
     * skipped, and submissions after executor shutdown are dropped.
     */
    private fun enqueue(work: () -> Unit) { try { if (!closed.get()) serial.execute { if (!closed.get()) work() } } catch (_: RejectedExecutionException) {} }

    fun request(method: String, params: JSONObject, callback: PelroNixCallback<String>?) {
        // Serialized on the caller's thread, so later changes to params do not affect the queued
        // request.
        val paramsSnapshot = params.toString()
        if (closed.get()) { callback?.let { deliver(it, null, PelroNixError("disposed", "SDK 已销毁")) }; return }
        try { serial.execute {
            if (closed.get()) { callback?.let { deliver(it, null, PelroNixError("disposed", "SDK 已销毁")) }; return@execute }
            val id = ids.incrementAndGet()
            // Only requests with a callback are tracked; adapter calls pass null and expect no
            // reply delivery.
            callback?.let { callbacks[id.toString()] = it }
            val envelope = JSONObject().put("method", method).put("params", JSONObject(paramsSnapshot)).toString().toByteArray()
            val code = nativeSubmit(handle, id, envelope)
            // A non-zero submit code fails the callback at once; -4 maps to queue_full and is the
            // only case marked recoverable.
            if (code != 0) callbacks.remove(id.toString())?.let { cb ->
                deliver(cb, null, PelroNixError(if (code == -4) "queue_full" else "native_request_rejected", "原生请求未入队", code == -4))
            }
        } } catch (_: RejectedExecutionException) { callback?.let { deliver(it, null, PelroNixError("disposed", "SDK 已销毁")) } }
    }

    private fun receive(bytes: ByteArray) {
        if (closed.get()) return
        // An event over budget is dropped; only a real overflow closes the client, and the
        // compareAndSet limits that to one time.
        if (!budget.acquire(bytes.size)) {
            if (budget.overflowed && overflow.compareAndSet(false, true)) {
                close(null)
                postMain { listener?.onEvent(PelroNixEvent("bridgeOverflow", """{"code":"bridge_backpressure"}""")) }
            }
            return
        }
        enqueue { receiveEvent(bytes) }
    }

    private fun receiveEvent(bytes: ByteArray) {
        // Unparseable bytes are released and ignored.
        val value = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (_: Exception) { budget.release(bytes.size); return }
        when (value.optString("event")) {
            "adapterEffect" -> { budget.release(bytes.size); try {
                effect(value)
            } catch (_: Exception) {
                // When the effect throws, it is answered with the failure shape of its kind so
                // that no result is left missing; a failing "cancel" gets no answer.
                val epoch = value.optString("epoch"); val effectId = value.optString("effectId")
                when (value.optString("kind")) {
                    "session.refresh" -> adapter("sessionResult", epoch, JSONObject().put("effectId", effectId).put("session", JSONObject.NULL).put("errorCode", "session_refresh_failed"))
                    "http" -> adapter("httpResult", epoch, JSONObject().put("effectId", effectId).put("status", 0).put("body", ""))
                    "socket.open", "socket.send" -> adapter("socketClosed", epoch)
                }
            } }
            "result", "error" -> {
                // A reply whose requestId has no pending callback is dropped, including replies
                // for requests sent without one.
                val cb = callbacks.remove(value.optString("requestId")) ?: run { budget.release(bytes.size); return }
                val error = value.optJSONObject("error")?.let {
                    PelroNixError(it.optString("code"), it.optString("message"), it.optBoolean("recoverable")).apply {
                        serverMessage = (it.opt("serverMessage") as? String)?.takeIf(String::isNotBlank)
                    }
                }
                // Bytes stay counted until the callback has run on the main thread, so slow
                // main-thread handling backs up the budget.
                postMain { try { cb.complete(value.opt("data")?.toString(), error) } finally { budget.release(bytes.size) } }
            }
            else -> {
                // The data field is passed as a string when present; otherwise the whole event
                // object is.
                val event = PelroNixEvent(value.getString("event"), value.opt("data")?.toString() ?: value.toString())
                postMain { try { if (!closed.get()) listener?.onEvent(event) } finally { budget.release(bytes.size) } }
            }
        }
    }

    /**
     * Adds epoch into the given object, which mutates it, then sends "adapter.<method>" with no
     * callback.
     */
    internal fun adapter(method: String, epoch: String, data: JSONObject = JSONObject()) { request("adapter.$method", data.put("epoch", epoch), null) }

    /**
     * Runs on the worker thread; the snapshot of calls avoids changing the set while iterating it.
     */
    private fun cancelNetwork() {
        socket?.cancel(); socket = null; socketEpoch = null
        calls.toList().forEach(Call::cancel); calls.clear()
    }

    private fun effect(event: JSONObject) {
        val epoch = event.getString("epoch")
        when (event.getString("kind")) {
            "cancel" -> cancelNetwork()
            "session.refresh" -> {
                val effectId = event.getString("effectId")
                val binding = PelroNixSessionBinding(
                    event.getString("userId"), event.getString("deviceCode"), event.getString("platform"))
                // Makes only the first completion send sessionResult, even if the provider
                // completes twice or throws after completing.
                val answered = AtomicBoolean(false)
                val callback = PelroNixCallback<PelroNixSession?> { session, error ->
                    if (answered.compareAndSet(false, true)) adapter("sessionResult", epoch,
                        JSONObject().put("effectId", effectId).put("session", session?.json() ?: JSONObject.NULL)
                            .put("errorCode", error?.code ?: if (session == null) "authentication_required" else ""))
                }
                // The provider is called on the main thread; with no provider the callback
                // completes with (null, null), which reports "authentication_required".
                postMain { if (!closed.get()) try {
                    val provider = sessions
                    if (provider == null) callback.complete(null, null) else provider.renew(binding, callback)
                } catch (_: Exception) { callback.complete(null, PelroNixError("session_refresh_failed", "登录续签暂时不可用")) } }
            }
            "http" -> {
                val builder = Request.Builder().url(event.getString("url"))
                val headers = event.getJSONObject("headers")
                headers.keys().forEach { builder.header(it, headers.getString(it)) }
                val method = event.getString("method")
                val effectId = event.getString("effectId")
                val fileSnapshot = event.optJSONObject("file")
                val file = fileSnapshot?.let { File(it.getString("path")) }
                // A listed file that is missing or unreadable is answered immediately with status
                // 0 and no request is made.
                if (file != null && (!file.isFile || !file.canRead())) {
                    adapter("httpResult", epoch, JSONObject().put("effectId", effectId).put("status", 0)
                        .put("errorCode", if (!file.isFile) "attachment_file_missing" else "attachment_file_unreadable"))
                    return
                }
                // Length is read before upload and returned as fileSize with the result.
                val fileSize = file?.length()
                val body = if (fileSnapshot != null && file != null) {
                    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", fileSnapshot.getString("name"), file.asRequestBody(fileSnapshot.getString("mimeType").toMediaType())).build()
                    // Wraps the multipart body to count bytes written and report progress.
                    object : RequestBody() {
                        override fun contentType() = multipart.contentType()
                        override fun contentLength() = multipart.contentLength()
                        override fun writeTo(sink: BufferedSink) {
                            val total = contentLength(); var sent = 0L; var lastReported = 0L
                            val counted = object : ForwardingSink(sink) {
                                override fun write(source: Buffer, byteCount: Long) { super.write(source, byteCount); sent += byteCount
                                    // Progress is reported after each 64 KiB and once at the end.
                                    // With a 150,000-byte body written in 8 KiB chunks, reports go
                                    // out at 65,536, 131,072 and 150,000.
                                    if (sent == total || sent - lastReported >= 64 * 1024) { lastReported = sent
                                        adapter("uploadProgress", epoch, JSONObject().put("effectId", effectId).put("sent", sent).put("total", total)) } }
                            }.buffer()
                            multipart.writeTo(counted)
                            counted.flush()
                        }
                    }
                } else if (method == "GET" || method == "HEAD") null else
                    (if (event.isNull("body")) "" else event.getString("body")).toRequestBody("application/json".toMediaType())
                val networkCall = http.newCall(builder.method(method, body).build())
                // The per-call timeout from the event, defaulting to 30,000 ms, replaces the
                // client's call timeout for this call.
                networkCall.timeout().timeout(event.optLong("timeoutMs", 30_000), TimeUnit.MILLISECONDS)
                // Tracked so that cancelNetwork can cancel it.
                calls.add(networkCall)
                networkCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // OkHttp runs callbacks on its own threads, so removal is handed to the
                        // worker thread where the set is owned.
                        enqueue { calls.remove(call) }
                        adapter("httpResult", epoch, JSONObject().put("effectId", effectId).put("status", 0).put("body", ""))
                    }
                    override fun onResponse(call: Call, response: Response) {
                        var responseBody = ""; var status = 0
                        response.use { try {
                            val source = it.body.source()
                            // request(16 MiB + 1) returns true only when more than 16 MiB is
                            // available, so in that case the body is not read and status stays 0.
                            // A read exception also leaves status 0 and an empty body.
                            if (!source.request(16L * 1024L * 1024L + 1L)) { status = it.code
                                responseBody = String(source.readByteArray(), Charsets.UTF_8) }
                        } catch (_: Exception) {} }
                        enqueue { calls.remove(call) }
                        adapter("httpResult", epoch, JSONObject().put("effectId", effectId).put("status", status).put("body", responseBody).apply { fileSize?.let { put("fileSize", it) } })
                    }
                })
            }
            "socket.open" -> {
                // Only one socket exists at a time; opening a new one cancels the previous one.
                socket?.cancel()
                val protocols = event.getJSONArray("protocols")
                val request = Request.Builder().url(event.getString("url"))
                    .header("Sec-WebSocket-Protocol", (0 until protocols.length()).joinToString(", ") { protocols.getString(it) }).build()
                // Recorded so socket.send with any other epoch is ignored.
                socketEpoch = epoch
                socket = http.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) = adapter("socketOpened", epoch)
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Messages larger than 16 MiB drop the connection.
                        val bytes = text.toByteArray(Charsets.UTF_8)
                        if (bytes.size > 16 * 1024 * 1024) { webSocket.cancel(); return }
                        adapter("socketMessage", epoch, JSONObject().put("body", text))
                    }
                    // Echoes the peer's close code, or normal closure when none was sent, to finish the close handshake.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(if (code == 1005) 1000 else code, null) }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = adapter("socketClosed", epoch)
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = adapter("socketClosed", epoch)
                })
            }
            "socket.send" -> if (socketEpoch == epoch && socket?.send(event.getString("body")) != true) adapter("socketClosed", epoch)
        }
    }

    fun close(callback: PelroNixCallback<String>?) {
        // After disposal, close completes at once; before disposal, each caller's callback is
        // queued and later closes return early.
        synchronized(closeLock) {
            if (disposed) {
                callback?.let { deliver(it, null, null) }
                return
            }
            callback?.let(closeCallbacks::add)
            if (!closed.compareAndSet(false, true)) return
        }
        // Closes the budget before the worker task runs.
        budget.close()
        serial.execute {
            cancelNetwork()
            // The handle field is zeroed before native destroy, so a second teardown path cannot
            // destroy it twice.
            val oldHandle = handle; handle = 0L
            if (oldHandle != 0L) nativeDestroy(oldHandle)
            // Pending requests get bridge_backpressure, marked recoverable, after an overflow, and
            // operation_cancelled otherwise.
            callbacks.values.forEach { deliver(it, null, PelroNixError(if (overflow.get()) "bridge_backpressure" else "operation_cancelled",
                "SDK 已销毁", overflow.get())) }
            callbacks.clear()
            http.connectionPool.evictAll(); http.dispatcher.executorService.shutdown()
            // Marking disposed and taking the queued close callbacks happen under one lock, so a
            // concurrent close either joins this list or sees disposed.
            val callbacks = synchronized(closeLock) { disposed = true; closeCallbacks.toList().also { closeCallbacks.clear() } }
            callbacks.forEach { deliver(it, null, null) }
            // Shut down last, after all teardown work above has been queued or run.
            serial.shutdown()
        }
    }

    private fun deliver(callback: PelroNixCallback<String>, value: String?, error: PelroNixError?) {
        // All results and errors reach callers on the main thread through the batched queue.
        postMain { callback.complete(value, error) }
    }

    private external fun nativeCreate(): Long
    private external fun nativeSubmit(handle: Long, requestId: Long, bytes: ByteArray): Int
    private external fun nativeDestroy(handle: Long)

    /**
     * Loads the JNI library when the class is first initialized, before any native method is
     * called.
     */
    companion object { init { System.loadLibrary("pelronix_jni") } }
}
