/*
 * Opens a file message in an external viewer without any UI of its own. It downloads through a
 * media loader, launches ACTION_VIEW on a FileProvider URI, and reports back through completion
 * with null on success or error text on failure. Only one download is tracked: a new open closes
 * the previous request, and close cancels it and closes the loader.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import java.io.Closeable
import java.io.IOException

class PelroNixFilePreviewer(
    context: Context,
    sdk: PelroNixSdk,
    accountScope: String = "",
) : Closeable {
    /**
     * Uses the application context, so the previewer keeps no reference to an activity.
     */
    private val context = context.applicationContext
    private val loader = PelroNixMediaLoader(this.context, sdk, accountScope)
    private var request: Closeable? = null

    @Throws(IOException::class)
    fun open(message: PelroNixMessage, completion: (errorMessage: String?) -> Unit = {}) {
        // Closing the earlier request first means only the latest open can go on to launch a
        // viewer.
        request?.close()
        request = loader.download(message) { file, error ->
            if (error != null || file == null) {
                completion(error?.message ?: "文件无法读取")
                return@download
            }
            try {
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.pelronix.uikit.files",
                    file,
                )
                // The type comes from fileMessageMime, so it falls back to an extension lookup and
                // then to octet-stream.
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, fileMessageMime(mediaBody(message)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(intent)
                completion(null)
            } catch (_: Exception) {
                // The file goes back to the loader only when no app could be launched; after a
                // successful launch it is kept.
                loader.release(file)
                completion("未找到可打开此文件的应用")
            }
        }
    }

    @Throws(IOException::class)
    override fun close() {
        request?.close()
        request = null
        loader.close()
    }
}
