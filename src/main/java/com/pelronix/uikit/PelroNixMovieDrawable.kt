/*
 * Runs the animation as a self-scheduling loop. start records the start time and invalidates. Each
 * draw picks the frame from the elapsed time and, while running, schedules run about 32 ms later.
 * run then invalidates again to trigger the next draw. stop clears the flag and cancels the
 * pending callback.
 */
package com.pelronix.uikit

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * A `Drawable` that plays a `android.graphics.Movie` (GIF), `repeatCount + 1` times
 * or infinitely when `repeatCount` is negative. Fits the whole GIF canvas onto the
 * drawable bounds.
 */
internal class PelroNixMovieDrawable(
    private val movie: Movie,
    private val repeatCount: Int = -1, // -1 = infinite
) : Drawable(), Animatable, Runnable {

    private var running = false
    private var start = 0L
    private var frameTime = 0

    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(
            bounds.width().toFloat() / movie.width(),
            bounds.height().toFloat() / movie.height(),
        )

        if (running) {
            // Durations under 100 ms, including zero, are treated as 100 ms, so the modulo below
            // never divides by zero.
            val realDuration = Math.max(100, movie.duration())
            val now = SystemClock.uptimeMillis() - start
            // Stop on the last frame once all repeats have been played.
            if (repeatCount >= 0 && now >= realDuration * (repeatCount + 1L)) {
                running = false
                // Holds the last frame: a 1000 ms GIF with repeatCount 1 stops once 2000 ms have
                // elapsed and shows time 999.
                frameTime = realDuration - 1
                unscheduleSelf(this)
            } else {
                // Wraps the elapsed time into one loop: 2350 ms into a 1000 ms GIF shows time 350.
                frameTime = (now % realDuration).toInt()
            }
        }

        movie.setTime(frameTime)
        movie.draw(canvas, 0f, 0f)

        canvas.restoreToCount(saveCount)
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + 32)
        }
    }

    override fun getIntrinsicWidth(): Int = movie.width()
    override fun getIntrinsicHeight(): Int = movie.height()

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Alpha and color filters are ignored.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun isRunning(): Boolean = running

    override fun start() {
        if (!running) {
            running = true
            start = SystemClock.uptimeMillis()
            invalidateSelf()
        }
    }

    override fun stop() {
        running = false
        unscheduleSelf(this)
    }

    override fun run() {
        if (running) {
            invalidateSelf()
        }
    }
}
