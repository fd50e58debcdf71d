package com.pelronix.call

import com.pelronix.sdk.await
import com.pelronix.sdk.direct
import com.pelronix.sdk.idle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two users' call SDKs on the IM and call core stand-ins and the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixCallSdkTest {
    @Test
    fun voiceCallRingsIsAnsweredAndHungUpWithItsRecord() {
        val a = caller("callA"); val b = caller("callB")
        connected(a, b)
        assertEquals("joined", b.participant(a.id).getString("status"))
        assertEquals(a.state.getString("callId"), b.state.getString("callId"))
        assertTrue(a.state.getLong("connectedAt") > 0)
        // Both are in one LiveKit room: each sees the other's microphone.
        idle { a.participant(b.id).optBoolean("microphoneEnabled") && b.participant(a.id).optBoolean("microphoneEnabled") }
        assertEquals(null, done { a.call.hangup(completion = it) })
        b.await(PelroNixCallStatus.ended)
        assertEquals(PelroNixCallStatus.ended, a.status)
        // The call record lands in the conversation of both.
        val conversation = direct(a.im, b.im)
        idle { JSONArray(await<String> { b.im.sdk.messages(conversation, it) }).let { it.length() == 1 } }
        val record = JSONArray(await<String> { b.im.sdk.messages(conversation, it) }).getJSONObject(0)
        assertEquals("call", record.getString("contentType"))
        assertEquals("hangup", JSONObject(record.getString("content")).getString("result"))
    }
}
