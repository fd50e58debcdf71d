/*
 * Exposes PelroNixSdk instances to a host that speaks JSON strings: create builds one from a
 * config and returns an id, invoke routes calls by that id and answers with an ok, data and error
 * envelope, and destroy closes the instance. The entries map is only touched on the main looper.
 * Session renewal is a round trip: a bridgeRefresh event goes to the host, which answers through
 * bridge.sessionResult with the same requestId.
 */
package com.pelronix.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.json.JSONTokener

internal object PelroNixJsonBridge {
    private val main = Handler(Looper.getMainLooper())
    private val entries = mutableMapOf<String, Entry>()

    @JvmStatic fun create(context: Context, configJson: String, receive: (String) -> Unit): String = onMain {
        val config = JSONObject(configJson)
        val id = UUID.randomUUID().toString()
        val renewals = mutableMapOf<String, PelroNixCallback<PelroNixSession>>()
        // Each renewal is parked under a fresh requestId until bridge.sessionResult, disconnect,
        // destroy or the timeout completes it.
        val provider = PelroNixSessionProvider { binding, callback ->
            val requestId = UUID.randomUUID().toString()
            renewals[requestId] = callback
            receive(JSONObject().put("event", "bridgeRefresh").put("data", JSONObject().put("requestId", requestId).put("userId", binding.userId).put("deviceCode", binding.deviceCode).put("platform", binding.platform)).toString())
            // After 30 seconds the callback fails with a timeout, but only if it is still pending;
            // an answered or cancelled request makes remove return null, so nothing happens.
            main.postDelayed({ renewals.remove(requestId)?.complete(null, PelroNixError("session_refresh_timeout", "登录续签超时")) }, 30_000)
        }
        // getString throws when any of the three keys is missing, so create fails before an SDK is
        // built.
        val urls = listOf("apiBaseUrl", "websocketUrl", "storageNamespace").map(config::getString)
        val sdk = PelroNixSdk(context, provider)
        val subscription = sdk.subscribe { receive(JSONObject().put("event", it.name).put("data", JSONTokener(it.json).nextValue()).toString()) }
        // The entry is stored and the subscription opened before initialize, so events raised
        // during initialization reach receive.
        entries[id] = Entry(sdk, renewals, subscription)
        // Only the four listed keys are kept, and only when their values are strings.
        val metadata = config.optJSONObject("clientMetadata")
            ?.let { item -> listOf("runtime", "framework", "os", "hostId").mapNotNull { key -> (item.opt(key) as? String)?.let { key to it } }.toMap() }
            .orEmpty()
        sdk.initialize(PelroNixConfig(urls[0], urls[1], urls[2], clientMetadata = metadata)) { _, error ->
            receive(JSONObject().put("event", "bridgeReady").put("data", JSONObject().put("ok", error == null).put("code", error?.code)).toString())
        }
        id
    }

    @JvmStatic fun client(id: String): PelroNixSdk? = onMain { entries[id]?.sdk }

    @JvmStatic fun invoke(id: String, method: String, paramsJson: String, completion: (String) -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { invoke(id, method, paramsJson, completion) }; return }
        val callback = PelroNixCallback<String> { json, error ->
            completion(JSONObject()
                .put("ok", error == null)
                .put("data", json?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() ?: JSONObject.NULL } ?: JSONObject.NULL)
                .put("error", error?.let { JSONObject().put("code", it.code).put("message", it.message).put("recoverable", it.recoverable).put("serverMessage", it.serverMessage ?: JSONObject.NULL) } ?: JSONObject.NULL).toString())
        }
        // An unknown or destroyed id gets the disposed error instead of an exception.
        val entry = entries[id] ?: return callback.complete(null, PelroNixError("disposed", "SDK 已销毁"))
        // Bad JSON, missing fields, a non-android session and an unlisted method all throw here
        // and become invalid_argument.
        try {
            val params = JSONObject(paramsJson)
            // disconnect first fails every pending renewal with session_changed so those callers
            // are not left waiting.
            when (method) {
                "connect" -> entry.sdk.connect(session(params.getJSONObject("session")), callback)
                "disconnect" -> { entry.renewals.values.toList().forEach { it.complete(null, PelroNixError("session_changed", "登录已切换")) }; entry.renewals.clear(); entry.sdk.disconnect(callback) }
                "bridge.sessionResult" -> {
                    // An unknown requestId is ignored; a non-blank errorCode is sent as the error
                    // next to any session given, and the host call itself gets null data.
                    entry.renewals.remove(params.getString("requestId"))?.complete(params.optJSONObject("session")?.let(::session), params.optString("errorCode").takeIf(String::isNotBlank)?.let { PelroNixError(it, "登录续签失败") })
                    callback.complete(null, null)
                }
                else -> if (publicMethod(method)) entry.sdk.request(method, params, callback) else require(false)
            }
        } catch (e: Exception) { callback.complete(null, PelroNixError("invalid_argument", "SDK 参数不合法")) }
    }

    @JvmStatic fun destroy(id: String, completion: () -> Unit) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { destroy(id, completion) }; return }
        // An unknown id completes at once; otherwise pending renewals fail as disposed before the
        // subscription and SDK close, and completion waits for close.
        val entry = entries.remove(id) ?: return completion()
        entry.renewals.values.toList().forEach { it.complete(null, PelroNixError("disposed", "SDK 已销毁")) }
        entry.renewals.clear()
        entry.subscription.close()
        entry.sdk.close { _, _ -> completion() }
    }

    /**
     * Off the main thread the action runs as a FutureTask posted to the main looper, and get
     * blocks the caller until it finishes.
     */
    private fun <T> onMain(action: () -> T): T { return if (Looper.myLooper() == Looper.getMainLooper()) action() else FutureTask { action() }.also(main::post).get() }
    private fun session(value: JSONObject): PelroNixSession {
        // Only android sessions pass; a null expiresAt becomes null, and a missing nickname or
        // avatar falls back to optString's default.
        require(value.getString("platform") == "android")
        return PelroNixSession(value.getString("userId"), value.getString("accessToken"), value.getString("deviceCode"), value.takeUnless { it.isNull("expiresAt") }?.getLong("expiresAt"), value.optString("nickname"), value.optString("avatar"))
    }
    /**
     * Namespaced methods need exactly one dot: messages.send passes, but messages.send.now and
     * notes.send do not.
     */
    private fun publicMethod(method: String): Boolean = method in setOf("getCapabilities", "getConnectionState", "getSessionSnapshot", "currentSession", "refreshSession", "synchronize", "sendMessage", "sendSignal", "setActiveConversation") || (method.substringBefore(".") in setOf("contacts", "groups", "groupApplications", "groupLifecycles", "conversations", "messages", "pinnedMessages", "attachments", "extensions") && method.count { it == '.' } == 1)
    private data class Entry(val sdk: PelroNixSdk, val renewals: MutableMap<String, PelroNixCallback<PelroNixSession>>, val subscription: Closeable)
}
