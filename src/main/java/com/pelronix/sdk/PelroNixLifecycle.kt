/*
 * Runs session-ending changes one at a time on the main looper. Each queued change first asks
 * every observer registered at that moment to release its resources, one after another. It then
 * runs the operation, and the next change starts only once the operation reports completion.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

internal class PelroNixLifecycle {
    private val main = Handler(Looper.getMainLooper())
    private val observers = linkedMapOf<Any, PelroNixLifecycleObserver>()
    private val operations = ArrayDeque<() -> Unit>()
    private var running = false

    fun add(observer: PelroNixLifecycleObserver): Closeable {
        val key = Any()
        main.post { observers[key] = observer }
        return Closeable { main.post { observers.remove(key) } }
    }

    fun change(reason: String, operation: (() -> Unit) -> Unit) {
        main.post {
            operations.addLast {
                val snapshot = observers.values.toList()
                fun step(index: Int) {
                    if (index == snapshot.size) {
                        val finished = AtomicBoolean()
                        // Completion may be called more than once; only the first call clears
                        // running and pumps the queue on main.
                        operation { if (finished.compareAndSet(false, true)) main.post { running = false; pump() } }
                        return
                    }
                    val continued = AtomicBoolean()
                    val next = { if (continued.compareAndSet(false, true)) main.post { step(index + 1) }; Unit }
                    // A throwing observer counts as finished, so one failure cannot stall the
                    // chain.
                    try { snapshot[index].beforeSessionEnd(reason, next) } catch (e: Exception) { next() }
                }
                step(0)
            }
            pump()
        }
    }

    fun ready(json: String) = observers.values.toList().forEach { try { it.sessionReady(json) } catch (e: Exception) {} }
    fun clear() = observers.clear()

    private fun pump() {
        if (running) return
        operations.removeFirstOrNull()?.also { running = true }?.invoke()
    }
}
