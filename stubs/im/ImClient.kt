/*
 * Stand-in for the IM core libpelronix_jni: one SDK instance's side of the in-memory core (its
 * session, connection state, environment and the adapter effects it raised), answering the
 * requests that ImCore hands it. Everything shared between instances lives in ImStore.
 */
package com.pelronix.stubs.im

import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class ImClient(val handle: Long, private val send: (ByteArray) -> Unit) {
    private var config: JSONObject? = null
    private var session: JSONObject? = null
    private var connectionState = "disconnected"
    private var destroyed = false
    /** Bumped on every session change, so answers to effects of an older session are dropped. */
    private var epoch = 0
    /** Effects waiting for their adapter answer, by effectId. */
    private val effects = HashMap<String, Effect>()
    /** refreshSession requests merged into the one renewal in flight. */
    private val refreshes = mutableListOf<String>()
    private var renewal: ScheduledFuture<*>? = null
    var activeConversation: String? = null

    private class Effect(val requestId: String, val clientTag: String?, val done: (status: Int, body: String, errorCode: String) -> Any?)

    /** The signed-in user while connected; null otherwise. */
    val userId: String? get() = session?.optString("userId")?.takeIf { connectionState == "connected" }
    val deviceCode: String? get() = session?.optString("deviceCode")

    fun handle(requestId: String, method: String, params: JSONObject) {
        if (destroyed) return
        try {
            val data = answer(requestId, method, params)
            if (data !== NONE) reply(requestId, data)
        } catch (failure: ImFailure) {
            fail(requestId, failure)
        } catch (failure: Exception) {
            fail(requestId, ImFailure("invalid_argument", failure.message ?: "参数不合法"))
        }
    }

    private fun answer(requestId: String, method: String, params: JSONObject): Any? = when (method) {
        "initialize" -> { config = params; JSONObject().put("initialized", true) }
        "setEnvironment" -> NONE
        "connect" -> connect(params)
        "disconnect" -> { end("disconnected"); JSONObject() }
        "currentSession", "getSessionSnapshot" -> snapshot() ?: JSONObject.NULL
        "getConnectionState" -> JSONObject().put("state", connectionState).put("syncState", if (userId != null) "idle" else "stopped")
        "getCapabilities" -> JSONObject().put("methods", JSONArray(ImStore.methods))
        "synchronize" -> { val user = requireUser(); emit("syncState", JSONObject().put("state", "running"))
            emit("conversationsChanged", ImStore.conversations(ImStore.user(user))); emit("syncState", JSONObject().put("state", "idle")); JSONObject() }
        "loadConversations" -> ImStore.conversations(ImStore.user(requireUser()))
        "refreshSession" -> { requireUser(); refreshes += requestId; if (refreshes.size == 1) renew(); NONE }
        "setActiveConversation" -> { requireUser(); activeConversation = params.optString("conversationId").ifEmpty { null }
            JSONObject().put("conversationId", activeConversation ?: JSONObject.NULL) }
        "adapter.sessionResult", "adapter.httpResult", "adapter.uploadProgress" -> { adapter(method, params); NONE }
        "adapter.socketOpened", "adapter.socketMessage", "adapter.socketClosed" -> NONE
        "extensions.requestJson" -> { extension(requestId, params); NONE }
        "attachments.upload" -> { upload(requestId, params); NONE }
        "attachments.refreshAccess" -> ImStore.refreshAccess(ImStore.user(requireUser()), params, apiUrl(""))
        else -> ImStore.handle(this, ImStore.user(requireUser()), method, params)
    }

    private fun connect(params: JSONObject): Any {
        if (config == null) throw ImFailure("not_initialized", "SDK 未初始化")
        val given = params.optJSONObject("session") ?: throw ImFailure("invalid_argument", "缺少会话")
        if (given.optString("userId").isBlank() || given.optString("accessToken").isBlank()) throw ImFailure("invalid_session", "会话无效")
        if (session != null) end("disconnected")
        session = given
        epoch++
        state("connecting")
        state("connected")
        ImStore.signedIn(given)
        scheduleRenewal()
        return snapshot()!!
    }

    /** Ends the session: effects in flight are cancelled and their requests fail. */
    private fun end(state: String) {
        renewal?.cancel(false)
        if (effects.isNotEmpty()) effect("cancel", JSONObject())
        effects.values.filter { it.requestId.isNotEmpty() }.forEach { fail(it.requestId, ImFailure("operation_cancelled", "会话已结束")) }
        effects.clear()
        refreshes.forEach { fail(it, ImFailure(if (state == "authenticationRequired") "authentication_required" else "operation_cancelled", "会话已结束")) }
        refreshes.clear()
        session = null
        activeConversation = null
        epoch++
        state(state)
    }

    /** The session without its token: the SDK hands this to its observers as it is. */
    private fun snapshot(): JSONObject? = session?.let { value ->
        JSONObject().put("userId", value.optString("userId")).put("deviceCode", value.optString("deviceCode"))
            .put("platform", value.optString("platform", "android")).put("expiresAt", value.opt("expiresAt") ?: JSONObject.NULL)
            .put("nickname", value.opt("nickname") ?: JSONObject.NULL).put("avatar", value.opt("avatar") ?: JSONObject.NULL)
    }

    private fun requireUser(): String = userId ?: throw ImFailure("session_unavailable", "未登录")

    /** A session that expires is renewed a minute before it does (at once when that is past). */
    private fun scheduleRenewal() {
        renewal?.cancel(false)
        val expiresAt = session?.takeUnless { it.isNull("expiresAt") }?.optLong("expiresAt") ?: return
        val current = epoch
        renewal = ImCore.thread.schedule({ if (epoch == current && refreshes.isEmpty()) { refreshes += ""; renew() } },
            (expiresAt - System.currentTimeMillis() - 60_000).coerceAtLeast(0), TimeUnit.MILLISECONDS)
    }

    /** Raises the session.refresh effect; PelroNixSessionProvider.renew answers it. */
    private fun renew() {
        val current = session ?: return
        effects[UUID.randomUUID().toString().also { id ->
            effect("session.refresh", JSONObject().put("effectId", id).put("userId", current.optString("userId"))
                .put("deviceCode", current.optString("deviceCode")).put("platform", current.optString("platform", "android")))
        }] = Effect("", null) { _, _, _ -> null }
    }

    private fun renewed(result: JSONObject) {
        val given = result.optJSONObject("session")
        val current = session ?: return
        val waiting = refreshes.filter(String::isNotEmpty).also { refreshes.clear() }
        if (given == null || given.optString("userId") != current.optString("userId") || given.optString("deviceCode") != current.optString("deviceCode")) {
            val failure = ImFailure(result.optString("errorCode").ifEmpty { "authentication_required" }, "登录已失效")
            waiting.forEach { fail(it, failure) }
            end("authenticationRequired")
            return
        }
        session = given
        scheduleRenewal()
        waiting.forEach { reply(it, snapshot()) }
    }

    /** The SDK's answers to the effects; answers of another epoch or unknown effects are dropped. */
    private fun adapter(method: String, params: JSONObject) {
        if (params.optString("epoch") != epoch.toString()) return
        val id = params.optString("effectId")
        if (method == "adapter.uploadProgress") {
            val tag = effects[id]?.clientTag ?: return
            emit("uploadProgress", JSONObject().put("clientTag", tag).put("sent", params.optLong("sent")).put("total", params.optLong("total")))
            return
        }
        val effect = effects.remove(id) ?: return
        if (method == "adapter.sessionResult") { renewed(params); return }
        try {
            reply(effect.requestId, effect.done(params.optInt("status"), params.optString("body"), params.optString("errorCode")))
        } catch (failure: ImFailure) {
            fail(effect.requestId, failure)
        }
    }

    /** Sends an http effect to the IM API (NativeClient performs it) and keeps what to do with its answer. */
    private fun http(requestId: String, method: String, path: String, body: String?, file: JSONObject?, clientTag: String?, done: (Int, String, String) -> Any?) {
        val user = requireUser()
        val id = UUID.randomUUID().toString()
        effects[id] = Effect(requestId, clientTag, done)
        effect("http", JSONObject().put("effectId", id).put("url", apiUrl(path)).put("method", method)
            .put("headers", JSONObject().put("Authorization", "Bearer " + session!!.optString("accessToken")).put("uid", user)
                .put("deviceCode", session!!.optString("deviceCode")))
            .put("body", body ?: JSONObject.NULL).put("file", file).put("timeoutMs", 30_000))
    }

    private fun apiUrl(path: String) = (config?.optString("apiBaseUrl") ?: "").trimEnd('/') + "/" + path.trimStart('/')

    /** extensions.requestJson: the IM API's JSON endpoints; the response body is the reply, an HTTP error status fails as http_<status>. */
    private fun extension(requestId: String, params: JSONObject) {
        val query = params.optJSONObject("query")?.let { q -> q.keys().asSequence().joinToString("&") { key ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(q.get(key).toString(), "UTF-8") } }
        val path = params.getString("path") + (query?.takeIf(String::isNotEmpty)?.let { "?$it" } ?: "")
        http(requestId, params.optString("method", "GET").uppercase(), path, params.optJSONObject("body")?.toString(), null, null, ::response)
    }

    private fun response(status: Int, body: String, errorCode: String): Any {
        if (status == 0) throw ImFailure(errorCode.ifEmpty { "network_unavailable" }, "网络不可用")
        val value = runCatching { JSONTokener(body).nextValue() }.getOrNull()
        if (status !in 200..299) throw ImFailure("http_$status", "请求失败", (value as? JSONObject)?.optString("msg")?.takeIf(String::isNotBlank))
        return value ?: JSONObject()
    }

    /** attachments.upload: the file goes out as a multipart http effect; progress is told by clientTag. */
    private fun upload(requestId: String, params: JSONObject) {
        val path = params.getString("filePath")
        val name = params.optString("fileName").ifEmpty { path.substringAfterLast('/') }
        val mime = params.optString("mimeType").ifEmpty { "application/octet-stream" }
        http(requestId, "POST", "files/upload", null, JSONObject().put("path", path).put("name", name).put("mimeType", mime),
            params.optString("clientTag").ifEmpty { null }) { status, body, errorCode ->
            val data = (response(status, body, errorCode) as JSONObject).getJSONObject("data")
            ImStore.attachments[data.getString("attachmentId")] = data
            JSONObject(data.toString()).put("originalName", name).put("service", "stub")
        }
    }

    private fun effect(kind: String, fields: JSONObject) =
        send(fields.put("event", "adapterEffect").put("kind", kind).put("epoch", epoch.toString()))

    private fun state(value: String) {
        connectionState = value
        emit("connectionState", JSONObject().put("state", value))
    }

    fun emit(event: String, data: Any) = send(JSONObject().put("event", event).put("data", data))

    private fun reply(requestId: String, data: Any?) =
        send(JSONObject().put("event", "result").put("requestId", requestId).put("data", data ?: JSONObject.NULL))

    private fun fail(requestId: String, failure: ImFailure) =
        send(JSONObject().put("event", "error").put("requestId", requestId).put("error", JSONObject().put("code", failure.code)
            .put("message", failure.message).put("recoverable", false).put("serverMessage", failure.serverMessage ?: JSONObject.NULL)))

    private fun send(envelope: JSONObject) = send(envelope.toString().toByteArray())

    fun destroy() { destroyed = true; renewal?.cancel(false); session = null; connectionState = "disconnected" }

    private companion object { val NONE = Any() }
}

internal class ImFailure(val code: String, message: String, val serverMessage: String? = null) : Exception(message)
