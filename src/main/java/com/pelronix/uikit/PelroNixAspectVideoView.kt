/*
 * A VideoView that measures itself to the largest box with the video's width-to-height ratio that
 * fits the offered size. Until setVideoSize gets positive dimensions, it measures the normal way.
 */
package com.pelronix.uikit

import android.content.Context
import android.widget.VideoView

internal class PelroNixAspectVideoView(context: Context) : VideoView(context) {
    private var videoAspect = 0f

    fun setVideoSize(width: Int, height: Int) {
        videoAspect = if (width > 0 && height > 0) width.toFloat() / height.toFloat() else 0f
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoAspect <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val scaledHeight = (width / videoAspect).toInt()
        // Example: a 1080×400 space with a 16:9 video gives scaledHeight 607, which is over 400,
        // so the width shrinks to 711. A 1080×1920 space keeps the width and sets the height to
        // 607.
        if (scaledHeight > height) width = (height * videoAspect).toInt() else height = scaledHeight
        setMeasuredDimension(width.coerceAtLeast(1), height.coerceAtLeast(1))
    }
}
