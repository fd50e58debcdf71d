/*
 * Tracks one-to-one typing indicators in memory. start and stop check the target against the
 * signed-in user, hold back repeated starts per conversation, and send ephemeral signals through
 * the SDK. Incoming "signal" events are kept only when they are addressed to this user's direct
 * conversation, and they are ordered by occurredAt. Each accepted start is emitted to subscribers
 * and expires on a main-looper timer unless it is refreshed or stopped. reset clears all state and
 * emits not-typing events on disconnect, on session change or end, and on close.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * 1:1 Typing 纯内存瞬态信号控制器。
 */
class PelroNixTyping internal constructor(
    private val sdk: PelroNixSdk,
) : Closeable, PelroNixLifecycleObserver {
    /**
     * Set from the session snapshot and from lifecycle callbacks. While it is null or blank,
     * validate fails with session_unavailable and every incoming signal is dropped.
     */
    private var currentUserId: String? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list lets emit iterate while a listener subscribes or unsubscribes during
     * delivery.
     */
    private val listeners = CopyOnWriteArrayList<(PelroNixTypingEvent) -> Unit>()
    /**
     * Holds the time of the last start that was sent for each key, which drives the 5 s throttle.
     */
    private val lastStartedAt = LinkedHashMap<String, Long>()
    /**
     * stop sends a stopped signal only when an entry for its key is present here.
     */
    private val activeOutbound = LinkedHashMap<String, Outbound>()
    private val activeIncoming = LinkedHashMap<String, PelroNixTypingEvent>()
    /**
     * Only the timer stored here for a key may expire that key. A newer start signal replaces the
     * stored timer.
     */
    private val incomingTimers = LinkedHashMap<String, Runnable>()
    /**
     * Holds the newest occurredAt seen per key, so an older signal that arrives late is dropped.
     */
    private val lastIncomingOccurredAt = LinkedHashMap<String, Long>()
    /**
     * This is registered before the init block runs, so events can arrive while currentUserId is
     * still null, and handleEvent drops those signals.
     */
    private val eventSubscription: Closeable = sdk.subscribe(::handleEvent)
    private val lifecycleSubscription: Closeable = sdk.addLifecycleObserver(this)
    private var closed = false

    init {
        // The closed check stops a late reply from setting a user after close. A null snapshot
        // parses as "{}" and malformed JSON gives null, and both leave no user.
        sdk.getSessionSnapshot { snapshot, _ ->
            if (closed) {
                return@getSessionSnapshot
            }
            currentUserId = runCatching {
                JSONObject(snapshot ?: "{}").optString("userId")
                    .trim()
                    .takeIf { it.isNotEmpty() }
            }.getOrNull()
        }
    }

    /**
     * After close, listeners are not stored, and closing the returned handle does nothing.
     */
    fun subscribe(listener: (PelroNixTypingEvent) -> Unit): Closeable {
        if (!closed) {
            listeners.add(listener)
        }
        return Closeable { listeners.remove(listener) }
    }

    @JvmOverloads
    fun start(
        conversationId: String,
        peerUserId: String,
        callback: PelroNixCallback<String> = PelroNixCallback { _, _ -> },
    ) {
        // validate completes the callback itself on failure.
        val target = validate(conversationId, peerUserId, callback) ?: return
        val key = key(target.accountId, target.conversationId)
        // This is recorded before the throttle check, so a throttled start still marks the
        // conversation active and a later stop still sends.
        activeOutbound[key] = target
        val now = System.currentTimeMillis()
        val last = lastStartedAt[key]
        // For example, starts at 10_000 and 13_000 ms differ by 3_000 < 5_000, so the second
        // completes with a null id and no error, and nothing is sent. A start at 15_000 sends
        // again.
        if (last != null && now - last < START_THROTTLE_MS) {
            callback.complete(null, null)
            return
        }
        lastStartedAt[key] = now
        send(
            target,
            STARTED_ROUTE,
            now,
            PelroNixCallback { requestId, error ->
                if (error != null) {
                    // On failure, the throttle stamp is removed only if it still holds this call's
                    // time, so an immediate retry is not throttled.
                    if (lastStartedAt[key] == now) {
                        lastStartedAt.remove(key)
                    }
                    if (activeOutbound[key] == target) {
                        activeOutbound.remove(key)
                    }
                }
                callback.complete(requestId, error)
            },
        )
    }

    @JvmOverloads
    fun stop(
        conversationId: String,
        peerUserId: String,
        callback: PelroNixCallback<String> = PelroNixCallback { _, _ -> },
    ) {
        val target = validate(conversationId, peerUserId, callback) ?: return
        val key = key(target.accountId, target.conversationId)
        // Both maps are cleared even when nothing was active, so the next start is never
        // throttled.
        val wasActive = activeOutbound.remove(key)
        lastStartedAt.remove(key)
        // Stopping a conversation that was never started reports success with a null id and sends
        // nothing.
        if (wasActive == null) {
            callback.complete(null, null)
            return
        }
        send(target, STOPPED_ROUTE, System.currentTimeMillis(), callback)
    }

    /**
     * State from the previous session is discarded before the new userId is read. JSON without a
     * userId leaves no user.
     */
    override fun sessionReady(json: String) {
        reset()
        currentUserId = runCatching {
            JSONObject(json).optString("userId").trim().takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * completion runs synchronously, after the state has been cleared.
     */
    override fun beforeSessionEnd(reason: String, completion: () -> Unit) {
        currentUserId = null
        reset()
        completion()
    }

    /**
     * The checks run in order: disposed, no user, bad peer, then conversation mismatch. The first
     * failure completes the callback and returns null.
     */
    private fun validate(
        conversationId: String,
        peerUserId: String,
        callback: PelroNixCallback<String>,
    ): Outbound? {
        if (closed) {
            callback.complete(null, PelroNixError("typing_disposed", "Typing 控制器已经释放"))
            return null
        }
        val me = currentUserId.orEmpty().trim()
        val peer = peerUserId.trim()
        val conversation = conversationId.trim()
        val error = when {
            me.isEmpty() -> PelroNixError("session_unavailable", "请先连接有效用户登录态")
            peer.isEmpty() || peer == me -> PelroNixError("invalid_typing_target", "Typing 目标用户不合法")
            // For example, user "12" and peer "3" must use "si_3_12". Any other id, including
            // "si_12_3", is rejected.
            conversation != singleConversationId(me, peer) ->
                PelroNixError("typing_single_only", "Typing 仅支持与目标匹配的单聊会话")
            else -> null
        }
        error?.let {
            callback.complete(null, it)
            return null
        }
        return Outbound(me, conversation, peer)
    }

    private fun send(target: Outbound, route: String, occurredAt: Long, callback: PelroNixCallback<String>) {
        val payload = JSONObject()
            .put("conversationId", target.conversationId)
            .put("occurredAt", occurredAt)
        // The random UUID keeps two sends in the same millisecond distinct.
        val requestId =
            "typing:${target.accountId}:${target.conversationId}:$occurredAt:${UUID.randomUUID()}"
        sdk.sendEphemeralSignal(
            requestId,
            route,
            target.peerUserId,
            false,
            payload.toString(),
            callback,
        )
    }

    private fun handleEvent(event: PelroNixEvent) {
        if (closed) {
            return
        }
        when (event.name) {
            "connectionState" -> {
                // Any state other than "connected" resets everything, including unparsable JSON,
                // which reads as "".
                val state = runCatching { JSONObject(event.json).optString("state") }
                    .getOrDefault("")
                if (state != "connected") {
                    reset()
                }
            }
            "signal" -> {
                val root = runCatching { JSONObject(event.json) }.getOrNull() ?: return
                // Signal fields may sit under "data" or at the top level.
                val data = root.optJSONObject("data") ?: root
                val signalData = data.optJSONObject("d") ?: return
                val route = signalData.optString("type")
                if (route != STARTED_ROUTE && route != STOPPED_ROUTE) {
                    return
                }
                val me = currentUserId.orEmpty()
                val peer = data.optString("f").trim()
                // A signal is accepted only if it is addressed to this user in t, tk is "user", f
                // names another non-empty sender, and self is not set.
                if (me.isEmpty() ||
                    data.optString("t") != me ||
                    data.optString("tk") != "user" ||
                    peer.isEmpty() ||
                    peer == me ||
                    data.optBoolean("self")
                ) {
                    return
                }
                val content = signalData.optJSONObject("content") ?: return
                val conversation = content.optString("conversationId").trim()
                if (conversation != singleConversationId(me, peer)) {
                    return
                }
                val occurredAt = content.optLong("occurredAt")
                // A missing or unparsable occurredAt reads as 0 and is dropped.
                if (occurredAt <= 0) {
                    return
                }
                val key = key(me, conversation)
                val previous = lastIncomingOccurredAt[key]
                // Equal timestamps pass, so a repeated start refreshes the timer. Only strictly
                // older signals are ignored.
                if (previous != null && occurredAt < previous) {
                    return
                }
                lastIncomingOccurredAt[key] = occurredAt
                // The pending expiry is cancelled before the signal either stops typing or
                // restarts the timer.
                incomingTimers.remove(key)?.let(main::removeCallbacks)
                if (route == STOPPED_ROUTE) {
                    // A stopped event carrying the stop's occurredAt is emitted only if typing was
                    // active.
                    clearIncoming(key, occurredAt, emitStopped = true)
                    return
                }
                val active = PelroNixTypingEvent(
                    accountId = me,
                    conversationId = conversation,
                    senderId = peer,
                    isTyping = true,
                    occurredAt = occurredAt,
                    expiresAt = System.currentTimeMillis() + INCOMING_TTL_MS,
                )
                activeIncoming[key] = active
                emit(active)
                // lateinit lets the Runnable compare itself with the stored timer, so a replaced
                // timer does nothing. A start seen at local time 0 expires at 7_000, but another
                // start at 4_000 moves the expiry to 11_000.
                lateinit var timer: Runnable
                timer = Runnable {
                    if (incomingTimers[key] === timer) {
                        incomingTimers.remove(key)
                        activeIncoming.remove(key)?.let { stopped ->
                            emit(stopped.copy(isTyping = false, expiresAt = null))
                        }
                    }
                }
                incomingTimers[key] = timer
                main.postDelayed(timer, INCOMING_TTL_MS)
            }
        }
    }

    private fun clearIncoming(key: String, occurredAt: Long, emitStopped: Boolean) {
        incomingTimers.remove(key)?.let(main::removeCallbacks)
        val current = activeIncoming.remove(key)
        if (emitStopped && current != null) {
            emit(current.copy(isTyping = false, occurredAt = occurredAt, expiresAt = null))
        }
    }

    private fun emit(event: PelroNixTypingEvent) {
        for (listener in listeners) {
            listener(event)
        }
    }

    private fun reset() {
        // Timers are cancelled first so none fires mid-reset. Each active incoming event is then
        // emitted as not typing, iterating over a copy.
        incomingTimers.values.forEach(main::removeCallbacks)
        incomingTimers.clear()
        activeIncoming.values.toList().forEach { event ->
            emit(event.copy(isTyping = false, expiresAt = null))
        }
        activeIncoming.clear()
        // After a reset, signals with any older timestamp are accepted again.
        lastIncomingOccurredAt.clear()
        lastStartedAt.clear()
        activeOutbound.clear()
    }

    override fun close() {
        if (closed) {
            return
        }
        // closed is set before reset, and listeners are cleared after it, so current listeners
        // still receive the final not-typing events.
        closed = true
        reset()
        listeners.clear()
        eventSubscription.close()
        lifecycleSubscription.close()
    }

    private data class Outbound(
        val accountId: String,
        val conversationId: String,
        val peerUserId: String,
    )

    companion object {
        const val STARTED_ROUTE = "sig.typing.started"

        const val STOPPED_ROUTE = "sig.typing.stopped"

        /**
         * This is the minimum gap between two sent starts for one conversation.
         */
        private const val START_THROTTLE_MS = 5_000L

        /**
         * An incoming start shows as typing for this long unless it is refreshed or stopped.
         */
        private const val INCOMING_TTL_MS = 7_000L

        // Numeric ids are ordered numerically, anything else lexically.
        private fun singleConversationId(first: String, second: String): String {
            // "9" and "10" compare as numbers and give "si_9_10". If either id is non-numeric,
            // string order is used, so "b" and "a" give "si_a_b".
            val left = first.toBigIntegerOrNull()
            val right = second.toBigIntegerOrNull()
            val ordered =
                if (left != null && right != null) left <= right
                else first <= second
            return if (ordered) "si_${first}_$second" else "si_${second}_$first"
        }
    }

    /**
     * This key indexes every per-conversation map.
     */
    private fun key(accountId: String, conversationId: String): String {
        return "$accountId|$conversationId"
    }
}
