package com.pelronix.uikit

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A decoded image for display: a bitmap, or an animated GIF that plays between [start] and
 * [pause]. [memoryBytes] is what the loader counts against its decode budget. [close] runs
 * onClose once, which hands the file back to the loader.
 */
class PelroNixImageAsset private constructor(
    val drawable: Drawable,
    val memoryBytes: Long,
    private val onClose: () -> Unit,
) : Closeable {
    private val closed = AtomicBoolean()

    constructor(drawable: BitmapDrawable, onClose: () -> Unit) :
        this(drawable, drawable.bitmap?.allocationByteCount?.toLong() ?: 0L, onClose)

    /** Animated drawables start playing; a bitmap ignores it. */
    fun start() {
        if (!closed.get()) (drawable as? Animatable)?.start()
    }

    fun pause() {
        (drawable as? Animatable)?.stop()
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        pause()
        onClose()
    }

    companion object {
        /**
         * Decodes [file]: a GIF with more than one frame as an animation at its own size, anything
         * else as a bitmap whose long side is halved until it fits maxDimension. Throws when the
         * file is no decodable image.
         */
        @Suppress("DEPRECATION")
        fun decode(file: File, resources: Resources, maxDimension: Int, onClose: () -> Unit): PelroNixImageAsset {
            val header = file.inputStream().use { input -> ByteArray(6).also { input.read(it) } }
            if (String(header, Charsets.US_ASCII) in listOf("GIF87a", "GIF89a") && file.length() < 20_971_521) {
                val bytes = file.readBytes()
                val info = GifInfo.parse(bytes)
                if (info.frames > 1) {
                    val movie = requireNotNull(Movie.decodeByteArray(bytes, 0, bytes.size)) { "GIF 无法解码" }
                    return PelroNixImageAsset(PelroNixMovieDrawable(movie, info.repeatCount), info.decodedBytes, onClose)
                }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法解码" }
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxDimension) options.inSampleSize *= 2
            val bitmap = requireNotNull(BitmapFactory.decodeFile(file.path, options)) { "图片无法解码" }
            return PelroNixImageAsset(BitmapDrawable(resources, bitmap), onClose)
        }
    }
}
