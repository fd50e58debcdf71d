/*
 * Sends JSON requests to a native library through a JNI handle and delivers its replies and events
 * on the main thread. request and close re-post themselves to the main looper, so handle, nextId,
 * pending and the close flags are only touched there; receive runs on the native caller's thread
 * and must win budget before posting. A message carrying a requestId resolves the matching pending
 * completion, and any other message goes to event. close zeroes the handle, fails outstanding
 * completions, destroys the native object on a background thread, then runs every queued close
 * completion on the main thread.
 */
package com.pelronix.call

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class NativeCall(private val event: (JSONObject) -> Unit) {
    private val budget = CallbackBudget()
    /**
     * Flips once, on the first refused message, so the forced close and the bridgeOverflow event
     * are posted at most once; close reads it to choose the error code.
     */
    private val overflow = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    private val disposer = Executors.newSingleThreadExecutor()
    /**
     * Zero means closed; request and posted replies check it before doing anything.
     */
    private var handle: Long = 0
    /**
     * Ids start at 1 and are stored in pending as strings, because native replies carry requestId
     * as a string.
     */
    private var nextId = 1L
    private val pending = mutableMapOf<String, (JSONObject?, PelroNixCallError?) -> Unit>()
    private var disposing = false
    private var disposed = false
    /**
     * Holds the completion of every close call made before native destruction finishes; all of
     * them run together.
     */
    private val closeCompletions = mutableListOf<() -> Unit>()

    init {
        handle = nativeCreate()
        // Throws IllegalStateException when nativeCreate returns 0.
        check(handle != 0L) { "Native Call creation failed" }
    }

    fun request(
        method: String,
        params: JSONObject = JSONObject(),
        completion: ((JSONObject?, PelroNixCallError?) -> Unit)? = null,
    ) {
        // Off the main thread the call re-runs later on it, so its completion is never invoked
        // inline there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { request(method, params, completion) }
            return
        }
        if (handle == 0L) {
            completion?.invoke(null, PelroNixCallError("call_disposed"))
            return
        }
        val id = nextId++
        completion?.let { pending[id.toString()] = it }
        val bytes = JSONObject().put("method", method).put("params", params)
            .toString().toByteArray()
        // A non-zero result means native code refused the request; the completion, if any, fails
        // at once with call_queue_rejected.
        if (nativeSubmit(handle, id, bytes) != 0) {
            pending.remove(id.toString())?.invoke(null, PelroNixCallError("call_queue_rejected"))
        }
    }

    // Invoked from native code with a UTF-8 JSON message.
    private fun receive(bytes: ByteArray) {
        // Checked on the native thread before posting, so bytes waiting in the main queue stay
        // bounded; the posted block gives them back in its finally.
        if (!budget.acquire(bytes.size)) {
            if (budget.overflowed && overflow.compareAndSet(false, true)) {
                main.post {
                    // overflow is already true here, so outstanding completions fail with
                    // bridge_backpressure rather than call_disposed.
                    close {}
                    event(JSONObject().put("event", "bridgeOverflow"))
                }
            }
            return
        }
        val json = String(bytes)
        main.post {
            try {
                // Messages arriving after close are dropped, yet finally still releases their
                // bytes.
                if (handle == 0L) return@post
                val message = runCatching { JSONObject(json) }.getOrNull() ?: return@post
                // optString returns an empty string when the key is absent, which routes the
                // message to event.
                val requestId = message.optString("requestId")
                if (requestId.isNotEmpty()) {
                    // Removed before dispatch, so a second reply with the same id finds nothing to
                    // resolve.
                    val completion = pending.remove(requestId)
                    if (message.optString("event") == "error") {
                        // When the error message has no data object, the code falls back to
                        // call_failed.
                        completion?.invoke(
                            null,
                            PelroNixCallError(
                                message.optJSONObject("data")?.optString("code")
                                    ?.takeIf { it.isNotEmpty() } ?: "call_failed",
                            ),
                        )
                    } else {
                        completion?.invoke(message.optJSONObject("data"), null)
                    }
                } else {
                    event(message)
                }
            } catch (throwable: Throwable) {
                // Fatal VM errors propagate; any other exception from a callback is swallowed so
                // the remaining posted messages keep running.
                if (throwable is VirtualMachineError || throwable is ThreadDeath) throw throwable
            } finally {
                budget.release(bytes.size)
            }
        }
    }

    fun close(completion: () -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { close(completion) }
            return
        }
        // After disposal the completion is posted, never run inline.
        if (disposed) {
            main.post(completion)
            return
        }
        closeCompletions += completion
        // A close during disposal only queues its completion.
        if (disposing) return
        disposing = true
        budget.close()
        // The handle is copied and zeroed at once, so later requests and replies see the call as
        // closed while destruction runs elsewhere.
        val locator = handle
        handle = 0
        // Snapshot and clear first, so no late reply can resolve a completion that is failed here.
        val outstanding = pending.values.toList()
        pending.clear()
        outstanding.forEach {
            try {
                it(
                    null,
                    PelroNixCallError(
                        if (overflow.get()) "bridge_backpressure" else "call_disposed",
                    ),
                )
            } catch (throwable: Throwable) {
                if (throwable is VirtualMachineError || throwable is ThreadDeath) throw throwable
            }
        }
        // nativeDestroy runs off the main thread; the disposing guard means this executor receives
        // exactly one task, hence the shutdown afterwards.
        disposer.execute {
            if (locator != 0L) nativeDestroy(locator)
            main.post {
                disposed = true
                val completions = closeCompletions.toList()
                closeCompletions.clear()
                completions.forEach { callback ->
                    try {
                        callback()
                    } catch (throwable: Throwable) {
                        if (throwable is VirtualMachineError || throwable is ThreadDeath) throw throwable
                    }
                }
            }
            disposer.shutdown()
        }
    }

    private external fun nativeCreate(): Long
    private external fun nativeSubmit(handle: Long, requestId: Long, json: ByteArray): Int
    private external fun nativeDestroy(handle: Long)

    companion object {
        init {
            // Runs when the class is first initialised, before any nativeCreate call.
            System.loadLibrary("pelronix_call_jni")
        }
    }
}
