/*
 * Covers SDK services backed by HTTP calls: attachment upload and download, generic extension JSON
 * requests, profile, IM preferences, devices, push endpoints, and session renewal through a
 * PelroNixSessionProvider. Each test signs in new users, runs service calls through await or
 * failure, and compares the returned records or error codes. The renewal test counts how often the
 * provider is called, which shows that several concurrent refreshes share one renewal and that a
 * null session from the provider ends the session.
 */
package com.pelronix.sdk

import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Attachments and extension requests over the IM API stand-in, the account's own settings, session renewal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelroNixServicesTest {
    @Test
    fun attachmentsUploadWithProgressAndDownloadBack() {
        val a = signIn("quinn"); val b = signIn("rita")
        // 200 × 1024 = 204,800 bytes whose values cycle from 0 to 250, so any byte out of place
        // makes the array comparison fail.
        val bytes = ByteArray(200 * 1024) { (it % 251).toByte() }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "upload-${a.userId}.bin").apply { writeBytes(bytes) }
        // Besides the file, the upload takes a display name, a MIME type and a client tag that its
        // progress events carry.
        val uploaded = await<PelroNixUploadedAttachment> { a.sdk.attachments.upload(file, it, "报告.bin", "application/octet-stream", "tag-1") }
        // The last progress event for the tag has sent equal to total.
        idle { a.heard("uploadProgress") { it.getString("clientTag") == "tag-1" && it.getLong("sent") == it.getLong("total") } }
        assertEquals(listOf("报告.bin", bytes.size.toLong()), listOf(uploaded.originalName, uploaded.size))
        // The returned URL serves exactly the uploaded bytes.
        assertArrayEquals(bytes, URL(uploaded.url).readBytes())
        val chat = direct(a, b)
        // The message's content and extra JSON both come from the uploaded attachment.
        val message = PelroNixMessage(chat, uniqueId("file"), uploaded.fileContentJson(), System.currentTimeMillis(), a.userId, b.userId, contentType = "file", extraJson = uploaded.fileExtraJson())
        await<String> { a.sdk.messageManager.send(message, it) }
        // The recipient gets its own access URL through refreshAccess, and that URL serves the
        // same bytes.
        val access = await<PelroNixRecord> { b.sdk.attachments.refreshAccess(chat, message.clientMessageId, uploaded.attachmentId!!, it) }
        assertArrayEquals(bytes, URL(access.string("url")).readBytes())
        // Uploading a file that does not exist fails with attachment_file_missing.
        assertEquals("attachment_file_missing", failure<PelroNixUploadedAttachment> { a.sdk.attachments.upload(File(file.parent, "missing.bin"), it) })
    }

    @Test
    fun extensionRequestsKeepFavoritesAndReports() {
        val a = signIn("sara")
        fun request(method: String, path: String, query: String?, body: String?) =
            JSONObject(await<String> { a.sdk.requestExtensionJson(method, path, query, body, it) }).getJSONObject("data")
        // The id returned by add is what the later delete uses.
        val added = request("POST", "msgCollect/add", null, """{"fingerprint":"f1","contentType":"txt","content":"收藏"}""")
        val query = """{"pageNum":1,"pageSize":20}"""
        // For GET, the JSON paging object is passed as the query, not as the body.
        assertEquals("f1", request("GET", "msgCollect/query", query, null).getJSONArray("rows").getJSONObject(0).getString("fingerprint"))
        request("POST", "msgCollect/delete", null, JSONObject().put("id", added.getString("id")).toString())
        assertEquals(0, request("GET", "msgCollect/query", query, null).getInt("total"))
        assertTrue(request("POST", "app/report/add", null, """{"targetId":"x","reason":"spam"}""").has("id"))
        // An unknown path fails with the HTTP status as its code, and a body that is a JSON array
        // rather than an object fails with invalid_argument.
        assertEquals("http_404", failure<String> { a.sdk.requestExtensionJson("POST", "msgCollect/none", null, "{}", it) })
        assertEquals("invalid_argument", failure<String> { a.sdk.requestExtensionJson("POST", "app/report/add", null, "[1]", it) })
    }

    @Test
    fun profilePreferencesDevicesAndPushEndpoints() {
        val a = signIn("tina")
        // The first update changes only the signature, the second only the nickname, and the
        // profile keeps both.
        await<String> { a.sdk.profile.update(null, "签名", it) }
        await<String> { a.sdk.profile.update(JSONObject().put("nickname", "蒂娜"), it) }
        val profile = await<PelroNixRecord> { a.sdk.profile.get(it) }
        assertEquals(listOf("蒂娜", "签名"), listOf(profile.string("nickname"), profile.string("sign")))
        await<String> { a.sdk.imPreferences.update(mapOf("readReceipt" to 0), it) }
        assertEquals(0L, await<PelroNixRecord> { a.sdk.imPreferences.get(it) }.integer("readReceipt"))
        // The signed-in user has exactly one device, and its code is the one that signIn used.
        assertEquals("device-${a.userId}", await<List<PelroNixRecord>> { a.sdk.devices.list(it) }.single().string("deviceCode"))
        // Registering one push token and then unregistering reports one endpoint each time.
        assertEquals(1, JSONObject(await<String> { a.sdk.pushEndpoints.register("fcm", "token-1", callback = it) }).getInt("registered"))
        assertEquals(1, JSONObject(await<String> { a.sdk.pushEndpoints.unregister(callback = it) }).getInt("removed"))
    }

    @Test
    fun sessionsRenewThroughTheProviderAndEndWithoutOne() {
        var renewals = 0
        var renew = true
        // Counts every call; while renew is true it returns a session valid for one more hour,
        // otherwise null.
        val provider = PelroNixSessionProvider { binding, callback ->
            renewals++
            callback.complete(if (renew) PelroNixSession(binding.userId, "renewed", binding.deviceCode, System.currentTimeMillis() + 3_600_000) else null, null)
        }
        // The starting session expires 30 seconds from now, and the provider is expected to run
        // once before any refresh is requested.
        val a = signIn("uma", provider, System.currentTimeMillis() + 30_000)
        idle { renewals == 1 }
        var renewed = 0
        repeat(8) { a.sdk.request("refreshSession", JSONObject()) { _, error -> if (error == null) renewed++ } }
        idle { renewed == 8 }
        // Eight refreshSession requests all succeed, but the provider runs only once more, so the
        // count goes from 1 to 2.
        assertEquals(2, renewals)
        renew = false
        // When the provider returns null, refreshing fails with authentication_required.
        assertEquals("authentication_required", failure<String> { a.sdk.request("refreshSession", JSONObject(), it) })
        idle { a.heard("connectionState") { it.getString("state") == "authenticationRequired" } }
        // After that, the connection reports authenticationRequired and the snapshot is the string
        // "null".
        assertEquals("null", await<String> { a.sdk.getSessionSnapshot(it) })
    }
}
