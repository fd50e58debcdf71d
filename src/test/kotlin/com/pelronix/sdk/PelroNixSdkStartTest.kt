/*
 * Runs one SDK through initialize, connect, session snapshot, disconnect and close, using raw
 * callbacks and idle polls for the first steps. After disconnect, the snapshot is the string
 * "null", and after close, every call fails with the code disposed.
 */
package com.pelronix.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixSdkStartTest {
    @Test
    fun startsConnectsAndCloses() {
        val context = RuntimeEnvironment.getApplication()
        val events = mutableListOf<PelroNixEvent>()
        val sdk = PelroNixSdk(context, null) { events += it }
        // Starts from a "pending" error so the idle can tell "no callback yet" apart from a
        // successful callback that sets the error to null.
        var initError: PelroNixError? = PelroNixError("pending", "")
        sdk.initialize(PelroNixConfig("http://127.0.0.1:1/", "ws://127.0.0.1:1/ws", "start-test")) { _, error -> initError = error }
        idle { initError?.code != "pending" }
        assertNull(initError)
        var connected: String? = null
        sdk.connect(PelroNixSession("start-user", "token", "device-1")) { value, _ -> connected = value }
        idle { connected != null }
        var snapshot: String? = null
        sdk.getSessionSnapshot { value, _ -> snapshot = value }
        idle { snapshot != null }
        assertEquals("start-user", JSONObject(snapshot!!).getString("userId"))
        // The snapshot can be available before the connectionState event reports "connected", so
        // the test waits for that event separately.
        idle { events.any { it.name == "connectionState" && JSONObject(it.json).optString("state") == "connected" } }
        await<String> { sdk.disconnect(it) }
        assertEquals("null", await<String> { sdk.getSessionSnapshot(it) })
        await<String> { sdk.close(it) }
        assertEquals("disposed", failure<String> { sdk.getConnectionState(it) })
    }
}
