package com.pelronix.call

import android.Manifest
import android.os.Looper
import java.time.Duration
import com.pelronix.sdk.SignedIn
import com.pelronix.sdk.idle
import com.pelronix.sdk.signIn
import com.pelronix.stubs.server.StubHttpServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A user as an app joins the call kit: the IM SDK signed in, a call SDK on it, the errors it reported. */
internal class Caller(val im: SignedIn, val call: PelroNixCallSdk) {
    val errors = mutableListOf<String>()
    val id get() = im.userId
    val status get() = call.state.status
    val state get() = JSONObject(call.state.json)
    fun participant(userId: String): JSONObject = state.getJSONObject("participants").getJSONObject(userId)
    fun await(status: PelroNixCallStatus) = until { call.state.status == status }
}

/** As idle, and lets the main looper's clock run on, for LiveKitMedia's delayed camera start. */
internal fun until(done: () -> Boolean) = idle { done().also { if (!it) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }

internal fun caller(name: String, adapter: PelroNixCallSystemAdapter? = null, im: SignedIn = signIn(name)): Caller {
    val url = StubHttpServer.baseUrl.replace("http://", "ws://") + "livekit"
    val sdk = PelroNixCallSdk(RuntimeEnvironment.getApplication(), im.sdk, PelroNixCallConfig(url, systemAdapter = adapter))
    return Caller(im, sdk).also { caller -> sdk.subscribeErrors { caller.errors += it.code }; idle { sdk.currentUserId == im.userId } }
}

/** The error an action completes with (null on success). */
internal fun done(action: (PelroNixCallCompletion) -> Unit): PelroNixCallError? {
    var finished = false
    var failure: PelroNixCallError? = null
    action { failure = it; finished = true }
    idle { finished }
    return failure
}

internal fun grantMedia(vararg permissions: String = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

/** A starts a call to B, B answers, and both are connected. */
internal fun connected(a: Caller, b: Caller, type: PelroNixCallMediaType = PelroNixCallMediaType.audio) {
    grantMedia()
    check(done { a.call.startCall(listOf(PelroNixCallParticipant(b.id, "B")), type, completion = it) } == null)
    b.await(PelroNixCallStatus.incoming)
    check(done { b.call.accept(it) } == null)
    a.await(PelroNixCallStatus.connected); b.await(PelroNixCallStatus.connected)
}
