/*
 * Stand-in for the call server behind the call core: the call records of this process (who takes
 * part, with what status, at which version) and its capability endpoint, which the core reaches
 * through the IM SDK's extension request (POST app/live/call/capability on the stand-in HTTP
 * server) and which grants a participant who has joined a LiveKit token for the call's room.
 */
package com.pelronix.stubs.call

import com.pelronix.stubs.livekit.LiveKitServer
import com.pelronix.stubs.server.StubHttpServer
import java.util.UUID
import java.util.concurrent.Callable
import org.json.JSONArray
import org.json.JSONObject

internal class CallRecord(
    val callId: String,
    var scope: String,
    val mediaType: String,
    val groupId: String,
    val groupName: String,
    val initiatorUserId: String,
) {
    val roomName = "call-$callId"
    var version = 0L
    var audioOnly = false
    var connectedAt = 0L
    var endedAt = 0L
    var reason = ""
    var recorded = false
    /** userId -> {userId, displayName, avatar, status, inviteExpiresAt, inviterUserId}. */
    val participants = LinkedHashMap<String, JSONObject>()

    val ended get() = endedAt > 0

    fun status(userId: String): String = participants[userId]?.optString("status").orEmpty()

    /** Those still in the call or still invited. */
    fun present() = participants.keys.filter { status(it) in setOf("joined", "inviting") }

    fun set(userId: String, status: String) {
        participants[userId]?.put("status", status)
        version++
    }

    /** Ends the call once fewer than two are left in it; a call that was answered ends as hangup. */
    fun endIfAlone(reason: String) {
        if (ended || present().size >= 2) return
        endedAt = System.currentTimeMillis()
        this.reason = if (connectedAt > 0 && reason in setOf("hangup", "left", "room_ended", "canceled")) "hangup" else reason
    }

    /** The call as a signal carries it (and as the push and the incoming notification read it). */
    fun content(target: String, actor: String, reason: String): JSONObject = JSONObject()
        .put("callId", callId).put("occurredAt", System.currentTimeMillis()).put("targetUserId", target)
        .put("version", version).put("eventId", UUID.randomUUID().toString()).put("actorUserId", actor)
        .put("scope", scope).put("reason", if (ended) this.reason else reason).put("mediaType", mediaType)
        .put("audioOnly", audioOnly).put("groupId", groupId).put("groupName", groupName)
        .put("initiatorUserId", initiatorUserId).put("connectedAt", connectedAt).put("endedAt", endedAt)
        .put("participants", JSONArray(participants.values.map { JSONObject(it.toString()) }))
}

internal object CallServer {
    /** How long a granted media token lasts. */
    const val TOKEN_TTL_MS = 600_000L
    val calls = HashMap<String, CallRecord>()
    private var started = false

    @Synchronized fun start() {
        if (started) return
        started = true
        StubHttpServer.route("/app/live/call/") { request ->
            val body = runCatching { JSONObject(String(request.body)) }.getOrDefault(JSONObject())
            val reply = if (request.path == "capability") CallCore.thread.submit(Callable { capability(body) }).get()
            else JSONObject().put("code", 404).put("msg", "not found")
            StubHttpServer.Response(if (reply.optInt("code") == 0) 200 else reply.optInt("code"), reply.toString().toByteArray())
        }
    }

    /** Grants a token to a participant who has joined a call that has not ended. */
    private fun capability(body: JSONObject): JSONObject {
        val record = calls[body.optString("callId")] ?: return JSONObject().put("code", 404).put("msg", "call not found")
        val userId = body.optString("userId")
        if (record.ended || record.status(userId) != "joined") return JSONObject().put("code", 403).put("msg", "not in the call")
        val expiresAt = System.currentTimeMillis() + TOKEN_TTL_MS
        val name = record.participants[userId]?.optString("displayName").orEmpty().ifEmpty { userId }
        return JSONObject().put("code", 0).put("data", JSONObject()
            .put("callId", record.callId).put("roomName", record.roomName).put("scope", record.scope)
            .put("mediaType", record.mediaType).put("groupId", record.groupId).put("originatorUserId", record.initiatorUserId)
            .put("inviteeUserIds", JSONArray(record.participants.keys.filter { it != record.initiatorUserId }))
            .put("version", record.version).put("expiresAt", expiresAt)
            .put("token", LiveKitServer.token(userId, name, record.roomName, TOKEN_TTL_MS)))
    }
}
