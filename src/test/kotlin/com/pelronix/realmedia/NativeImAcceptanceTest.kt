/*
 * Runs the NativeImAcceptance fixtures directly for two SDK instances signed in as users "1" and
 * "4" against StubHttpServer. The fixtures report through RecordForwarder and ErrorForwarder into
 * the shared runtime object. Each step calls handle(), then waits until either a new event with
 * the expected name appears in real_media_events.ndjson or runtime.lastError becomes non-empty,
 * and then requires no error. Evidence files written to the files directory are read once they
 * exist. Later steps reuse values from them, such as the uploaded clientMsgId or the governance
 * groupId.
 */
package com.pelronix.realmedia

import com.pelronix.sdk.PelroNixConfig
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixSession
import com.pelronix.sdk.await
import com.pelronix.sdk.idle
import com.pelronix.stubs.server.StubHttpServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The runner's IM fixtures between the two accounts they require, "1" and "4", each signed in as
 * the runtime would hand them, reporting through the runtime's forwarders.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeImAcceptanceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created lazily so the runtime is looked up once per test instance, after Robolectric has set
     * up the application.
     */
    private val runtime by lazy { MediaRuntimeActivity.runtime(app) }
    /**
     * The fixtures share one runtime for records and errors, so runtime.lastError shows the
     * failure of any fixture.
     */
    private val fixtures by lazy { NativeImAcceptance(app, RecordForwarder(runtime), ErrorForwarder(runtime)) }

    /**
     * Builds an SDK with an event handler that does nothing, then initializes and connects it with
     * a namespace, token and device code derived from the id, blocking until each callback
     * returns.
     */
    private fun user(id: String): PelroNixSdk = PelroNixSdk(app, null) { }.also { sdk ->
        await<String> { sdk.initialize(PelroNixConfig(StubHttpServer.baseUrl, "ws://127.0.0.1:1/ws", "realmedia-$id"), it) }
        await<String> { sdk.connect(PelroNixSession(id, "token-$id", "device-$id"), it) }
    }

    /**
     * Returns an empty list while the log file does not exist yet, so counting before the first
     * event gives 0.
     */
    private fun events(name: String) = File(app.filesDir, "real_media_events.ndjson").takeIf { it.exists() }?.readLines().orEmpty().map(::JSONObject)
        .filter { it.getString("event") == name }.map { it.getJSONObject("data") }

    private fun evidence(file: String): JSONObject {
        // Waits for either the file or an error, then asserts there is no error, so a failing
        // fixture reports its code instead of a missing file.
        idle { File(app.filesDir, file).exists() || runtime.lastError.isNotEmpty() }
        assertEquals("", runtime.lastError)
        return JSONObject(File(app.filesDir, file).readText())
    }

    private fun run(command: String, sdk: PelroNixSdk, userId: String, peer: String, groupId: String? = null, event: String) {
        // The count is taken before handle() runs, so an earlier event with the same name, such as
        // the second group_action, is not mistaken for this step's event.
        val before = events(event).size
        assertTrue(fixtures.handle(command, sdk, userId, peer, groupId))
        idle { events(event).size > before || runtime.lastError.isNotEmpty() }
        assertEquals("", runtime.lastError)
    }

    @Test
    fun attachmentFixturesUploadDownloadReadAndRevoke() {
        val one = user("1")
        val four = user("4")
        run("upload_fixture", one, "1", "4", event = "attachment_queued")
        val uploaded = JSONObject(File(app.filesDir, "native_acceptance_last_attachment.json").readText())
        // The direct conversation between users 1 and 4 has the id si_1_4.
        assertEquals("si_1_4", uploaded.getString("conversationId"))
        // The peer downloads it and checks size and SHA-256.
        assertTrue(fixtures.handle("download_fixture", four, "4", "1"))
        // The download is checked through its evidence file rather than an event.
        val download = evidence("real_attachment_download.json")
        assertEquals(uploaded.getString("clientMsgId"), download.getString("clientMsgId"))
        assertTrue(download.getBoolean("contentMatched"))
        run("attachment_snapshot", four, "4", "1", event = "attachment_snapshot")
        val listed = evidence("real_attachment_status.json").getJSONArray("messages")
        // The peer's attachment listing must include the message that user 1 uploaded.
        assertTrue((0 until listed.length()).any { listed.getJSONObject(it).getString("clientMsgId") == uploaded.getString("clientMsgId") })
        run("read_fixture", four, "4", "1", event = "read_committed")
        run("revoke_fixture", one, "1", "4", event = "attachment_revoked")
        assertEquals(uploaded.getString("clientMsgId"), events("attachment_revoked").last().getString("clientMsgId"))
        // The stand-in core holds no websocket to drop; the SDK's fields are reached (not adapter_unavailable).
        fixtures.handle("network_drop", one, "1", "4")
        // No success event is expected here, so the wait is only for an error.
        idle { runtime.lastError.isNotEmpty() }
        assertEquals("network_fault_socket_unavailable", runtime.lastError)
    }

    @Test
    fun groupGovernanceThenOwnerActionsMembersAndState() {
        val one = user("1")
        user("4")
        // The governance fixture creates the group, and its id comes back in the evidence for the
        // later steps.
        run("group_governance_fixture", one, "1", "4", event = "group_governance_verified")
        val governance = evidence("real_group_governance.json")
        assertTrue(governance.getBoolean("passed"))
        val groupId = governance.getString("groupId")
        run("group_mute_fixture", one, "1", "4", groupId, event = "group_action")
        assertEquals(true, evidence("real_group_action.json").getBoolean("accepted"))
        run("group_members", one, "1", "4", groupId, event = "group_members")
        val members = evidence("real_group_members.json").getJSONArray("members")
        // single() requires exactly one member row for user 4, and the mute fixture must have set
        // its muteEndTime.
        val muted = (0 until members.length()).map { members.getJSONObject(it) }.single { it.getString("userId") == "4" }
        assertTrue(muted.get("muteEndTime") != JSONObject.NULL)
        run("group_disband_fixture", one, "1", "4", groupId, event = "group_action")
        // Even after disband, the group state evidence still finds the conversation.
        run("group_state", one, "1", "4", groupId, event = "group_state")
        assertTrue(evidence("real_group_state.json").getBoolean("conversationFound"))
    }
}
