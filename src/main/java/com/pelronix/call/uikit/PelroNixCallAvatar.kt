/*
 * Shows the first grapheme of a name in white on a dark circle, with an image view stacked above
 * it that receives a downloaded bitmap. Loading starts on attach in a two-thread pool shared by
 * all avatars, and decoded bitmaps go into a shared 16 MiB cache keyed by URL. revision rises on
 * every attach and detach, so a result posted by an earlier load is discarded, and detach also
 * interrupts the running job. Downloads accept only http or https, a 200 response and at most 2
 * MiB, and are decoded down to about 256 pixels per side.
 */
package com.pelronix.call.uikit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.icu.text.BreakIterator
import android.util.LruCache
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Circular host avatar with deterministic initial placeholder and cancellable bounded loading. */
class PelroNixCallAvatar(
    context: Context,
    name: String,
    private val url: String,
    private val initialSize: Float = 32f,
) : FrameLayout(context) {
    /**
     * Added after the text view, so a set bitmap covers the initial.
     */
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    private var job: Future<*>? = null
    /**
     * Generation counter compared against the value captured when a load started.
     */
    private var revision = 0
    /**
     * Once true, reattaching neither reads the cache nor downloads again.
     */
    private var loaded = false

    init {
        background = GradientDrawable().apply {
            setColor(Color.rgb(27, 41, 64))
            shape = GradientDrawable.OVAL
        }
        // Clips the image to the oval background's outline.
        clipToOutline = true
        val first = firstGrapheme(name)
        addView(
            TextView(context).apply {
                text = if (first.isEmpty()) "?" else first
                // The plain float setter takes scaled pixels (sp).
                textSize = initialSize
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            },
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Bumped before the early returns, so any load started by an earlier attach is
        // invalidated.
        val generation = ++revision
        if (url.isBlank() || loaded) return
        // A cache hit is applied synchronously with no background work.
        avatarImages[url]?.let {
            image.setImageBitmap(it)
            loaded = true
            return
        }
        job = executor.submit {
            val bitmap: Bitmap? = runCatching {
                val address = URL(url)
                // Any failed require inside runCatching yields a null bitmap, leaving the initial
                // visible.
                require(address.protocol in setOf("http", "https"))
                val connection = address.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                try {
                    require(connection.responseCode == 200)
                    val output = ByteArrayOutputStream()
                    connection.inputStream.use { stream ->
                        val chunk = ByteArray(8 * 1024)
                        while (true) {
                            val read = stream.read(chunk)
                            if (read < 0) break
                            // Caps the body at 2 MiB; a larger download fails mid-stream.
                            require(output.size() + read <= 2 * 1024 * 1024)
                            // cancel(true) from detach sets this flag, ending the read loop.
                            require(!Thread.currentThread().isInterrupted)
                            output.write(chunk, 0, read)
                        }
                    }
                    val data = output.toByteArray()
                    val options = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                    // Bounds-only pass reads dimensions without allocating pixels.
                    BitmapFactory.decodeByteArray(data, 0, data.size, options)
                    require(options.outWidth > 0 && options.outHeight > 0)
                    options.inSampleSize = 1
                    // Doubles the sample size until both sides fit 256; for 1000x600 it tries 1,
                    // 2, then stops at 4, decoding about 250x150.
                    while (options.outWidth / options.inSampleSize > 256 ||
                        options.outHeight / options.inSampleSize > 256
                    ) {
                        options.inSampleSize *= 2
                    }
                    options.inJustDecodeBounds = false
                    // May still return null, which skips caching and display.
                    BitmapFactory.decodeByteArray(data, 0, data.size, options)
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            post {
                // Example: a load started at revision 1 finishes after a detach (2) and reattach
                // (3), so it is dropped and the load from revision 3 is kept.
                if (generation == revision && isAttachedToWindow && bitmap != null) {
                    avatarImages.put(url, bitmap)
                    image.setImageBitmap(bitmap)
                    loaded = true
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        revision += 1
        // Interrupts the download thread so the read loop stops early.
        job?.cancel(true)
        job = null
        super.onDetachedFromWindow()
    }

    companion object {
        private val executor = Executors.newFixedThreadPool(2)
        /**
         * Sized by each bitmap's byteCount, so the 16 MiB limit is bytes, not entries.
         */
        private val avatarImages = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }

        private fun firstGrapheme(value: String): String {
            if (value.isEmpty()) return ""
            // A character instance splits on grapheme clusters, so a letter with a combining
            // accent or a multi-codepoint emoji stays whole.
            val iterator = BreakIterator.getCharacterInstance().apply { setText(value) }
            val end = iterator.next()
            // DONE falls back to the whole string.
            return if (end == BreakIterator.DONE) value else value.substring(0, end)
        }
    }
}
