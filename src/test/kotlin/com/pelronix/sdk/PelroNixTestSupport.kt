package com.pelronix.sdk

import android.os.Looper
import com.pelronix.stubs.server.StubHttpServer
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An SDK as an app builds it, initialized against the stand-ins and signed in, with the events it heard. */
internal class SignedIn(val sdk: PelroNixSdk, val userId: String, val events: MutableList<PelroNixEvent>) {
    fun heard(name: String, match: (JSONObject) -> Boolean = { true }) =
        events.any { it.name == name && runCatching { match(JSONObject(it.json)) }.getOrDefault(false) }
    /** For events whose payload is a list. */
    fun heardText(name: String, text: String) = events.any { it.name == name && it.json.contains(text) }
    fun conversation(id: String) = await<List<PelroNixConversation>> { sdk.conversationManager.list(it) }.single { it.conversationId == id }
}

private val users = AtomicLong(System.currentTimeMillis() % 1_000_000 * 1000)

/** Unique per run, as the stand-in store lives as long as the JVM. */
internal fun uniqueId(name: String) = "$name${users.incrementAndGet()}"

internal fun signIn(name: String, provider: PelroNixSessionProvider? = null, expiresAt: Long? = null): SignedIn {
    val id = uniqueId(name)
    val events = mutableListOf<PelroNixEvent>()
    val sdk = PelroNixSdk(RuntimeEnvironment.getApplication(), provider) { events += it }
    await<String> { sdk.initialize(PelroNixConfig(StubHttpServer.baseUrl, "ws://127.0.0.1:1/ws", "ns-$id"), it) }
    await<String> { sdk.connect(PelroNixSession(id, "token-$id", "device-$id", expiresAt, "昵称$name"), it) }
    return SignedIn(sdk, id, events)
}

/** The direct conversation id as the SDK builds it (ids here are not numbers). */
internal fun direct(a: SignedIn, b: SignedIn) = listOf(a.userId, b.userId).sorted().let { "si_${it[0]}_${it[1]}" }

internal fun text(conversationId: String, from: SignedIn, to: String, body: String, id: String = uniqueId("m")) =
    PelroNixMessage(conversationId, id, JSONObject().put("text", body).toString(), System.currentTimeMillis(), from.userId, to)

/** Runs the main looper until done holds: the stand-in core answers on its own thread. */
internal fun idle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The value a call completes with; an error fails the test. */
internal fun <T> await(call: (PelroNixCallback<T>) -> Unit): T {
    val error = failureOrNull(call)
    if (error != null) throw AssertionError("${error.code}: ${error.message}")
    @Suppress("UNCHECKED_CAST") return last as T
}

/** The error a call completes with (null when it succeeds). */
internal fun <T> failureOrNull(call: (PelroNixCallback<T>) -> Unit): PelroNixError? {
    var done = false
    var error: PelroNixError? = null
    call(PelroNixCallback { value, failure -> last = value; error = failure; done = true })
    idle { done }
    return error
}

internal fun <T> failure(call: (PelroNixCallback<T>) -> Unit): String = failureOrNull(call)?.code ?: throw AssertionError("no error")

private var last: Any? = null
