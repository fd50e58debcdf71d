/*
 * Runs a native camera capture and returns the outcome as a JSON string in the result Intent. A
 * capture yields an ok record with path, name, MIME type, derived file type, size and a temporary
 * flag. A failed launch yields a camera_unavailable error, also under RESULT_OK. The returned path
 * can later be handed to releaseResult for deletion.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.json.JSONObject

class PelroNixCameraActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes when restored from saved state instead of launching a second capture.
        if (savedInstanceState != null) { finish(); return }
        // Video is allowed unless the caller passed false; a false return means the capture could
        // not start.
        if (!PelroNixNativeCameraCapture.launch(this, intent.getBooleanExtra(EXTRA_ALLOW_VIDEO, true)) { media ->
                if (media != null) {
                    val result = JSONObject()
                        .put("ok", true)
                        .put("path", media.file.absolutePath)
                        .put("name", media.fileName)
                        .put("mimeType", media.mimeType)
                        .put("fileType", if (media.mimeType.startsWith("video/")) "video" else "image")
                        .put("size", media.file.length())
                        .put("temporary", true)
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, result.toString()))
                }
                finish()
            }) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, """{"ok":false,"code":"camera_unavailable"}"""))
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, allowVideo: Boolean): Intent =
            Intent(context, PelroNixCameraActivity::class.java)
                .putExtra(EXTRA_ALLOW_VIDEO, allowVideo)

        /** Deletes a capture file only when it lies directly in the camera cache directory. */
        @JvmStatic
        fun releaseResult(context: Context, path: String) {
            try {
                val root = File(context.cacheDir, "pelronix_camera").canonicalFile
                val file = File(path).canonicalFile
                // Canonical forms resolve symlinks and dot segments before the parent check, and
                // the name must also carry the capture_ prefix; any error is swallowed.
                if (file.parentFile == root && file.name.startsWith("capture_")) file.delete()
            } catch (e: Throwable) {}
        }

        private const val EXTRA_ALLOW_VIDEO = "allowVideo"
        private const val EXTRA_RESULT = "pelronix.camera.result"
    }
}
