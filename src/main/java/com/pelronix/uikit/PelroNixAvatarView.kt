/*
 * Shows a user's avatar as a clipped frame layout that stacks an image over an initials text,
 * loads the picture through a media loader, and falls back to the initials, a fixed resource or a
 * person icon. bind first resets state through clear, then sets the initials and fallback, and
 * load asks the loader for the bitmap. A revision counter, raised by clear and by detach, lets
 * callbacks from older requests be ignored. applyDecoration stores the shape, corners, border and
 * background, adds an optional overlay frame and rebuilds the clip path that dispatchDraw applies.
 * In group mosaic mode a four-cell grid of the initial is drawn under the children.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.Closeable

class PelroNixAvatarView(
    context: Context,
    private val theme: PelroNixTheme,
    private val fallbackResource: Int? = null,
    private val loadingResource: Boolean = true,
    initialSize: Float = 17f,
    private val groupMosaic: Boolean = false
) : FrameLayout(context) {
    private var boundLoader: PelroNixMediaLoader? = null
    private var boundURL: String? = null
    /**
     * Holds the URL whose bitmap is on screen, so a reattach skips the reload while it still
     * equals boundURL.
     */
    private var loadedURL: String? = null
    /**
     * Pending loader handle, closed by clear and by detach.
     */
    private var request: Closeable? = null
    /**
     * Each load captures this value, and any later clear or detach raises it, so stale callbacks
     * see a mismatch.
     */
    private var revision = 0
    /**
     * With initialSize 13 the initials are bold and use a fixed RGB color unless defaultDark() is
     * true; any other size uses theme.primary.
     */
    private val initials = TextView(context).apply {
        gravity = Gravity.CENTER
        label(
            initialSize,
            if (initialSize == 13f && !defaultDark()) Color.rgb(9, 88, 217) else theme.primary
        )
        if (initialSize == 13f) {
            setTypeface(typeface, Typeface.BOLD)
        }
    }
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    /**
     * The decoration fields are written by applyDecoration and read by onSizeChanged and
     * applyBackground; their defaults give a plain circle.
     */
    private var customShape = PelroNixAvatarShape.CIRCLE
    private var customCornerRadiusDp: Float? = null
    private var customBorderColor: Int? = null
    private var customBorderWidthDp = 0f
    private var frameView: View? = null
    /**
     * Clip path for the children, rebuilt by onSizeChanged for whatever shape is set.
     */
    private val oval = Path()

    init {
        applyBackground(null)
        // Outline clipping is off in mosaic mode, so only the clip path in dispatchDraw shapes the
        // view there.
        clipToOutline = !groupMosaic
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The image is added second so it draws above the initials.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        oval.reset()
        val corner = customCornerRadiusDp?.times(resources.displayMetrics.density)
        // Rectangle and rounded-rectangle shapes come first, then an explicit radius, then
        // mosaic's 8 dp rounding, and a circle last; for example a radius of 4 dp at density 2
        // gives an 8 px rounded square.
        when {
            customShape == PelroNixAvatarShape.RECTANGLE ->
                oval.addRect(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
            customShape == PelroNixAvatarShape.ROUNDED_RECTANGLE ->
                oval.addRoundRect(
                    0f,
                    0f,
                    w.toFloat(),
                    h.toFloat(),
                    corner ?: dp(8).toFloat(),
                    corner ?: dp(8).toFloat(),
                    Path.Direction.CW
                )
            corner != null ->
                oval.addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), corner, corner, Path.Direction.CW)
            groupMosaic ->
                oval.addRoundRect(
                    0f,
                    0f,
                    w.toFloat(),
                    h.toFloat(),
                    dp(8).toFloat(),
                    dp(8).toFloat(),
                    Path.Direction.CW
                )
            else -> oval.addOval(0f, 0f, w.toFloat(), h.toFloat(), Path.Direction.CW)
        }
    }

    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        val save = canvas.save()
        canvas.clipPath(oval)
        // With no image yet, mosaic mode paints a 2x2 grid: the left cells use primaryLight with
        // primary text, the right cells a fill chosen by whether the surface is white, with
        // secondary text, and each cell repeats the same initial.
        if (groupMosaic && image.drawable == null) {
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            // Rows also step by this width-based cell, so a 96 px wide view gets four 48 px
            // squares.
            val cell = width / 2f
            paint.textSize = 13f * resources.displayMetrics.scaledDensity
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textAlign = android.graphics.Paint.Align.CENTER
            for (i in 0 until 4) {
                val left = (i % 2) * cell
                val top = (i / 2) * cell
                paint.color = if (i % 2 == 0) theme.primaryLight else {
                    if (theme.surface == Color.WHITE) 0xFFEEF0F2.toInt() else 0xFF2E3036.toInt()
                }
                canvas.drawRect(left, top, left + cell, top + cell, paint)
                paint.color = if (i % 2 == 0) theme.primary else theme.secondary
                // Subtracting half of descent plus ascent centers the glyphs vertically on the
                // cell midpoint.
                canvas.drawText(
                    initials.text.toString(),
                    left + cell / 2f,
                    top + cell / 2f - (paint.descent() + paint.ascent()) / 2f,
                    paint
                )
            }
        }
        if (groupMosaic) {
            initials.visibility = INVISIBLE
        }
        super.dispatchDraw(canvas)
        // The clip is dropped again after the children draw.
        canvas.restoreToCount(save)
    }

    fun applyDecoration(target: PelroNixUserDecorationTarget, decoration: PelroNixUserDecoration?) {
        // The previous frame is removed first so repeated calls do not stack overlays.
        frameView?.let { removeView(it) }
        frameView = null
        val style = decoration?.avatarStyle
        customShape = style?.shape ?: PelroNixAvatarShape.CIRCLE
        // The style radius wins over the decoration's own radius, and negative values become 0.
        customCornerRadiusDp = (style?.cornerRadiusDp ?: decoration?.avatarCornerRadiusDp)
            ?.coerceAtLeast(0f)
        customBorderColor = style?.borderColor
        customBorderWidthDp = style?.borderWidthDp?.coerceAtLeast(0f) ?: 0f
        // The background is rebuilt after the fields change because applyBackground reads them.
        applyBackground(style?.backgroundColor)
        decoration?.avatarFrameBuilder?.invoke(context, target)?.let { frame ->
            frame.isClickable = false
            frame.isFocusable = false
            // A touch listener that returns false consumes nothing, so the frame passes touches
            // on.
            frame.setOnTouchListener { _, _ -> false }
            addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // Keeps the frame above the image and the initials.
            frame.bringToFront()
            frameView = frame
        }
        // Rebuild the clip path now, since the size may not change.
        onSizeChanged(width, height, width, height)
        requestLayout()
        invalidate()
    }

    private fun applyBackground(fillColor: Int?) {
        background = GradientDrawable().apply {
            shape = if (customShape == PelroNixAvatarShape.CIRCLE) {
                GradientDrawable.OVAL
            } else {
                GradientDrawable.RECTANGLE
            }
            // An explicit fill wins; otherwise the fill is primaryLight, or transparent when a
            // fallback resource fills the view.
            setColor(fillColor ?: (if (fallbackResource == null) theme.primaryLight else Color.TRANSPARENT))
            if (customShape == PelroNixAvatarShape.ROUNDED_RECTANGLE || customCornerRadiusDp != null) {
                // For example 4 dp at density 3 gives 12 px, and a rounded rectangle without a
                // radius uses 8 dp.
                cornerRadius = (customCornerRadiusDp ?: 8f) * resources.displayMetrics.density
            }
            val stroke = customBorderColor
            if (stroke != null && customBorderWidthDp > 0f) {
                setStroke(
                    (customBorderWidthDp * resources.displayMetrics.density).toInt().coerceAtLeast(1),
                    stroke
                )
            }
        }
    }

    fun bind(loader: PelroNixMediaLoader?, url: String?, name: String) {
        clear()
        boundLoader = loader
        // The URL is trimmed, and a blank result makes load return without a request.
        boundURL = url?.trim()
        initials.text = pelroNixAvatarInitial(name)
        showFallback()
        // When loadingResource is false, the fallback image set just above is removed while a
        // given URL loads.
        if (!loadingResource && !url.isNullOrBlank()) {
            image.setImageDrawable(null)
        }
        load()
    }

    fun clear() {
        // The revision is raised before the request closes, so any callback still in flight is
        // dropped.
        revision++
        request?.close()
        request = null
        boundLoader = null
        boundURL = null
        loadedURL = null
        image.setImageDrawable(null)
        initials.visibility = if (fallbackResource == null) VISIBLE else GONE
    }

    private fun showFallback() {
        // A fallback resource takes precedence; the person icon appears only when there is neither
        // a resource nor an initial.
        if (fallbackResource != null) {
            image.setImageResource(fallbackResource)
        } else if (initials.text.isBlank()) {
            image.setImageDrawable(PelroNixChromeIcon("person", theme.secondary, dp(25).toFloat()))
        }
    }

    private fun load() {
        val url = boundURL?.takeIf { it.isNotBlank() } ?: return
        val generation = revision
        request = boundLoader?.avatar(url) { bitmap ->
            // Results from a superseded bind or a detached view are dropped.
            if (generation != revision) return@avatar
            if (bitmap != null) {
                image.setImageBitmap(bitmap)
                // A bitmap hides the initials and records loadedURL; a null bitmap restores the
                // fallback.
                initials.visibility = GONE
                loadedURL = url
            } else {
                showFallback()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reloads only when nothing is pending and the bound URL is not yet shown, for example
        // after a detach cancelled a load midway.
        if (request == null && loadedURL != boundURL) {
            load()
        }
    }

    override fun onDetachedFromWindow() {
        // boundURL is kept here so that onAttachedToWindow can resume the load.
        revision++
        request?.close()
        request = null
        super.onDetachedFromWindow()
    }
}
