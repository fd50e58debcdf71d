/*
 * Stand-in for the IM core libpelronix_jni: the JVM side that the JNI shim (stubs/native/core_shim.c)
 * hands NativeClient's nativeCreate/nativeSubmit/nativeDestroy to. It answers every request with a
 * reply computed from what was sent before, out of one in-memory store per process, and sends the
 * replies and events back through deliver() to NativeClient.receive.
 */
package com.pelronix.stubs.im

import com.pelronix.stubs.server.ImApiRoutes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object ImCore {
    private val handles = AtomicLong(0)
    private val clients = ConcurrentHashMap<Long, ImClient>()
    /** One thread for the whole store, so requests of every client are applied in order. */
    internal val thread: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "pelronix-im-core").apply { isDaemon = true } }

    /** The connected clients of one user: every device it is signed in on. */
    internal fun online(userId: String): List<ImClient> = clients.values.filter { it.userId == userId }

    @JvmStatic fun create(client: Any): Long {
        val handle = handles.incrementAndGet()
        clients[handle] = ImClient(handle) { bytes -> deliver(client, bytes) }
        ImApiRoutes.register()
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
