/*
 * Checks the call UI in two settings: a PelroNixCallHost placed straight into an Activity and
 * bound to one user's call SDK, and the same UI opened by PelroNixCallJsonHost for a call SDK
 * created and driven through PelroNixCallJsonBridge with JSON strings. Controls are located by
 * their visible text or content description through the find, click, all and findViewsOf helpers,
 * so the tests press the same labelled views a user sees. Every step waits on the SDK's state or
 * on the view tree before the next one, because taps, signalling and the view updates that follow
 * land asynchronously.
 */
package com.pelronix.call.uikit

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.pelronix.call.PelroNixCallJsonBridge
import com.pelronix.call.PelroNixCallMediaType
import com.pelronix.call.PelroNixCallParticipant
import com.pelronix.call.PelroNixCallStatus
import com.pelronix.call.caller
import com.pelronix.call.connected
import com.pelronix.call.done
import com.pelronix.call.grantMedia
import com.pelronix.call.until
import com.pelronix.sdk.PelroNixJsonBridge
import com.pelronix.sdk.uniqueId
import com.pelronix.stubs.server.StubHttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The call UI as a host app shows it over its Activity, and as an outside host drives it through JSON. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixCallHostTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own set-up
     * Activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The clickable view labelled [label] (by text or description), if shown. */
    private fun View.find(label: String): View? = when {
        // A view that is not VISIBLE ends the search along its branch, so a control under a GONE
        // or INVISIBLE parent is never found.
        visibility != View.VISIBLE -> null
        // A clickable view matches on its content description or, for a TextView, on its text. A
        // non-clickable group with the same label is not matched itself, and the search goes on
        // into its children.
        isClickable && (contentDescription == label || (this as? TextView)?.text?.toString() == label) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(label) }
        else -> null
    }

    /**
     * The view is looked up a second time after the wait, and that second lookup is the one that
     * gets clicked.
     */
    private fun View.click(label: String) = until { find(label) != null }.also { find(label)!!.performClick() }

    @Test
    fun hostRingsWithTheBannerAndItsPageDrivesTheCall() {
        grantMedia()
        val a = caller("hostA"); val b = caller("hostB"); val c = caller("hostC")
        // With useIncomingBanner set, the host shows a banner for incoming calls. The host itself
        // stays GONE until a call is answered.
        val host = PelroNixCallHost(activity, b.call).apply { useIncomingBanner = true }
        // The participant source offers a and c. The picker is later expected to show a single
        // entry, and picking that entry rings c.
        host.participantSource = PelroNixCallParticipantSource { it.complete(listOf(PelroNixCallParticipant(a.id), PelroNixCallParticipant(c.id, "丙"))) }
        activity.setContentView(host)
        assertEquals(View.GONE, host.visibility)
        assertEquals(null, done { a.call.startCall(listOf(PelroNixCallParticipant(b.id)), PelroNixCallMediaType.audio, "甲", completion = it) })
        b.await(PelroNixCallStatus.incoming)
        // The banner answers: the page opens and answers the call.
        host.click("接听")
        b.await(PelroNixCallStatus.connected)
        assertEquals(View.VISIBLE, host.visibility)
        host.click("静音")
        // Muting from b's page must reach a's state JSON, where b's microphoneEnabled turns false.
        // The button then reads 取消静音.
        until { !a.call.state.json.let(::JSONObject).getJSONObject("participants").getJSONObject(b.id).getBoolean("microphoneEnabled") }
        until { host.find("取消静音") != null }
        // Invite from the participant source through the member picker.
        host.click("邀请成员")
        until { host.findViewsOf<ListView>().isNotEmpty() }
        val list = host.findViewsOf<ListView>().single()
        assertEquals(1, list.adapter.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The confirm label carries the number selected, here 确定(1) after one pick.
        host.click("确定(1)")
        c.await(PelroNixCallStatus.incoming)
        host.click("最小化")
        until { host.isMinimized }
        val time = host.findViewsOf<TextView>().first { it.text.contains(":") }.text
        // While minimized, the elapsed time is read from the first TextView that contains a colon.
        // Some clickable view must then carry a description of the form 返回语音通话，<text>，<that time>.
        assertTrue(host.all().any { it.isClickable && Regex("返回语音通话，.+，" + Regex.escape(time.toString())).matches(it.contentDescription ?: "") })
        host.restore()
        assertFalse(host.isMinimized)
        host.click("挂断")
        b.await(PelroNixCallStatus.ended)
        until { host.visibility == View.GONE }
        // The next call shows its own status, not the last one's ending.
        assertEquals(null, done { b.call.startCall(listOf(PelroNixCallParticipant(caller("hostD").id)), PelroNixCallMediaType.audio, "乙", completion = it) })
        // A new call placed by b must show its own calling text, 正在呼叫…, rather than text left over
        // from the previous call's end.
        until { host.findViewsOf<TextView>().any { it.text.toString() == "正在呼叫…" } }
    }

    /**
     * Returns the view followed by all its descendants in depth-first order, whether or not they
     * are visible.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private inline fun <reified T : View> View.findViewsOf(): List<T> = all().filterIsInstance<T>()

    @Test
    fun jsonBridgeAndHostServeAnOutsideHost() {
        grantMedia()
        val b = caller("jsonB")
        val userId = uniqueId("jsonA")
        // The IM client is created through the JSON bridge with a storage namespace built from the
        // unique user id. The returned imId names that client in later calls.
        val imId = PelroNixJsonBridge.create(activity, JSONObject().put("apiBaseUrl", StubHttpServer.baseUrl).put("websocketUrl", "ws://127.0.0.1:1/ws").put("storageNamespace", "ns-$userId").toString()) {}
        var connected: String? = null
        val session = JSONObject().put("userId", userId).put("accessToken", "t").put("deviceCode", "d").put("platform", "android")
        PelroNixJsonBridge.invoke(imId, "connect", JSONObject().put("session", session).toString()) { connected = it }
        until { connected != null }
        val events = mutableListOf<JSONObject>()
        // The call bridge is attached to that IM id with systemCalls false, and every event string
        // it emits is parsed and added to events.
        val id = PelroNixCallJsonBridge.create(activity, imId, JSONObject().put("liveKitUrl", "ws://127.0.0.1:1/livekit").put("systemCalls", false).toString()) { events += JSONObject(it) }
        // Wraps the callback form of invoke so that it waits for the reply and returns it as
        // parsed JSON.
        fun invoke(method: String, params: String): JSONObject {
            var result: String? = null
            PelroNixCallJsonBridge.invoke(id, method, params) { result = it }
            until { result != null }
            return JSONObject(result!!)
        }
        // The call is started only once the bridge's client reports the connected IM user as its
        // current user.
        until { PelroNixCallJsonBridge.client(id)?.currentUserId == userId }
        PelroNixCallJsonHost.show(activity, id)
        val start = JSONObject().put("mediaType", "audio").put("participants", org.json.JSONArray().put(JSONObject().put("userId", b.id)))
        // A reply carries ok on success and an error object with a code otherwise.
        assertTrue(invoke("start", start.toString()).getBoolean("ok"))
        b.await(PelroNixCallStatus.incoming)
        assertEquals(null, done { b.call.accept(it) })
        until { events.any { it.getString("event") == "state" && it.getJSONObject("data").getString("status") == "connected" } }
        // show added a PelroNixCallHost under the Activity's content view, and it is visible once
        // the state event reports connected.
        assertTrue(activity.findViewById<FrameLayout>(android.R.id.content).findViewsOf<PelroNixCallHost>().single().visibility == View.VISIBLE)
        assertEquals("unsupported_operation", invoke("transfer", "{}").getJSONObject("error").getString("code"))
        // transfer is refused as unsupported_operation, and microphone without its argument is
        // refused as invalid_argument.
        assertEquals("invalid_argument", invoke("microphone", "{}").getJSONObject("error").getString("code"))
        assertTrue(invoke("hangup", "{}").getBoolean("ok"))
        b.await(PelroNixCallStatus.ended)
        PelroNixCallJsonHost.hide(id)
        var destroyed = false
        PelroNixCallJsonBridge.destroy(id) { destroyed = true }
        until { destroyed }
        // After destroy has called back, the id can still be invoked, but accept through it fails
        // with call_disposed.
        assertEquals("call_disposed", invoke("accept", "{}").getJSONObject("error").getString("code"))
    }
}
