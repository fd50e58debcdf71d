/*
 * Works out the on-screen size of image and video message bubbles from the media's width and
 * height. The aspect ratio is fitted into fixed minimum and maximum sides. Dimensions come from
 * the message's content JSON, or from extraJson when content has none. Missing, non-positive,
 * non-finite or 1×1 dimensions give a fixed fallback size.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage
import org.json.JSONObject
import kotlin.math.roundToInt

internal fun pelroNixMediaBubbleSize(message: PelroNixMessage): PelroNixMediaBubbleSize {
    // The content pair is used first. extraJson is only consulted when content gives no valid
    // width and height.
    val source = pelroNixMediaDimensionPair(message.content)
        ?: pelroNixMediaDimensionPair(message.extraJson)
    return pelroNixMediaBubbleSize(
        contentType = message.contentType,
        sourceWidth = source?.first,
        sourceHeight = source?.second,
    )
}

internal fun pelroNixMediaBubbleSize(
    contentType: String,
    sourceWidth: Double?,
    sourceHeight: Double?,
): PelroNixMediaBubbleSize {
    val video = contentType == "video"
    // Videos fit between 100 and 160; every other type fits between 50 and 120.
    val minimum = if (video) 100.0 else 50.0
    val maximum = if (video) 160.0 else 120.0
    val fallback = if (video) {
        PelroNixMediaBubbleSize(100, 150)
    } else {
        PelroNixMediaBubbleSize(90, 120)
    }
    val width = sourceWidth ?: return fallback
    val height = sourceHeight ?: return fallback
    if (!width.isFinite() || !height.isFinite() || width <= 0 || height <= 0) return fallback
    // A 1×1 size is treated as unknown rather than as a square.
    if (width == 1.0 && height == 1.0) return fallback
    val landscape = width >= height
    val longEdge = maxOf(width, height)
    val shortEdge = minOf(width, height)
    val ratio = longEdge / shortEdge
    val maximumRatio = maximum / minimum
    // Keep the aspect ratio while fitting the sides between the minimum and maximum bounds.
    var longSide = maximum
    var shortSide = minimum
    // Worked cases for an image. 200×100 has ratio 2, at or below the maximum ratio of 2.4, so the
    // short side is 120/2 = 60, giving 120×60. 300×30 has a short edge under 50, so the long side
    // is min(120, 10 × 50) = 120, giving 120×50. 1000×100 keeps both defaults, giving 120×50.
    if (shortEdge < minimum) {
        longSide = minOf(maximum, ratio * minimum)
    } else if (longEdge < maximum || ratio <= maximumRatio) {
        shortSide = maximum / ratio
    }
    return if (landscape) {
        PelroNixMediaBubbleSize(longSide.roundToInt(), shortSide.roundToInt())
    } else {
        PelroNixMediaBubbleSize(shortSide.roundToInt(), longSide.roundToInt())
    }
}

/**
 * Returns null for null or unparsable JSON. Width and height may be JSON numbers or numeric
 * strings, and zero, negative or non-finite values are rejected.
 */
private fun pelroNixMediaDimensionPair(value: String?): Pair<Double, Double>? {
    fun dimension(content: JSONObject, key: String): Double? =
        when (val value = content.opt(key)) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() && it > 0 }

    val content = value?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
    val width = dimension(content, "width") ?: return null
    val height = dimension(content, "height") ?: return null
    if (width == 1.0 && height == 1.0) return null
    return width to height
}
