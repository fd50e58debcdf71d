package com.pelronix.uikit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import com.pelronix.sdk.PelroNixUploadedAttachment
import java.io.File
import java.net.URLConnection
import java.util.Locale
import org.json.JSONObject

/**
 * What a picked, captured or recorded file is sent as: the message type ("img", "video", "voice"
 * or "file"), its MIME type, the size in px of an image or video, and the duration in seconds of
 * a video or voice note.
 */
internal class PelroNixMediaDraft(
    val type: String,
    val mime: String?,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Int = 0,
) {
    /**
     * The message content and extra for the uploaded attachment. A file uses the attachment's own
     * file bodies; media carry the attachment id and url with this draft's size, duration and
     * type. Throws when the upload gave no url.
     */
    fun payload(attachment: PelroNixUploadedAttachment): Pair<String, String?> {
        check(attachment.url.isNotBlank()) { "附件上传结果不完整" }
        if (type == "file") return attachment.fileContentJson() to attachment.fileExtraJson()
        val content = JSONObject()
            .put("ossId", attachment.attachmentId)
            .put("url", attachment.url)
            .put("name", attachment.originalName)
            .put("size", attachment.size)
            .put("mime", mime ?: attachment.mimeType)
        if (width > 0 && height > 0) content.put("width", width).put("height", height)
        if (type == "video" || type == "voice") content.put("duration", duration)
        return content.toString() to null
    }

    companion object {
        private const val COMPRESSED_DIMENSION = 2048

        /**
         * Reads the file's type and size. With asMedia, an image becomes "img" (it must decode)
         * and a video "video"; everything else, and every file picked as a document, is "file".
         * The MIME type is the given one without parameters, else a guess from the file name.
         */
        fun inspect(file: File, mime: String?, asMedia: Boolean): PelroNixMediaDraft {
            val type = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)?.takeIf { '/' in it }
                ?: URLConnection.guessContentTypeFromName(file.name)
            if (asMedia && type?.startsWith("image/") == true) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法读取" }
                val turned = exifRotation(file) % 180 != 0
                return PelroNixMediaDraft(
                    "img",
                    type,
                    if (turned) bounds.outHeight else bounds.outWidth,
                    if (turned) bounds.outWidth else bounds.outHeight,
                )
            }
            if (asMedia && type?.startsWith("video/") == true) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(file.absolutePath)
                    fun number(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
                    val turned = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0L
                    val width = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                    val height = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                    // Whole seconds, rounded up: 1 200 ms gives 2.
                    val seconds = ((number(MediaMetadataRetriever.METADATA_KEY_DURATION) + 999) / 1000).toInt()
                    return PelroNixMediaDraft("video", type, if (turned) height else width, if (turned) width else height, seconds)
                } catch (_: Exception) {
                    return PelroNixMediaDraft("video", type)
                } finally {
                    runCatching { retriever.release() }
                }
            }
            return PelroNixMediaDraft("file", type ?: "application/octet-stream")
        }

        /**
         * Re-encodes an image as a JPEG beside it, upright and with its long side at most 2048 px.
         * A GIF is left alone (it would lose its animation), so this throws for it as for any file
         * that does not decode.
         */
        fun compressedImage(file: File, mime: String?): File {
            require(mime?.lowercase(Locale.ROOT)?.contains("gif") != true) { "GIF 不压缩" }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法读取" }
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > COMPRESSED_DIMENSION) options.inSampleSize *= 2
            var bitmap = requireNotNull(BitmapFactory.decodeFile(file.path, options)) { "图片无法读取" }
            val rotation = exifRotation(file)
            if (rotation != 0) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
            }
            // JPEG has no alpha, so transparent pixels are laid on white instead of black.
            if (bitmap.hasAlpha()) {
                bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also {
                    Canvas(it).apply { drawColor(Color.WHITE); drawBitmap(bitmap, 0f, 0f, null) }
                }
            }
            val target = File.createTempFile("pelronix_upload_", ".jpg", file.parentFile)
            try {
                target.outputStream().use { require(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) { "图片压缩失败" } }
                require(target.length() > 0L) { "图片压缩失败" }
            } catch (failure: Exception) {
                target.delete()
                throw failure
            }
            return target
        }

        /**
         * The cover of a stored video: its frame at 1 s, asked of the storage service by the
         * x-oss-process parameter. A url that already asks for processing is returned as it is.
         */
        fun coverUrl(url: String): String = if (url.contains("x-oss-process=")) url else
            url + (if ('?' in url) "&" else "?") + "x-oss-process=video/snapshot,t_1000,f_jpg,m_fast"

        private fun exifRotation(file: File): Int = runCatching {
            when (ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
    }
}
