/*
 * Stand-in for the call core libpelronix_call_jni: one call SDK's side of it. It answers the
 * methods PelroNixCallSdk sends, keeps this user's view of the current call (the latest call
 * content, from its own actions or from sig.call.* signals that the IM SDK hands in), updates the
 * call record in CallServer, and asks the Kotlin side for the effects that carry the call out:
 * im.signal to the other participants, im.ensureGroupActive, im.request for the media token,
 * media.* for LiveKit, system.* for the notifications and im.record for the call record message.
 */
package com.pelronix.stubs.call

import java.util.UUID
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal class CallClient(private val send: (ByteArray) -> Unit) {
    private var liveKitUrl = ""
    private var inviteTimeoutMs = 60_000L
    private var userId: String? = null
    private var session = JSONObject()
    /** The latest content of the current (or last) call as this user knows it. */
    private var view: JSONObject? = null
    private var mediaRequested = false
    private var mediaConnected = false
    private var camera = false
    /** The latest media snapshot (LiveKitMedia's), for the participants' camera and microphone. */
    private var snapshot: JSONObject? = null
    private var failure: String? = null
    private var shown = ""
    private var lastStatus = "idle"
    private var effects = 0L
    private val pending = HashMap<String, (Boolean, JSONObject) -> Unit>()
    private val timers = mutableListOf<ScheduledFuture<*>>()
    private var destroyed = false

    fun handle(requestId: String, method: String, params: JSONObject) {
        if (destroyed) return
        when (method) {
            "initialize" -> {
                liveKitUrl = params.optString("liveKitUrl")
                inviteTimeoutMs = params.optLong("inviteTimeoutMs", 60_000)
                reply(requestId)
            }
            "session" -> {
                userId = params.optString("userId").takeIf(String::isNotBlank)
                session = params
                refresh(); reply(requestId)
            }
            "sessionEnd" -> {
                if (status() in ACTIVE) leave(params.optString("reason", "session_end"))
                userId = null; view = null
                refresh(); reply(requestId)
            }
            "signal" -> { signal(params); reply(requestId) }
            "start" -> start(requestId, params)
            "accept" -> accept(requestId)
            "reject" -> reject(requestId, params.optString("reason", "rejected"))
            "hangup" -> if (status() !in ACTIVE) fail(requestId, "call_not_active") else { leave(params.optString("reason", "hangup")); reply(requestId) }
            "addParticipants" -> addParticipants(requestId, params.optJSONArray("participants") ?: JSONArray())
            "microphone" -> media(requestId, "media.microphone", JSONObject().put("enabled", params.optBoolean("enabled")))
            "camera" -> camera(requestId, params.optBoolean("enabled"))
            "switchToAudio" -> switchToAudio(requestId)
            "switchCamera" -> media(requestId, "media.switchCamera", JSONObject())
            "audioRoute" -> media(requestId, "media.audioRoute", JSONObject().put("deviceId", params.optString("deviceId")))
            "nativeAction" -> if (params.optString("callId") == view?.optString("callId")) when (params.optString("action")) {
                "accept" -> accept(null)
                "reject" -> reject(null, "rejected")
                "hangup" -> if (status() in ACTIVE) leave("hangup")
            }
            "effectResult" -> pending.remove(params.optString("effectId"))?.invoke(params.optBoolean("ok"), params.optJSONObject("data") ?: JSONObject())
            "mediaSnapshot" -> if (params.optString("callId") == view?.optString("callId")) { snapshot = params; refresh() }
            "mediaDisconnected" -> if (params.optString("callId") == view?.optString("callId") && status() in ACTIVE) failCall("call_media_failed")
            else -> fail(requestId, "unsupported_method")
        }
    }

    private fun me() = userId.orEmpty()

    private fun record(): CallRecord? = view?.let { CallServer.calls[it.optString("callId")] }

    private fun participant(content: JSONObject?, id: String): JSONObject? =
        content?.optJSONArray("participants")?.let { list -> (0 until list.length()).map(list::getJSONObject).firstOrNull { it.optString("userId") == id } }

    /** This user's status in the current call, derived from the call content and the media. */
    private fun status(): String {
        val content = view ?: return "idle"
        val mine = participant(content, me())?.optString("status")
        val others = (content.optJSONArray("participants") ?: JSONArray()).let { list -> (0 until list.length()).map(list::getJSONObject) }
            .filter { it.optString("userId") != me() }
        return when {
            failure != null -> "failed"
            content.optLong("endedAt") > 0 || mine != "joined" && mine != "inviting" -> "ended"
            mine == "inviting" -> "incoming"
            mediaConnected -> "connected"
            others.none { it.optString("status") == "joined" } -> "outgoing"
            else -> "connecting"
        }
    }

    private fun start(requestId: String, params: JSONObject) {
        val me = userId ?: return fail(requestId, "call_session_unavailable")
        if (status() in ACTIVE) return fail(requestId, "call_already_active")
        val invitees = (params.optJSONArray("participants") ?: JSONArray()).let { list -> (0 until list.length()).map(list::getJSONObject) }
            .filter { it.optString("userId").isNotBlank() && it.optString("userId") != me }.distinctBy { it.optString("userId") }
        val scope = params.optString("scope", "single")
        if (invitees.isEmpty() || scope == "single" && invitees.size > 1) return fail(requestId, "invalid_argument")
        val record = CallRecord(UUID.randomUUID().toString(), scope, params.optString("mediaType", "audio"),
            params.optString("groupId"), params.optString("groupName"), me)
        record.participants[me] = JSONObject().put("userId", me)
            .put("displayName", params.optString("currentUserName").ifEmpty { session.optString("nickname").takeUnless { it.isBlank() || it == "null" } ?: me })
            .put("avatar", params.optString("currentUserAvatar").ifEmpty { session.optString("avatar").takeUnless { it == "null" }.orEmpty() })
            .put("status", "joined")
        invite(record, invitees)
        val go = {
            CallServer.calls[record.callId] = record
            newCall(record.content(me, me, "invite"))
            camera = params.optBoolean("initialCameraEnabled", record.mediaType == "video")
            notify(record, invitees.map { it.optString("userId") }, "sig.call.invite", "invite")
            refresh(); reply(requestId)
            expire(record.callId, inviteTimeoutMs)
        }
        if (record.groupId.isEmpty()) go() else effect("im.ensureGroupActive", JSONObject().put("groupId", record.groupId)) { ok, data ->
            if (ok) go() else fail(requestId, data.optString("errorCode").ifEmpty { "call_group_inactive" })
        }
    }

    private fun invite(record: CallRecord, invitees: List<JSONObject>) {
        val expiresAt = System.currentTimeMillis() + inviteTimeoutMs
        invitees.forEach {
            val id = it.optString("userId")
            record.participants[id] = JSONObject().put("userId", id).put("displayName", it.optString("displayName").ifEmpty { id })
                .put("avatar", it.optString("avatar")).put("status", "inviting").put("inviteExpiresAt", expiresAt).put("inviterUserId", me())
        }
        record.version++
    }

    private fun accept(requestId: String?) {
        if (status() != "incoming") return fail(requestId, "call_not_incoming")
        val record = record()
        if (record == null || record.ended || record.status(me()) != "inviting") {
            record?.let { view = it.content(me(), it.initiatorUserId, it.reason) }
            refresh(); return fail(requestId, "call_ended")
        }
        record.set(me(), "joined")
        if (record.connectedAt == 0L) record.connectedAt = System.currentTimeMillis()
        view = record.content(me(), me(), "accepted")
        camera = record.mediaType == "video" && !record.audioOnly
        notify(record, record.present() - me(), "sig.call.accepted", "accepted")
        refresh(); reply(requestId)
    }

    /** Rejects the invitation: the call ends when fewer than two are left in it. */
    private fun reject(requestId: String?, reason: String) {
        if (status() != "incoming") return fail(requestId, "call_not_incoming")
        val record = record() ?: return fail(requestId, "call_ended")
        val before = record.present() - me()
        if (record.status(me()) == "inviting") {
            record.set(me(), "rejected")
            record.endIfAlone(reason)
        }
        view = record.content(me(), me(), reason)
        notify(record, before, "sig.call.abort", reason)
        refresh(); reply(requestId)
    }

    /** Leaves the current call: before anyone answered the initiator cancels it. */
    private fun leave(reason: String) {
        val record = record() ?: return
        if (record.status(me()) !in setOf("joined", "inviting")) return
        val before = record.present() - me()
        val cancel = record.connectedAt == 0L && me() == record.initiatorUserId
        val why = if (cancel) "canceled" else if (record.status(me()) == "inviting") "rejected" else reason
        record.set(me(), if (record.status(me()) == "inviting") "rejected" else "left")
        record.endIfAlone(if (record.scope == "group" && !cancel) "room_ended" else why)
        view = record.content(me(), me(), why)
        notify(record, before, if (cancel || record.connectedAt == 0L) "sig.call.abort" else "sig.call.end", why)
        refresh()
    }

    private fun addParticipants(requestId: String, list: JSONArray) {
        if (status() !in ACTIVE || status() == "incoming") return fail(requestId, "call_not_active")
        val record = record() ?: return fail(requestId, "call_not_active")
        val added = (0 until list.length()).map(list::getJSONObject)
            .filter { it.optString("userId").isNotBlank() && it.optString("userId") !in record.present() }.distinctBy { it.optString("userId") }
        if (added.isEmpty()) return fail(requestId, "invalid_argument")
        val others = record.present() - me()
        record.scope = "group"
        invite(record, added)
        view = record.content(me(), me(), "invite")
        notify(record, added.map { it.optString("userId") }, "sig.call.invite", "invite")
        notify(record, others, "sig.call.update", "invite")
        refresh(); reply(requestId)
        expire(record.callId, inviteTimeoutMs)
    }

    private fun camera(requestId: String, enabled: Boolean) {
        val content = view
        if (enabled && (content?.optString("mediaType") != "video" || content.optBoolean("audioOnly"))) return fail(requestId, "unsupported_media_operation")
        media(requestId, "media.camera", JSONObject().put("enabled", enabled)) { camera = enabled }
    }

    private fun switchToAudio(requestId: String) {
        val record = record()
        if (status() !in ACTIVE || record == null) return fail(requestId, "call_not_active")
        if (record.mediaType != "video") return fail(requestId, "call_audio_switch_unsupported")
        if (!record.audioOnly) {
            record.audioOnly = true
            record.version++
            view = record.content(me(), me(), "audio_only")
            notify(record, record.present() - me(), "sig.call.update", "audio_only")
        }
        refresh(); reply(requestId)
    }

    /** Runs a media control on the connected room; its snapshot becomes the state's media. */
    private fun media(requestId: String, kind: String, args: JSONObject, applied: () -> Unit = {}) {
        val callId = view?.optString("callId")
        if (!mediaConnected || status() !in ACTIVE) return fail(requestId, "call_media_not_connected")
        effect(kind, args.put("callId", callId)) { ok, data ->
            if (!ok) return@effect fail(requestId, data.optString("code").ifEmpty { "call_media_operation_failed" })
            applied()
            if (view?.optString("callId") == callId) snapshot = data
            refresh(); reply(requestId)
        }
    }

    private fun signal(params: JSONObject) {
        val content = params.optJSONObject("content") ?: return
        if (params.optBoolean("toSelf") || userId == null) return
        val target = content.optString("targetUserId")
        if (target.isNotEmpty() && target != me()) return
        val current = view
        if (current != null && current.optString("callId") == content.optString("callId")) {
            if (content.optLong("version") <= current.optLong("version")) return
            view = content
            refresh()
            // The callee's busy line ends a one-to-one call: the caller is told why.
            if (params.optString("route") == "sig.call.busy" && status() == "ended") emit("error", JSONObject().put("code", "peer_busy"))
            return
        }
        if (params.optString("route") != "sig.call.invite" || content.optLong("endedAt") > 0 ||
            participant(content, me())?.optString("status") != "inviting") return
        val record = CallServer.calls[content.optString("callId")]
        if (status() in ACTIVE) {
            // Busy with another call: the inviter hears so at once.
            if (record != null && record.status(me()) == "inviting") {
                val before = record.present() - me()
                record.set(me(), "busy")
                record.endIfAlone("busy")
                notify(record, before, "sig.call.busy", "busy")
            }
            return
        }
        newCall(content)
        refresh()
        participant(content, me())?.optLong("inviteExpiresAt")?.let { expire(content.optString("callId"), it - System.currentTimeMillis()) }
    }

    private fun newCall(content: JSONObject) {
        view = content
        mediaRequested = false; mediaConnected = false; snapshot = null; failure = null; camera = false
        timers.forEach { it.cancel(false) }; timers.clear()
    }

    /** At the invitation's expiry: the invitees who have not answered time out. */
    private fun expire(callId: String, delayMs: Long) {
        timers += CallCore.thread.schedule({
            val record = CallServer.calls[callId]
            if (!destroyed && record != null && !record.ended && view?.optString("callId") == callId) {
                val late = record.participants.values.filter { it.optString("status") == "inviting" && it.optLong("inviteExpiresAt") <= System.currentTimeMillis() }
                    .map { it.optString("userId") }
                if (late.isNotEmpty()) {
                    val before = record.present() - me()
                    late.forEach { record.set(it, "timeout") }
                    record.endIfAlone("timeout")
                    view = record.content(me(), me(), "timeout")
                    notify(record, before, "sig.call.abort", "timeout")
                    refresh()
                }
            }
        }, delayMs.coerceAtLeast(0) + 50, TimeUnit.MILLISECONDS)
    }

    /** The media token, from the call server through the IM SDK's extension request. */
    private fun capability(callId: String, granted: (String, Long) -> Unit) {
        val body = JSONObject().put("callId", callId).put("userId", me())
        effect("im.request", JSONObject().put("method", "POST").put("path", "app/live/call/capability").put("body", body)) { ok, data ->
            val grant = data.optJSONObject("data") ?: data
            if (view?.optString("callId") != callId || status() !in ACTIVE) return@effect
            if (!ok || grant.optString("token").isEmpty()) failCall(data.optString("errorCode").ifEmpty { "call_permission_denied" })
            else granted(grant.optString("token"), grant.optLong("expiresAt"))
        }
    }

    private fun connectMedia(callId: String) {
        mediaRequested = true
        capability(callId) { token, expiresAt ->
            val content = view ?: return@capability
            val video = content.optString("mediaType") == "video" && !content.optBoolean("audioOnly")
            val args = JSONObject().put("callId", callId).put("url", liveKitUrl).put("token", token).put("cameraEnabled", camera && video)
            effect("media.connect", args) { ok, data ->
                if (view?.optString("callId") != callId || status() !in ACTIVE) return@effect
                if (!ok) return@effect failCall(data.optString("code").ifEmpty { "call_media_failed" })
                mediaConnected = true; snapshot = data
                refresh()
                renew(callId, expiresAt)
            }
        }
    }

    /** A minute before the token expires, a fresh one goes to the room. */
    private fun renew(callId: String, expiresAt: Long) {
        timers += CallCore.thread.schedule({
            if (!destroyed && mediaConnected && view?.optString("callId") == callId && status() in ACTIVE) capability(callId) { token, next ->
                effect("media.updateToken", JSONObject().put("callId", callId).put("token", token)) { ok, _ -> if (ok) renew(callId, next) }
            }
        }, (expiresAt - System.currentTimeMillis() - 60_000).coerceAtLeast(1_000), TimeUnit.MILLISECONDS)
    }

    /** The media failed: this user leaves the call, which fails with [code]. */
    private fun failCall(code: String) {
        failure = code
        emit("error", JSONObject().put("code", code))
        leave("media_failed")
        refresh()
    }

    /** Emits the state when it changed and runs the effects of a change of status. */
    private fun refresh() {
        val status = status()
        val content = view
        val callId = content?.optString("callId").orEmpty()
        val state = JSONObject().put("status", status).put("participants", participants(content))
        if (content != null) {
            for (key in listOf("callId", "scope", "mediaType", "audioOnly", "groupId", "groupName", "initiatorUserId", "connectedAt", "endedAt", "reason", "version")) state.put(key, content.opt(key))
            state.put("microphoneEnabled", snapshot?.optBoolean("microphoneEnabled") ?: true)
                .put("cameraEnabled", snapshot?.optBoolean("cameraEnabled") ?: false)
                .put("connectionHealth", snapshot?.optString("connectionHealth") ?: "good")
                .put("audioRoute", snapshot?.optJSONObject("audioRoute") ?: JSONObject())
            if (failure != null) state.put("reason", failure)
        }
        val text = state.toString()
        if (text != shown) { shown = text; emit("state", state) }
        val previous = lastStatus
        lastStatus = status
        // Switched to audio: this user's camera goes off too.
        if (status == "connected" && content?.optBoolean("audioOnly") == true && camera) {
            camera = false
            effect("media.camera", JSONObject().put("callId", callId).put("enabled", false)) { ok, data -> if (ok) { snapshot = data; refresh() } }
        }
        if (content == null || previous == status && status != "connecting") return
        when (status) {
            "incoming" -> effect("system.incoming", JSONObject().put("callId", callId).put("signal", content)) { _, _ -> }
            "connecting" -> {
                if (previous != status) effect("system.connecting", JSONObject().put("callId", callId).put("hasVideo", content.optString("mediaType") == "video" && !content.optBoolean("audioOnly"))) { _, _ -> }
                if (!mediaRequested) connectMedia(callId)
            }
            "connected" -> effect("system.connected", JSONObject().put("callId", callId)) { _, _ -> }
            "ended", "failed" -> if (previous in ACTIVE) {
                timers.forEach { it.cancel(false) }; timers.clear()
                if (mediaRequested) effect("media.disconnect", JSONObject().put("callId", callId)) { _, _ -> }
                mediaRequested = false; mediaConnected = false
                effect("system.ended", JSONObject().put("callId", callId).put("reason", content.optString("reason"))) { _, _ -> }
                writeRecord()
            }
        }
    }

    /** The participants keyed by user id, with their camera and microphone from the media. */
    private fun participants(content: JSONObject?): JSONObject {
        val result = JSONObject()
        val list = content?.optJSONArray("participants") ?: return result
        val media = snapshot?.optJSONArray("participants") ?: JSONArray()
        for (i in 0 until list.length()) {
            val entry = JSONObject(list.getJSONObject(i).toString())
            val id = entry.optString("userId")
            val remote = (0 until media.length()).map(media::getJSONObject).firstOrNull { it.optString("userId") == id }
            if (id == me()) entry.put("cameraEnabled", snapshot?.optBoolean("cameraEnabled") ?: false).put("microphoneEnabled", snapshot?.optBoolean("microphoneEnabled") ?: true)
            else entry.put("cameraEnabled", remote?.optBoolean("cameraEnabled") ?: false).put("microphoneEnabled", remote?.optBoolean("microphoneEnabled") ?: false)
                .put("speaking", remote?.optBoolean("speaking") ?: false)
            result.put(id, entry)
        }
        return result
    }

    /** Whoever's action ended the call writes its record message, once. */
    private fun writeRecord() {
        val record = record() ?: return
        if (!record.ended || record.recorded) return
        record.recorded = true
        val duration = if (record.connectedAt > 0) (record.endedAt - record.connectedAt) / 1000 else 0
        val content = JSONObject().put("callId", record.callId).put("mediaType", record.mediaType).put("scope", record.scope)
            .put("result", record.reason).put("duration", duration).put("endedAt", record.endedAt)
        val peer = if (me() == record.initiatorUserId) record.participants.keys.first { it != me() } else record.initiatorUserId
        val args = JSONObject().put("senderId", me()).put("peerId", peer)
            .put("deduplicationKey", "call-record:${record.callId}").put("contentType", "call").put("content", content)
        if (record.groupId.isNotEmpty()) args.put("groupId", record.groupId)
        effect("im.record", args) { _, _ -> }
    }

    private fun notify(record: CallRecord, recipients: Collection<String>, route: String, reason: String) = recipients.forEach { to ->
        effect("im.signal", JSONObject().put("clientMessageId", UUID.randomUUID().toString()).put("route", route).put("to", to)
            .put("content", record.content(to, me(), reason))) { _, _ -> }
    }

    private fun effect(kind: String, args: JSONObject, done: (Boolean, JSONObject) -> Unit) {
        val effectId = "fx${++effects}"
        pending[effectId] = done
        emit("effect", JSONObject().put("effectId", effectId).put("kind", kind).put("args", args))
    }

    private fun emit(event: String, data: JSONObject) = send(JSONObject().put("event", event).put("data", data).toString().toByteArray())

    private fun reply(requestId: String?) {
        if (requestId != null) send(JSONObject().put("requestId", requestId).put("data", JSONObject()).toString().toByteArray())
    }

    private fun fail(requestId: String?, code: String) {
        if (requestId != null) send(JSONObject().put("requestId", requestId).put("event", "error").put("data", JSONObject().put("code", code)).toString().toByteArray())
    }

    fun destroy() {
        destroyed = true
        timers.forEach { it.cancel(false) }
        pending.clear()
    }

    private companion object {
        val ACTIVE = setOf("outgoing", "incoming", "connecting", "connected")
    }
}
