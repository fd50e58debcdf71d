/*
 * Keeps message state per conversation, fed by SDK events, and tells listeners when it changes.
 * Construction subscribes to events and registers a lifecycle observer; session start or end
 * clears the state, and close detaches both before a final clear.
 */
package com.pelronix.sdk

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

class PelroNixAgentStreams internal constructor(sdk: PelroNixSdk) : Closeable, PelroNixLifecycleObserver {
    private val state = AgentStreamState()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val events = sdk.subscribe { event ->
        val changed = runCatching {
            when (event.name) {
                "messageChanged" -> state.reconcile(PelroNixMessage.fromJson(event.json))
                "controlSignal" -> state.apply(JSONObject(event.json))
                "connectionState" -> JSONObject(event.json).optString("state") != "connected" && state.reset()
                else -> false
            }
        }.getOrDefault(false)
        if (changed) notifyListeners()
    }
    private val lifecycle = sdk.addLifecycleObserver(this)

    fun messagesForConversation(conversationId: String): List<PelroNixMessage> = state.messages(conversationId)
    fun subscribe(listener: () -> Unit): Closeable {
        listeners += listener
        return Closeable { listeners -= listener }
    }

    /**
     * A throwing listener is skipped so the rest still run.
     */
    private fun notifyListeners() = listeners.forEach { runCatching(it) }
    private fun reset() {
        if (state.reset()) notifyListeners()
    }

    override fun sessionReady(json: String) = reset()
    override fun beforeSessionEnd(reason: String, completion: () -> Unit) {
        reset()
        completion()
    }

    override fun close() {
        events.close()
        lifecycle.close()
        reset()
        listeners.clear()
    }
}
