/*
 * Stand-in for the IM core libpelronix_jni: one SDK instance's side of the in-memory core (its
 * session, connection state and environment), answering the requests that ImCore hands it.
 */
package com.pelronix.stubs.im

import org.json.JSONObject

internal class ImClient(val handle: Long, private val send: (ByteArray) -> Unit) {
    private var config: JSONObject? = null
    private var session: JSONObject? = null
    private var connectionState = "disconnected"
    private var destroyed = false

    fun handle(requestId: String, method: String, params: JSONObject) {
        if (destroyed) return
        try {
            val data = answer(method, params)
            if (method != "setEnvironment") reply(requestId, data)
        } catch (failure: ImFailure) {
            send(JSONObject().put("event", "error").put("requestId", requestId)
                .put("error", JSONObject().put("code", failure.code).put("message", failure.message).put("recoverable", false)))
        }
    }

    private fun answer(method: String, params: JSONObject): Any? = when (method) {
        "initialize" -> { config = params; JSONObject().put("initialized", true) }
        "setEnvironment" -> null
        "connect" -> connect(params)
        "disconnect" -> { session = null; state("disconnected"); JSONObject() }
        "currentSession", "getSessionSnapshot" -> snapshot() ?: JSONObject.NULL
        "getConnectionState" -> JSONObject().put("state", connectionState).put("syncState", if (session != null) "idle" else "stopped")
        "getCapabilities" -> JSONObject().put("methods", org.json.JSONArray(listOf("initialize", "connect", "disconnect", "currentSession", "synchronize")))
        "synchronize" -> { requireSession(); emit("syncState", JSONObject().put("state", "idle")); JSONObject() }
        else -> throw ImFailure("unsupported_method", "不支持的方法: $method")
    }

    private fun connect(params: JSONObject): Any {
        if (config == null) throw ImFailure("not_initialized", "SDK 未初始化")
        val given = params.optJSONObject("session") ?: throw ImFailure("invalid_argument", "缺少会话")
        if (given.optString("userId").isBlank() || given.optString("accessToken").isBlank()) throw ImFailure("invalid_session", "会话无效")
        session = given
        state("connecting")
        state("connected")
        return snapshot()!!
    }

    /** The session without its token: the SDK hands this to its observers as it is. */
    private fun snapshot(): JSONObject? = session?.let { value ->
        JSONObject().put("userId", value.optString("userId")).put("deviceCode", value.optString("deviceCode"))
            .put("platform", value.optString("platform", "android")).put("expiresAt", value.opt("expiresAt") ?: JSONObject.NULL)
            .put("nickname", value.opt("nickname") ?: JSONObject.NULL).put("avatar", value.opt("avatar") ?: JSONObject.NULL)
    }

    private fun requireSession(): JSONObject = session ?: throw ImFailure("session_unavailable", "未登录")

    private fun state(value: String) {
        connectionState = value
        emit("connectionState", JSONObject().put("state", value))
    }

    fun emit(event: String, data: Any) = send(JSONObject().put("event", event).put("data", data).toString().toByteArray())

    private fun reply(requestId: String, data: Any?) =
        send(JSONObject().put("event", "result").put("requestId", requestId).put("data", data ?: JSONObject.NULL).toString().toByteArray())

    private fun send(envelope: JSONObject) = send(envelope.toString().toByteArray())

    fun destroy() { destroyed = true; session = null }
}

internal class ImFailure(val code: String, message: String) : Exception(message)
