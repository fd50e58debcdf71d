/*
 * Connects a call SDK to Android's system notifications, a foreground media service and a
 * SharedPreferences store that holds work until a user session is ready. Push signals enter
 * through receivePush on the main thread. Before a session is ready they are queued, and
 * sessionReady later replays them, along with queued notification actions, to the SDK for that
 * session's user only. Each call has a binding record in the same store with the recipient user, a
 * random nonce, a version and ringing/closed flags. Notification actions carry the nonce, and
 * queueAction checks it before forwarding or queueing. A weak reference in the companion marks the
 * single bridge that owns the process, and QUEUE_LOCK serialises the store's read-modify-write
 * steps.
 */
package com.pelronix.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * fullScreenIncoming only decides whether incoming notifications may use CallStyle and a
 * full-screen intent. When it is false, they fall back to a big-text style with two plain action
 * buttons.
 */
public class PelroNixCallNativeBridge @JvmOverloads public constructor(
    context: Context,
    private val fullScreenIncoming: Boolean = true,
) : PelroNixCallSystemAdapter {
    /**
     * The application context is kept, so preferences, notifications and service intents all use a
     * process-lifetime context, even while the bridge is reachable through the static active
     * field.
     */
    private val context = context.applicationContext
    private val notifications = this.context.getSystemService(NotificationManager::class.java)
    /**
     * Every SDK call goes through sdk.get()?, so forwarding does nothing once the SDK is collected
     * or shutdown clears it.
     */
    private var sdk = WeakReference<PelroNixCallSdk>(null)
    private var sessionUserId = ""
    /**
     * Together with sessionUserId, this decides whether pushes go straight to the SDK or into the
     * stored queues.
     */
    private var sessionIsReady = false
    /**
     * The call the foreground service was started for. mediaUsesCamera only turns on during a call
     * and is reset in stopMediaService.
     */
    private var mediaCallId: String? = null
    internal var mediaUsesCamera = false
        private set
    private val channelId = "pelronix_native_calls"
    private val ongoingChannelId = "pelronix_native_ongoing_call"
    private val main = Handler(Looper.getMainLooper())

    /**
     * Throws if a different bridge still holds a live SDK. Re-attaching this bridge, or taking
     * over from a bridge whose SDK was collected, is allowed.
     */
    internal fun attach(value: PelroNixCallSdk) {
        val owner = active.get()?.sdk?.get()
        if (owner != null && active.get() !== this) {
            throw IllegalStateException("Only one native system-call bridge may own the process")
        }
        sdk = WeakReference(value)
        active = WeakReference(this)
    }

    internal fun sessionReady(json: String) {
        // Missing JSON, a blank userId or the literal text "null" makes the whole call a no-op,
        // leaving queues untouched.
        val expectedUserId = runCatching { JSONObject(json).getString("userId") }
            .getOrNull()
            ?.takeUnless { it.isBlank() || it == "null" }
            ?: return
        sessionUserId = expectedUserId
        sessionIsReady = true
        val now = System.currentTimeMillis()
        val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val signals = runCatching { JSONArray(store.getString("signals", "[]")) }.getOrDefault(JSONArray())
        val actions = runCatching { JSONArray(store.getString("actions", "[]")) }.getOrDefault(JSONArray())
        val bindings = runCatching { JSONObject(store.getString("bindings", "{}")) }.getOrDefault(JSONObject())
        val accepted = JSONObject()
        val ids = bindings.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            val binding = bindings.optJSONObject(id)
            // Bindings for other users are dropped and their notifications cancelled, using the
            // call id as tag and 1 as id.
            if (binding?.optString("recipientUserId") == expectedUserId) {
                accepted.put(id, bindings[id])
            } else {
                notifications.cancel(id, 1)
            }
        }
        // The queues are emptied with a synchronous commit before replaying. Entries already read
        // are therefore not replayed again by a later sessionReady, and new pushes skip the queue
        // because sessionIsReady is already true.
        store.edit().putString("signals", "[]").putString("actions", "[]").putString("sessionUserId", expectedUserId).putString("bindings", accepted.toString()).commit()
        // The first list holds stored signal entries, filtered against the accepted bindings, and
        // the second holds queued actions. All signals are delivered before any action.
        val replay = CallPushPolicy.replay(signals, actions, expectedUserId, now, accepted)
        replay.first.forEach { stored ->
            sdk.get()?.handlePushSignal(stored.getJSONObject("signal").toString())
        }
        replay.second.forEach { action ->
            sdk.get()?.handleNativeAction(action.optString("callId"), action.optString("action"))
        }
    }

    internal fun sessionEnded(preservePending: Boolean = false) {
        // With preservePending, a bridge that never became ready and has no known user returns
        // early and keeps queued pushes and actions for a later sessionReady. Otherwise everything
        // in the store is wiped, including the stored sessionUserId and all bindings.
        if (preservePending && !sessionIsReady && sessionUserId.isEmpty()) return
        sessionIsReady = false
        sessionUserId = ""
        stopMediaService()
        val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val bindings = runCatching { JSONObject(store.getString("bindings", "{}")) }.getOrDefault(JSONObject())
        bindings.keys().forEach { notifications.cancel(it, 1) }
        store.edit().clear().commit()
    }

    internal fun shutdown() {
        sessionEnded()
        sdk.clear()
        // active is cleared only if it still points here, so a newer bridge that attached since
        // then stays registered.
        if (active.get() === this) active.clear()
    }

    internal fun prepareMedia(id: String, camera: Boolean, completion: (Boolean) -> Unit) {
        // completion(false) is called at once unless the SDK's active call is this id, microphone
        // permission is granted, and camera permission is granted when a camera is requested.
        if (sdk.get()?.state?.callId != id || sdk.get()?.state?.active != true || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || camera && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return completion(false)
        mediaCallId = id; mediaUsesCamera = mediaUsesCamera || camera
        var completed = false
        // Runs completion once, taking whichever comes first: the service reply, a start exception
        // or the 5 s timeout. Even a true result becomes false if wantsMedia(id) no longer holds.
        // Example: a reply of 0 after 1 s gives true while the call is still active, and the
        // timeout at 5 s then does nothing.
        val deliver = { value: Boolean -> if (!completed) { completed = true; completion(value && wantsMedia(id)) } }
        val reply = object : ResultReceiver(main) {
            // Result code 0 from the service counts as success; every other code is failure.
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) = deliver(resultCode == 0)
        }
        val intent = Intent(context, PelroNixCallForegroundService::class.java).putExtra("callId", id).putExtra("reply", reply)
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        } catch (_: Exception) { deliver(false) }
        main.postDelayed({ deliver(false) }, 5_000)
    }

    /**
     * True only while mediaCallId, the SDK's call id and its active flag all agree.
     */
    internal fun wantsMedia(id: String) = mediaCallId == id && sdk.get()?.state?.callId == id && sdk.get()?.state?.active == true

    internal fun mediaServiceStopped(id: String) {
        // mediaCallId is cleared before hanging up, so wantsMedia fails for any later check on
        // this call.
        if (wantsMedia(id)) {
            mediaCallId = null
            sdk.get()?.hangup("foreground_service_stopped")
        }
    }

    private fun stopMediaService() {
        mediaCallId = null
        mediaUsesCamera = false
        context.stopService(Intent(context, PelroNixCallForegroundService::class.java))
    }

    public fun receivePush(signalJson: String) {
        // Work is re-posted to the main looper so that session fields and SDK calls are only
        // touched from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { receivePush(signalJson) }
            return
        }
        val signal = runCatching { JSONObject(signalJson) }.getOrNull() ?: return
        val content = signal.optJSONObject("content") ?: return
        val callId = content.optString("callId")
        if (runCatching { UUID.fromString(callId) }.isFailure) return
        val now = System.currentTimeMillis()
        // Pushes with unparsable JSON, no content, a non-UUID callId or an occurredAt that
        // CallPushPolicy.current rejects are dropped silently.
        if (!CallPushPolicy.current(content.optLong("occurredAt"), now)) return
        val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // Before a session is ready, the user stored by an earlier sessionReady is used to resolve
        // the recipient.
        val expectedUserId = sessionUserId.ifEmpty { store.getString("sessionUserId", "") ?: "" }
        val recipientUserId = CallPushPolicy.recipient(content, expectedUserId)
        // && binds tighter than ||. An empty recipient is always dropped, and a recipient other
        // than the current user is dropped only when a session is ready.
        if (recipientUserId.isEmpty() || sessionIsReady && recipientUserId != sessionUserId) return
        if (!sessionIsReady) {
            // Before a session is ready, every accepted signal is queued before the route-specific
            // handling below.
            append(context, "signals", JSONObject()
                .put("storedAt", now)
                .put("recipientUserId", recipientUserId)
                .put("signal", signal))
        }

        if (signal.optString("route") == "sig.call.invite") {
            if (!CallPushPolicy.inviteCurrent(content, recipientUserId, now)) return
            val binding = runCatching { JSONObject(store.getString("bindings", "{}")).optJSONObject(callId) }.getOrNull()
            // A later invite for a call already marked ringingEnded or closed for the same
            // recipient cannot ring again.
            if (binding?.optString("recipientUserId") == recipientUserId && (binding.optBoolean("ringingEnded") || binding.optBoolean("closed"))) return
            val liveState = sdk.get()?.state
            // If the SDK already tracks this call beyond the incoming state, the invite is
            // forwarded without a notification. The return prevents the second delivery at the end
            // of this method.
            if (sessionIsReady && liveState?.callId == callId && liveState.status != PelroNixCallStatus.incoming) {
                sdk.get()?.handlePushSignal(signal.toString())
                return
            }
            if (!sessionIsReady) {
                val stored = runCatching { JSONArray(store.getString("signals", "[]")) }.getOrDefault(JSONArray())
                // The queued invite must survive replay filtering, matched by eventId. If replay
                // would discard it, no notification is shown.
                if (CallPushPolicy.replay(stored, JSONArray(), recipientUserId, now).first.none { it.getJSONObject("signal").optJSONObject("content")?.optString("eventId") == content.optString("eventId") }) return
            }
            notificationBinding(callId, recipientUserId, content.optLong("version"))
            incoming(callId, content.toString())
        } else if (CallPushPolicy.endsRinging(signal.optString("route"), content, recipientUserId)) {
            notificationBinding(callId, recipientUserId, content.optLong("version"))
            dismissIncoming(callId, false)
        }
        if (sessionIsReady) sdk.get()?.handlePushSignal(signal.toString())
    }

    override fun incoming(callId: String, signalJson: String) {
        // Nothing is shown or queued when the app's notifications are disabled.
        if (!notifications.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= 26) notifications.createNotificationChannel(NotificationChannel(channelId, "通话邀请", NotificationManager.IMPORTANCE_HIGH).apply { description = "来电邀请和通话操作"; lockscreenVisibility = Notification.VISIBILITY_PRIVATE })
        val content = runCatching { JSONObject(signalJson) }.getOrDefault(JSONObject())
        // Creates or refreshes this call's binding. If it already ended ringing or is closed, no
        // notification is posted.
        val binding = notificationBinding(callId, CallPushPolicy.recipient(content, sessionUserId), content.optLong("version"))
        if (binding.optBoolean("ringingEnded") || binding.optBoolean("closed")) return
        val invitation = JSONObject()
            .put("route", "sig.call.invite")
            .put("content", content)
            .put("senderId", content.optString("actorUserId"))
            .put("toSelf", false)
        // A synthesized invite signal is queued so replay can rebuild the call. This happens even
        // when a session is ready, because the queue is read only by sessionReady.
        append(context, "signals", JSONObject()
            .put("storedAt", System.currentTimeMillis())
            .put("recipientUserId", binding.optString("recipientUserId"))
            .put("signal", invitation))
        val callerId = content.optString("actorUserId")
        val participants = content.optJSONArray("participants") ?: JSONArray()
        var name = "通话邀请"
        // The last participant whose userId equals actorUserId supplies the title. An empty
        // displayName falls back to the caller id.
        for (i in 0 until participants.length()) {
            val participant = participants.optJSONObject(i)
            if (participant?.optString("userId") == callerId) name = participant.optString("displayName").ifEmpty { callerId }
        }
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, channelId) else Notification.Builder(context)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            putExtra("pelronix.call.id", callId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        @Suppress("DEPRECATION")
        builder.setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(name)
            .setContentText(if (content.optString("mediaType") == "video") "邀请你进行视频通话" else "邀请你进行语音通话").setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPriority(Notification.PRIORITY_HIGH).setOngoing(true)
        // Full-screen use needs a launch intent and the constructor flag. On API 34 and above it
        // also needs canUseFullScreenIntent.
        val supportsFullScreen = launch != null && fullScreenIncoming &&
            (Build.VERSION.SDK_INT < 34 || notifications.canUseFullScreenIntent())
        if (Build.VERSION.SDK_INT >= 31 && supportsFullScreen) {
            // CallStyle takes the decline intent before the answer intent, so the order of reject
            // and accept here matters.
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                Person.Builder().setName(name).setImportant(true).build(),
                actionIntent(callId, "reject"),
                actionIntent(callId, "accept")
            ))
        } else {
            builder
                .setStyle(Notification.BigTextStyle().bigText(
                    if (content.optString("mediaType") == "video") "邀请你进行视频通话" else "邀请你进行语音通话"
                ))
                .addAction(Notification.Action.Builder(null, "接听", actionIntent(callId, "accept")).build())
                .addAction(Notification.Action.Builder(null, "拒接", actionIntent(callId, "reject")).build())
        }
        // On API 26 and above the notification removes itself after 60 s.
        if (Build.VERSION.SDK_INT >= 26) builder.setTimeoutAfter(60_000)
        if (launch != null) {
            // The request code callId.hashCode() keeps one content PendingIntent per call.
            // FLAG_UPDATE_CURRENT refreshes its extras when the same call is posted again.
            val content = PendingIntent.getActivity(context, callId.hashCode(), launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(content)
            if (supportsFullScreen) builder.setFullScreenIntent(content, true)
        }
        // Tag callId with id 1 is the pair every cancel in this class uses.
        notifications.notify(callId, 1, builder.build())
    }

    override fun connecting(callId: String, hasVideo: Boolean) = dismissIncoming(callId, false)

    override fun connected(callId: String) = dismissIncoming(callId, false)

    override fun ended(callId: String, reason: String) {
        // closed is set here, unlike connecting and connected, so queueAction rejects every later
        // action for this call.
        dismissIncoming(callId, true)
        if (mediaCallId == callId) stopMediaService()
    }

    /**
     * The notification is always cancelled. Flags are updated only when a binding for the call
     * exists.
     */
    private fun dismissIncoming(callId: String, closed: Boolean) {
        synchronized(QUEUE_LOCK) {
            notifications.cancel(callId, 1)
            val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val bindings = runCatching { JSONObject(store.getString("bindings", "{}")) }.getOrDefault(JSONObject())
            val binding = bindings.optJSONObject(callId) ?: return@synchronized
            binding.put("ringingEnded", true)
            if (closed) binding.put("closed", true)
            store.edit().putString("bindings", bindings.toString()).commit()
        }
    }

    // Ongoing-call notification with hang-up
    internal fun ongoingNotification(callId: String): Notification {
        // A separate low-importance channel, so the ongoing-call notification does not alert like
        // an invite.
        if (Build.VERSION.SDK_INT >= 26) notifications.createNotificationChannel(NotificationChannel(ongoingChannelId, "正在通话", NotificationManager.IMPORTANCE_LOW))
        @Suppress("DEPRECATION") val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, ongoingChannelId) else Notification.Builder(context)
        builder.setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle("正在通话").setContentText("点击返回通话").setCategory(Notification.CATEGORY_CALL).setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
        val hangupAction = actionIntent(callId, "hangup")
        if (Build.VERSION.SDK_INT >= 31) builder.setStyle(Notification.CallStyle.forOngoingCall(Person.Builder().setName("通话").build(), hangupAction))
        else builder.addAction(Notification.Action.Builder(null, "挂断", hangupAction).build())
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            putExtra("pelronix.call.id", callId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }?.let {
            val open = PendingIntent.getActivity(context, callId.hashCode(), it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(open)
        }
        return builder.build()
    }

    private fun actionIntent(callId: String, action: String): PendingIntent {
        // Uses version 0, so maxOf keeps any stored version. When sessionUserId is empty, an
        // existing binding and its nonce are kept. The nonce travels in the intent for queueAction
        // to compare.
        val binding = notificationBinding(callId, sessionUserId, 0)
        if (action == "accept") {
            // Accept opens the host's launch Activity instead of the broadcast receiver.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                data = Uri.parse("pelronix-call://action/$callId/$action")
                putExtra("pelronix.call.id", callId)
                putExtra("pelronix.call.action", action)
                putExtra("pelronix.call.nonce", binding.optString("nonce"))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            } ?: throw IllegalStateException("The host must provide a launch Activity for incoming calls")
            // Request code 0 is shared, but each call and action has its own data URI. Because
            // Intent equality compares data, the PendingIntents stay distinct.
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val intent = Intent(context, PelroNixCallActionReceiver::class.java)
            .setData(Uri.parse("pelronix-call://action/$callId/$action"))
            .putExtra("callId", callId)
            .putExtra("action", action)
            .putExtra("pelronix.call.nonce", binding.optString("nonce"))
        // Other actions go to PelroNixCallActionReceiver as a broadcast carrying the same nonce.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    internal fun handleAction(callId: String, action: String) {
        // When no session is ready, actions are dropped here. queueAction queues them instead of
        // calling this method.
        if (sessionIsReady) sdk.get()?.handleNativeAction(callId, action)
    }

    private fun notificationBinding(callId: String, recipientUserId: String, version: Long) = synchronized(QUEUE_LOCK) {
        val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val bindings = runCatching { JSONObject(store.getString("bindings", "{}")) }.getOrDefault(JSONObject())
        val existing = bindings.optJSONObject(callId)
        // A new binding with a fresh nonce replaces the old one when none exists, or when a
        // non-empty recipient differs from the stored one. This invalidates old action intents.
        val binding = if (existing == null || recipientUserId.isNotEmpty() && existing.optString("recipientUserId") != recipientUserId) JSONObject().put("recipientUserId", recipientUserId).put("nonce", UUID.randomUUID().toString()) else existing
        // version only rises: stored 5 and incoming 3 keep 5. storedAt is refreshed on every call.
        binding.put("storedAt", System.currentTimeMillis()).put("version", maxOf(version, binding.optLong("version")))
        // Caps the map at 32 calls by removing the first key in iteration order when a new call
        // would exceed it.
        if (bindings.length() >= 32 && !bindings.has(callId)) bindings.keys().asSequence().firstOrNull()?.let(bindings::remove)
        bindings.put(callId, binding)
        store.edit().putString("bindings", bindings.toString()).commit()
        binding
    }

    public companion object {
        public const val STORE = "pelronix_native_call_actions_v1"
        /**
         * One process-wide lock for every read-modify-write of the store, shared by bridge
         * instances and the static helpers.
         */
        private val QUEUE_LOCK = Any()
        /**
         * The bridge whose SDK owns the process, set by attach and read by queueAction for static
         * entry points.
         */
        internal var active = WeakReference<PelroNixCallNativeBridge>(null)

        // Only accept actions are taken from the launch intent.
        @JvmStatic
        public fun handleNotificationIntent(context: Context, intent: Intent): Boolean {
            // Returns false unless the intent carries a UUID call id and the action is accept.
            val callId = intent.getStringExtra("pelronix.call.id") ?: return false
            val action = intent.getStringExtra("pelronix.call.action") ?: return false
            if (runCatching { UUID.fromString(callId) }.isFailure || action != "accept") return false
            // The action extra is removed so that handling the same intent again, for example on
            // redelivery, does not queue a second accept.
            intent.removeExtra("pelronix.call.action")
            return queueAction(context, callId, action, intent.getStringExtra("pelronix.call.nonce"))
        }

        internal fun queueAction(context: Context, callId: String, action: String, nonce: String?): Boolean = synchronized(QUEUE_LOCK) {
            val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val binding = runCatching { JSONObject(store.getString("bindings", "{}")).optJSONObject(callId) }.getOrNull()
                ?: return false
            // The nonce must match the call's binding exactly. A null or empty nonce is refused.
            if (nonce.isNullOrEmpty() || nonce != binding.optString("nonce")) return false
            val recipientUserId = binding.optString("recipientUserId")
            if (recipientUserId.isBlank() || binding.optBoolean("closed")) return false
            val bridge = active.get()
            // Treated as ready only when the owning bridge's session user is this binding's
            // recipient.
            val sessionIsReady = bridge?.sessionIsReady == true && bridge.sessionUserId == recipientUserId
            // After ringing ends, only hangup for a ready session with an active SDK state passes,
            // so a late accept is refused.
            if (binding.optBoolean("ringingEnded")) {
                if (action != "hangup" || !sessionIsReady) return false
                val state = bridge?.sdk?.get()?.state ?: return false
                if (!state.active) return false
            }
            val bindingCurrent = CallPushPolicy.current(binding.optLong("storedAt"), System.currentTimeMillis())
            // A binding that CallPushPolicy.current rejects by storedAt passes only when the ready
            // SDK is on this very call.
            if (!bindingCurrent && !(sessionIsReady && bridge?.sdk?.get()?.state?.callId == callId)) return false
            if (sessionIsReady) {
                bridge?.handleAction(callId, action)
            } else {
                append(context, "actions", JSONObject()
                    .put("callId", callId)
                    .put("action", action)
                    .put("recipientUserId", recipientUserId)
                    .put("version", binding.optLong("version"))
                    .put("storedAt", System.currentTimeMillis()))
            }
            // The notification is cancelled on every accepted action, whether it was forwarded or
            // queued.
            context.getSystemService(NotificationManager::class.java).cancel(callId, 1)
            true
        }

        internal fun append(context: Context, key: String, value: JSONObject): Boolean = synchronized(QUEUE_LOCK) {
            val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val items = runCatching { JSONArray(store.getString(key, "[]")) }.getOrDefault(JSONArray())
            val next = JSONArray()
            // Keeps at most the newest 31 items plus the new value. Example: 40 items start
            // copying at index 9, giving 31 items plus 1, which is 32. The result is commit's
            // success flag.
            for (i in maxOf(0, items.length() - 31) until items.length()) next.put(items[i])
            next.put(value)
            store.edit().putString(key, next.toString()).commit()
        }
    }
}
