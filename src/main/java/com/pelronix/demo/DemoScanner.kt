/*
 * Shows a full-screen QR scanner made of a camera preview, a drawn square frame, a prompt along
 * the bottom and a torch toggle in the top-right corner. The camera opens only while the surface
 * exists, the view is attached and scanning is not paused. It is released when the surface goes
 * away, the window is hidden or the view detaches. Frames are decoded at most once every 350 ms,
 * and the first hit pauses scanning and delivers the text to decoded on the UI thread. Tapping the
 * prompt or the window becoming visible again resumes scanning.
 */
package com.pelronix.demo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

internal class DemoScanner(context: Context, private val decoded: (String) -> Unit) : FrameLayout(context), SurfaceHolder.Callback {
    private val preview = SurfaceView(context)
    private val note = TextView(context)
    private var camera: Camera? = null
    /**
     * True between surfaceCreated and surfaceDestroyed; start will not open the camera without it.
     */
    private var ready = false
    /**
     * Once set, the preview callback skips every frame and start does nothing until the prompt is
     * tapped, the surface is recreated or the window becomes visible.
     */
    private var paused = false
    private var lastFrame = 0L

    init {
        note.setTextColor(Color.WHITE)
        note.gravity = Gravity.CENTER
        note.text = "将二维码放入框内，即可自动扫描"
        setBackgroundColor(Color.BLACK)
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        preview.holder.addCallback(this)
        addView(object : View(context) {
            override fun onDraw(canvas: Canvas) {
                // The frame is a centred square 78% of the shorter side; in a 1080x1920 view it is
                // about 842 px wide, starting near x = 119, y = 539.
                val size = minOf(width, height) * 0.78f
                val left = (width - size) / 2f
                val top = (height - size) / 2f
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFF1677FF.toInt()
                    strokeWidth = 8f
                    style = Paint.Style.STROKE
                }
                canvas.drawRoundRect(RectF(left, top, left + size, top + size), 10f, 10f, paint)
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(note, LayoutParams(LayoutParams.MATCH_PARENT, 100, Gravity.BOTTOM))
        addView(Button(context).apply {
            text = "手电筒"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener {
                // Toggling the torch is best-effort: camera exceptions are swallowed, and the tap
                // does nothing while no camera is open.
                runCatching {
                    val camera = camera ?: return@runCatching
                    val params = camera.parameters
                    val mode = if (params.flashMode == Camera.Parameters.FLASH_MODE_TORCH) {
                        Camera.Parameters.FLASH_MODE_OFF
                    } else {
                        Camera.Parameters.FLASH_MODE_TORCH
                    }
                    // The new mode is applied only if the device lists it, so a device without a
                    // torch keeps its current mode.
                    if (params.supportedFlashModes?.contains(mode) == true) {
                        params.flashMode = mode
                        camera.parameters = params
                    }
                }
            }
        }, LayoutParams(160, 100, Gravity.TOP or Gravity.RIGHT))
        // Clears the pause and calls start. If the camera is still open, start returns early and
        // frames simply resume decoding; after a camera failure it reopens the camera.
        note.setOnClickListener {
            paused = false
            note.text = "将二维码放入框内，即可自动扫描"
            start()
        }
    }

    /**
     * Pauses scanning and shows message with a tap-to-retry suffix. The camera stays open, but its
     * frames are ignored until the prompt is tapped.
     */
    fun retry(message: String) {
        paused = true
        note.text = "$message，点击重试"
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        ready = true
        paused = false
        start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        ready = false
        stop()
    }

    /**
     * Hiding the window releases the camera. Becoming visible clears any pause, which discards a
     * pending retry prompt.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            paused = false
            start()
        } else {
            stop()
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    private fun start() {
        // Prevents a second camera from opening and prevents opening before the surface exists,
        // while paused or while detached.
        if (!ready || paused || camera != null || !isAttachedToWindow) return
        try {
            // Any failure from here on, including a missing camera permission, goes to the catch,
            // which releases what was opened and shows the retry prompt.
            val opened = Camera.open()
            camera = opened
            // Only the on-screen preview is rotated for portrait; the buffers passed to the
            // preview callback keep the sensor orientation.
            opened.setDisplayOrientation(90)
            opened.setPreviewDisplay(preview.holder)
            val parameters = opened.parameters
            if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                opened.parameters = parameters
            }
            opened.setPreviewCallback { data, cameraValue ->
                // Decode at most one frame every 350 ms
                if (paused || System.currentTimeMillis() - lastFrame < 350L) return@setPreviewCallback
                lastFrame = System.currentTimeMillis()
                val size = cameraValue.parameters.previewSize
                // decode throws when a frame holds no QR code, and runCatching turns that into
                // null.
                val value = runCatching {
                    // Reads the first width*height bytes of the default NV21 buffer as the
                    // luminance plane and scans the whole frame, not just the drawn square.
                    val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                    MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))).text
                }.getOrNull()
                // Pausing before posting makes each scan deliver at most one result. The delivery
                // is dropped if the view detaches before the post runs.
                if (value != null && !paused) {
                    paused = true
                    post { if (isAttachedToWindow) decoded(value) }
                }
            }
            opened.startPreview()
        } catch (e: Exception) {
            stop()
            note.text = "相机不可用，请检查权限后点击重试"
        }
    }

    /**
     * Removes the preview callback before stopping and releasing the camera. camera is nulled even
     * if these calls throw, so start can open the camera again later.
     */
    private fun stop() {
        camera?.runCatching {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }
}
