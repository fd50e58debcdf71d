/*
 * Exercises the Android side of the call kit under Robolectric. It covers the ringing notification
 * and its action intents, the foreground service that starts once a call is answered, incoming
 * calls delivered as push payloads, and the error codes returned when there is no call or the SDK
 * has been closed. Through bridged, a test attaches a PelroNixCallNativeBridge to a user's call
 * SDK and waits until the bridge has stored that user's id in its shared preferences. SDKs added
 * to closing are closed one by one after each test, and the next close starts only once the
 * previous one has called back.
 */
package com.pelronix.call

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.pelronix.sdk.signIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The call kit's Android side: notifications and their actions, the foreground service, pushes, errors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixCallSystemTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val closing = mutableListOf<PelroNixCallSdk>()

    @Before fun launcher() {
        // The host app's launch Activity, which the accept action opens.
        val component = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // The MAIN intent filter with the LAUNCHER category is what marks this component as the
        // launch Activity when the package manager resolves one.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Only one bridge may own the process: each test's call SDKs are closed. */
    @After fun close() = closing.forEach { sdk -> var closed = false; sdk.close { closed = true }; until { closed } }

    private fun bridged(name: String, im: com.pelronix.sdk.SignedIn = signIn(name)): Pair<Caller, PelroNixCallNativeBridge> {
        // The bridge is created with fullScreenIncoming = false, and the IM session defaults to a
        // fresh sign-in under the same name.
        val bridge = PelroNixCallNativeBridge(app, fullScreenIncoming = false)
        val user = caller(name, bridge, im).also { closing += it.call }
        // Waiting for sessionUserId to equal the user's id ensures the bridge has recorded this
        // session before the test starts calling.
        until { app.getSharedPreferences(PelroNixCallNativeBridge.STORE, 0).getString("sessionUserId", null) == user.id }
        return user to bridge
    }

    /**
     * A calls b with the display name 甲. The ringing notification is looked up with b's callId as
     * tag and 1 as id, and it is waited for because it may appear after b's status already reads
     * incoming.
     */
    private fun ringing(a: Caller, b: Caller): Notification {
        assertEquals(null, done { a.call.startCall(listOf(PelroNixCallParticipant(b.id, "B")), PelroNixCallMediaType.audio, "甲", completion = it) })
        b.await(PelroNixCallStatus.incoming)
        until { shadowOf(notifications).getNotification(b.state.getString("callId"), 1) != null }
        return shadowOf(notifications).getNotification(b.state.getString("callId"), 1)
    }

    /**
     * savedIntent is the Intent that Robolectric stored inside the PendingIntent. This lets the
     * test hand it directly to a receiver or handler instead of sending it.
     */
    private fun PendingIntent.intent(): Intent = shadowOf(this).savedIntent

    @Test
    fun notificationActionsRejectAnswerAndHangUpWithTheForegroundService() {
        grantMedia()
        val a = caller("ntfA").also { closing += it.call }
        val (b, _) = bridged("ntfB")
        val first = ringing(a, b)
        assertEquals("甲", first.extras.getString(Notification.EXTRA_TITLE))
        // The ringing notification carries exactly two actions, 接听 then 拒接, and the test relies on
        // that order.
        assertEquals(listOf("接听", "拒接"), first.actions.map { it.title.toString() })
        // The second action's intent, delivered straight to the receiver, rejects the call, which
        // then ends on both sides.
        PelroNixCallActionReceiver().onReceive(app, first.actions[1].actionIntent.intent())
        a.await(PelroNixCallStatus.ended); b.await(PelroNixCallStatus.ended)
        // The second call is answered from the notification, which opens the host's launch Activity.
        val second = ringing(a, b)
        // handleNotificationIntent must accept the first action's intent. B then moves to
        // connecting, not yet to connected.
        assertTrue(PelroNixCallNativeBridge.handleNotificationIntent(app, second.actions[0].actionIntent.intent()))
        b.await(PelroNixCallStatus.connecting)
        until { shadowOf(app).peekNextStartedService() != null }
        // Robolectric does not run a started service on its own, so the test builds the service
        // from the recorded Intent and drives startCommand before awaiting connected on both
        // sides.
        val service = Robolectric.buildService(PelroNixCallForegroundService::class.java, shadowOf(app).nextStartedService).create()
        service.startCommand(0, 1)
        b.await(PelroNixCallStatus.connected); a.await(PelroNixCallStatus.connected)
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        // Once the call is connected, no notification remains under the callId tag with id 1.
        assertNull(shadowOf(notifications).getNotification(b.state.getString("callId"), 1))
        // Hanging up from the ongoing notification ends the call and stops the service.
        val hangup = ongoing.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!
        PelroNixCallActionReceiver().onReceive(app, hangup.intent())
        a.await(PelroNixCallStatus.ended); b.await(PelroNixCallStatus.ended)
        // nextStoppedService becomes non-null once the foreground service has been stopped.
        until { shadowOf(app).nextStoppedService != null }
    }

    @Test
    fun pushRingsBeforeTheSessionIsReady() {
        grantMedia()
        val a = caller("pushA").also { closing += it.call }
        val imB = signIn("pushB")
        // At this point b has signed in to IM but has no call SDK yet.
        assertEquals(null, done { a.call.startCall(listOf(PelroNixCallParticipant(imB.userId)), PelroNixCallMediaType.video, completion = it) })
        // The invitation as a push service hands it over: the signal that B's IM heard.
        until { imB.heard("signal") }
        val signal = JSONObject(imB.events.last { it.name == "signal" }.json).getJSONObject("d")
        // The push is rebuilt from the signal event: its type becomes route, and its content is
        // carried over unchanged.
        val push = JSONObject().put("route", signal.getString("type")).put("content", signal.getJSONObject("content"))
        val bridge = PelroNixCallNativeBridge(app, fullScreenIncoming = false)
        // B's bridge and call SDK are created only after the signal was heard, and they reuse that
        // same IM session.
        val b = caller("pushB", bridge, imB).also { closing += it.call }
        // The stale copy has occurredAt moved 120000 ms, or two minutes, into the past and is
        // delivered before the current push. The test then checks that b rings for a video call
        // with a notification.
        val stale = JSONObject(push.toString()).apply { getJSONObject("content").put("occurredAt", System.currentTimeMillis() - 120_000) }
        bridge.receivePush(stale.toString())
        bridge.receivePush(push.toString())
        b.await(PelroNixCallStatus.incoming)
        assertEquals("video", b.state.getString("mediaType"))
        assertNotNull(shadowOf(notifications).getNotification(b.state.getString("callId"), 1))
    }

    @Test
    fun mediaConnectFailsWithoutTheMicrophonePermission() {
        val a = caller("micA"); val b = caller("micB")
        // RECORD_AUDIO is denied and grantMedia is never called, so both starting and accepting
        // the call still report no error.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(null, done { a.call.startCall(listOf(PelroNixCallParticipant(b.id)), PelroNixCallMediaType.audio, completion = it) })
        b.await(PelroNixCallStatus.incoming)
        assertEquals(null, done { b.call.accept(it) })
        // The media of each side fails (the permission is the process's); the call ends for both.
        until { !a.call.state.active && !b.call.state.active }
        // At least one side must end as failed with microphone_permission_denied, while the other
        // only has to be inactive.
        assertTrue(listOf(a, b).any { it.status == PelroNixCallStatus.failed && "microphone_permission_denied" in it.errors })
    }

    @Test
    fun actionsFailWithoutACallAndAfterClose() {
        val a = caller("errA")
        // With no call at all, accept fails with call_not_incoming and the diagnostics request
        // fails with call_media_not_connected.
        assertEquals("call_not_incoming", done { a.call.accept(it) }?.code)
        var code: String? = null
        a.call.getMediaDiagnostics { _, error -> code = error?.code }
        until { code != null }
        assertEquals("call_media_not_connected", code)
        var closed = false
        a.call.close { closed = true }
        until { closed }
        // After close has called back, both starting a call and requesting diagnostics fail with
        // call_disposed.
        assertEquals("call_disposed", done { a.call.startCall(listOf(PelroNixCallParticipant("x")), PelroNixCallMediaType.audio, completion = it) }?.code)
        code = null
        a.call.getMediaDiagnostics { _, error -> code = error?.code }
        until { code != null }
        assertEquals("call_disposed", code)
    }
}
