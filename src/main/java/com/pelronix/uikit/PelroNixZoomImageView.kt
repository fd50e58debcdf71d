/*
 * Shows an image that can be pinch-zoomed, double-tapped and dragged, with all positioning kept in
 * the single matrix transform. base is the scale that fits the whole image in the view, and zoom
 * is a multiplier on top of it, kept between 1 and maximum. Pinch and double-tap go through
 * zoomTo, and drags apply postTranslate; both then call constrain, which centres or clamps the
 * image and writes the matrix to imageMatrix. fit resets everything when the view size or drawable
 * changes. The double-tap animator is cancelled on refit, on a new touch and on detach.
 */
package com.pelronix.uikit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import kotlin.math.max
import kotlin.math.min

internal class PelroNixZoomImageView(context: Context) : ImageView(context) {
    private val transform = Matrix()
    /**
     * Fit-inside scale set by fit; zoom and maximum are relative to it.
     */
    private var base = 1f
    internal var zoom = 1f
        private set
    private var maximum = 4f
    private var zoomAnimator: ValueAnimator? = null

    private val scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The scale factor is relative to the last event, so it multiplies the current zoom;
            // for example, a zoom of 2 and a factor of 1.1 gives 2.2.
            zoomTo((zoom * detector.scaleFactor).coerceIn(1f, maximum), detector.focusX, detector.focusY)
            return true
        }
    })

    private val gesture = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { performClick(); return true }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomAnimator?.cancel()
            // The 1.05 threshold treats a nearly fitted image as fitted, so a double-tap on it
            // zooms in rather than resetting.
            val target = if (zoom > 1.05f) 1f else min(2f, maximum)
            // Zoom immediately when animations are disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
                zoomTo(target, e.x, e.y)
            } else {
                zoomAnimator = ValueAnimator.ofFloat(zoom, target).apply {
                    duration = 220
                    interpolator = DecelerateInterpolator()
                    // Each frame passes an absolute zoom; zoomTo turns it into a relative scale
                    // step, so the steps add up to the target.
                    addUpdateListener { zoomTo(it.animatedValue as Float, e.x, e.y) }
                    start()
                }
            }
            return true
        }
        override fun onScroll(first: MotionEvent?, last: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Ignores scroll while a pinch is active, so two-finger movement does not also pan the
            // image.
            if (scale.isInProgress) return true
            // The scroll distances are old position minus new, so negating them moves the image
            // with the finger.
            transform.postTranslate(-distanceX, -distanceY)
            constrain()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
        contentDescription = "图片预览，可双指缩放、双击放大和拖动"
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Width is 0 before layout; in that case onSizeChanged performs the fit later.
        if (width > 0) fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    private fun fit() {
        // Stop any running zoom before refitting the image to the view.
        zoomAnimator?.cancel(); zoomAnimator = null
        val drawable = drawable ?: return
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
        // Takes the smaller ratio, so the whole image fits; for example, a 1000x2000 view and a
        // 500x500 image give min(2, 4) = 2.
        base = min(width.toFloat() / drawable.intrinsicWidth, height.toFloat() / drawable.intrinsicHeight)
        zoom = 1f
        // Allow zooming to at least twice the fill scale, and never less than 2x.
        maximum = max(2f, 2f * max(width.toFloat() / drawable.intrinsicWidth, height.toFloat() / drawable.intrinsicHeight) / base)
        transform.setScale(base, base)
        constrain()
    }

    internal fun zoomTo(value: Float, x: Float, y: Float) {
        val target = value.coerceIn(1f, maximum)
        // Scales by the ratio to the current zoom, around the focus point; for example, going from
        // zoom 2 to 3 applies 1.5.
        transform.postScale(target / zoom, target / zoom, x, y)
        zoom = target
        constrain()
    }

    private fun constrain() {
        val drawable = drawable ?: return
        val rect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        transform.mapRect(rect)
        val dx = when {
            // A smaller image is centred on the axis; a larger one is shifted to close any gap at
            // an edge. For example, with left at 50, dx is -50.
            rect.width() < width -> width / 2f - rect.centerX()
            rect.left > 0 -> -rect.left
            rect.right < width -> width - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() < height -> height / 2f - rect.centerY()
            rect.top > 0 -> -rect.top
            rect.bottom < height -> height - rect.bottom
            else -> 0f
        }
        transform.postTranslate(dx, dy)
        imageMatrix = transform
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A new interaction overrides any in-progress double-tap zoom animation.
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.pointerCount > 1) {
            zoomAnimator?.cancel(); zoomAnimator = null
        }
        scale.onTouchEvent(event)
        gesture.onTouchEvent(event)
        // Consuming every event keeps the full gesture stream flowing to both detectors.
        return true
    }

    override fun onDetachedFromWindow() { zoomAnimator?.cancel(); zoomAnimator = null; super.onDetachedFromWindow() }
    override fun performClick(): Boolean { super.performClick(); return true }
}
