/*
 * Stand-in for a LiveKit server (none can be had here): the rooms of one process, keyed by server
 * URL and room name, and the access tokens that admit a participant. A token is a JWT signed with
 * HS256 under a secret of this process, naming the identity, display name and room; the client
 * stand-in (io.livekit.android.room.Room) verifies it on connect and joins the room here, so that
 * two participants of one room see each other join, publish, mute and leave. No media flows.
 */
package com.pelronix.stubs.livekit

import io.livekit.android.room.Room
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object LiveKitServer {
    /** What a verified token grants. */
    class Grant(val identity: String, val name: String, val room: String, val expiresAt: Long)

    private class Hosted(val sid: String) {
        val members = LinkedHashMap<String, Room>()
        var emptySince = 0L
    }

    /** A room that stays empty this long is closed, as a server's empty timeout does. */
    private const val EMPTY_TIMEOUT_MS = 300_000L
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    private val rooms = HashMap<String, Hosted>()

    /** Mints a token for [identity] to join [room] until now + [ttlMs]. */
    fun token(identity: String, name: String, room: String, ttlMs: Long): String {
        val header = encode(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray())
        val claims = JSONObject().put("sub", identity).put("name", name)
            .put("exp", (System.currentTimeMillis() + ttlMs) / 1000)
            .put("video", JSONObject().put("room", room).put("roomJoin", true))
        val body = encode(claims.toString().toByteArray())
        return "$header.$body.${encode(sign("$header.$body"))}"
    }

    /** The grant of a token that this server signed and that has not expired, else null. */
    internal fun verify(token: String): Grant? {
        val parts = token.split('.')
        if (parts.size != 3 || !encode(sign("${parts[0]}.${parts[1]}")).equals(parts[2])) return null
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: return null
        val grant = Grant(claims.optString("sub"), claims.optString("name"), claims.optJSONObject("video")?.optString("room").orEmpty(), claims.optLong("exp") * 1000)
        return grant.takeIf { it.identity.isNotEmpty() && it.room.isNotEmpty() && it.expiresAt > System.currentTimeMillis() }
    }

    /**
     * Joins [room] as the grant's identity and returns the room sid with the members already in.
     * An identity already present is replaced (its client is told DUPLICATE_IDENTITY).
     */
    @Synchronized internal fun join(url: String, grant: Grant, room: Room): Pair<String, List<Room>> {
        val now = System.currentTimeMillis()
        rooms.entries.removeAll { it.value.members.isEmpty() && now - it.value.emptySince > EMPTY_TIMEOUT_MS }
        val hosted = rooms.getOrPut("$url|${grant.room}") { Hosted("RM_" + UUID.randomUUID().toString().replace("-", "").take(12)) }
        hosted.members.remove(grant.identity)?.kicked()
        val others = hosted.members.values.toList()
        hosted.members[grant.identity] = room
        return hosted.sid to others
    }

    @Synchronized internal fun leave(room: Room) {
        rooms.values.forEach { hosted ->
            if (hosted.members.values.remove(room) && hosted.members.isEmpty()) hosted.emptySince = System.currentTimeMillis()
        }
    }

    /** The other members of the room that [room] is in. */
    @Synchronized internal fun peers(room: Room): List<Room> =
        rooms.values.firstOrNull { room in it.members.values }?.members?.values?.filter { it !== room }.orEmpty()

    private fun sign(value: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(value.toByteArray())

    private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
