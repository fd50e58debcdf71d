package com.pelronix.uikit

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Web-Mercator maths for 256-px tiles: a zoom z world is 256·2^z pixels square, x growing east from
 * longitude -180 and y growing south from latitude ≈85.05.
 */
internal object PelroNixGeoProjection {
    private const val TILE = 256.0
    private const val MAX_LATITUDE = 85.05112878

    private fun worldSize(zoom: Double) = TILE * 2.0.pow(zoom)

    /** The global pixel (x, y) of a coordinate at a fractional zoom. */
    fun globalPixel(latitude: Double, longitude: Double, zoom: Double): Pair<Double, Double> {
        val size = worldSize(zoom)
        val sinLatitude = sin(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180.0)
        val x = (longitude + 180.0) / 360.0 * size
        val y = (0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)) * size
        return x to y
    }

    /** The (latitude, longitude) of a global pixel; longitude wraps into -180..180. */
    fun coordinate(x: Double, y: Double, zoom: Double): Pair<Double, Double> {
        val size = worldSize(zoom)
        val longitude = ((x / size * 360.0 - 180.0) % 360.0 + 540.0) % 360.0 - 180.0
        val latitude = atan(sinh(PI * (1 - 2 * y.coerceIn(0.0, size) / size))) * 180.0 / PI
        return latitude to longitude
    }

    /**
     * The camera (latitude, longitude, zoom) after a pinch by scaleFactor around focus on a
     * width×height view: the point under the focus stays put, and zoom stays within 2..18.
     */
    fun scaleCamera(
        latitude: Double,
        longitude: Double,
        zoom: Double,
        scaleFactor: Float,
        focusX: Float,
        focusY: Float,
        width: Int,
        height: Int,
    ): Triple<Double, Double, Double> {
        val nextZoom = (zoom + log2(scaleFactor.toDouble())).coerceIn(2.0, 18.0)
        val offsetX = focusX - width / 2.0
        val offsetY = focusY - height / 2.0
        val center = globalPixel(latitude, longitude, zoom)
        val focus = coordinate(center.first + offsetX, center.second + offsetY, zoom)
        val focusPixel = globalPixel(focus.first, focus.second, nextZoom)
        val next = coordinate(focusPixel.first - offsetX, focusPixel.second - offsetY, nextZoom)
        return Triple(next.first, next.second, nextZoom)
    }
}
