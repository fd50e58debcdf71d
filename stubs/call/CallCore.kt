/*
 * Stand-in for the call core libpelronix_call_jni: the JVM side that the JNI shim
 * (stubs/native/core_shim.c, built as libpelronix_call_jni) hands NativeCall's
 * nativeCreate/nativeSubmit/nativeDestroy to. Each call SDK gets a CallClient; every client runs on
 * one thread, over the call records of this process (CallServer), and answers through deliver()
 * into NativeCall.receive.
 */
package com.pelronix.stubs.call

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object CallCore {
    private val handles = AtomicLong(0)
    private val clients = ConcurrentHashMap<Long, CallClient>()
    /** One thread for the records and every client, so calls between users are applied in order. */
    internal val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "pelronix-call-core").apply { isDaemon = true } }

    @JvmStatic fun create(client: Any): Long {
        CallServer.start()
        val handle = handles.incrementAndGet()
        clients[handle] = CallClient { bytes -> deliver(client, bytes) }
        return handle
    }

    @JvmStatic fun submit(handle: Long, requestId: Long, bytes: ByteArray): Int {
        val client = clients[handle] ?: return -1
        val envelope = JSONObject(String(bytes, Charsets.UTF_8))
        thread.execute { client.handle(requestId.toString(), envelope.getString("method"), envelope.optJSONObject("params") ?: JSONObject()) }
        return 0
    }

    @JvmStatic fun destroy(handle: Long) {
        clients.remove(handle)?.let { client -> thread.execute { client.destroy() } }
    }

    @JvmStatic external fun deliver(client: Any, bytes: ByteArray)
}
