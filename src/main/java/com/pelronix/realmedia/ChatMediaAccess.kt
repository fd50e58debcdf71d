/*
 * Lets a chat screen pick files, photos or videos and ask for microphone permission, reporting
 * results through callbacks. choose stores one pending completion and launches a picker intent.
 * The host activity must forward its activity result to result, which copies each chosen URI into
 * a temp file in the cache directory on a background thread, then delivers the list on the main
 * thread. request and permissions pair the same way for the record-audio permission. After close
 * ends both pending callbacks with empty or false answers, new picks and requests answer that way
 * at once.
 */
package com.pelronix.realmedia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import com.pelronix.uikit.PelroNixAttachmentPicker
import com.pelronix.uikit.PelroNixMediaAccess
import com.pelronix.uikit.PelroNixPickedAttachment
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

@Suppress("DEPRECATION")
internal class ChatMediaAccess(
    private val activity: Activity,
    private val audioBusy: () -> Boolean,
) : PelroNixAttachmentPicker, PelroNixMediaAccess {
    /**
     * Copy results are posted through this handler, so completion runs on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so copies from successive selections run one after another; close's
     * shutdownNow interrupts it, and the copy loop checks for that.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Pending pick callback. While it is set a picker is open, and further choose calls get an
     * empty list immediately.
     */
    private var selection: ((List<PelroNixPickedAttachment>) -> Unit)? = null
    /**
     * Cap applied to the returned URIs in result, because a picker can hand back more than was
     * asked.
     */
    private var selectionLimit = 1
    /**
     * Pending permission callback; while it is set, another request answers false.
     */
    private var permission: ((Boolean) -> Unit)? = null
    private var closed = false

    /**
     * Single-item document pick: the first attachment's file, name and type, or three nulls when
     * nothing was chosen.
     */
    override fun pick(completion: (File?, String?, String?) -> Unit) =
        choose(false, 1) { attachments -> completion(attachments.firstOrNull()?.file, attachments.firstOrNull()?.fileName, attachments.firstOrNull()?.mimeType) }

    override fun pickMedia(completion: (File?, String?, String?) -> Unit) =
        choose(true, 1) { attachments -> completion(attachments.firstOrNull()?.file, attachments.firstOrNull()?.fileName, attachments.firstOrNull()?.mimeType) }

    /**
     * The count is clamped to 1..9, so 0 becomes 1 and 20 becomes 9.
     */
    override fun pickMedia(maximumCount: Int, completion: (List<PelroNixPickedAttachment>) -> Unit) =
        choose(true, maximumCount.coerceIn(1, 9), completion = completion)

    /**
     * Same clamp as pickMedia; imagesOnly narrows every surface's type to images.
     */
    fun pickImages(maximumCount: Int, completion: (List<PelroNixPickedAttachment>) -> Unit) =
        choose(true, maximumCount.coerceIn(1, 9), imagesOnly = true, completion = completion)

    private fun choose(
        media: Boolean,
        maximumCount: Int,
        imagesOnly: Boolean = false,
        completion: (List<PelroNixPickedAttachment>) -> Unit,
    ) {
        // One pick at a time: a closed instance or an outstanding selection answers empty at once
        // without launching anything.
        if (closed || selection != null) return completion(emptyList())
        selection = completion
        selectionLimit = maximumCount
        val intent = when (pickerSurface(media, Build.VERSION.SDK_INT)) {
            ChatMediaPickerSurface.PHOTO_PICKER -> Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                if (imagesOnly) type = "image/*"
                // The maximum-count extra is added only when more than one item is allowed.
                if (maximumCount > 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maximumCount)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            }
            ChatMediaPickerSurface.GALLERY -> Intent(Intent.ACTION_PICK).apply {
                setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    if (imagesOnly) "image/*" else pickerMimeType(true),
                )
                // For mixed media the gallery gets the combined type string and also an explicit
                // image and video type list.
                if (!imagesOnly) putExtra(Intent.EXTRA_MIME_TYPES, pickerMimeTypes())
                // Vendor-specific gallery extra carrying the same limit.
                putExtra(HUAWEI_MAX_SELECT_COUNT, maximumCount)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            }
            ChatMediaPickerSurface.DOCUMENTS -> Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(pickerMimeType(false))
        }
        // Multi-select is requested on every surface whenever more than one item is allowed.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maximumCount > 1)
        try { activity.startActivityForResult(intent, 81) }
        catch (_: Exception) {
            // Clearing the slot on a launch failure, such as no app handling the intent, lets
            // later picks start; the caller gets an empty list and a toast.
            selection = null
            completion(emptyList())
            toast(if (media) "没有可用的相册" else "没有可用的文件选择器")
        }
    }

    @Suppress("DEPRECATION")
    fun result(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false so the host can route them elsewhere; true means the
        // result was consumed.
        if (requestCode != 81) return false
        // A selection already answered by close is still consumed, but nothing is delivered.
        val completion = selection ?: return true
        // Multi-select results arrive as ClipData, a single result as the data URI.
        val uris = buildList<Uri> {
            // distinct then take: a URI present in both clip and data counts once, and with 5 URIs
            // and a limit of 3 only the first 3 are kept.
            data?.clipData?.let { clip -> for (index in 0 until clip.itemCount) add(clip.getItemAt(index).uri) }
            data?.data?.let(::add)
        }.distinct().take(selectionLimit)
        // Cancel, close or an empty result clears the slot and answers empty synchronously.
        if (closed || resultCode != Activity.RESULT_OK || uris.isEmpty()) {
            selection = null
            completion(emptyList())
            return true
        }
        io.execute {
            val copied = mutableListOf<PelroNixPickedAttachment>()
            // Any failure from require, check or I/O stops the loop; files already copied are
            // deleted on the main thread below.
            val result = runCatching {
                for (uri in uris) {
                    val resolver = activity.contentResolver
                    var name: String?
                    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null).use { cursor ->
                        if (cursor == null || !cursor.moveToFirst()) {
                            name = null
                        } else {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            // Provider size is checked only when reported: 0 or above MAX_SIZE
                            // fails the whole selection, and an unknown size is left to the
                            // streaming check.
                            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                                require(cursor.getLong(sizeIndex) in 1..MAX_SIZE)
                            }
                        }
                    }
                    // This prefix and directory are what release accepts for deletion.
                    val temp = File.createTempFile("chat_selection_", ".tmp", activity.cacheDir)
                    try {
                        requireNotNull(resolver.openInputStream(uri)).use { source ->
                            temp.outputStream().use { output ->
                                val buffer = ByteArray(32768)
                                var total = 0L
                                while (true) {
                                    // An interrupt from close's shutdownNow aborts a copy midway.
                                    check(!Thread.currentThread().isInterrupted)
                                    val read = source.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    // Counting streamed bytes enforces the limit even when the
                                    // provider size is missing or wrong; a stream one byte over
                                    // 100 MiB fails here.
                                    require(total <= MAX_SIZE)
                                    output.write(buffer, 0, read)
                                }
                                // An empty stream is rejected, like a reported size of zero.
                                require(total > 0L)
                            }
                        }
                    } catch (error: Throwable) {
                        // Only the partial file for the failing URI is removed here; earlier
                        // copies are in copied and are deleted later.
                        temp.delete()
                        throw error
                    }
                    val fileName = name ?: "附件"
                    copied += PelroNixPickedAttachment(
                        file = temp,
                        fileName = fileName,
                        mimeType = pickedMimeType(resolver.getType(uri), fileName),
                    )
                }
            }
            val ok = result.isSuccess
            // The slot clears only after copying finishes, so a new pick is refused until then.
            main.post {
                selection = null
                // When closed, close already answered empty, so files are just deleted; on failure
                // all copies from this selection are discarded before the empty answer and toast.
                if (closed || !ok) {
                    copied.forEach { it.file.delete() }
                    if (!closed) {
                        completion(emptyList())
                        toast("附件无法读取、为空或超过 100 MiB")
                    }
                } else completion(copied)
            }
        }
        return true
    }

    override fun release(file: File) {
        // Deletes only direct children of cacheDir with the temp prefix; any other file is left
        // alone.
        if (file.parentFile == activity.cacheDir && file.name.startsWith("chat_selection_")) file.delete()
    }

    override fun request(recording: Boolean, completion: (Boolean) -> Unit) {
        // A closed instance, busy audio or a pending request answers false.
        if (closed || audioBusy() || permission != null) return completion(false)
        // Non-recording requests need no permission and succeed at once.
        if (!recording || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return completion(true)
        permission = completion
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 82)
    }

    fun permissions(requestCode: Int): Boolean {
        if (requestCode != 82) return false
        val callback = permission
        permission = null
        // The answer rechecks the live permission state, closed and audioBusy at reply time rather
        // than reading the grant results.
        callback?.invoke(
            !closed && !audioBusy() &&
                activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        )
        return true
    }

    fun close() {
        // Set first, so choose and request refuse new work and a posted copy result deletes its
        // files.
        closed = true
        selection?.invoke(emptyList())
        selection = null
        permission?.invoke(false)
        permission = null
        io.shutdownNow()
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()

    companion object {
        // 100 shl 20 is 104,857,600 bytes, which is 100 MiB.
        private const val MAX_SIZE = 100L shl 20
        // 华为图库选择参数 Huawei gallery selection extra.
        const val HUAWEI_MAX_SELECT_COUNT = "max-select-count"

        // For example (true, 33) gives PHOTO_PICKER, (true, 32) gives GALLERY, and (false, any)
        // gives DOCUMENTS.
        internal fun pickerSurface(media: Boolean, sdkInt: Int): ChatMediaPickerSurface {
            if (!media) return ChatMediaPickerSurface.DOCUMENTS
            if (sdkInt >= 33) return ChatMediaPickerSurface.PHOTO_PICKER
            return ChatMediaPickerSurface.GALLERY
        }

        internal fun pickerMimeType(media: Boolean): String = if (media) "image/*,video/*" else "*/*"

        internal fun pickerMimeTypes(): Array<String> = arrayOf("image/*", "video/*")

        // Prefers a specific provider type, then the file extension, then the raw provider type.
        internal fun pickedMimeType(providerMime: String?, fileName: String?): String? {
            // " Image/PNG " becomes "image/png"; a blank or octet-stream type falls through to the
            // extension.
            providerMime?.trim()?.lowercase(Locale.ROOT)
                ?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
                ?.let { return it }
            // Takes the text after the last dot, so "a.JPG" gives "image/jpeg"; a name without a
            // dot yields "" and matches nothing.
            when (fileName?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)) {
                "bmp" -> return "image/bmp"
                "gif" -> return "image/gif"
                "jpg" -> return "image/jpeg"
                "png" -> return "image/png"
                "heic" -> return "image/heic"
                "heif" -> return "image/heif"
                "jpeg" -> return "image/jpeg"
                "webp" -> return "image/webp"
            }
            // Last resort: the trimmed provider type in its original case, which lets octet-stream
            // through, or null.
            return providerMime?.trim()?.takeIf { it.isNotEmpty() }
        }
    }
}
