/*
 * Renders a pannable, pinch-zoomable map: a background fill, 256-pixel tiles fetched on a shared
 * four-thread pool and held in a shared LruCache, and a pin at the marker coordinate. The camera
 * is latitude, longitude and a fractional cameraZoom. A pan in progress lives only in dragX/dragY
 * and is folded into the camera by commitDrag on release or when a pinch starts. configure sets
 * the token and location, and recenter moves the camera and marker. Those two calls and detaching
 * bump revision, so late downloads for an older setup don't trigger redraws. Touch input is
 * ignored unless interactive.
 */
package com.pelronix.uikit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.util.LruCache
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt

internal class PelroNixGeoVisMapView(context: Context, private val theme: PelroNixTheme) : View(context) {
    /**
     * Invoked on each single-finger ACTION_DOWN, before the parent is told not to intercept the
     * gesture.
     */
    var onCameraInteraction: (() -> Unit)? = null

    /**
     * Blank until configure runs; while it is blank, onDraw skips tiles and draws only the
     * background and the marker.
     */
    private var token = ""
    private var latitude = 39.919926
    private var longitude = 116.397245
    /**
     * Fractional zoom; drawTiles rounds it to a tile level and scales the tiles by the remainder.
     */
    private var cameraZoom = 14.0
    private var markerLatitude = latitude
    private var markerLongitude = longitude
    private var interactive = false
    /**
     * Generation counter: each tile request captures it, and a finished download invalidates the
     * view only if it still matches.
     */
    private var revision = 0

