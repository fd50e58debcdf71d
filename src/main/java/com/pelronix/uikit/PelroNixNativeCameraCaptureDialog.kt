/*
 * Shows a full-screen live camera preview with the legacy android.hardware.Camera API. A tap on
 * the shutter saves a JPEG. When video is allowed, holding the shutter records an MP4. The
 * captured file is shown for review, and the user either confirms it or retakes. On confirm, the
 * file, name and MIME type are posted under a caller-given key through the parent fragment
 * manager's fragment results. Camera opening is gated by permissions, surface availability and the
 * absence of a pending preview, so onResume, surfaceCreated and retake can all call openCamera
 * without double-opening. The completed flag makes the single result delivery happen at most once.
 */
package com.pelronix.uikit

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import java.io.File
import java.util.UUID
import kotlin.math.abs

/**
 * Implements SurfaceHolder.Callback so the camera is opened only once the preview surface exists
 * and is released when the surface goes away. Build it through newInstance, because onCreate
 * throws when the result key argument is absent.
 */
class PelroNixNativeCameraCaptureDialog : DialogFragment(), SurfaceHolder.Callback {
    private lateinit var resultKey: String
    /**
     * Read from the arguments on every access and treated as true when the arguments or the key
     * are missing. It decides the requested permissions, the instruction text and whether a long
     * press records.
     */
    private val allowVideo: Boolean
        get() = arguments?.getBoolean(ARG_ALLOW_VIDEO, true) ?: true

    private lateinit var root: FrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var close: TextView
    private lateinit var flash: TextView
    private lateinit var captureFooter: FrameLayout
    private lateinit var instruction: TextView
    private lateinit var recordTime: TextView
    private lateinit var shutter: TextView
    private lateinit var switchCamera: TextView
    private lateinit var previewContent: FrameLayout
    private lateinit var retake: TextView
    private lateinit var previewFooter: FrameLayout

    /**
     * Non-null only between a successful Camera.open in openCamera and releaseCamera, and most
     * actions return early while it is null.
     */
    private var camera: Camera? = null
    /**
     * -1 means no camera has been chosen yet. The id survives releaseCamera, so resume and retake
     * reopen the same lens that switchCamera last picked.
     */
    private var cameraId = -1
    /**
     * Doubles as the "recording in progress" flag: it is set at the start of startRecording and
     * cleared first thing in stopRecording.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    /**
     * The capture under review. While it is set, openCamera refuses to run, and its file is
     * deleted on retake, cancel or view destruction unless confirm has cleared it first.
     */
    private var previewed: PelroNixNativeCapturedMedia? = null
    /**
     * Set by the first complete call so that later calls (cancel after confirm, permission denial
     * after close) do not post a second result or dismiss twice.
     */
    private var completed = false
    private var surfaceReady = false
    /**
     * Kept across camera reopenings so openCamera reapplies it. It is reset only by switchCamera.
     */
    private var flashOn = false
    private var recordedAt = 0L

