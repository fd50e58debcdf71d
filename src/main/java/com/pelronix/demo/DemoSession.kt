package com.pelronix.demo

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelronix.call.PelroNixCallConfig
import com.pelronix.call.PelroNixCallNativeBridge
import com.pelronix.call.PelroNixCallSdk
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConfig
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixSession
import com.pelronix.sdk.PelroNixSessionBinding
import com.pelronix.stubs.server.StubHttpServer
import java.io.IOException
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's signed-in state: the back end chosen through DemoApplication.selectBackend, the business
 * sign-in server, the encrypted account store, the IM SDK (its session renewed through the business
 * server), the call kit and the demo's domain providers. Every server is reached through the setting
 * `pelronix.demo.server` (a system property; this machine's stand-in HTTP server when unset): the
 * business calls of back end B go to `<server>/B/...` through DemoRewritingBusinessTransport.
 */
class DemoSession(context: Context) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("demo_preferences", Context.MODE_PRIVATE)
    val backend: String = preferences.getString("backend", null) ?: "java"
    private val server = (System.getProperty("pelronix.demo.server") ?: StubHttpServer.baseUrl).trimEnd('/') + "/"
    internal val businessUrl = "$server$backend/"
    internal val deviceCode: String = preferences.getString("deviceCode", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceCode", it).apply() }
    internal val platform = "android"
    private val transport: DemoBusinessTransport = DemoRewritingBusinessTransport(URL(server))
    internal val store = DemoCredentialStore(app)
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor { Thread(it, "demo-business").apply { isDaemon = true } }
    private var initialized = false
    private var challengeId = ""

    /** The signed-in (or restoring) account; null on the sign-in page. */
    internal var account: DemoStoredBusinessAccount? = null
        private set
    val userId: String? get() = account?.session?.userId

    val sdk: PelroNixSdk = PelroNixSdk(app, { binding, callback -> renew(binding, callback) }) { event ->
        val current = account
        if (event.name == "conversationsChanged" && current != null && initialized) {
            demoConversationSnapshot(event.json)?.let { snapshot ->
                store.updateConversations(businessUrl, deviceCode, platform, current.session.userId, current.session.accessToken, snapshot, sdk.mediaCacheNamespace)
            }
        }
    }
    val calls = PelroNixCallSdk(app, sdk, PelroNixCallConfig(server.replaceFirst("http", "ws") + "livekit", systemAdapter = PelroNixCallNativeBridge(app)))
    val favorites: DemoDomainProvider = DemoFavoritesProvider(sdk)
    val reports: DemoDomainProvider = DemoReportsProvider(sdk)

    /**
     * Reports LOCAL_READY first when the stored account has an IM session and a cached conversation
     * list (the host shows it offline), then how going online ended.
     */
    fun restore(outcome: (DemoRestoreOutcome) -> Unit) {
        val stored = store.read(businessUrl, deviceCode, platform) ?: return outcome(DemoRestoreOutcome.AUTHENTICATION_REQUIRED)
        account = stored
        // An account already online in this process is not connected again: that would replace its session and end its calls.
        sdk.getSessionSnapshot { current, _ ->
            if (runCatching { JSONObject(current!!).getString("userId") }.getOrNull() == stored.session.userId) return@getSessionSnapshot outcome(DemoRestoreOutcome.READY)
            if (stored.imSession != null && stored.conversationSnapshot != null) outcome(DemoRestoreOutcome.LOCAL_READY)
            online(stored) { failure ->
                outcome(when (failure?.kind) {
                    null -> DemoRestoreOutcome.READY
                    DemoBusinessFailureKind.AUTHENTICATION_REQUIRED -> DemoRestoreOutcome.AUTHENTICATION_REQUIRED
                    DemoBusinessFailureKind.RETRYABLE -> DemoRestoreOutcome.RETRYABLE_FAILURE
                })
            }
        }
    }

    /** Asks the business server to send a code to phone for purpose ("login", "tel_change", "password_change"). */
    internal fun requestCode(phone: String, purpose: String, done: (DemoBusinessFailure?) -> Unit) = background(done) {
        val body = JSONObject().put("areaCode", "86").put("phonenumber", phone).put("purpose", purpose).put("deviceCode", deviceCode)
        challengeId = post("resource/sms/code", body).getString("challengeId")
    }

    /** Signs in with phone and SMS code: business session, IM session, stored account, then online. */
    internal fun signIn(phone: String, code: String, done: (DemoBusinessFailure?) -> Unit) = background({ failure ->
        val signed = pending
        if (failure != null || signed == null) done(failure ?: DemoBusinessFailure(DemoBusinessFailureKind.RETRYABLE, "登录失败"))
        else if (!store.write(businessUrl, deviceCode, platform, signed)) done(DemoBusinessFailure(DemoBusinessFailureKind.RETRYABLE, "登录信息保存失败"))
        else online(signed, done)
    }) {
        pending = null
        val login = post("auth/login", JSONObject().put("clientId", BuildConfig.APPLICATION_ID).put("grantType", "sms")
            .put("challengeId", challengeId).put("deviceCode", deviceCode).put("deviceType", platform).put("osType", "0")
            .put("phonenumber", phone).put("smsCode", code).put("areaCode", "86").put("loginType", "2").put("clientVersion", BuildConfig.VERSION_NAME))
        val session = DemoStoredBusinessSession(login.getString("userId"), login.getString("access_token"), login.optLong("expires_at"))
        val name = login.optString("username").ifBlank { phone }
        pending = DemoStoredBusinessAccount(phone, name, login.optString("avatar"), session, imSession(session))
    }
    @Volatile private var pending: DemoStoredBusinessAccount? = null

    /** Makes a stored account the active one and takes its IM session online. */
    internal fun switchTo(userId: String, done: (DemoBusinessFailure?) -> Unit) {
        val selected = store.select(businessUrl, deviceCode, platform, userId)
            ?: return done(DemoBusinessFailure(DemoBusinessFailureKind.AUTHENTICATION_REQUIRED, "账号登录已过期，请重新登录"))
        online(selected, done)
    }

    /** Signs the active account out: the server is told (a failure only noted), the IM session ends, the account is forgotten. */
    internal fun signOut(done: (DemoBusinessFailure?) -> Unit) {
        val current = account ?: return done(null)
        account = null
        background({ failure -> sdk.disconnect { _, _ -> done(failure) } }) {
            try { post("auth/logout", JSONObject(), current.session.accessToken) } finally { store.remove(businessUrl, deviceCode, platform, current.session.userId) }
        }
    }

    /** Rewrites the signed-in account as stored (its login phone, its name), keeping what it was last issued. */
    internal fun updateAccount(change: (DemoStoredBusinessAccount) -> DemoStoredBusinessAccount) {
        val current = account ?: return
        val stored = store.accounts(businessUrl, deviceCode, platform).firstOrNull { it.session.userId == current.session.userId } ?: current
        change(stored).let { if (store.write(businessUrl, deviceCode, platform, it)) account = it }
    }

    /** A business call of the signed-in account, answered on the main thread with its data or failure. */
    internal fun business(path: String, body: JSONObject, done: (JSONObject?, DemoBusinessFailure?) -> Unit) {
        var data: JSONObject? = null
        val token = account?.session?.accessToken.orEmpty()
        background({ done(data, it) }) { data = post(path, body.put("challengeId", body.optString("challengeId", challengeId)), token) }
    }

    private fun online(stored: DemoStoredBusinessAccount, done: (DemoBusinessFailure?) -> Unit) {
        account = stored
        val cached = stored.imSession?.takeIf { (it.expiresAt ?: 0) > System.currentTimeMillis() }
        var issued: PelroNixSession? = cached
        background({ failure ->
            val im = issued
            if (failure != null || im == null) return@background done(failure)
            if (im !== cached) store.write(businessUrl, deviceCode, platform, stored.copy(imSession = im))
            initialize { error ->
                if (error != null) done(failure(error)) else sdk.connect(im, PelroNixCallback<String> { _, e -> done(e?.let(::failure)) })
            }
        }) { if (issued == null) issued = imSession(stored.session) }
    }

    private fun initialize(done: (PelroNixError?) -> Unit) {
        if (initialized) return done(null)
        val config = PelroNixConfig(server, server.replaceFirst("http", "ws") + "websocket", "demo-$backend")
        sdk.initialize(config) { _, error -> if (error == null) initialized = true; done(error) }
    }

    /** PelroNixSessionProvider: a fresh IM session from the business server for the signed-in account. */
    private fun renew(binding: PelroNixSessionBinding, callback: PelroNixCallback<PelroNixSession>) {
        val current = account?.takeIf { it.session.userId == binding.userId && binding.deviceCode == deviceCode }
            ?: return callback.complete(null, PelroNixError("invalid_session_binding", "会话与当前账号不符"))
        var renewed: PelroNixSession? = null
        background({ failure ->
            val im = renewed
            if (im != null) store.write(businessUrl, deviceCode, platform, current.copy(imSession = im))
            callback.complete(im, failure?.let { PelroNixError(if (it.kind == DemoBusinessFailureKind.AUTHENTICATION_REQUIRED) "authentication_required" else "host_session_refresh_failed", it.message) })
        }) { renewed = imSession(current.session) }
    }

    /** POST auth/im-session; the reply must be for this user and device, and not yet expired. */
    private fun imSession(session: DemoStoredBusinessSession): PelroNixSession {
        val value = post("auth/im-session", JSONObject().put("deviceCode", deviceCode).put("deviceType", platform), session.accessToken)
        if (value.optString("userId") != session.userId || value.optString("device_code") != deviceCode ||
            value.optLong("expires_at") <= System.currentTimeMillis()
        ) throw DemoBusinessException(DemoBusinessFailure(DemoBusinessFailureKind.RETRYABLE, "登录设备不匹配"))
        return PelroNixSession(session.userId, value.getString("access_token"), deviceCode, value.getLong("expires_at"), value.optString("username").ifBlank { null })
    }

    private fun failure(error: PelroNixError) = DemoBusinessFailure(
        if (demoAccountNeedsLogin(error.code)) DemoBusinessFailureKind.AUTHENTICATION_REQUIRED else DemoBusinessFailureKind.RETRYABLE,
        error.message.ifBlank { "连接失败，请稍后重试" },
    )

    /** Runs work off the main thread; done gets its DemoBusinessFailure (or null) on the main thread. */
    private fun background(done: (DemoBusinessFailure?) -> Unit, work: () -> Unit) {
        io.execute {
            val failure = try {
                work(); null
            } catch (e: DemoBusinessException) {
                e.failure
            } catch (e: IOException) {
                DemoBusinessFailure(DemoBusinessFailureKind.RETRYABLE, "网络连接失败，请稍后重试")
            } catch (e: RuntimeException) {
                DemoBusinessFailure(DemoBusinessFailureKind.RETRYABLE, "服务端响应无法识别")
            } catch (e: JSONException) {
                DemoBusinessFailure(DemoBusinessFailureKind.RETRYABLE, "服务端响应无法识别")
            }
            main.post { done(failure) }
        }
    }

    /** One business request: JSON in, the envelope's data out; {code: 200|10000} is success. */
    private fun post(path: String, body: JSONObject, token: String = ""): JSONObject {
        val connection = transport.open(URL(businessUrl + path))
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("clientid", BuildConfig.APPLICATION_ID)
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }.orEmpty()
            val envelope = runCatching { JSONObject(text) }.getOrNull()
            val code = envelope?.optInt("code") ?: status
            if (status in 200..299 && (code == 200 || code == 10_000)) return envelope?.optJSONObject("data") ?: JSONObject()
            val machine = envelope?.optString("error")?.takeIf { it.isNotBlank() && it != "null" }
            val message = envelope?.optString("msg")?.takeIf { it.isNotBlank() } ?: "服务端返回 HTTP $status"
            val kind = if (demoAccountNeedsLogin(machine)) DemoBusinessFailureKind.AUTHENTICATION_REQUIRED else DemoBusinessFailureKind.RETRYABLE
            throw DemoBusinessException(DemoBusinessFailure(kind, message))
        } finally {
            connection.disconnect()
        }
    }
}
