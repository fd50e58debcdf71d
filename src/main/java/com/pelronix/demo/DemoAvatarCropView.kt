/*
 * Lets the user pan and pinch-zoom a bitmap inside a square viewport, then cuts out the visible
 * square. scale and offsetX/offsetY map bitmap pixels to view pixels as view = bitmap * scale +
 * offset. onSizeChanged resets them to a centred cover fit and gestures change them. clamp keeps
 * the bitmap covering the whole view, and cropped inverts the mapping. cropped therefore relies on
 * onSizeChanged having run with a real size.
 */
package com.pelronix.demo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

internal class DemoAvatarCropView(
    context: Context,
    private val source: Bitmap,
) : View(context) {
    private var scale = 1f
    private var minimumScale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Last pointer position, used to turn ACTION_MOVE events into drag deltas.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val previous = scale
            // Scale stays between the cover fit and four times it. The offset is recomputed so the
            // bitmap point under the focus stays put. Example: focusX 100, offsetX -50 and ratio 2
            // give 100 - 150 * 2 = -200.
            scale = (scale * detector.scaleFactor).coerceIn(minimumScale, minimumScale * 4f)
            val ratio = scale / previous
            offsetX = detector.focusX - (detector.focusX - offsetX) * ratio
            offsetY = detector.focusY - (detector.focusY - offsetY) * ratio
            clamp()
            invalidate()
            return true
        }
    })

    init {
        contentDescription = "拖动或双指缩放以裁剪头像"
        minimumHeight = (320 * resources.displayMetrics.density).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maximum = (360 * resources.displayMetrics.density).toInt()
        val minimum = (240 * resources.displayMetrics.density).toInt()
        // Only the width spec is used, clamped to 240..360 dp and applied to both sides.
        val size = MeasureSpec.getSize(widthMeasureSpec).coerceAtMost(maximum).coerceAtLeast(minimum)
        setMeasuredDimension(size, size)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        if (width <= 0 || height <= 0) return
        // The larger ratio makes the image cover both dimensions. Example: a 600x400 bitmap in a
        // 300px view gives max(0.5, 0.75) = 0.75, a 450x300 image and offsetX = -75.
        minimumScale = maxOf(width / source.width.toFloat(), height / source.height.toFloat())
        scale = minimumScale
        offsetX = (width - source.width * scale) / 2f
        offsetY = (height - source.height * scale) / 2f
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postTranslate(offsetX, offsetY)
        canvas.drawBitmap(source, matrix, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * resources.displayMetrics.density
        paint.color = Color.WHITE
        canvas.drawRect(1f, 1f, width - 1f, height - 1f, paint)
        paint.style = Paint.Style.FILL
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector sees every event first. Panning below runs only while no pinch is
        // in progress, so two-finger moves do not also drag.
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                // Stops scrolling parents from taking over the drag until release or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress) {
                offsetX += event.x - lastX
                offsetY += event.y - lastY
                lastX = event.x
                lastY = event.y
                clamp()
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun clamp() {
        // The range [view size minus scaled size, 0] keeps the image edges outside the view. The
        // lower bound is at most 0 because scale never falls below minimumScale.
        offsetX = offsetX.coerceIn(width - source.width * scale, 0f)
        offsetY = offsetY.coerceIn(height - source.height * scale, 0f)
    }

    fun cropped(size: Int): Bitmap {
        // Offsets are turned back into bitmap coordinates, and extent is the view width in bitmap
        // pixels, capped to stay inside the bitmap. Example: view 300, scale 0.75, offsetX -75 on
        // a 600x400 bitmap gives left 100, top 0 and extent 400.
        val sourceLeft = (-offsetX / scale).toInt().coerceIn(0, source.width - 1)
        val sourceTop = (-offsetY / scale).toInt().coerceIn(0, source.height - 1)
        val extent = (width / scale).toInt().coerceAtLeast(1)
            .coerceAtMost(minOf(source.width - sourceLeft, source.height - sourceTop))
        val cropped = Bitmap.createBitmap(source, sourceLeft, sourceTop, extent, extent)
        return Bitmap.createScaledBitmap(cropped, size, size, true)
    }
}
