/*
 * Drives the call SDKs of two to four signed-in users against each other from end to end. One user
 * starts, accepts, rejects or hangs up a call, and the test waits until the others' status,
 * participant entries and state JSON show the result. Each test creates its users through caller,
 * using names of its own. The completion-taking SDK methods are wrapped in done, which yields the
 * error passed to the completion, or null on success. The until and await waits let the
 * asynchronous signalling settle before each assertion is read.
 */
package com.pelronix.call

import android.widget.TextView
import com.pelronix.call.uikit.PelroNixCallRecordView
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.await
import com.pelronix.sdk.direct
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Two users' call SDKs on the IM and call core stand-ins and the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixCallSdkTest {
    @Test
    fun voiceCallRingsIsAnsweredAndHungUpWithItsRecord() {
        val a = caller("callA"); val b = caller("callB")
        connected(a, b)
        // After connected, each side must list the other as joined, share the same callId and hold
        // a connectedAt above zero.
        assertEquals("joined", b.participant(a.id).getString("status"))
        assertEquals(a.state.getString("callId"), b.state.getString("callId"))
        assertTrue(a.state.getLong("connectedAt") > 0)
        // Both are in one LiveKit room: each sees the other's microphone.
        until { a.participant(b.id).optBoolean("microphoneEnabled") && b.participant(a.id).optBoolean("microphoneEnabled") }
        // A null from done means the hangup reported no error. B learns of the end asynchronously,
        // so it is awaited, while a's own status is read straight after.
        assertEquals(null, done { a.call.hangup(completion = it) })
        b.await(PelroNixCallStatus.ended)
        assertEquals(PelroNixCallStatus.ended, a.status)
        // The call record lands in the conversation of both.
        val conversation = direct(a.im, b.im)
        // The record message arrives asynchronously, so the test waits until the direct
        // conversation holds exactly one message before reading it.
        until { JSONArray(await<String> { b.im.sdk.messages(conversation, it) }).let { it.length() == 1 } }
        val record = JSONArray(await<String> { b.im.sdk.messages(conversation, it) }).getJSONObject(0)
        assertEquals("call", record.getString("contentType"))
        // The record's content field is itself a JSON string, so it is parsed a second time to
        // read result.
        assertEquals("hangup", JSONObject(record.getString("content")).getString("result"))
        // The chat shows it as a call record row.
        val row = PelroNixCallRecordView(RuntimeEnvironment.getApplication(), PelroNixMessage.fromJson(record.toString()), own = false)
        assertTrue((row.getChildAt(1) as TextView).text.startsWith("聊天时长："))
    }

    @Test
    fun rejectedAndBusyCallsEndAtTheCaller() {
        val a = caller("rejA"); val b = caller("rejB"); val c = caller("rejC")
        grantMedia()
        // This is a video call that b rejects while it rings. The caller's entry for b must then
        // read rejected, and a's call ends.
        assertEquals(null, done { a.call.startCall(listOf(PelroNixCallParticipant(b.id)), PelroNixCallMediaType.video, completion = it) })
        b.await(PelroNixCallStatus.incoming)
        assertEquals(null, done { b.call.reject(completion = it) })
        a.await(PelroNixCallStatus.ended)
        assertEquals("rejected", a.participant(b.id).getString("status"))
        // B is in a call with C: A's next call finds B busy.
        connected(c, b)
        assertEquals(null, done { a.call.startCall(listOf(PelroNixCallParticipant(b.id)), PelroNixCallMediaType.audio, completion = it) })
        a.await(PelroNixCallStatus.ended)
        // The peer_busy code is waited for on its own, apart from the ended status awaited just
        // before.
        until { "peer_busy" in a.errors }
        assertEquals("busy", a.participant(b.id).getString("status"))
        // Being busy for a leaves b's call with c connected.
        assertEquals(PelroNixCallStatus.connected, b.status)
    }

    @Test
    fun videoCallMediaControlsReachThePeer() {
        val a = caller("vidA"); val b = caller("vidB")
        connected(a, b, PelroNixCallMediaType.video)
        // Each side waits to see the other's camera on before checking that b holds a video track
        // for a and a renderer context.
        until { b.participant(a.id).optBoolean("cameraEnabled") && a.participant(b.id).optBoolean("cameraEnabled") }
        assertTrue(b.call.videoTrackFor(a.id) != null && b.call.rendererContext != null)
        assertEquals(null, done { a.call.setMicrophoneEnabled(false, it) })
        assertEquals(null, done { a.call.setCameraEnabled(false, it) })
        // Turning a's microphone and camera off must reach b's view of a, and a's own state must
        // reflect it as well.
        until { !b.participant(a.id).optBoolean("microphoneEnabled") && !b.participant(a.id).optBoolean("cameraEnabled") }
        assertFalse(a.state.getBoolean("microphoneEnabled"))
        assertEquals(null, done { a.call.setCameraEnabled(true, it) })
        assertEquals(null, done { a.call.switchCamera(it) })
        assertEquals(null, done { a.call.selectAudioDevice("Speakerphone", it) })
        assertEquals("Speakerphone", a.state.getJSONObject("audioRoute").getString("selectedDeviceId"))
        // Speakerphone can be selected and becomes selectedDeviceId, while BluetoothHeadset is
        // refused with audio_device_unavailable.
        assertEquals("audio_device_unavailable", done { a.call.selectAudioDevice("BluetoothHeadset", it) }?.code)
        var diagnostics: String? = null
        // getMediaDiagnostics reports through a callback, so its JSON is captured into a local
        // variable and waited for.
        a.call.getMediaDiagnostics { json, _ -> diagnostics = json }
        until { diagnostics != null }
        val tracks = JSONObject(diagnostics!!).getJSONArray("tracks")
        // The diagnostics must include a CAMERA track from b, matched by both userId and source.
        assertTrue((0 until tracks.length()).any { tracks.getJSONObject(it).getString("userId") == b.id && tracks.getJSONObject(it).getString("source") == "CAMERA" })
        // Switching to audio turns every camera off.
        assertEquals(null, done { b.call.switchToAudio(it) })
        until { a.state.optBoolean("audioOnly") && !a.state.getBoolean("cameraEnabled") && !b.state.getBoolean("cameraEnabled") }
        // Once the call is audio only, turning a camera back on is refused with
        // unsupported_media_operation.
        assertEquals("unsupported_media_operation", done { a.call.setCameraEnabled(true, it) }?.code)
    }

    @Test
    fun groupCallRingsItsMembersAndInvitesMore() {
        val a = caller("grpA"); val b = caller("grpB"); val c = caller("grpC"); val d = caller("grpD")
        // A creates a group with b, c and d. Its groupId scopes the call and names the
        // conversation that receives the record.
        val group = await<PelroNixGroup> { a.im.sdk.groups.create(listOf(b.id, c.id, d.id), emptyMap(), it) }.groupId
        grantMedia()
        // Only b and c are rung at first; d is added later through addParticipants.
        val invitees = listOf(PelroNixCallParticipant(b.id), PelroNixCallParticipant(c.id))
        assertEquals(null, done { a.call.startCall(invitees, PelroNixCallMediaType.audio, PelroNixCallScope.group, group, "群", completion = it) })
        b.await(PelroNixCallStatus.incoming); c.await(PelroNixCallStatus.incoming)
        assertEquals(null, done { b.call.accept(it) })
        a.await(PelroNixCallStatus.connected); b.await(PelroNixCallStatus.connected)
        assertEquals(null, done { c.call.reject(completion = it) })
        until { a.participant(c.id).getString("status") == "rejected" }
        assertEquals(null, done { a.call.addParticipants(listOf(PelroNixCallParticipant(d.id)), it) })
        d.await(PelroNixCallStatus.incoming)
        // The invitation d receives already lists all four users, including c, who rejected.
        assertEquals(setOf(a.id, b.id, c.id, d.id), d.state.getJSONObject("participants").keys().asSequence().toSet())
        assertEquals(null, done { d.call.accept(it) })
        d.await(PelroNixCallStatus.connected)
        // The caller leaves; the two others stay in the call until the last but one leaves.
        assertEquals(null, done { a.call.hangup(completion = it) })
        until { b.participant(a.id).getString("status") == "left" }
        assertEquals(PelroNixCallStatus.connected, d.status)
        assertEquals(null, done { d.call.hangup(completion = it) })
        b.await(PelroNixCallStatus.ended)
        // The group conversation id is g_ followed by the group id. The test waits for any message
        // of contentType call there, not for an exact count.
        until { JSONArray(await<String> { b.im.sdk.messages("g_$group", it) }).let { list -> (0 until list.length()).any { list.getJSONObject(it).getString("contentType") == "call" } } }
    }
}
