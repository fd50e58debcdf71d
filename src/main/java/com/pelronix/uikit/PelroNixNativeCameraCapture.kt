/*
 * Opens the camera capture dialog on the FragmentActivity found in the context chain and returns
 * the captured file through a fragment-result callback. launch registers a one-shot listener under
 * a random key and then shows the dialog with that key. The listener turns the result Bundle into
 * media or null. result builds that Bundle with the same keys.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import java.io.File
import java.util.UUID

public object PelroNixNativeCameraCapture {
    /**
     * These keys are shared by result and the listener in launch, so both must stay in step.
     */
    private const val RESULT_FILE = "file"
    private const val RESULT_NAME = "name"
    private const val RESULT_MIME = "mime"

    public fun isAvailable(context: Context): Boolean =
        findFragmentActivity(context) != null &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    public fun launch(
        context: Context,
        allowVideo: Boolean = true,
        completed: (PelroNixNativeCapturedMedia?) -> Unit,
    ): Boolean {
        val activity = findFragmentActivity(context) ?: return false
        // Showing a dialog after the state is saved would throw on commit, so launch returns false
        // and the caller can react.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
            activity.supportFragmentManager.isStateSaved
        ) {
            return false
        }

        // Each launch uses its own request key; the listener removes itself on the first result.
        val requestKey = "pelronix.native.camera.${UUID.randomUUID()}"
        activity.supportFragmentManager.setFragmentResultListener(requestKey, activity) { _, result ->
            activity.supportFragmentManager.clearFragmentResultListener(requestKey)
            val capturedFile = result.getString(RESULT_FILE)?.let(::File)
                ?.takeIf { it.isFile && it.length() > 0L }
            val media = capturedFile?.let {
                PelroNixNativeCapturedMedia(
                    file = it,
                    fileName = result.getString(RESULT_NAME) ?: "媒体",
                    mimeType = result.getString(RESULT_MIME) ?: "application/octet-stream",
                )
            }
            completed(media)
        }
        PelroNixNativeCameraCaptureDialog.newInstance(requestKey, allowVideo)
            .show(activity.supportFragmentManager, "pelronix.native.camera.$requestKey")
        return true
    }

    /**
     * Null arguments leave their keys out, and the listener reads those as null. For example,
     * result(null, name, mime) leads to completed(null).
     */
    internal fun result(file: File?, name: String?, mime: String?): Bundle =
        Bundle().apply {
            file?.let { putString(RESULT_FILE, it.absolutePath) }
            name?.let { putString(RESULT_NAME, it) }
            mime?.let { putString(RESULT_MIME, it) }
        }
}