    private val backgroundPaint = Paint().apply { color = Color.rgb(231, 237, 242) }
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val markerShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x38000000 }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = theme.primary
        style = Paint.Style.FILL
    }
    private val markerCore = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val markerPath = Path()
    /**
     * Cache keys with a download in flight, so each tile is requested once; it is touched only on
     * the main thread, in drawTiles and in the posted callback.
     */
    private val pending = mutableSetOf<String>()
    /**
     * Live pan offset in view pixels from downX/downY, drawn as a shift without changing
     * latitude/longitude until commitDrag.
     */
    private var dragX = 0f
    private var dragY = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * Set once a second finger or a pinch appears and held until ACTION_UP, so a finger left down
     * after a pinch does not start a pan.
     */
    private var scaledGesture = false

    private val scaleDetector = ScaleGestureDetector(
        context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // Folds any pending pan into the camera first, because scaleCamera works from
                // latitude/longitude and the drag would otherwise be lost.
                commitDrag()
                scaledGesture = true
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // scaleCamera gets the gesture focus and the view size and returns the new
                // latitude, longitude and zoom in first, second and third.
                val camera = PelroNixGeoProjection.scaleCamera(
                    latitude, longitude, cameraZoom, detector.scaleFactor,
                    detector.focusX, detector.focusY, width, height
                )
                latitude = camera.first
                longitude = camera.second
                cameraZoom = camera.third
                invalidate()
                return true
            }
        }
    )

    init {
        contentDescription = "位置地图"
    }

    /**
     * Resets the whole camera to the location at zoom 14 and clears pan and pinch state. It also
     * drops pending keys so tiles are requested again under the new revision.
     */
    fun configure(token: String, location: PelroNixLocation, interactive: Boolean) {
        this.token = token.trim()
        latitude = location.latitude
        longitude = location.longitude
        markerLatitude = location.latitude
        markerLongitude = location.longitude
        cameraZoom = 14.0
        this.interactive = interactive
        dragX = 0f
        dragY = 0f
        scaledGesture = false
        revision += 1
        pending.clear()
        isFocusable = interactive
        contentDescription = String.format(
            Locale.ROOT, "%s地图，纬度 %.5f，经度 %.5f",
            location.name, location.latitude, location.longitude
        )
        invalidate()
    }

    /**
     * Unlike configure, keeps the current zoom, token and interactivity; only the centre, the
     * marker and the pan are reset.
     */
    fun recenter(location: PelroNixLocation) {
        latitude = location.latitude
        longitude = location.longitude
        markerLatitude = location.latitude
        markerLongitude = location.longitude
        dragX = 0f
        dragY = 0f
        revision += 1
        pending.clear()
        contentDescription = String.format(
            Locale.ROOT, "%s地图，纬度 %.5f，经度 %.5f",
            location.name, location.latitude, location.longitude
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        if (token.isNotEmpty() && width > 0 && height > 0) drawTiles(canvas)
        drawMarker(canvas)
    }

    private fun drawTiles(canvas: Canvas) {
        // Example: cameraZoom 14.4 rounds to level 14 and scale = 2^0.4 ≈ 1.32, so each tile is
        // drawn about 338 px wide; 14.6 rounds to 15 with scale ≈ 0.93.
        val zoom = cameraZoom.roundToInt().coerceIn(2, 18)
        val scale = 2.0.pow(cameraZoom - zoom)
        val center = PelroNixGeoProjection.globalPixel(latitude, longitude, zoom.toDouble())
        // Visible bounds in level-zoom global pixels: half the view divided by scale, shifted
        // opposite to the drag.
        val left = center.first - (width / 2.0 + dragX) / scale
        val top = center.second - (height / 2.0 + dragY) / scale
        val right = center.first + (width / 2.0 - dragX) / scale
        val bottom = center.second + (height / 2.0 - dragY) / scale
        val tileCount = 2.0.pow(zoom.toDouble()).toInt()
        // Pads one tile on each side; for example, left = 1000 gives floor(3.9) = 3, so the first
        // column is 2.
        val firstTileX = floor(left / 256.0).toInt() - 1
        val lastTileX = floor(right / 256.0).toInt() + 1
        val firstTileY = floor(top / 256.0).toInt() - 1
        val lastTileY = floor(bottom / 256.0).toInt() + 1

        for (tileY in firstTileY..lastTileY) {
            // Rows outside the world have no tiles and are skipped, while columns are wrapped
            // below.
            if (tileY !in 0 until tileCount) continue
            for (tileX in firstTileX..lastTileX) {
                // Tiles repeat horizontally, so wrap the column into the valid range.
                val wrappedX = ((tileX % tileCount) + tileCount) % tileCount
                // The key combines a hash of the token, the level and the wrapped column, so
                // wrapped copies and views with the same token share cached tiles.
                val cacheKey = "${token.hashCode()}/$zoom/$wrappedX/$tileY"
                val bitmap = tileCache.get(cacheKey)
                // Placement uses the unwrapped tileX, so a wrapped copy lands at its repeated
                // position on screen.
                val drawLeft = width / 2.0 + (tileX * 256 - center.first) * scale + dragX
                val drawTop = height / 2.0 + (tileY * 256 - center.second) * scale + dragY
                val drawSize = 256.0 * scale
                val rect = RectF(
                    drawLeft.toFloat(), drawTop.toFloat(),
                    (drawLeft + drawSize).toFloat(), (drawTop + drawSize).toFloat()
                )
                // A missing tile leaves the background showing until its download posts an
                // invalidate.
                if (bitmap == null || bitmap.isRecycled) {
                    requestTile(cacheKey, zoom, wrappedX, tileY, revision)
                } else {
                    canvas.drawBitmap(bitmap, null, rect, bitmapPaint)
                }
            }
        }
    }

    private fun requestTile(key: String, requestZoom: Int, x: Int, y: Int, requestRevision: Int) {
        // add returns false when the key is already pending, which stops a duplicate download on
        // every redraw.
        if (!pending.add(key)) return
        tileExecutor.execute {
            Uri.encode(token)
            val bitmap = runCatching {
                val provider = theme.mapProvider ?: return@execute
                val url = provider.tileUrl(
                    token, requestZoom, x, y
                ) ?: return@execute

                // Redirects are not followed, so a 3xx status falls outside 200..299 and yields no
                // bitmap; exceptions also become null through getOrNull.
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 12_000
                    connection.instanceFollowRedirects = false
                    if (connection.responseCode !in 200..299) return@runCatching null
                    connection.inputStream.use(BitmapFactory::decodeStream)
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            // A failed download is not cached, so a later draw can request it again once its key
            // leaves pending.
            if (bitmap != null) tileCache.put(key, bitmap)
            // Back on the main thread, frees the key and redraws only if the revision is unchanged
            // and the view is still attached; a stale bitmap stays in the cache.
            post {
                pending.remove(key)
                if (requestRevision == revision && isAttachedToWindow) invalidate()
            }
        }
    }

    private fun drawMarker(canvas: Canvas) {
        // The pin sits at its global-pixel offset from the camera centre at the fractional zoom,
        // plus the live drag, measured from the view centre.
        val center = PelroNixGeoProjection.globalPixel(latitude, longitude, cameraZoom)
        val marker = PelroNixGeoProjection.globalPixel(markerLatitude, markerLongitude, cameraZoom)
        val pinX = width / 2f + (marker.first - center.first).toFloat() + dragX
        val pinY = height / 2f + (marker.second - center.second).toFloat() + dragY
        // The pin head is a circle centred above the point, with a triangle running from its lower
        // half down to a tip below the point.
        val bodyTop = pinY - dp(8)
        val radius = dp(11).toFloat()
        val tip = pinY + dp(15)
        markerPath.reset()
        markerPath.moveTo(pinX - dp(7), bodyTop + dp(7))
        markerPath.lineTo(pinX, tip)
        markerPath.lineTo(pinX + dp(7), bodyTop + dp(7))
        markerPath.close()
        // The shadow is the same shape drawn under a downward translate, restored before the
        // coloured pin is drawn.
        canvas.save()
        canvas.translate(0f, dp(2).toFloat())
        canvas.drawPath(markerPath, markerShadow)
        canvas.drawCircle(pinX, bodyTop, radius, markerShadow)
        canvas.restore()
        canvas.drawPath(markerPath, markerPaint)
        canvas.drawCircle(pinX, bodyTop, radius, markerPaint)
        canvas.drawCircle(pinX, bodyTop, dp(3).toFloat(), markerCore)
    }

    /**
     * Turns the pan into a new centre: dragging right by 100 px puts the centre 100 global pixels
     * lower in x than before, at the same zoom.
     */
    private fun commitDrag() {
        if (dragX == 0f && dragY == 0f) return
        val center = PelroNixGeoProjection.globalPixel(latitude, longitude, cameraZoom)
        val coordinate = PelroNixGeoProjection.coordinate(
            center.first - dragX, center.second - dragY, cameraZoom
        )
        latitude = coordinate.first
        longitude = coordinate.second
        dragX = 0f
        dragY = 0f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves touches to the parent when the map is not interactive.
        if (!interactive) return false
        // The detector sees every event before the pan logic, so pinches are tracked even while
        // the branches below return early.
        scaleDetector.onTouchEvent(event)

        when {
            // Cancel drops the pan without committing it, so the camera stays where it was before
            // the gesture.
            event.actionMasked == MotionEvent.ACTION_CANCEL -> {
                scaledGesture = false
                dragX = 0f
                dragY = 0f
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                return true
            }
            event.pointerCount > 1 || scaleDetector.isInProgress -> {
                scaledGesture = true
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            scaledGesture -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    scaledGesture = false
                    dragX = 0f
                    dragY = 0f
                    parent?.requestDisallowInterceptTouchEvent(false)
                    invalidate()
                }
                return true
            }
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onCameraInteraction?.invoke()
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                downY = event.y
                dragX = 0f
                dragY = 0f
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                dragX = event.x - downX
                dragY = event.y - downY
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a real release commits the pan; performClick fires on every single-finger
                // ACTION_UP, even one that moved.
                if (event.actionMasked == MotionEvent.ACTION_UP) commitDrag()
                dragX = 0f
                dragY = 0f
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDetachedFromWindow() {
        // Stops in-flight downloads from redrawing, and clears pending so tiles are requested
        // again after reattachment.
        revision += 1
        pending.clear()
        super.onDetachedFromWindow()
    }

    internal fun cameraZoomForTesting(): Double = cameraZoom

    companion object {
        /**
         * Shared by all map views, so at most four tiles download at once.
         */
        private val tileExecutor: ExecutorService = Executors.newFixedThreadPool(4)

        /**
         * The capacity is 16 MiB, because sizeOf reports each bitmap's byteCount; the cache is
         * shared by all instances.
         */
        private val tileCache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    }
}
