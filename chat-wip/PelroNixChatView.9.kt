package com.pelronix.uikit

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import org.json.JSONObject
import java.io.File
import java.util.UUID

class PelroNixChatView : PelroNixBoundView() {
    private val attachmentPicker: PelroNixAttachmentPicker?
    private val emojiPanel: PelroNixEmojiPanel
    private val attachmentPanel: LinearLayout
    private val uploadRetry: Button
    private var uploadTag: String? = null
    private var failedUpload: Triple<File, String?, PelroNixMediaDraft>? = null
    private val currentUserAvatar: String
    private var composerFocusRevision = 0
    private val pendingMediaUploads = mutableMapOf<String, PendingMediaUpload>()
    private val pendingMediaByTag = mutableMapOf<String, String>()
    private val pendingOwnMessageScrolls = mutableSetOf<String>()
    private var media: PelroNixMediaLoader? = null
    private var conversation: PelroNixConversation
    internal val theme: PelroNixTheme
    private val list: RecyclerView
    private val rows: MessageAdapter
    private val input: EditText
    private val send: Button

    private enum class PendingMediaPhase {
        UPLOADING,
        SENDING,
        FAILED
    }

    // 逐个复制并上传已选文件，完成后释放其来源。
    private fun acceptPickedFiles(
        items: List<PelroNixPickedAttachment>,
        asMedia: Boolean,
        inputGeneration: Int,
        inputOffset: Int
    ) {
        // Files are handled one at a time. The next offset starts only from the previous upload's
        // success callback, so an offset past the end simply ends the chain.
        if (inputOffset < items.size) {
            val offset = inputOffset
            if (!valid(inputGeneration) || conversation.isReadOnly) {
                items.drop(offset).forEach(::releasePickedAttachment)
                return
            }
            val item = items[offset]
            // A fresh tag marks the composer as busy while the file is staged, before any real
            // upload exists.
            uploadTag = UUID.randomUUID().toString()
            renderConversation()
            val queued = media?.execute {
                // Temporary copy that has to be deleted if staging fails.
                var staged: File? = null
                try {
                    // The size must be 1 to 104_857_600 bytes (100 × 1024 × 1024, the 100 MiB in
                    // the toast). An empty file is rejected.
                    item.file.length().let { require(it in 1..104_857_600L) }
                    val source = File.createTempFile("pelronix_upload_", ".tmp", context.cacheDir)
                    staged = source
                    item.file.inputStream().use { input ->
                        source.outputStream().use { output ->
                            val buffer = ByteArray(32768)
                            var count = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                count += read
                                // Checked again while copying, because the file can grow after the
                                // length check. The copy also stops if the worker thread is
                                // interrupted.
                                require(count <= 104_857_600L && !Thread.currentThread().isInterrupted)
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    var uploadFile = source
                    var uploadName = item.fileName
                    var draft = PelroNixMediaDraft.inspect(uploadFile, item.mimeType, asMedia)
                    if (asMedia && draft.type == "img") {
                        runCatching { PelroNixMediaDraft.compressedImage(source, draft.mime) }.onSuccess { compressed ->
                            source.delete()
                            // Repointed so that a later failure deletes the compressed copy. The
                            // original staged file was already deleted above.
                            staged = compressed
                            uploadFile = compressed
                            // For example "photo.png" becomes "photo.jpg", and a null name becomes
                            // "image.jpg". If compression throws, the original file, name and
                            // draft are kept.
                            uploadName = uploadName?.substringBeforeLast('.')?.plus(".jpg") ?: "image.jpg"
                            draft = PelroNixMediaDraft.inspect(compressed, "image/jpeg", true)
                        }
                    }
                    post {
                        this.uploadFile(uploadFile, uploadName, draft, inputGeneration) { uploaded ->
                            // A failed upload releases the remaining picked files.
                            if (uploaded) acceptPickedFiles(items, asMedia, inputGeneration, offset + 1)
                            else items.drop(offset + 1).forEach(::releasePickedAttachment)
                        }
                    }
                } catch (_: Exception) {
                    staged?.delete()
                    post {
                        if (valid(inputGeneration)) {
                            uploadTag = null
                            renderConversation()
                            showToast("所选附件无法读取、格式不支持或超过 100 MiB")
                        }
                        // The remaining items are released even when the generation is stale, so
                        // no picked source is leaked.
                        items.drop(offset + 1).forEach(::releasePickedAttachment)
                    }
                } finally {
                    // Runs on success and failure. Only the picked source is released; the staged
                    // copy lives on as the upload file.
                    releasePickedAttachment(item)
                }
            } == true
            // The task never ran, so the current item is released here along with the rest.
            if (!queued) {
                items.drop(offset).forEach(::releasePickedAttachment)
                uploadTag = null
                renderConversation()
                showToast("正在读取其他附件，请稍后重试")
                return
            }
        }
    }

    private fun releasePickedAttachment(item: PelroNixPickedAttachment) {
        // An item's own release callback takes priority over the picker's release.
        item.releaseSource?.invoke() ?: attachmentPicker?.release(item.file)
    }

    private fun beginMediaUpload(
        file: File,
        name: String?,
        draft: PelroNixMediaDraft,
        inputGeneration: Int
    ): Boolean {
        // When either feature is off, this returns false without deleting the file.
        if (
            !theme.featureEnabled("showComposer") ||
            !theme.featureEnabled(messageFeature(draft.type))
        ) {
            return false
        }
        // The file is deleted on these rejections, because nothing else takes ownership of it.
        if (
            !valid(inputGeneration) ||
            conversation.isReadOnly ||
            draft.type !in setOf("img", "video")
        ) {
            file.delete()
            return false
        }
        // The staging indicator is cleared because the pending row now shows the upload.
        uploadTag = null
        renderConversation()
        val clientMessageId = UUID.randomUUID().toString()
        prepareOutgoingMessage(clientMessageId)
        // The entry owns the file until the send finishes or the entry is discarded.
        pendingMediaUploads[clientMessageId] = PendingMediaUpload(
            file = file,
            name = name,
            draft = draft,
            sentAt = System.currentTimeMillis()
        )
        startPendingMediaUpload(clientMessageId, inputGeneration)
        return true
    }

    private fun startPendingMediaUpload(clientMessageId: String, inputGeneration: Int) {
        val pending = pendingMediaUploads[clientMessageId]
        if (!valid(inputGeneration) || conversation.isReadOnly || pending == null) {
            discardPendingMediaUpload(clientMessageId)
            return
        }
        // On retry, the previous attempt's tag mapping is dropped before the new tag is
        // registered.
        pending.tag?.let(pendingMediaByTag::remove)
        val tag = UUID.randomUUID().toString()
        pending.phase = PendingMediaPhase.UPLOADING
        pending.progress = 0
        pending.tag = tag
        pending.remoteContent = null
        pending.remoteExtra = null
        pendingMediaByTag[tag] = clientMessageId
        // The request to scroll to the user's own message is used once, on the first start only.
        val scrollToLatest = clientMessageId in pendingOwnMessageScrolls
        pendingOwnMessageScrolls.remove(clientMessageId)
        merge(
            listOf(pendingMediaMessage(clientMessageId, pending, "sending")),
            scrollToLatest || nearBottom()
        )
        sdk.attachments.upload(
            pending.file,
            completed@{ attachment, error ->
                if (!valid(inputGeneration)) {
                    discardPendingMediaUpload(clientMessageId)
                    return@completed
                }
                val current = pendingMediaUploads[clientMessageId] ?: return@completed
                // A retry replaces the tag, so callbacks from an earlier attempt are ignored here.
                if (current.tag != tag) return@completed
                pendingMediaByTag.remove(tag)
                if (error != null) {
                    failPendingMediaUpload(clientMessageId, tag, error)
                    return@completed
                }
                val upload = attachment ?: run {
                    failPendingMediaUpload(clientMessageId, tag, IllegalStateException("附件上传结果不完整"))
                    return@completed
                }
                try {
                    // The payload is built before any state changes, so a bad attachment result
                    // leaves the entry in UPLOADING with its tag and can still be failed.
                    val payload = current.draft.payload(upload)
                    current.phase = PendingMediaPhase.SENDING
                    current.progress = 100
                    current.tag = null
                    current.remoteContent = payload.first
                    current.remoteExtra = payload.second
                    val message = pendingMediaMessage(clientMessageId, current, "pending")
                    merge(listOf(message), nearBottom())
                    sdk.messageManager.send(message) sendMessage@{ _, sendError ->
                        if (!valid(inputGeneration)) {
                            discardPendingMediaUpload(clientMessageId)
                            return@sendMessage
                        }
                        val finishing = pendingMediaUploads[clientMessageId]
                        // Any phase other than SENDING means this send is no longer current.
                        if (finishing == null || finishing.phase != PendingMediaPhase.SENDING) {
                            discardPendingMediaUpload(clientMessageId)
                            return@sendMessage
                        }
                        // Once a send result arrives, the pending entry and its local file are
                        // gone, whether or not the send failed.
                        pendingMediaUploads.remove(clientMessageId)
                        finishing.file.delete()
                        if (sendError != null) {
                            merge(
                                listOf(pendingMediaMessage(clientMessageId, finishing, "failed")),
                                nearBottom()
                            )
                            showToast("${sendError.serverMessage ?: sendError.message}，长按消息重试")
                            return@sendMessage
                        }
                        // The locally built row is replaced with the stored message when it can be
                        // read back.
                        sdk.messageManager.get(clientMessageId) { persisted, _ ->
                            if (!valid(inputGeneration)) return@get
                            persisted?.let { merge(listOf(it), nearBottom()) }
                        }
                        list.post { if (rows.items.isNotEmpty()) alignMessagesToLatestOrTop() }
                    }
                } catch (thrown: Exception) {
                    failPendingMediaUpload(clientMessageId, tag, thrown)
                }
            },
            pending.name,
            pending.draft.mime,
            tag
        )
    }

    private fun failPendingMediaUpload(clientMessageId: String, tag: String, error: Throwable) {
        val pending = pendingMediaUploads[clientMessageId] ?: return
        // Only the attempt that owns the current tag may mark the entry failed. The file is kept
        // so a retry can upload it again.
        if (pending.tag != tag) return
        pendingMediaByTag.remove(tag)
        pending.tag = null
        pending.phase = PendingMediaPhase.FAILED
        pending.progress = 0
        pending.remoteContent = null
        pending.remoteExtra = null
        merge(
            listOf(pendingMediaMessage(clientMessageId, pending, "failed")),
            nearBottom()
        )
        showToast("${error.message ?: "附件上传失败"}，长按媒体重试")
    }

    private fun retryPendingMediaUpload(clientMessageId: String) {
        val pending = pendingMediaUploads[clientMessageId]
        // A retry needs a FAILED entry whose local file still exists. The retry runs under the
        // current generation.
        if (!accountActive || conversation.isReadOnly || pending?.phase != PendingMediaPhase.FAILED || !pending.file.isFile) {
            showToast("本地媒体已不可用，无法重试")
            return
        }
        startPendingMediaUpload(clientMessageId, generation)
    }

    private fun pendingMediaMessage(
        clientMessageId: String,
        pending: PendingMediaUpload,
        status: String
    ): PelroNixMessage = PelroNixMessage(
        conversationId = conversation.conversationId,
        clientMessageId = clientMessageId,
        content = pending.remoteContent ?: JSONObject()
            .put("localPath", pending.file.absolutePath)
            .put("width", pending.draft.width)
            .put("height", pending.draft.height)
            .put(
                "duration",
                if (pending.draft.type == "video") pending.draft.duration else JSONObject.NULL
            )
            .put("size", pending.file.length())
            .put("mime", pending.draft.mime ?: if (pending.draft.type == "video") "video/mp4" else "image/jpeg")
            .toString(),
        sentAt = pending.sentAt,
        senderId = currentUserId,
        recipientId = if (conversation.isGroup) null else conversation.targetId,
        groupId = if (conversation.isGroup) conversation.groupId else null,
        contentType = pending.draft.type,
        status = status,
        mediaUrl = pending.remoteExtra,
        senderAvatarUrl = currentUserAvatar
    )

    private fun pendingMediaMessages(): List<PelroNixMessage> = pendingMediaUploads.map { (clientMessageId, pending) ->
        pendingMediaMessage(
            clientMessageId,
            pending,
            if (pending.phase == PendingMediaPhase.FAILED) "failed" else "sending"
        )
    }

    private fun discardPendingMediaUpload(clientMessageId: String) {
        val pending = pendingMediaUploads.remove(clientMessageId) ?: return
        pending.tag?.let(pendingMediaByTag::remove)
        pending.file.delete()
    }

    private fun uploadFile(file: File, name: String?, draft: PelroNixMediaDraft, inputGeneration: Int, completed: (Boolean) -> Unit = {}) {
        if (!valid(inputGeneration) || conversation.isReadOnly || !theme.featureEnabled("showComposer") || !theme.featureEnabled(messageFeature(draft.type))) {
            file.delete()
            completed(false)
            return
        }
        // Images and videos use the pending-row flow. Other types use the single composer tag and
        // retry button.
        if (draft.type in setOf("img", "video")) {
            completed(beginMediaUpload(file, name, draft, inputGeneration))
            return
        }
        clearFailedUpload()
        val tag = UUID.randomUUID().toString()
        uploadTag = tag
        renderConversation()
        sdk.attachments.upload(
            file,
            completed@{ attachment, error ->
                if (!valid(inputGeneration)) {
                    file.delete()
                    completed(false)
                    return@completed
                }
                uploadTag = null
                renderConversation()
                if (error != null || attachment == null) {
                    // The file is kept for the retry button instead of being deleted.
                    failedUpload = Triple(file, name, draft)
                    uploadRetry.visibility = View.VISIBLE
                    error?.let(::showError) ?: showToast("附件上传结果不完整")
                    completed(false)
                    return@completed
                }
                // The file is deleted once the attachment is uploaded, before the message is sent.
                file.delete()
                try {
                    val content = draft.payload(attachment)
                    sendBody(draft.type, content.first, content.second, completed = completed)
                } catch (_: Exception) {
                    showToast("附件上传结果不完整")
                    completed(false)
                }
            },
            name,
            draft.mime,
            tag
        )
    }

    private fun dismissInputPanels() {
        beginComposerTransition(true)
        // The revision changes before focus is cleared.
        composerFocusRevision++
        input.clearFocus()
        emojiPanel.visibility = View.GONE
        attachmentPanel.visibility = View.GONE
        renderEmojiToggle()
        renderVoiceToggle()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
    }
}
