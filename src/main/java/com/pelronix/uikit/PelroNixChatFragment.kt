/*
 * Builds a chat view for a conversation passed as a JSON argument, taking the SDK, user id and
 * media-access handling from the host Activity. Attachment picks go through the system document
 * picker. The chosen content is copied on one background thread into a uniquely named cache file,
 * capped at 100 MiB, and handed to the pending callback on the main thread. Each copied file stays
 * in owned until the view releases it or the fragment is destroyed. Removing a file from that set
 * decides who deletes it.
 */
package com.pelronix.uikit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.pelronix.sdk.PelroNixConversation
import java.io.File
import java.io.FileOutputStream

/** Fragment facade over [PelroNixChatView]; the owning Activity must be a [PelroNixUIKitHost]. */
class PelroNixChatFragment : Fragment() {
    /**
     * Cleared as soon as a result arrives, so each callback runs at most once.
     */
    private var selection: ((File?, String?, String?) -> Unit)? = null
    /**
     * A single thread serialises copies; onDestroy shuts it down with interruption.
     */
    private val files = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * Concurrent set of copied files. Whoever removes a file first deletes it, so the release,
     * cleanup and error paths never delete twice.
     */
    private val owned = java.util.concurrent.ConcurrentHashMap.newKeySet<File>()
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = selection
        selection = null
        val uri = result.data?.data
        val context = context?.applicationContext
        // A cancelled pick, a missing uri or a detached fragment reports all nulls.
        if (result.resultCode != Activity.RESULT_OK || uri == null || context == null) {
            callback?.invoke(null, null, null); return@registerForActivityResult
        }
        files.execute {
            var destination: File? = null
            try {
                var name = "attachment"
                // The name stays "attachment" when the provider returns no row or a null name.
                context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) name = it.getString(0) ?: name }
                val mime = context.contentResolver.getType(uri)
                val directory = File(context.cacheDir, "pelronix_uikit_uploads").apply { mkdirs() }
                // The random name keeps provider names out of the path. Registering before writing
                // lets onDestroy delete a partial copy.
                destination = File(directory, java.util.UUID.randomUUID().toString()).also(owned::add)
                context.contentResolver.openInputStream(uri).use { input ->
                    requireNotNull(input) { "Cannot read attachment" }
                    FileOutputStream(destination).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            // Throws once over 104,857,600 bytes have been copied, or when the
                            // thread is interrupted by shutdownNow. The catch below then deletes
                            // the partial file.
                            total += read; require(total <= 100L * 1024L * 1024L && !Thread.currentThread().isInterrupted)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                Handler(Looper.getMainLooper()).post {
                    // With no callback the finished copy has no recipient, so it is deleted if
                    // still owned.
                    if (callback != null) callback(destination!!, name, mime)
                    else if (owned.remove(destination!!)) destination!!.delete()
                }
            } catch (e: Exception) {
                // Removes the partial copy; the callback then gets nulls and the user sees an
                // error toast.
                destination?.let { if (owned.remove(it)) it.delete() }
                Handler(Looper.getMainLooper()).post {
                    callback?.invoke(null, null, null)
                    Toast.makeText(context, "无法读取所选附件，请重新选择", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val host = host()
        val conversation = PelroNixConversation.fromJson(requireArguments().getString(ARG_CONVERSATION)
            ?: error("Conversation is required"))
        return PelroNixChatView(requireContext(), host.pelroNixSdk, host.pelroNixCurrentUserId, conversation,
            attachmentPicker = object : PelroNixAttachmentPicker {
                override fun pick(completion: (File?, String?, String?) -> Unit) = launch(completion, false)
                // Same picker, but EXTRA_MIME_TYPES limits the choice to images and video.
                override fun pickMedia(completion: (File?, String?, String?) -> Unit) = launch(completion, true)
                // Files this fragment did not copy are left untouched.
                override fun release(file: File) { if (owned.remove(file)) file.delete() }
                private fun launch(completion: (File?, String?, String?) -> Unit, media: Boolean) {
                    // Replaces any earlier pending callback, which is then never invoked.
                    selection = completion
                    picker.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        type = "*/*"; addCategory(Intent.CATEGORY_OPENABLE)
                        if (media) putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    })
                }
            },
            onBack = { parentFragmentManager.popBackStack() },
            mediaAccess = { forAttachment, completion ->
                host.requestPelroNixMediaAccess(forAttachment, completion)
            })
    }

    override fun onDestroy() {
        selection = null; files.shutdownNow()
        // Iterates a snapshot of the set; the remove check stops a concurrent release from
        // deleting the same file again.
        owned.toList().forEach { if (owned.remove(it)) it.delete() }
        super.onDestroy()
    }

    companion object {
        private const val ARG_CONVERSATION = "conversation"
        /**
         * The conversation travels as its JSON string and is rebuilt with fromJson in
         * onCreateView.
         */
        @JvmStatic fun newInstance(conversation: PelroNixConversation): PelroNixChatFragment =
            PelroNixChatFragment().apply { arguments = Bundle().apply { putString(ARG_CONVERSATION, conversation.json) } }
    }
}
