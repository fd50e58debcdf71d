/*
 * Tests the SDK parts that one user can exercise alone: lifecycle observer callbacks, plugin
 * scopes bound to an SDK, QR payload round trips, the string-based JSON bridge, and the overflow
 * that disposes the SDK. Calls go through the shared helpers signIn, await, failure and idle;
 * failure yields the error code that the tests compare. Each test checks the exact order of
 * callbacks or the error code reported once the SDK reaches a given state.
 */
package com.pelronix.sdk

import com.pelronix.stubs.server.StubHttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The SDK's local parts: lifecycle observers, plugin scopes, QR payloads, the JSON host bridge, back-pressure. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixLocalPartsTest {
    @Test
    fun lifecycleObserversSeeSessionsReplacedEndedAndDisposed() {
        val a = signIn("vera")
        val seen = mutableListOf<String>()
        // The observer is added after sign-in, so it never sees that first session becoming ready.
        a.sdk.addLifecycleObserver(object : PelroNixLifecycleObserver {
            // Records the user id together with whether the payload has an accessToken; the
            // expected "false" means the ready payload carries no token.
            override fun sessionReady(json: String) { seen += "ready:" + JSONObject(json).getString("userId") + JSONObject(json).has("accessToken") }
            override fun beforeSessionEnd(reason: String, completion: () -> Unit) { seen += reason; completion() }
        })
        // Connecting again with a new token replaces the session: the observer first hears
        // "replaceSession", then a new sessionReady.
        await<String> { a.sdk.connect(PelroNixSession(a.userId, "again", "device-${a.userId}"), it) }
        await<String> { a.sdk.disconnect(it) }
        await<String> { a.sdk.close(it) }
        // Disconnect and close each end the session once, under their own reasons, in the order
        // they were called.
        assertEquals(listOf("replaceSession", "ready:${a.userId}false", "disconnect", "dispose"), seen)
    }

    @Test
    fun pluginScopesFollowTheBoundSdk() {
        val seen = mutableListOf<String>()
        // The factory runs once per scope: it records which kind opened, defers a matching close,
        // and returns the "name" service from the registry's map as its contribution.
        val plugin = PelroNixPlugin("demo", "1", { context: PelroNixPluginContext ->
            seen += "open:" + context.kind
            context.defer { done -> seen += "close:" + context.kind; done() }
            context.service<String>("name")
        }, capabilities = listOf("name"))
        val registry = PelroNixPluginRegistry(listOf(plugin), mapOf("name" to "插件"))
        val sdk = PelroNixSdk(RuntimeEnvironment.getApplication())
        // Binding happens before initialize, so the instance and session scopes open as the SDK
        // starts and connects.
        registry.bind(sdk)
        val id = uniqueId("will")
        await<String> { sdk.initialize(PelroNixConfig(StubHttpServer.baseUrl, "ws://127.0.0.1:1/ws", id), it) }
        await<String> { sdk.connect(PelroNixSession(id, "token", "device"), it) }
        // The page scope's contributions are the factory results, which here is the "插件" service
        // value.
        assertEquals(listOf("插件"), registry.openScope("page", "chat", id).contributions)
        // With no session provider, refreshing fails with authentication_required; the session
        // scope then closes, which is what the idle waits for.
        assertEquals("authentication_required", failure<String> { sdk.request("refreshSession", JSONObject(), it) })
        idle { "close:session" in seen }
        await<String> { sdk.close(it) }
        // Scopes close in the reverse order of opening: page, then session, then instance.
        assertEquals(listOf("open:instance", "open:session", "open:page", "close:page", "close:session", "close:instance"), seen)
    }

    @Test
    fun qrPayloadsEncodeAndDecode() {
        val payload = PelroNixQrPayload(2, "group-1")
        assertEquals(payload, PelroNixQrPayload.decode(payload.encode()))
        // Decoding gives null both for a type that is not supported and for text that is not JSON.
        assertNull(PelroNixQrPayload.decode("""{"type":3,"content":"x"}"""))
        assertNull(PelroNixQrPayload.decode("not json"))
    }

    @Test
    fun jsonBridgeHostCreatesInvokesRenewsAndDestroys() {
        val received = mutableListOf<JSONObject>()
        // The bridge takes its config as JSON with its own key names, not a PelroNixConfig.
        val config = JSONObject().put("apiBaseUrl", StubHttpServer.baseUrl).put("websocketUrl", "ws://127.0.0.1:1/ws").put("storageNamespace", "bridge")
        // Every event string the bridge emits is parsed and kept, so event() can find the first
        // one with a given name.
        val bridge = PelroNixJsonBridge.create(RuntimeEnvironment.getApplication(), config.toString()) { received += JSONObject(it) }
        fun event(name: String) = received.firstOrNull { it.getString("event") == name }?.getJSONObject("data")
        // Each bridge call answers through its callback, so this helper waits until the reply
        // arrives.
        fun invoke(method: String, params: JSONObject): JSONObject {
            var result: JSONObject? = null
            PelroNixJsonBridge.invoke(bridge, method, params.toString()) { result = JSONObject(it) }
            idle { result != null }
            return result!!
        }
        // Calls are made only after the bridge reports bridgeReady with ok true.
        idle { event("bridgeReady")?.getBoolean("ok") == true }
        val id = uniqueId("xena")
        val session = JSONObject().put("userId", id).put("accessToken", "t").put("deviceCode", "d").put("platform", "android")
        assertTrue(invoke("connect", JSONObject().put("session", session)).getBoolean("ok"))
        assertEquals(id, invoke("getSessionSnapshot", JSONObject()).getJSONObject("data").getString("userId"))
        // profile.get with empty params returns an error code in the reply instead of throwing.
        assertEquals("invalid_argument", invoke("profile.get", JSONObject()).getJSONObject("error").getString("code"))
        var refreshed: JSONObject? = null
        // The refresh reply stays pending until the host answers the bridgeRefresh event; the host
        // replies with bridge.sessionResult, quoting the same requestId and a session whose token
        // is now "t2".
        PelroNixJsonBridge.invoke(bridge, "refreshSession", "{}") { refreshed = JSONObject(it) }
        idle { event("bridgeRefresh") != null }
        invoke("bridge.sessionResult", JSONObject().put("requestId", event("bridgeRefresh")!!.getString("requestId")).put("session", session.put("accessToken", "t2")))
        idle { refreshed != null }
        assertTrue(refreshed!!.getBoolean("ok"))
        var destroyed = false
        PelroNixJsonBridge.destroy(bridge) { destroyed = true }
        idle { destroyed }
        // After destroy, the bridge still answers calls, but only with the disposed error.
        assertEquals("disposed", invoke("getConnectionState", JSONObject()).getJSONObject("error").getString("code"))
    }

    @Test
    fun bridgeOverflowClosesTheSdk() {
        val a = signIn("yuri")
        // Replies count against the callback budget until the main looper runs them; it runs none here.
        repeat(1500) { a.sdk.getConnectionState { _, _ -> } }
        Thread.sleep(1500)
        // Once the budget is exceeded, the SDK emits bridgeOverflow, and after that every call
        // fails as disposed.
        idle { a.heard("bridgeOverflow") }
        assertEquals("disposed", failure<String> { a.sdk.getConnectionState(it) })
    }
}
