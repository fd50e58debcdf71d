/*
 * Shows a dialog that reports microphone and camera permission state and device counts without
 * starting a call. The positive button's listener is installed only after the dialog is shown,
 * which keeps the dialog open when that button is tapped. With a permission requester, permissions
 * are requested first and inspect runs afterwards on the main thread; inspect then rewrites the
 * message and re-enables the button, so the check can be repeated.
 */
package com.pelronix.call.uikit

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import kotlin.jvm.JvmStatic

object PelroNixCallDeviceCheck {
    @JvmStatic
    fun show(
        context: Context,
        video: Boolean,
        permissionRequester: PelroNixCallPermissionRequester? = null,
    ) {
        // Passing a null listener here and replacing it after show stops AlertDialog from
        // dismissing itself on tap.
        val dialog = AlertDialog.Builder(context)
            .setTitle("设备与权限检查")
            .setMessage("检查麦克风和摄像头权限与设备连接，不会发起通话。")
            .setPositiveButton("开始检查", null)
            .setNegativeButton("完成", null)
            .create()
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is shown, hence the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (permissionRequester == null) {
                    inspect(dialog, context, video)
                } else {
                    // Disabled so taps cannot start overlapping requests; inspect turns it back
                    // on.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    try {
                        // The callback's result is ignored, and the callback may arrive off the
                        // main thread, so inspect is posted to the main looper.
                        permissionRequester.request(video) { _ ->
                            Handler(Looper.getMainLooper()).post {
                                inspect(dialog, context, video)
                            }
                        }
                    } catch (_: Exception) {
                        // If the requester throws, the current permission state is shown anyway.
                        inspect(dialog, context, video)
                    }
                }
            }
        }
        dialog.show()
    }

    private fun inspect(dialog: AlertDialog, context: Context, video: Boolean) {
        // Skips updates for a dialog dismissed while permissions were being requested.
        if (!dialog.isShowing) return
        val microphoneGranted =
            context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        val cameraGranted =
            context.checkSelfPermission(android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Counts every audio input device, built-in or attached.
        val inputCount = audio.getDevices(AudioManager.GET_DEVICES_INPUTS).size
        // Any failure reading the camera list reports zero cameras.
        val cameraCount = runCatching {
            val camera = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            camera.cameraIdList.size
        }.getOrDefault(0)
        // Camera lines appear only for a video check.
        dialog.setMessage(
            "麦克风权限：${if (microphoneGranted) "已允许" else "未允许"}\n" +
                "输入设备：$inputCount 个" +
                (
                    if (video) {
                        "\n摄像头权限：${if (cameraGranted) "已允许" else "未允许"}" +
                            "\n摄像头：$cameraCount 个"
                    } else {
                        ""
                    }
                    ) +
                "\n实际声音与画面请在通话中确认。",
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    }
}