    /**
     * Main-looper handler that runs both the delayed long-press start of recording and the
     * recording timer ticks, so their callbacks touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var delayedRecording: Runnable? = null
    private var timer: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultKey = requireArguments().getString(ARG_RESULT_KEY) ?: throw IllegalStateException("Camera result key is required")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(false)
            window?.apply {
                setBackgroundDrawableResource(android.R.color.black)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = FrameLayout(requireContext()).apply {
            setBackgroundColor(Color.BLACK)
            // Sizes are zero before the first layout, so the preview surface is re-fitted on each
            // layout of the root rather than only when the camera opens.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutCameraPreview() }
        }
        // Registering this fragment as the holder callback is what drives surfaceReady and the
        // open/release pairing in surfaceCreated and surfaceDestroyed.
        surface = SurfaceView(requireContext()).apply { holder.addCallback(this@PelroNixNativeCameraCaptureDialog) }
        root.addView(surface, FrameLayout.LayoutParams(-1, -1))

        previewContent = FrameLayout(requireContext()).apply {
            visibility = View.GONE
            setBackgroundColor(Color.BLACK)
        }
        // Added after the surface so the review content covers the live preview while a capture is
        // shown. The camera views underneath stay in place, so surfaceReady remains true.
        root.addView(previewContent, FrameLayout.LayoutParams(-1, -1))
        // Controls are added after both full-size layers so they draw on top of the preview and
        // the review content.
        addCaptureControls()
        addPreviewControls()
        return root
    }

    override fun onStart() {
        super.onStart()
        // Reapplies a full-screen window size once the dialog is showing, in addition to the size
        // set in onCreateDialog.
        dialog?.window?.setLayout(-1, -1)
    }

    override fun onResume() {
        super.onResume()
        // The permission array mirrors hasPermissions: RECORD_AUDIO is requested only when video
        // is allowed. Even with permissions granted, openCamera still waits for surfaceReady.
        if (hasPermissions()) openCamera() else requestPermissions(
            if (allowVideo) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) else arrayOf(Manifest.permission.CAMERA),
            REQUEST_CAMERA
        )
    }

    override fun onPause() {
        // The pending long press is removed before anything else so it cannot start a recording
        // later. Any running recording is stopped with discard, which deletes its file without a
        // toast. Then the camera is released.
        cancelPendingRecording()
        stopRecording(discard = true)
        releaseCamera()
        super.onPause()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back press or other cancellation reports an empty result and deletes any unconfirmed
        // capture.
        complete(null)
    }

    override fun onDestroyView() {
        // Removes files that were never handed over. confirm clears previewed before completing,
        // so a confirmed file is not deleted here.
        previewed?.file?.delete()
        recordingFile?.delete()
        super.onDestroyView()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial of either required permission shows a toast and ends the dialog with an empty
        // result.
        if (requestCode == REQUEST_CAMERA) {
            if (hasPermissions()) openCamera() else {
                Toast.makeText(requireContext(), "需要相机和麦克风权限才能拍摄", Toast.LENGTH_LONG).show()
                complete(null)
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Whichever of surfaceCreated and a granted-permission path runs last actually opens the
        // camera; the earlier call returns at openCamera's guard.
        surfaceReady = true
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The camera is released whenever the surface goes away, and surfaceReady blocks reopening
        // until a new surface is created.
        surfaceReady = false
        releaseCamera()
    }

    private fun addCaptureControls() {
        // The top corners hold close and flash. A 196 dp footer at the bottom holds the
        // instruction, the timer, the shutter and the camera switch.
        close = iconButton("×", "关闭拍摄", 30f).apply { setOnClickListener { complete(null) } }
        flash = iconButton("ϟ", "闪光灯关闭", 27f).apply { setOnClickListener { toggleFlash() } }
        root.addView(close, frame(48, 48, Gravity.START or Gravity.TOP, start = 14, top = 18))
        root.addView(flash, frame(48, 48, Gravity.END or Gravity.TOP, top = 18, end = 14))

        captureFooter = FrameLayout(requireContext()).apply { setBackgroundColor(Color.BLACK) }
        root.addView(captureFooter, frame(-1, 196, Gravity.BOTTOM))

        instruction = TextView(requireContext()).apply {
            text = if (allowVideo) PelroNixNativeCameraCopy.instruction else "轻触拍照"
            setTextColor(Color.WHITE)
            alpha = 0.84f
            textSize = 14f
            gravity = Gravity.CENTER
        }
        recordTime = TextView(requireContext()).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        captureFooter.addView(instruction, frame(-1, 36, Gravity.CENTER_HORIZONTAL or Gravity.TOP, top = 14))
        // Uses the same position as the instruction. startRecording and stopRecording swap their
        // visibility so only one shows at a time.
        captureFooter.addView(recordTime, frame(-1, 36, Gravity.CENTER_HORIZONTAL or Gravity.TOP, top = 14))

        shutter = TextView(requireContext()).apply {
            contentDescription = "拍照或摄像"
            background = oval(Color.WHITE, Color.rgb(160, 160, 160), 5)
            // A raw touch listener rather than a click listener, so onShutterTouch can tell a tap
            // from a hold by timing the press itself.
            setOnTouchListener(::onShutterTouch)
        }
        captureFooter.addView(shutter, frame(82, 82, Gravity.CENTER_HORIZONTAL or Gravity.TOP, top = 57))

        switchCamera = iconButton("↻", "切换摄像头", 30f).apply { setOnClickListener { switchCamera() } }
        captureFooter.addView(switchCamera, frame(48, 48, Gravity.END or Gravity.TOP, top = 74, end = 21))
    }

    private fun addPreviewControls() {
        // Review controls stay hidden until showPreview: a back button at the top-left and a
        // footer holding the confirm button.
        retake = iconButton("‹", "返回重拍", 39f).apply {
            background = oval(Color.argb(115, 0, 0, 0))
            visibility = View.GONE
            setOnClickListener { retake() }
        }
        root.addView(retake, frame(40, 40, Gravity.START or Gravity.TOP, start = 18, top = 20))

        previewFooter = FrameLayout(requireContext()).apply {
            setBackgroundColor(Color.rgb(18, 18, 18))
            visibility = View.GONE
        }
        root.addView(previewFooter, frame(-1, 124, Gravity.BOTTOM))
        val usage = TextView(requireContext()).apply {
            text = PelroNixNativeCameraCopy.confirm
            contentDescription = text
            setTextColor(Color.WHITE)
            textSize = 17f
            gravity = Gravity.CENTER
            background = rounded(PelroNixNativeCameraCopy.green, 3)
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener { confirm() }
        }
        previewFooter.addView(usage, frame(ViewGroup.LayoutParams.WRAP_CONTENT, 32, Gravity.END or Gravity.CENTER_VERTICAL, end = 24))
    }

    private fun onShutterTouch(view: View, event: MotionEvent): Boolean {
        // Example: releasing at 200 ms removes the pending start, so a photo is taken. Holding for
        // 2 s starts recording at 350 ms, and the release then keeps about 1.65 s of video.
        // Releasing at 1 s yields about 0.65 s, which stopRecording discards with a toast. In
        // photo-only mode every release takes a photo.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (recorder == null && allowVideo) {
                    delayedRecording = Runnable { startRecording() }
                    handler.postDelayed(delayedRecording!!, LONG_PRESS_MS)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Sampled before cancelPendingRecording because the branch depends on whether the
                // delayed start had already fired.
                val wasRecording = recorder != null
                cancelPendingRecording()
                if (wasRecording) stopRecording(discard = false) else takePhoto()
            }
        }
        // Consuming every event keeps ACTION_UP and ACTION_CANCEL coming to this listener after
        // ACTION_DOWN.
        return true
    }

    private fun takePhoto() {
        val activeCamera = camera ?: return
        // The shutter stays disabled until the JPEG callback or the failure path, which stops a
        // second takePicture while one is in flight.
        shutter.isEnabled = false
        try {
            val info = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }
            activeCamera.parameters.also {
                // The rotation is written into the parameters before takePicture so the saved JPEG
                // carries the orientation for the current display and lens facing.
                it.setRotation(capturedPhotoRotation(info.orientation, displayDegrees(), info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))
                activeCamera.parameters = it
            }
            // The JPEG callback writes the bytes to a fresh cache file and requires a non-empty
            // result. On success, showPreview releases the camera. On failure, the preview is
            // restarted, because the Camera API stops the preview after a picture is taken.
            activeCamera.takePicture(null, null) { data, _ ->
                val target = createCaptureFile("jpg")
                val result = runCatching {
                    target.outputStream().use { it.write(data) }
                    require(target.length() > 0L)
                }
                if (result.isSuccess) {
                    showPreview(PelroNixNativeCapturedMedia(target, "照片.jpg", "image/jpeg"))
                } else {
                    target.delete()
                    Toast.makeText(requireContext(), "拍摄失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    restartPreview()
                }
                shutter.isEnabled = true
            }
        } catch (_: RuntimeException) {
            shutter.isEnabled = true
            Toast.makeText(requireContext(), "拍摄失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("DEPRECATION")
    private fun startRecording() {
        val activeCamera = camera ?: return
        if (recorder != null) return
        val target = createCaptureFile("mp4")
        try {
            // The preview is stopped and the camera unlocked so MediaRecorder can take it over;
            // the catch block and stopRecording lock it again.
            activeCamera.stopPreview()
            activeCamera.unlock()
            // The first available profile is chosen in the order high, 1080p, 720p. 480p is
            // requested without checking, and a failure there is caught below.
            val profile = when {
                CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH) -> CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH)
                CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P) -> CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P)
                CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P) -> CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P)
                else -> CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P)
            }
            // The recorder is stored before configuration so the catch block can release it. The
            // calls follow MediaRecorder's required order: camera, sources, profile, orientation,
            // output, then prepare and start.
            MediaRecorder().also { recorder = it }.apply {
                setCamera(activeCamera)
                setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
                setProfile(profile)
                setOrientationHint(orientationHint())
                setOutputFile(target.absolutePath)
                prepare()
                start()
            }
            recordingFile = target
            recordedAt = System.currentTimeMillis()
            instruction.visibility = View.GONE
            recordTime.visibility = View.VISIBLE
            recordTime.text = "00:00"
            shutter.background = oval(Color.rgb(242, 62, 62), Color.rgb(160, 160, 160), 5)
            // Ticks every 200 ms and shows elapsed time as mm:ss. For example, 75 s shows "01:15".
            // At MAXIMUM_RECORD_SECONDS (15) it stops the recording and keeps it.
            timer = object : Runnable {
                override fun run() {
                    // Ends the tick loop when the recording was already stopped elsewhere.
                    if (recorder == null) return
                    val seconds = ((System.currentTimeMillis() - recordedAt) / 1000L).toInt()
                    recordTime.text = "%02d:%02d".format(seconds / 60, seconds % 60)
                    if (seconds >= MAXIMUM_RECORD_SECONDS) stopRecording(discard = false) else
                        handler.postDelayed(this, 200L)
                }
            }.also { handler.post(it) }
        } catch (_: Exception) {
            // On any setup failure the partial file and recorder are dropped and the camera is
            // relocked and previewed again, so the user can retry.
            target.delete()
            recorder?.release()
            recorder = null
            runCatching { activeCamera.lock(); activeCamera.startPreview() }
            Toast.makeText(requireContext(), "无法开始摄像", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopRecording(discard: Boolean) {
        val activeRecorder = recorder ?: return
        // Clearing recorder first makes repeated calls return at the guard and makes the timer
        // exit on its next tick.
        recorder = null
        timer?.let(handler::removeCallbacks)
        timer = null
        val target = recordingFile
        recordingFile = null
        // Kept only when stopped by the user or the timer and at least MINIMUM_RECORD_MILLIS (1000
        // ms) have passed. For example, 0.8 s is dropped.
        var keep = !discard && System.currentTimeMillis() - recordedAt >= MINIMUM_RECORD_MILLIS
        // MediaRecorder.stop throws when no valid data was recorded, and that case is treated as
        // too short.
        try { activeRecorder.stop() } catch (_: Throwable) { keep = false }
        activeRecorder.reset()
        activeRecorder.release()
        // The camera is relocked and the preview restarted before deciding on the file.
        // showPreview releases the camera again if the video is kept.
        runCatching { camera?.lock(); camera?.startPreview() }
        instruction.visibility = View.VISIBLE
        recordTime.visibility = View.GONE
        shutter.background = oval(Color.WHITE, Color.rgb(160, 160, 160), 5)
        if (keep && target != null && target.length() > 0L) {
            showPreview(PelroNixNativeCapturedMedia(target, "视频.mp4", "video/mp4"))
        } else {
            target?.delete()
            // The toast is shown only for a user- or timer-driven stop, not for discards from
            // onPause or complete.
            if (!discard) Toast.makeText(requireContext(), "视频至少录制 1 秒", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showPreview(media: PelroNixNativeCapturedMedia) {
        // The camera is released first, and setting previewed stops openCamera from reopening it
        // until retake or completion.
        releaseCamera()
        previewed = media
        previewContent.removeAllViews()
        // The MIME type set by the capture path picks the viewer: images use a fitted ImageView,
        // and videos use a looping VideoView with a play/pause toggle.
        if (media.mimeType.startsWith("image/")) {
            previewContent.addView(ImageView(requireContext()).apply {
                setImageURI(Uri.fromFile(media.file)); scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.BLACK)
            }, FrameLayout.LayoutParams(-1, -1))
        } else {
            val video = VideoView(requireContext())
            video.setVideoURI(Uri.fromFile(media.file))
            video.setOnPreparedListener { player -> player.isLooping = true; video.start() }
            previewContent.addView(video, FrameLayout.LayoutParams(-1, -1))
            previewContent.addView(iconButton("▶", "播放或暂停视频", 30f).apply {
                background = oval(Color.argb(100, 0, 0, 0))
                setOnClickListener { if (video.isPlaying) video.pause() else video.start() }
            }, frame(56, 56, Gravity.CENTER))
        }
        previewContent.visibility = View.VISIBLE
        close.visibility = View.GONE; flash.visibility = View.GONE; captureFooter.visibility = View.GONE
        retake.visibility = View.VISIBLE; previewFooter.visibility = View.VISIBLE
    }

    private fun retake() {
        // The rejected file is deleted and previewed is cleared before openCamera, whose guard
        // returns while a preview is pending.
        previewed?.file?.delete()
        previewed = null
        previewContent.removeAllViews(); previewContent.visibility = View.GONE
        retake.visibility = View.GONE; previewFooter.visibility = View.GONE
        close.visibility = View.VISIBLE; flash.visibility = View.VISIBLE; captureFooter.visibility = View.VISIBLE
        openCamera()
    }

    private fun confirm() {
        val media = previewed ?: return
        // Cleared before complete so neither complete nor onDestroyView deletes the file being
        // handed to the caller.
        previewed = null
        complete(media)
    }

    private fun complete(media: PelroNixNativeCapturedMedia?) {
        // Only the first call posts a result, and later calls return here.
        if (completed) return
        completed = true
        cancelPendingRecording()
        // Any recording still running is discarded, so an in-progress video is never delivered by
        // complete.
        if (recorder != null) stopRecording(discard = true)
        releaseCamera()
        if (media == null) previewed?.file?.delete()
        // On cancellation the result is built from three nulls, so the caller receives the same
        // key with empty fields.
        parentFragmentManager.setFragmentResult(resultKey, PelroNixNativeCameraCapture.result(media?.file, media?.fileName, media?.mimeType))
        // Allows state loss because complete can run from callbacks that arrive after the
        // fragment's state was saved.
        dismissAllowingStateLoss()
    }

    private fun openCamera() {
        // Any unmet condition makes this a silent no-op, which lets several lifecycle paths call
        // it freely.
        if (!isAdded || !surfaceReady || camera != null || previewed != null || !hasPermissions()) return
        try {
            // The back camera is found only on the first open. Afterwards, the id chosen earlier
            // is reused.
            cameraId = if (cameraId >= 0) cameraId else findCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
            if (cameraId < 0) throw IllegalStateException("No camera")
            camera = Camera.open(cameraId).also { opened ->
                opened.setDisplayOrientation(displayOrientation(cameraId))
                // Prefer a preview size with the picture's aspect ratio, then the one closest in area.
                val parameters = opened.parameters
                val targetRatio = parameters.pictureSize.let { it.width.toDouble() / it.height }
                // Example: a 4000x3000 picture (1.333) with a 1920x1080 preview (1.778) differs by
                // more than 0.01, so a supported size is searched. Ties in ratio go to the area
                // closest to the current preview.
                if (abs(parameters.previewSize.width.toDouble() / parameters.previewSize.height - targetRatio) > 0.01) {
                    val matching = parameters.supportedPreviewSizes.orEmpty().minWithOrNull(
                        compareBy<Camera.Size> { abs(it.width.toDouble() / it.height - targetRatio) }
                            .thenBy { abs(it.width.toLong() * it.height - parameters.previewSize.width.toLong() * parameters.previewSize.height) }
                    )
                    matching?.let { parameters.setPreviewSize(it.width, it.height) }
                }
                parameters.supportedFocusModes?.takeIf { Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in it }
                    ?.let { parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE }
                // Flash is configured only when FLASH_MODE_OFF is supported, and the stored
                // flashOn choice is reapplied.
                parameters.supportedFlashModes?.takeIf { Camera.Parameters.FLASH_MODE_OFF in it }
                    ?.let { parameters.flashMode = if (flashOn) Camera.Parameters.FLASH_MODE_ON else Camera.Parameters.FLASH_MODE_OFF }
                opened.parameters = parameters
                opened.setPreviewDisplay(surface.holder)
                opened.startPreview()
            }
            // Runs once after opening because the root may already be laid out, in which case no
            // layout change would trigger the fit.
            layoutCameraPreview()
        } catch (_: Exception) {
            // Any open or configuration failure releases the camera, shows a toast and closes the
            // dialog with an empty result.
            releaseCamera()
            Toast.makeText(requireContext(), "当前设备没有可用相机", Toast.LENGTH_LONG).show()
            complete(null)
        }
    }

    private fun restartPreview() {
        runCatching { camera?.startPreview() }
    }

    /**
     * Example: a 4000x3000 picture at a display orientation of 90 becomes 3000x4000. In a
     * 1080x2000 root the scale is min(0.36, 0.5) = 0.36, giving a centered 1080x1440 surface.
     */
    private fun layoutCameraPreview() {
        val activeCamera = camera ?: return
        if (!::root.isInitialized || !::surface.isInitialized || root.width == 0 || root.height == 0) return
        val size = activeCamera.parameters?.pictureSize ?: return
        // Fit the picture size, rotated to the display, inside the root while keeping its aspect ratio.
        val quarterTurn = displayOrientation(cameraId) % 180 != 0
        val sourceWidth = if (quarterTurn) size.height else size.width
        val sourceHeight = if (quarterTurn) size.width else size.height
        val scale = minOf(root.width.toFloat() / sourceWidth, root.height.toFloat() / sourceHeight)
        val width = (sourceWidth * scale).toInt()
        val height = (sourceHeight * scale).toInt()
        val lp = surface.layoutParams as FrameLayout.LayoutParams
        // New parameters are set only on a change, because each assignment requests another layout
        // that would call this method again through the root's listener.
        if (lp.width != width || lp.height != height || lp.gravity != Gravity.CENTER) {
            surface.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        }
    }

