/*
 * Runs named acceptance commands against a live SDK session and saves each outcome as JSON
 * evidence in the app's files directory. Results go to the record callback, and failure codes go
 * to the error callback. handle is the single entry point: it returns false only for names outside
 * its list, and true once it claims a command, even if that command then fails. Most work is
 * asynchronous, so evidence is written later from SDK or OkHttp callbacks. Commands chain through
 * files: an upload writes the last-attachment file that revoke and delete read, and
 * groupGovernance writes the governance file that every group fixture command checks first.
 */
package com.pelronix.realmedia

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * record takes an event name with its evidence object and error takes a code. Neither returns
 * anything to wait on. Both can be called from SDK callbacks, and the OkHttp and socket paths post
 * to the main looper before calling them.
 */
internal class NativeImAcceptance(
    private val app: Application,
    private val record: (String, JSONObject) -> Unit,
    private val error: (String) -> Unit,
) {
    /**
     * Returning false lets a caller pass the command to another handler. Returning true means the
     * command was claimed, even when it ends in error() or its callback has not run yet. groupId
     * is read only by the group fixture, group_members and group_state branches.
     */
    fun handle(command: String, sdk: PelroNixSdk?, userId: String, peer: String, groupId: String? = null): Boolean {
        if (command !in setOf(
            "media_snapshot",
            "upload_large_fixture",
            "download_large_fixture",
            "upload_fixture",
            "read_fixture",
            "revoke_fixture",
            "delete_fixture",
            "delete_all_fixture",
            "attachment_snapshot",
            "download_fixture",
            "network_drop",
            "group_governance_fixture",
            "group_remove_fixture",
            "group_invite_fixture",
            "group_disband_fixture",
            "group_state",
            "group_members",
            "group_admin_on_fixture",
            "group_admin_off_fixture",
            "group_mute_fixture",
            "group_unmute_fixture",
            "group_transfer_fixture",
            "group_transfer_back_fixture",
        )) return false
        // Readiness is checked only after the name is recognized, so a known command with no SDK
        // or a blank id still returns true.
        if (sdk == null || userId.isBlank() || peer.isBlank()) {
            error("im_acceptance_not_ready")
            return true
        }
        // Both ids must parse as Long, and toLong throws out of handle otherwise. The smaller id
        // always comes first, so both sides build the same key: userId "4" and peer "1" give
        // "si_1_4".
        val pair = if (userId.toLong() <= peer.toLong()) "si_${userId}_$peer" else "si_${peer}_$userId"
        if (command in setOf(
            "group_disband_fixture",
            "group_transfer_fixture",
            "group_transfer_back_fixture",
            "group_mute_fixture",
            "group_unmute_fixture",
            "group_admin_on_fixture",
            "group_admin_off_fixture",
            "group_invite_fixture",
            "group_remove_fixture",
        )) {
            // transfer_back reads the fixture in which the owner and peer roles are swapped, so
            // the checks below expect owner == peer and peer == userId.
            val peerFixture = command == "group_transfer_back_fixture"
            val fixtureFile = File(app.filesDir, if (peerFixture) "real_group_peer_fixture.json" else "real_group_governance.json")
            val fixture = runCatching { JSONObject(fixtureFile.readText()) }.getOrNull()
            // A missing or unparseable file gives a null fixture, and null?.optBoolean != true
            // sends it straight to the error branch. optString returns "" for absent keys, so a
            // missing groupId only matches an empty groupId argument.
            if (fixture?.optBoolean("passed") != true ||
                fixture.optString("groupId") != groupId ||
                fixture.optString("ownerUserId") != (if (peerFixture) peer else userId) ||
                fixture.optString("peerUserId") != (if (peerFixture) userId else peer) ||
                setOf(userId, peer) != setOf("1", "4")
            ) {
                error("owned_fixture_group_required")
                return true
            }
            val id = fixture.getString("groupId")
            // Every outcome, accepted or not, overwrites the same real_group_action.json, so only
            // the latest action's evidence survives.
            val callback = PelroNixCallback<String> { _, failure ->
                val verified = JSONObject()
                    .put("command", command)
                    .put("groupId", id)
                    .put("at", System.currentTimeMillis())
                    .put("accepted", failure == null)
                    .put("errorCode", failure?.code ?: JSONObject.NULL)
                File(app.filesDir, "real_group_action.json").writeText(verified.toString())
                record("group_action", verified)
                if (failure != null) error(failure.code)
            }
            // Both transfer commands pass peer as the target. Any other command in the set above
            // falls to the else branch and disbands the group.
            when (command) {
                "group_transfer_fixture" -> sdk.groups.transferOwnership(id, peer, null, callback)
                "group_transfer_back_fixture" -> sdk.groups.transferOwnership(id, peer, null, callback)
                "group_mute_fixture" -> sdk.groups.setMembersMuted(id, listOf(peer), emptyMap(), true, 60, callback)
                "group_unmute_fixture" -> sdk.groups.setMembersMuted(id, listOf(peer), emptyMap(), false, null, callback)
                "group_admin_on_fixture" -> sdk.groups.setAdministrators(id, listOf(peer), emptyMap(), true, callback)
                "group_admin_off_fixture" -> sdk.groups.setAdministrators(id, listOf(peer), emptyMap(), false, callback)
                "group_invite_fixture" -> sdk.groups.invite(id, listOf(peer), emptyMap(), null, callback)
                "group_remove_fixture" -> sdk.groups.remove(id, listOf(peer), emptyMap(), callback)
                else -> sdk.groups.disband(id, callback)
            }
            return true
        }
        if (command == "group_members") {
            if (groupId.isNullOrBlank()) {
                error("group_id_required")
                return true
            }
            // On failure the member list may be null. orEmpty still writes an evidence file with
            // an empty members array and the error code, and no error() call is made.
            sdk.groups.members(groupId) { members, failure ->
                val list = JSONArray()
                (members.orEmpty()).forEach {
                    list.put(
                        JSONObject()
                            .put("userId", it.userId)
                            .put("memberRole", it.integer("memberRole") ?: JSONObject.NULL)
                            .put("muteEndTime", it.string("muteEndTime") ?: JSONObject.NULL),
                    )
                }
                val evidence = JSONObject()
                    .put("groupId", groupId)
                    .put("at", System.currentTimeMillis())
                    .put("members", list)
                    .put("errorCode", failure?.code ?: JSONObject.NULL)
                File(app.filesDir, "real_group_members.json").writeText(evidence.toString())
                record("group_members", evidence)
            }
            return true
        }
        if (command == "group_state") {
            if (groupId.isNullOrBlank()) {
                error("group_id_required")
                return true
            }
            // A failure from ensureGroupActive does not stop the flow. It is saved as activeError
            // while the conversation list is still read.
            sdk.ensureGroupActive(groupId) { _, activeFailure ->
                sdk.conversationManager.list { conversations, listFailure ->
                    if (listFailure != null) {
                        error(listFailure.code)
                    } else {
                        // Group conversations are looked up by the "g_" prefix on the group id. A
                        // missing conversation is recorded as conversationFound false, with nulls
                        // for the remaining fields.
                        val conversation = conversations.orEmpty().firstOrNull { it.conversationId == "g_$groupId" }
                        val evidence = JSONObject()
                            .put("groupId", groupId)
                            .put("at", System.currentTimeMillis())
                            .put("activeError", activeFailure?.code ?: JSONObject.NULL)
                            .put("conversationFound", conversation != null)
                            .put("lifecycleState", conversation?.lifecycleState ?: JSONObject.NULL)
                            .put("readOnly", conversation?.isReadOnly ?: JSONObject.NULL)
                        File(app.filesDir, "real_group_state.json").writeText(evidence.toString())
                        record("group_state", evidence)
                    }
                }
            }
            return true
        }
        if (command == "group_governance_fixture") {
            groupGovernance(sdk, userId, peer)
            return true
        }
        if (command == "attachment_snapshot" || command == "media_snapshot") {
            // Both snapshot commands read the same pair history and differ only in the filter and
            // the output file.
            sdk.messages(pair) { body, failure ->
                if (failure != null || body == null) {
                    error(failure?.code ?: "history_missing")
                    return@messages
                }
                val source = JSONArray(body)
                val snapshot = JSONArray()
                for (index in 0 until source.length()) {
                    val item = source.getJSONObject(index)
                    // Items whose content is not a JSON object are skipped silently, not reported.
                    val content = runCatching { JSONObject(item.optString("content")) }.getOrNull() ?: continue
                    // media_snapshot keeps every image, video, voice and file message.
                    // attachment_snapshot keeps only file messages named after the two upload
                    // fixtures.
                    val include = if (command == "media_snapshot") {
                        item.optString("contentType") in setOf("img", "video", "voice", "file")
                    } else {
                        item.optString("contentType") == "file" &&
                            content.optString("name") in setOf("native-acceptance.txt", "native-acceptance-large.bin")
                    }
                    if (!include) continue
                    // Absent numeric fields stay absent through opt, but size defaults to 0 via
                    // optLong. Attachment presence is taken from a non-blank ossId, and URL
                    // presence from a non-blank url.
                    snapshot.put(
                        JSONObject()
                            .put("clientMsgId", item.optString("clientMsgId"))
                            .put("seq", item.opt("seq"))
                            .put("sdkStatus", item.optString("sdkStatus"))
                            .put("contentType", item.optString("contentType"))
                            .put("name", content.optString("name"))
                            .put("duration", content.opt("duration"))
                            .put("width", content.opt("width"))
                            .put("height", content.opt("height"))
                            .put("size", content.optLong("size"))
                            .put("hasAttachmentId", content.optString("ossId").isNotBlank())
                            .put("hasUrl", content.optString("url").isNotBlank()),
                    )
                }
                val evidence = JSONObject().put("messages", snapshot)
                // Each command overwrites its own evidence file, so repeated snapshots keep only
                // the latest list.
                val file = if (command == "media_snapshot") "real_media_messages.json" else "real_attachment_status.json"
                File(app.filesDir, file).writeText(evidence.toString())
                record(command, evidence)
            }
            return true
        }
        if (command == "upload_large_fixture" || command == "upload_fixture") {
            val large = command == "upload_large_fixture"
            // The fixture file is rewritten on every upload. The download check rebuilds its
            // expected digest from the same recipe, so both must change together.
            val file = File(app.filesDir, if (large) "native-acceptance-large.bin" else "native-acceptance.txt")
            if (large) {
                // The large file is 256 copies of a 64 KiB block whose bytes cycle through 0..250
                // (index % 251). That is 65,536 × 256 = 16,777,216 bytes, which is the 16 MiB size
                // the download check expects.
                file.outputStream().use { output ->
                    val pattern = ByteArray(64 * 1024) { (it % 251).toByte() }
                    repeat(256) { output.write(pattern) }
                }
            } else {
                file.writeText("IM4 native attachment acceptance\n")
            }
            sdk.attachments.upload(
                file = file,
                callback = PelroNixCallback { attachment, failure ->
                    if (failure != null || attachment == null) {
                        error(failure?.code ?: "attachment_missing")
                        return@PelroNixCallback
                    }
                    // Each upload sends under a fresh random client id, so repeated uploads add
                    // new messages and never replace earlier ones.
                    val messageId = UUID.randomUUID().toString()
                    val message = PelroNixMessage(
                        conversationId = pair,
                        clientMessageId = messageId,
                        content = attachment.fileContentJson(),
                        sentAt = System.currentTimeMillis(),
                        senderId = userId,
                        receiverId = peer,
                        contentType = "file",
                        extraJson = attachment.fileExtraJson(),
                    )
                    // The message is sent only after the upload callback succeeds, and the file
                    // content and extra JSON both come from the uploaded attachment.
                    sdk.sendMessage(message) { _, sendFailure ->
                        if (sendFailure != null) {
                            error(sendFailure.code)
                            return@sendMessage
                        }
                        // This file is written only after a successful send. revoke_fixture,
                        // delete_fixture and delete_all_fixture read it and require the same
                        // userId and pair.
                        File(app.filesDir, "native_acceptance_last_attachment.json").writeText(
                            JSONObject().put("userId", userId).put("conversationId", pair).put("clientMsgId", messageId).toString(),
                        )
                        record(
                            "attachment_queued",
                            JSONObject()
                                .put("clientMsgId", messageId)
                                .put("size", attachment.size)
                                .put("hasAttachmentId", !attachment.attachmentId.isNullOrBlank()),
                        )
                    }
                },
                mimeType = if (large) "application/octet-stream" else "text/plain",
                fileName = file.name,
            )
            return true
        }
        if (command == "download_fixture" || command == "download_large_fixture") {
            sdk.messages(pair) { body, failure ->
                if (failure != null || body == null) {
                    error(failure?.code ?: "history_missing")
                    return@messages
                }
                val source = JSONArray(body)
                // Content that fails to parse yields "" through getOrDefault, so such messages
                // never match a fixture name.
                val candidates = (0 until source.length())
                    .map { source.getJSONObject(it) }
                    .filter { item ->
                        item.optString("contentType") == "file" &&
                            runCatching {
                                JSONObject(item.optString("content")).optString("name")
                            }.getOrDefault("") == if (command == "download_large_fixture") "native-acceptance-large.bin" else "native-acceptance.txt"
                    }
                // When several uploads of the same fixture exist, the highest seq wins. Messages
                // without seq count as 0, so any sequenced copy is chosen over them.
                val selected = candidates.maxByOrNull { it.optLong("seq") }
                if (selected == null) {
                    error("attachment_fixture_missing")
                    return@messages
                }
                val content = JSONObject(selected.getString("content"))
                // Access is refreshed before downloading, so the URL used is newly issued and not
                // the one stored in the message content.
                sdk.attachments.refreshAccess(
                    conversationId = pair,
                    clientMessageId = selected.getString("clientMsgId"),
                    attachmentId = content.getString("ossId"),
                ) { access, accessFailure ->
                    if (accessFailure != null || access == null) {
                        error(accessFailure?.code ?: "attachment_access_missing")
                        return@refreshAccess
                    }
                    val request = Request.Builder().url(access.string("url").orEmpty()).build()
                    // Redirects are turned off, so a 3xx response is not followed and fails
                    // isSuccessful below. A new client is built for each download with a 30 s
                    // limit on the whole call.
                    OkHttpClient.Builder()
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .callTimeout(30, TimeUnit.SECONDS)
                        .build()
                        .newCall(request)
                        .enqueue(object : Callback {
                            // OkHttp calls this off the main thread, so the error is posted to the
                            // main looper like every other outcome here.
                            override fun onFailure(call: Call, exception: IOException) {
                                Handler(Looper.getMainLooper()).post { error("attachment_download_failed") }
                            }

                            override fun onResponse(call: Call, response: Response) {
                                // Compare the downloaded bytes against the digest of the uploaded fixture.
                                val verified = runCatching {
                                    response.use {
                                        // Any exception while reading or hashing is caught by
                                        // runCatching and becomes a false result.
                                        val large = command == "download_large_fixture"
                                        val expectedDigest = MessageDigest.getInstance("SHA-256")
                                        // Small fixture: the byte length of the exact text written
                                        // at upload. Large fixture: 16 × 1024 × 1024 = 16,777,216,
                                        // matching the 64 KiB × 256 file.
                                        val expectedSize = if (large) 16L * 1024 * 1024 else "IM4 native attachment acceptance\n".toByteArray().size.toLong()
                                        if (large) {
                                            val pattern = ByteArray(64 * 1024) { (it % 251).toByte() }
                                            repeat(256) { expectedDigest.update(pattern) }
                                        } else {
                                            expectedDigest.update("IM4 native attachment acceptance\n".toByteArray())
                                        }
                                        val digest = MessageDigest.getInstance("SHA-256")
                                        val body = response.body?.byteStream()
                                        var total = 0L
                                        val buffer = ByteArray(64 * 1024)
                                        // A null body ends the loop at once with total 0. Once
                                        // more bytes arrive than expected, reading stops before
                                        // hashing that chunk, since the size check below will fail
                                        // anyway.
                                        while (true) {
                                            val read = body?.read(buffer) ?: break
                                            if (read < 0) break
                                            total += read
                                            if (total > expectedSize) break
                                            digest.update(buffer, 0, read)
                                        }
                                        // Verification needs three things together: a 2xx status,
                                        // the exact byte count, and an equal SHA-256 digest.
                                        response.isSuccessful && total == expectedSize &&
                                            digest.digest().contentEquals(expectedDigest.digest())
                                    }
                                }.getOrDefault(false)
                                // The result is posted back to the main looper so the evidence
                                // file and callbacks run there.
                                Handler(Looper.getMainLooper()).post {
                                    if (!verified) {
                                        error("attachment_download_mismatch")
                                        return@post
                                    }
                                    // The fixed true flags are written only on the verified path;
                                    // every mismatch goes to error() instead.
                                    val evidence = JSONObject()
                                        .put("clientMsgId", selected.getString("clientMsgId"))
                                        .put("refreshedAccess", true)
                                        .put("contentMatched", true)
                                    File(app.filesDir, "real_attachment_download.json").writeText(evidence.toString())
                                    record("attachment_download_verified", evidence)
                                }
                            }
                        })
                }
            }
            return true
        }
        if (command == "revoke_fixture" || command == "delete_fixture" || command == "delete_all_fixture") {
            // A missing or malformed last-attachment file becomes null and is reported as
            // own_attachment_missing.
            val fixture = runCatching {
                JSONObject(File(app.filesDir, "native_acceptance_last_attachment.json").readText())
            }.getOrNull()
            // Only an attachment this user sent in this pair, between the fixed accounts "1" and
            // "4", may be revoked or deleted.
            if (fixture == null || fixture.optString("userId") != userId || fixture.optString("conversationId") != pair || setOf(userId, peer) != setOf("1", "4")) {
                error("own_attachment_missing")
                return true
            }
            val messageId = fixture.getString("clientMsgId")
            val callback = PelroNixCallback<String> { _, failure ->
                if (failure != null) {
                    error(failure.code)
                } else {
                    // delete_fixture and delete_all_fixture share one event name and are told
                    // apart by the scope field.
                    val event = if (command == "revoke_fixture") "attachment_revoked" else "attachment_deleted"
                    record(
                        event,
                        JSONObject()
                            .put("clientMsgId", messageId)
                            .put("scope", command),
                    )
                }
            }
            // revoke addresses the message by client id alone, while both deletes also pass the
            // conversation.
            if (command == "delete_fixture") {
                sdk.messageManager.deleteForCurrentUser(pair, listOf(messageId), callback)
            } else if (command == "delete_all_fixture") {
                sdk.messageManager.deleteForAll(pair, listOf(messageId), callback)
            } else {
                sdk.messageManager.revoke(messageId, callback)
            }
            return true
        }
        if (command == "read_fixture") {
            sdk.messages(pair) { body, failure ->
                if (failure != null || body == null) {
                    error(failure?.code ?: "history_missing")
                    return@messages
                }
                val source = JSONArray(body)
                // The highest seq in the history is marked read. Empty history or items without
                // seq leave it at 0, which is still sent to markRead.
                var sequence = 0L
                for (index in 0 until source.length()) {
                    sequence = max(sequence, source.getJSONObject(index).optLong("seq"))
                }
                sdk.conversationManager.markRead(pair, sequence) { _, readFailure ->
                    if (readFailure != null) {
                        error(readFailure.code)
                    } else {
                        // The sequence is recorded as a string, not a JSON number.
                        record("read_committed", JSONObject().put("sequence", sequence.toString()))
                    }
                }
            }
            return true
        }
        if (command == "network_drop") {
            // Reaches into the SDK internals to cancel the live socket on its serial executor.
            try {
                // Depends on the SDK's private field names "nativeClient", "serial" and "socket". A
                // missing field or a non-Executor serial lands in the catch as
                // adapter_unavailable.
                val nativeField = sdk.javaClass.getDeclaredField("nativeClient").apply { isAccessible = true }
                // manager is the object held in nativeClient, and both serial and socket are read
                // from its class.
                val manager = nativeField.get(sdk)
                val serialField = manager.javaClass.getDeclaredField("serial").apply { isAccessible = true }
                val serial = serialField.get(manager) as Executor
                // The cancel runs on the manager's own serial executor, so it is ordered with that
                // executor's other work and does not race it from this thread.
                serial.execute {
                    val success = runCatching {
                        val socketField = manager.javaClass.getDeclaredField("socket").apply { isAccessible = true }
                        (socketField.get(manager) as? WebSocket ?: throw IllegalStateException("Check failed.")).cancel()
                    }.isSuccess
                    // The outcome leaves the executor thread and is reported on the main looper.
                    Handler(Looper.getMainLooper()).post {
                        if (success) {
                            record("network_socket_cancelled", JSONObject().put("sessionPreserved", true))
                        } else {
                            error("network_fault_socket_unavailable")
                        }
                    }
                }
            } catch (_: Exception) {
                // Any reflection failure or wrong type lands here synchronously, before anything
                // is scheduled.
                error("network_fault_adapter_unavailable")
            }
            return true
        }
        return true
    }

    /**
     * Creates a group with peer, then runs a fixed queue of steps: each mutation waits for
     * acceptance, and each readback compares group fields. The evidence file is saved after every
     * step. Only a fully passed file lets the group fixture commands in handle proceed.
     */
    private fun groupGovernance(sdk: PelroNixSdk, userId: String, peer: String) {
        if (setOf(userId, peer) != setOf("1", "4")) {
            error("dedicated_group_accounts_required")
            return
        }
        // passed starts false and is set true only once the queue drains, so an interrupted run
        // leaves a file that the fixture checks reject.
        val evidence = JSONObject()
            .put("passed", false)
            .put("ownerUserId", userId)
            .put("peerUserId", peer)
        val checks = JSONArray()
        // The checks array is put into evidence before it is filled. Later checks.put calls go to
        // the same array, so each save includes them.
        evidence.put("checks", checks)
        val file = File(app.filesDir, "real_group_governance.json")
        fun save() {
            evidence.put("at", System.currentTimeMillis())
            file.writeText(evidence.toString())
        }
        // Recording the failing step and code without calling next ends the chain, because no
        // later step is dequeued.
        fun fail(step: String, code: String) {
            evidence.put("failedStep", step).put("errorCode", code)
            save()
            error(code)
        }
        val steps = ArrayDeque<() -> Unit>()

        // Each step's callback calls next when it succeeds, so the steps run one at a time in the
        // order they were added. An empty queue marks success.
        fun next() {
            save()
            if (steps.isEmpty()) {
                evidence.put("passed", true)
                save()
                record("group_governance_verified", evidence)
                return
            }
            steps.removeFirst().invoke()
        }

        // Only adds the step to the queue. The action runs when next dequeues it, and a passing
        // callback records the step and moves on.
        fun mutation(step: String, action: (PelroNixCallback<String>) -> Unit) {
            steps.add {
                action(
                    PelroNixCallback { _, failure ->
                        if (failure != null) {
                            fail(step, failure.code)
                            return@PelroNixCallback
                        }
                        checks.put(JSONObject().put("step", step).put("accepted", true))
                        next()
                    },
                )
            }
        }

        // Values are compared as strings: expected 1 matches a body value 1 because both become
        // "1". An absent key gives null, which never equals an expected string, so it fails the
        // check.
        fun fields(step: String, expected: Map<String, Any?>) {
            steps.add {
                sdk.groups.get(evidence.getString("groupId")) { group, failure ->
                    if (failure != null || group == null) {
                        fail(step, failure?.code ?: "group_missing")
                        return@get
                    }
                    val body = JSONObject(group.json)
                    // The observed values are saved next to the match flag, so a failed readback
                    // shows what the server actually returned.
                    val matches = expected.all { body.opt(it.key)?.toString() == it.value.toString() }
                    val observed = JSONObject()
                    expected.keys.forEach { observed.put(it, body.opt(it) ?: JSONObject.NULL) }
                    checks.put(
                        JSONObject()
                            .put("step", step)
                            .put("matched", matches)
                            .put("fields", observed),
                    )
                    if (matches) next() else fail(step, "group_field_mismatch")
                }
            }
        }

        // The first save writes passed false before any network call, which replaces any earlier
        // passing file.
        save()
        // A blank groupId counts as a failed create, so no step is queued for it.
        sdk.groups.create(listOf(peer), emptyMap()) { group, failure ->
            if (failure != null || group == null || group.groupId.isBlank()) {
                fail("create", failure?.code ?: "created_group_missing")
                return@create
            }
            // The id is saved first because the readback steps read groupId from evidence, not
            // from this callback.
            evidence.put("groupId", group.groupId)
            save()
            val id = group.groupId
            // The name includes the group id, so each created group gets its own name for the
            // profile readback to compare.
            val name = "原生异常验收 $id"
            mutation("update_profile") {
                sdk.groups.update(id, name, null, "fixture notice", "fixture introduction", it)
            }
            fields(
                "profile_readback",
                mapOf(
                    "groupName" to name,
                    "groupNotice" to "fixture notice",
                    "groupIntroduction" to "fixture introduction",
                ),
            )
            // Unmute runs before the governance steps, so both later readbacks expect
            // allPersonProhibitMsg 0.
            mutation("mute_all") { sdk.groups.setAllMuted(id, true, it) }
            fields("mute_readback", mapOf("allPersonProhibitMsg" to 1))
            mutation("unmute_all") { sdk.groups.setAllMuted(id, false, it) }
            mutation("governance_enable") {
                sdk.groups.updateGovernance(id, true, true, false, null, it)
            }
            fields(
                "governance_readback",
                mapOf(
                    "groupingVerification" to 1,
                    "privacyGroups" to 1,
                    "allowPrivateChat" to 0,
                    "allPersonProhibitMsg" to 0,
                ),
            )
            mutation("governance_restore") {
                sdk.groups.updateGovernance(id, false, false, true, null, it)
            }
            fields(
                "restore_readback",
                mapOf(
                    "groupingVerification" to 0,
                    "privacyGroups" to 0,
                    "allowPrivateChat" to 1,
                    "allPersonProhibitMsg" to 0,
                ),
            )
            // All steps are queued before this call. next saves and then starts the first step,
            // update_profile.
            next()
        }
    }
}
