/*
 * Stand-in for the demo's business sign-in server (accounts, SMS codes, business sessions, the IM
 * sessions they issue, and the account pages' calls), served by StubHttpServer under /java/ and
 * /go/, the two back ends the demo can choose (both answer alike). No SMS is sent: a code asked for
 * lands in inbox, the phone's stand-in. The first sign-in of a phone opens its account with a
 * numeric user id. Replies are {code, msg, data}; a failure carries its HTTP status as code and a
 * machine code in `error` (authentication_required when the bearer token is unknown or expired).
 */
package com.pelronix.stubs.server

import com.pelronix.stubs.im.ImCore
import com.pelronix.stubs.im.ImStore
import com.pelronix.stubs.server.StubHttpServer.Request
import com.pelronix.stubs.server.StubHttpServer.Response
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object BusinessRoutes {
    private class Account(val userId: String, var phone: String, var password: String = "")
    private class Challenge(val phone: String, val purpose: String, val code: String, val expiresAt: Long, var used: Boolean = false)
    private class Session(val userId: String, val deviceCode: String, val expiresAt: Long)
    private class Failure(val status: Int, val error: String, message: String) : Exception(message)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val ids = AtomicLong(System.currentTimeMillis() % 1_000_000 * 1000)
    private val random = SecureRandom()
    private val registered = AtomicBoolean(false)

    /** The last code sent to each phone. */
    val inbox = ConcurrentHashMap<String, String>()
    /** Feedback as submitted, each with its user id. */
    val feedback = CopyOnWriteArrayList<JSONObject>()

    /** How long a business session and an IM session last. */
    var sessionMillis = 7L * 24 * 3600_000
    var imSessionMillis = 2L * 3600_000

    fun start() {
        if (!registered.compareAndSet(false, true)) return
        listOf("/java/", "/go/").forEach { StubHttpServer.route(it, ::serve) }
    }

    private fun serve(request: Request): Response = try {
        val body = runCatching { JSONObject(String(request.body, Charsets.UTF_8)) }.getOrDefault(JSONObject())
        val data = when (request.path) {
            "resource/sms/code" -> code(body)
            "auth/login" -> login(body)
            "auth/im-session" -> imSession(signedIn(request), body)
            "auth/logout" -> { sessions.remove(token(request)); JSONObject() }
            "auth/device/logout" -> logout(signedIn(request), body.optJSONArray("deviceCodes")?.let { codes -> List(codes.length(), codes::getString) }.orEmpty())
            "auth/password" -> change(signedIn(request), body, "password_change") { it.password = body.optString("password") }
            "auth/phone" -> change(signedIn(request), body, "tel_change") { it.phone = body.optString("phonenumber") }
            "auth/deactivate" -> signedIn(request).let { user -> accounts.values.removeIf { it.userId == user.userId }; sessions.values.removeIf { it.userId == user.userId }; JSONObject() }
            "app/feedback/add" -> JSONObject().also { feedback += JSONObject(body.toString()).put("userId", signedIn(request).userId) }
            else -> throw Failure(404, "not_found", "接口不存在")
        }
        reply(200, 200, "操作成功", null, data)
    } catch (failure: Failure) {
        reply(failure.status, failure.status, failure.message.orEmpty(), failure.error, JSONObject.NULL)
    }

    private fun reply(status: Int, code: Int, msg: String, error: String?, data: Any) =
        Response(status, JSONObject().put("code", code).put("msg", msg).put("error", error).put("data", data).toString().toByteArray())

    private fun token(request: Request) = request.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()

    private fun signedIn(request: Request): Session = sessions[token(request)]?.takeIf { it.expiresAt > System.currentTimeMillis() }
        ?: throw Failure(401, "authentication_required", "登录已过期，请重新登录")

    /** POST resource/sms/code {phonenumber, purpose}: a six-digit code for that phone and purpose, valid five minutes. */
    private fun code(body: JSONObject): JSONObject {
        val phone = body.optString("phonenumber")
        if (!phone.matches(Regex("1[0-9]{10}"))) throw Failure(400, "phone_invalid", "手机号格式不正确")
        val code = (random.nextInt(900_000) + 100_000).toString()
        val id = UUID.randomUUID().toString()
        challenges[id] = Challenge(phone, body.optString("purpose").ifBlank { "login" }, code, System.currentTimeMillis() + 300_000)
        inbox[phone] = code
        return JSONObject().put("challengeId", id)
    }

    /** The challenge a code answers; each is good for one use. */
    private fun verify(body: JSONObject, purpose: String, phone: String): Challenge {
        val challenge = challenges[body.optString("challengeId")]
        if (challenge == null || challenge.used || challenge.purpose != purpose || challenge.phone != phone ||
            challenge.expiresAt < System.currentTimeMillis() || challenge.code != body.optString("smsCode")
        ) throw Failure(400, "sms_code_invalid", "验证码错误或已过期")
        challenge.used = true
        return challenge
    }

    /** POST auth/login {grantType:"sms", challengeId, phonenumber, smsCode, deviceCode}: a business session. */
    private fun login(body: JSONObject): JSONObject {
        val phone = body.optString("phonenumber")
        verify(body, "login", phone)
        val deviceCode = body.optString("deviceCode").ifBlank { throw Failure(400, "device_required", "缺少设备码") }
        val account = accounts.values.firstOrNull { it.phone == phone } ?: Account(ids.incrementAndGet().toString(), phone).also { accounts[it.userId] = it }
        val token = UUID.randomUUID().toString()
        val session = Session(account.userId, deviceCode, System.currentTimeMillis() + sessionMillis)
        sessions[token] = session
        return JSONObject().put("access_token", token).put("userId", account.userId).put("expires_at", session.expiresAt)
            .put("username", name(account.userId, phone)).put("phonenumber", phone).put("avatar", "")
    }

    /** POST auth/im-session {deviceCode, deviceType}: an IM session bound to the business session's user and device. */
    private fun imSession(session: Session, body: JSONObject): JSONObject {
        if (body.optString("deviceCode") != session.deviceCode) throw Failure(403, "invalid_session_binding", "设备不匹配")
        return JSONObject().put("userId", session.userId).put("device_code", session.deviceCode).put("device_type", body.optString("deviceType"))
            .put("expires_at", System.currentTimeMillis() + imSessionMillis).put("access_token", UUID.randomUUID().toString())
            .put("username", accounts[session.userId]?.phone?.let { name(session.userId, it) } ?: session.userId)
    }

    /** The name the user saved in the IM profile (one back end), else "用户" and the phone's last four digits. */
    private fun name(userId: String, phone: String): String =
        ImCore.thread.submit<String?> { ImStore.users[userId]?.profile?.optString("nickname")?.takeIf { it != userId } }.get() ?: ("用户" + phone.takeLast(4))

    /**
     * POST auth/device/logout {deviceCodes} (bearer): signs the user out on those devices. Their business sessions end, the IM
     * core drops them from the user's login devices (devices.list), and each one still connected is made to renew its IM
     * session, which its business session no longer allows, so the core ends it (authentication required).
     */
    private fun logout(session: Session, codes: List<String>): JSONObject {
        sessions.values.removeIf { it.userId == session.userId && it.deviceCode in codes }
        ImCore.thread.submit {
            ImStore.user(session.userId).devices.keys.removeAll(codes.toSet())
            ImCore.online(session.userId).filter { it.deviceCode in codes }.forEach { it.handle("", "refreshSession", JSONObject()) }
        }.get()
        return JSONObject()
    }

    /** The account pages' changes: a code sent to the phone (the new one for tel_change) for that purpose, then the change. */
    private fun change(session: Session, body: JSONObject, purpose: String, apply: (Account) -> Unit): JSONObject {
        val account = accounts[session.userId] ?: throw Failure(401, "authentication_required", "账号不存在")
        verify(body, purpose, if (purpose == "tel_change") body.optString("phonenumber") else account.phone)
        apply(account)
        return JSONObject()
    }
}