    /**
     * Errors from stopping or releasing are ignored, and the field is cleared in every case so
     * openCamera can open again.
     */
    private fun releaseCamera() { runCatching { camera?.stopPreview(); camera?.release() }; camera = null }

    private fun switchCamera() {
        // Switching is ignored while recording because the recorder holds the unlocked camera.
        if (recorder != null) return
        val target = findCamera(if (facing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK)
        // The current camera is released before openCamera, whose guard returns while a camera is
        // held. The flash display is reset along with flashOn.
        if (target >= 0) { cameraId = target; flashOn = false; flash.text = "ϟ"; releaseCamera(); openCamera() }
    }

    private fun toggleFlash() {
        val activeCamera = camera ?: return
        // Returns without change on cameras that cannot turn the flash on.
        if (Camera.Parameters.FLASH_MODE_ON !in activeCamera.parameters.supportedFlashModes.orEmpty()) return
        flashOn = !flashOn
        runCatching { activeCamera.parameters = activeCamera.parameters.also { it.flashMode = if (flashOn) Camera.Parameters.FLASH_MODE_ON else Camera.Parameters.FLASH_MODE_OFF } }
        flash.text = if (flashOn) "⚡" else "ϟ"
        flash.contentDescription = if (flashOn) "闪光灯开启" else "闪光灯关闭"
    }

    /**
     * Returns the first id whose facing matches, or -1 when none does, including on a device with
     * no cameras.
     */
    private fun findCamera(type: Int): Int = (0 until Camera.getNumberOfCameras()).firstOrNull {
        Camera.CameraInfo().also { info -> Camera.getCameraInfo(it, info) }.facing == type
    } ?: -1

    /**
     * For a negative id the CameraInfo is left unfilled, so its default facing value is returned.
     */
    private fun facing(id: Int): Int = Camera.CameraInfo().also { if (id >= 0) Camera.getCameraInfo(id, it) }.facing

    private fun displayOrientation(id: Int): Int {
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
        val degrees = displayDegrees()
        // Example: a back camera mounted at 90 with the display at 0 gives 90. A front camera at
        // 270 with the display at 0 gives (360 - 270) % 360 = 90, which accounts for the mirrored
        // front preview.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - ((info.orientation + degrees) % 360)) % 360 else (info.orientation - degrees + 360) % 360
    }

    /**
     * Maps the display's rotation constant to degrees, and any other value counts as 0.
     */
    private fun displayDegrees(): Int = when (requireActivity().windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0
    }
    private fun orientationHint(): Int = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }.let {
        // Example: a back camera at 90 with the display at 90 gives 0. A front camera at 270 with
        // the display at 90 gives (270 + 90) % 360 = 0.
        if (it.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (it.orientation + displayDegrees()) % 360 else (it.orientation - displayDegrees() + 360) % 360
    }
    private fun hasPermissions(): Boolean = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
        (!allowVideo || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED)
    private fun cancelPendingRecording() { delayedRecording?.let(handler::removeCallbacks); delayedRecording = null }
    /**
     * Every capture gets a random UUID name in a cache subfolder, which is created on demand.
     */
    private fun createCaptureFile(extension: String): File = File(File(requireContext().cacheDir, "pelronix_camera").apply { mkdirs() }, "capture_${UUID.randomUUID()}.$extension")
    private fun iconButton(text: String, description: String, textSize: Float): TextView = TextView(requireContext()).apply {
        this.text = text; contentDescription = description; gravity = Gravity.CENTER; setTextColor(Color.WHITE); this.textSize = textSize
    }
    /**
     * Non-negative sizes are dp values. Negative ones such as -1 (match parent) and -2 (wrap
     * content) pass through unchanged, as the confirm button's WRAP_CONTENT does.
     */
    private fun frame(width: Int, height: Int, gravity: Int, horizontal: Int = 0, vertical: Int = 0, start: Int = 0, top: Int = 0, end: Int = 0) =
        FrameLayout.LayoutParams(if (width >= 0) dp(width) else width, if (height >= 0) dp(height) else height, gravity).apply {
            leftMargin = dp(horizontal); rightMargin = dp(horizontal); bottomMargin = dp(vertical); topMargin = dp(top); marginStart = dp(start); marginEnd = dp(end)
        }
    /**
     * Adding 0.5 rounds to the nearest pixel. For example, 14 dp at density 2.625 is 36.75 + 0.5 =
     * 37.25, which becomes 37 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * The stroke is drawn only when a stroke color is given, with its width converted from dp.
     */
    private fun oval(fill: Int, stroke: Int? = null, strokeWidth: Int = 0) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fill); stroke?.let { setStroke(dp(strokeWidth), it) } }
    private fun rounded(fill: Int, radius: Int) = GradientDrawable().apply { setColor(fill); cornerRadius = dp(radius).toFloat() }

    companion object {
        private const val ARG_RESULT_KEY = "result_key"
        private const val ARG_ALLOW_VIDEO = "allowVideo"
        private const val REQUEST_CAMERA = 4018
        /**
         * How long the shutter must be held before recording starts.
         */
        private const val LONG_PRESS_MS = 350L
        private const val MINIMUM_RECORD_MILLIS = 1_000L
        private const val MAXIMUM_RECORD_SECONDS = 15

        /**
         * The only path in this class that supplies the result key onCreate requires.
         */
        fun newInstance(resultKey: String, allowVideo: Boolean = true) = PelroNixNativeCameraCaptureDialog().apply {
            arguments = Bundle().apply { putString(ARG_RESULT_KEY, resultKey); putBoolean(ARG_ALLOW_VIDEO, allowVideo) }
        }
    }
}
