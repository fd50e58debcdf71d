/*
 * Closes one plugin scope by running its context's cleanups newest first, one at a time, and hands
 * each cleanup a done callback. Only after the last cleanup does the scope count as closed,
 * release itself and run every queued completion.
 */
package com.pelronix.sdk

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

public class PelroNixPluginScope<C> internal constructor(
    public val context: PelroNixPluginContext,
    private val released: () -> Unit,
) : Closeable {
    public val active: Boolean get() = context.active
    public lateinit var contributions: List<C>
        internal set
    private var closed = false
    private val completions = mutableListOf<() -> Unit>()
    override fun close() = close {}
    public fun close(completion: () -> Unit) {
        if (closed) { completion(); return }
        completions.add(completion)
        // If a close is already under way, this completion is only queued, and it runs when the
        // running chain reaches its end.
        if (!active) return
        context.active = false
        val cleanups = context.cleanups.toList().reversed()
        context.cleanups.clear()
        // Runs cleanups one after another; each advances at most once, also when it throws.
        fun next(index: Int) {
            if (index == cleanups.size) { closed = true; released(); val pending = completions.toList(); completions.clear(); pending.forEach { it() }; return }
            val once = AtomicBoolean()
            val done = { if (once.compareAndSet(false, true)) next(index + 1) }
            try { cleanups[index](done) } catch (error: Exception) { done() }
        }
        next(0)
    }
}
