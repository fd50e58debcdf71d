/*
 * Drives MediaRuntimeActivity through command intents, the way adb would, and reads back what it
 * records: the status JSON, the NDJSON event log and the TextView it shows. Before each test,
 * BusinessRoutes is started and real_media_config.json is written to the files directory, with
 * every URL pointing at StubHttpServer. The first command builds and sets up the activity, and
 * later commands arrive as new intents to that same instance, so status and events build up across
 * one test. The assertions then check lastError, the call object and the order of recorded command
 * or error events.
 */
package com.pelronix.realmedia

import android.content.Intent
import android.widget.TextView
import com.pelronix.stubs.server.BusinessRoutes
import com.pelronix.stubs.server.StubHttpServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The runner as adb drives it: intents to [MediaRuntimeActivity], evidence in the files directory.
 * The blank loginState keeps login() from running, so every command that needs the signed-in
 * runtime reports its missing session (README).
 */
@RunWith(RobolectricTestRunner::class)
class MediaRuntimeStartTest {
    /**
     * A getter rather than a stored value, so each access asks Robolectric for the current
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var runner: ActivityController<MediaRuntimeActivity>
    /**
     * "139" followed by eight digits taken from nanoTime modulo 100,000,000 and left-padded with
     * zeros; for example, a remainder of 1234 gives "13900001234", so the phone number varies from
     * run to run.
     */
    private val phone = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    @Before
    fun config() {
        BusinessRoutes.start()
        // Trimming the trailing slash keeps "$server/java" from getting a double slash, and
        // replacing "http" with "ws" turns the same host into the websocket and LiveKit scheme.
        val server = StubHttpServer.baseUrl.trimEnd('/')
        File(app.filesDir, "real_media_config.json").writeText(
            JSONObject().put("businessApiUrl", "$server/java").put("imApiUrl", server)
                .put("websocketUrl", server.replace("http", "ws") + "/websocket")
                .put("liveKitUrl", server.replace("http", "ws") + "/livekit")
                .put("phone", phone).put("smsCode", "123456").put("autoAccept", true).toString()
        )
    }

    /**
     * The peers extra is always present, and it is empty unless a command passes one.
     */
    private fun intent(command: String, peers: String = "") =
        Intent(app, MediaRuntimeActivity::class.java).putExtra("command", command).putExtra("peers", peers)

    private fun run(command: String, peers: String = "") {
        // Only the first command goes through setup(), which creates, starts and resumes the
        // activity; each later one goes through newIntent, so every command reaches one activity
        // instance.
        if (!::runner.isInitialized) runner = Robolectric.buildActivity(MediaRuntimeActivity::class.java, intent(command, peers)).setup()
        else runner.newIntent(intent(command, peers))
    }

    private fun status() = JSONObject(File(app.filesDir, "real_media_status.json").readText())
    private fun events() = File(app.filesDir, "real_media_events.ndjson").readLines().map(::JSONObject)
    /**
     * Reads the first child of the content view, so it assumes the activity's whole layout is a
     * single TextView.
     */
    private fun shown() = (runner.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

    @Test
    fun sessionCommandsRunAndLoginStopsAtTheBlankState() {
        run("login_fault_proxy")
        // The fault-proxy command leaves its mode as a plain "enabled" marker file.
        assertEquals("enabled", File(app.filesDir, "im_fault_proxy_mode").readText())
        run("login")
        run("snapshot")
        val status = status()
        // The user id stays empty because login never signs in from the blank state.
        assertEquals("", status.getString("userId"))
        assertEquals("", status.getString("lastError"))
        // The inbox has no entry for this test's phone number, so the login flow never reached the
        // SMS step.
        assertNull(BusinessRoutes.inbox[phone]) // no SMS code was ever asked for
        assertEquals("{}", status.getJSONObject("call").toString())
        // Each command is logged once, in the order it was sent, under a "command" event.
        assertEquals(listOf("login_fault_proxy", "login", "snapshot"),
            events().filter { it.getString("event") == "command" }.map { it.getJSONObject("data").getString("name") })
        // The TextView shows three labelled lines, and every value in them is empty.
        assertEquals("userId: \nloginState: \nlastError: ", shown())
    }

    @Test
    fun imAndAuthCommandsReportTheMissingSession() {
        // Each command is paired with the lastError code it must leave; all of them run with peers
        // "4".
        val expected = listOf(
            "create_group" to "group_members_required",
            "upload_fixture" to "im_acceptance_not_ready",
            "group_governance_fixture" to "im_acceptance_not_ready",
            "auth_binding_matrix" to "dedicated_session_required",
            "renewal_matrix" to "connected_session_required",
            "auth_session_revoke" to "dedicated_connected_session_required",
        )
        for ((command, code) in expected) {
            run(command, "4")
            // Each command overwrites lastError, so the check is made right after that command
            // runs.
            assertEquals(code, status().getString("lastError"))
            assertTrue(shown().endsWith("lastError: $code"))
        }
        // Comparing whole lists proves there are exactly six error events, one per command, in the
        // same order as the commands.
        assertEquals(expected.map { it.second },
            events().filter { it.getString("event") == "error" }.map { it.getJSONObject("data").getString("code") })
    }

    @Test
    fun callCommandsFindNoCallSdkAndAcceptanceModesSwitch() {
        run("manual_acceptance")
        assertTrue(events().any { it.getString("event") == "manual_acceptance" && it.getJSONObject("data").getBoolean("enabled") })
        // None of these commands sets an error or fills the call object.
        for (command in listOf("automatic_acceptance", "start_audio", "accept", "mic_on", "media_stats", "hangup")) run(command, "4")
        assertEquals("", status().getString("lastError"))
        assertEquals("{}", status().getJSONObject("call").toString())
        run("terminate_incoming")
        assertEquals("dedicated_incoming_required", status().getString("lastError"))
        run("media_full_reconnect")
        assertEquals("consumer_media_reconnect_unavailable", status().getString("lastError"))
        // An unrecognised command name still produces an error code rather than being ignored.
        run("no_such_command")
        assertEquals("unknown_consumer_command", status().getString("lastError"))
    }
}
