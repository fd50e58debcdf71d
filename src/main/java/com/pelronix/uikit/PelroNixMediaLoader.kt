/*
 * Loads media for chat messages in two stages: first it resolves an attachment to a local file,
 * then it decodes that file into bitmaps, image assets or avatars on a two-thread pool. A file can
 * come from the message's own local path, a persistent per-account disk cache, a copied content
 * Uri, or an HTTP download that follows redirects by hand and refreshes access once after a 401 or
 * 403. Every public entry point returns a Closeable whose close sets a cancellation flag. Workers
 * and main-thread callbacks check that flag and the loader-wide closed flag before delivering, so
 * cancelled work never reaches its completion. Completions run through main-thread posts, apart
 * from synchronous answers for cache hits, blank avatar urls and offline mode. close must be
 * called when the loader is no longer needed.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * localOnly turns off every network and copy path: download answers at once with no file, and
 * avatar reads only the persistent disk cache.
 */
class PelroNixMediaLoader(
    private val context: Context,
    private val sdk: PelroNixSdk,
    accountScope: String = "",
    storageNamespace: String = sdk.mediaCacheNamespace,
    private val localOnly: Boolean = false,
) : Closeable {
    /**
     * Hex SHA-256 of a JSON array holding the namespace and the trimmed scope, where a blank scope
     * becomes "anonymous". It prefixes every memory cache key and, hashed again, names the
     * persistent directory, which keeps the cache entries of different accounts apart.
     */
    private val accountKey = MessageDigest.getInstance("SHA-256")
        .digest(JSONArray(listOf(storageNamespace, accountScope.trim().ifEmpty { "anonymous" })).toString().toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * Prefix for keys in the process-wide avatar cache.
     */
    private val avatarCachePrefix = "$accountKey/"
    private val contextResources = context.resources
    private val main = Handler(Looper.getMainLooper())
    /**
     * Two workers and a 24-slot queue: once 2 tasks run and 24 wait, further submissions are
     * rejected and execute reports false, which callers turn into a busy error or a null result.
     */
    private val pool = ThreadPoolExecutor(2, 2, 10L, TimeUnit.SECONDS, ArrayBlockingQueue(24))
    /**
     * Unique to this instance and holds copies of content Uris; close deletes it together with
     * its contents.
     */
    private val directory = File(
        context.cacheDir,
        // 正在使用的临时文件留在当前实例独立的会话目录中。
        "pelronix_uikit_media/${java.util.UUID.randomUUID()}",
    ).apply { mkdirs() }
    /**
     * Shared by every loader with the same account key; it survives close and is trimmed by
     * prunePersistentCache.
     */
    private val persistentDirectory = File(context.cacheDir, "pelronix_uikit_media/v2/${accountKey.digest()}").apply { mkdirs() }
    /**
     * Downloads still in flight, so close can cancel them; entries leave through Load.finish or
     * Load.close.
     */
    private val tasks = ConcurrentHashMap.newKeySet<Load>()
    /**
     * Maps files to byte counts; release deletes a file and subtracts its count from stored only
     * when the file appears here.
     */
    private val files = ConcurrentHashMap<File, Long>()
    /**
     * Assets handed out by visual, with their summed memoryBytes in visualBytes checked against
     * GLOBAL_IMAGE_BYTES; an asset leaves both when it is closed.
     */
    private val visuals = ConcurrentHashMap.newKeySet<PelroNixImageAsset>()
    private val visualBytes = AtomicLong()
    /**
     * Set first by close; workers check it between chunks, and posted callbacks check it before
     * delivering anything.
     */
    @Volatile
    private var closed = false
    private val stored = AtomicLong()
    /**
     * Holds the last access url per refresh key, which later download calls use instead of the
     * message's own candidates.
     */
    private val refreshed = mutableMapOf<String, String>()
    /**
     * Callers waiting on an in-flight refresh, so one request serves them all.
     */
    private val refreshing = mutableMapOf<String, MutableList<(String?) -> Unit>>()
    /**
     * Per-instance bitmaps for image, limited to 16 MiB of bitmap bytes and emptied by close.
     */
    private val images = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Example: a thumbnail capped at 480 gives a key ending …/thumbnail/480, while a null cap adds
     * no suffix. So null and an explicit 1024 get separate entries even though both decode at
     * 1024.
     */
    private fun inlinePreviewKey(message: PelroNixMessage, thumbnail: Boolean, maxDimension: Int?) =
        "$accountKey/${message.conversationId}/${message.clientMessageId}/${message.contentType}/" +
            (if (thumbnail) "thumbnail" else "original") + (maxDimension?.let { "/$it" } ?: "")

    /**
     * Without an override the key names the conversation, the message and the attachment id (empty
     * when there is none); avatar passes its own key to replace that whole middle part.
     */
    private fun downloadCacheKey(message: PelroNixMessage, thumbnail: Boolean, override: String? = null) =
        "$accountKey/${override ?: "${message.conversationId}/${message.clientMessageId}/${mediaAttachmentId(message).orEmpty()}"}/${
            if (thumbnail) "thumbnail" else "original"
        }"

    /** 按 maxDimension 采样解码静态预览，失败时返回 null。 */
    private fun decodeStaticPreview(file: File, maxDimension: Int = 1024): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // Unreadable or non-image files report non-positive bounds and yield null before any
        // pixels are allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Doubles the sample size until the long side fits: a 4000x3000 file with the 1024 cap
        // goes 4000, 2000, 1000 and decodes at sample 4 to about 1000x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxDimension) options.inSampleSize *= 2
        BitmapFactory.decodeFile(file.path, options)
    }.getOrNull()

    /** 同步读取内存或磁盘中已缓存的静态预览。 */
    internal fun cachedPreview(
        message: PelroNixMessage,
        thumbnail: Boolean = true,
        maxDimension: Int? = null,
    ): Bitmap? {
        val key = inlinePreviewKey(message, thumbnail, maxDimension)
        // inlinePreviews is process-wide, so a hit may come from another loader of the same
        // account.
        inlinePreviews.get(key)?.let { return it }
        // A file already on the device wins over the download cache, and a zero-length cache file
        // counts as absent.
        val source = mediaLocalPath(message, thumbnail)
            ?: persistentFile(downloadCacheKey(message, thumbnail)).takeIf { it.length() > 0L }
            ?: return null
        // A null cap decodes at 1024, but the result is stored under the key without a suffix.
        val bitmap = decodeStaticPreview(source, maxDimension ?: 1024) ?: return null
        inlinePreviews.put(key, bitmap)
        return bitmap
    }

    /** 下载并解码消息图片，解码结果按消息缓存。 */
    fun image(
        message: PelroNixMessage,
        thumbnail: Boolean,
        completion: (Bitmap?) -> Unit,
    ): Closeable {
        // Joins the message id, the raw content and the thumbnail flag, so changed content makes a
        // new entry. The key has no account prefix because this cache belongs to one loader.
        val key = message.clientMessageId + message.content + thumbnail
        // A hit is delivered synchronously and returns a handle that does nothing.
        images.get(key)?.let {
            completion(it)
            return Closeable { }
        }
        val cancelled = AtomicBoolean()
        // download delivers the file on the main thread and decoding then moves to the pool. This
        // local cancelled flag guards this method's own completion, separately from the Load's
        // flag.
        val load = download(message, thumbnail) { file, _ ->
            if (file == null) {
                if (!cancelled.get()) completion(null)
            } else if (!execute {
                    val bitmap = try {
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(file.absolutePath, bounds)
                        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                        // Same halving as decodeStaticPreview with a fixed 1024 cap; with negative
                        // bounds the loop stops at once and the check below returns null.
                        while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) options.inSampleSize *= 2
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null
                        else BitmapFactory.decodeFile(file.absolutePath, options)
                    } catch (_: Exception) {
                        null
                    } finally {
                        // The file is released whether decoding succeeded or threw.
                        release(file)
                    }
                    main.post {
                        // A result that arrives after cancel or close is dropped without being
                        // cached.
                        if (!closed && !cancelled.get()) {
                            bitmap?.let { images.put(key, it) }
                            completion(bitmap)
                        }
                    }
                }
            ) {
                // The pool refused the work, so the file is released and null is reported straight
                // away.
                release(file)
                completion(null)
            }
        }
        // Sets both flags: this one stops completion, and load.close stops the download itself.
        return Closeable {
            cancelled.set(true)
            load.close()
        }
    }

    /**
     * 下载并解码消息的 [PelroNixImageAsset]，由调用方负责关闭。
     * 已解码资源的总内存受全局上限约束；maxDimension 限制解码尺寸。
     */
    fun visual(
        message: PelroNixMessage,
        thumbnail: Boolean = false,
        maxDimension: Int? = null,
        completion: (PelroNixImageAsset?, String?) -> Unit,
    ): Closeable {
        // Same key as cachedPreview, so a delivered visual fills the synchronous preview cache.
        val cacheKey = inlinePreviewKey(message, thumbnail, maxDimension)
        val cancelled = AtomicBoolean()
        val load = download(message, thumbnail) { file, failure ->
            if (file == null) {
                if (!cancelled.get()) completion(null, failure?.message)
            } else if (!execute {
                    var asset: PelroNixImageAsset? = null
                    var preview: Bitmap? = null
                    var error: String? = null
                    try {
                        // Video thumbnails are a frame taken at one second into the downloaded
                        // file. Any failure leaves asset null, and the generic decoder below then
                        // tries the file as an image.
                        if (thumbnail && message.contentType == "video") {
                            val retriever = MediaMetadataRetriever()
                            try {
                                retriever.setDataSource(file.absolutePath)
                                val sourceWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                    ?.toIntOrNull() ?: 0
                                val sourceHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                    ?.toIntOrNull() ?: 0
                                val maximum = maxDimension
                                // Example: a 1920x1080 video with maxDimension 480 gives scale
                                // 0.25 and a 480x270 request; with no cap or an unknown size the
                                // scale stays 1.
                                val scale = if (maximum == null || sourceWidth <= 0 || sourceHeight <= 0) 1f else min(
                                    1f,
                                    maximum.toFloat() / maxOf(sourceWidth, sourceHeight),
                                )
                                // Scaled extraction needs API 27 (O_MR1) and known dimensions; if
                                // it returns null, the full-size frame is fetched instead.
                                val frame = if (
                                    maximum != null &&
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                                    sourceWidth > 0 &&
                                    sourceHeight > 0
                                ) {
                                    // 取帧时直接按目标尺寸缩放，而非先分配原始尺寸的视频帧。
                                    retriever.getScaledFrameAtTime(
                                        1_000_000,
                                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                        maxOf(1, (sourceWidth * scale).toInt()),
                                        maxOf(1, (sourceHeight * scale).toInt()),
                                    ) ?: retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                                } else {
                                    retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                                }
                                // Full-size frames from the fallback are shrunk here so the long
                                // side stays within maxDimension: 1920x1080 with 480 gives factor
                                // 0.25. The original is recycled when createScaledBitmap made a
                                // new bitmap.
                                val bounded = if (frame == null || maximum == null || maxOf(frame.width, frame.height) <= maximum) frame else {
                                    val factor = maximum.toFloat() / maxOf(frame.width, frame.height)
                                    Bitmap.createScaledBitmap(frame, maxOf(1, (frame.width * factor).toInt()), maxOf(1, (frame.height * factor).toInt()), true).also {
                                        if (it !== frame) frame.recycle()
                                    }
                                }
                                asset = bounded?.let {
                                    // The close callback reads asset when it runs, and by then
                                    // asset holds this asset; because visuals.remove must succeed
                                    // first, memoryBytes is subtracted at most once.
                                    PelroNixImageAsset(android.graphics.drawable.BitmapDrawable(contextResources, it)) {
                                        release(file)
                                        asset?.let { finished ->
                                            if (visuals.remove(finished)) visualBytes.addAndGet(-finished.memoryBytes)
                                        }
                                    }
                                }
                            } catch (_: Exception) {
                                // Fall through to the generic decoder below.
                            } finally {
                                retriever.release()
                            }
                        }
                        // Also reached for non-video media; it uses the same close callback, which
                        // releases the file and unregisters the asset.
                        asset = asset ?: PelroNixImageAsset.decode(file, contextResources, maxDimension = maxDimension ?: 1024) {
                            release(file)
                            asset?.let { finished ->
                                if (visuals.remove(finished)) visualBytes.addAndGet(-finished.memoryBytes)
                            }
                        }
                        // Reuses the asset's bitmap when its drawable is a BitmapDrawable;
                        // otherwise the file is decoded again as a static image.
                        preview = (asset?.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
                            ?: decodeStaticPreview(file, maxDimension ?: 1024)
                    } catch (exception: Exception) {
                        // The file is released here because no asset exists to release it later.
                        error = exception.message
                        release(file)
                    }
                    // Copied into vals so the posted lambda captures fixed values.
                    val decoded = asset
                    val staticPreview = preview
                    val failure = error
                    main.post {
                        // A late result is closed, and its asset callback releases the file.
                        if (closed || cancelled.get()) {
                            decoded?.close()
                            return@post
                        }
                        // With 30 MiB already held, a 4 MiB asset would exceed the 32 MiB budget,
                        // so it is closed instead of delivered.
                        if (decoded != null && visualBytes.get() + decoded.memoryBytes > GLOBAL_IMAGE_BYTES) {
                            decoded.close()
                            completion(null, "页面图片解码内存已满，请关闭其他预览")
                        } else {
                            decoded?.let {
                                // Only a delivered asset caches its preview and counts its bytes.
                                staticPreview?.let { inlinePreviews.put(cacheKey, it) }
                                visuals.add(it)
                                visualBytes.addAndGet(it.memoryBytes)
                            }
                            // decoded may be null with failure set, or both may be null when
                            // decoding produced nothing.
                            completion(decoded, failure)
                        }
                    }
                }
            ) {
                release(file)
                completion(null, "正在读取其他图片")
            }
        }
        return Closeable {
            cancelled.set(true)
            load.close()
        }
    }

    /** 加载头像，解码后的位图按账户前缀缓存。 */
    fun avatar(url: String?, completion: (Bitmap?) -> Unit): Closeable {
        // A missing url is answered synchronously with null.
        if (url.isNullOrBlank()) {
            completion(null)
            return Closeable {}
        }
        // One url maps to one persistent file per account, and to one bitmap under the
        // account-prefixed key in the process-wide cache.
        val cacheKey = "avatar/$url"
        val namespacedCacheKey = avatarCachePrefix + cacheKey
        avatarImages.get(namespacedCacheKey)?.let {
            completion(it)
            return Closeable {}
        }
        // A synthetic image message carries the url in its content, so download can resolve it
        // like any attachment.
        val synthetic = PelroNixMessage(
            "avatar",
            cacheKey,
            JSONObject().put("url", url).toString(),
            0L,
            contentType = "img",
        )
        // Offline mode reads only the cache file, and only when it holds 1 byte to 2 MiB; anything
        // else gives null synchronously.
        if (localOnly) {
            val file = persistentFile(downloadCacheKey(synthetic, false, cacheKey))
            val bitmap = if (file.length() in 1L..AVATAR_BYTES) decodeStaticPreview(file, AVATAR_THUMBNAIL_PIXELS) else null
            bitmap?.let { avatarImages.put(namespacedCacheKey, it) }
            completion(bitmap)
            return Closeable {}
        }
        val cancelled = AtomicBoolean()
        // The download is capped at AVATAR_BYTES, whatever the message's own limit is.
        val load = download(synthetic, false, AVATAR_BYTES, cacheKeyOverride = cacheKey) { file, _ ->
            if (file == null) {
                if (!cancelled.get()) completion(null)
            } else if (!execute {
                    val decoded = try {
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(file.path, bounds)
                        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                        // Halves the image only while the result would stay at least 256 px. A
                        // 1000 px image goes to sample 2 (500 px) and stops because 1000/4 is 250,
                        // so the long side stays at 256 or more when the source is that large.
                        while (maxOf(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= AVATAR_THUMBNAIL_PIXELS) {
                            options.inSampleSize *= 2
                        }
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else BitmapFactory.decodeFile(file.path, options)
                    } catch (_: Exception) {
                        null
                    } finally {
                        release(file)
                    }
                    main.post {
                        if (!closed && !cancelled.get()) {
                            decoded?.let { avatarImages.put(namespacedCacheKey, it) }
                            completion(decoded)
                        }
                    }
                }
            ) {
                release(file)
                completion(null)
            }
        }
        return Closeable {
            cancelled.set(true)
            load.close()
        }
    }

    /** 将附件下载到持久缓存（本地内容复制到会话目录），并在主线程回调结果。 */
    fun download(
        message: PelroNixMessage,
        thumbnail: Boolean = false,
        byteLimit: Long? = null,
        cacheKeyOverride: String? = null,
        onProgress: ((bytes: Long, total: Long) -> Unit)? = null,
        completion: (File?, PelroNixError?) -> Unit,
    ): Closeable {
        // Offline mode answers synchronously with neither a file nor an error.
        if (localOnly) {
            completion(null, null)
            return Closeable {}
        }
        val attachmentID = mediaAttachmentId(message)
        val cacheKey = downloadCacheKey(message, thumbnail, cacheKeyOverride)
        // Null for messages without an attachment id, which rules out any access refresh.
        val refreshKey = attachmentID?.let { mediaRefreshKey(accountKey, message, it) }
        // Only file messages are passed, so only they keep their own extension.
        val target = persistentFile(cacheKey, message.takeIf { it.contentType == "file" })
        // A path already on the device is delivered as it is, through a Load that is not added to
        // tasks; cancelling it only stops the posted callback.
        mediaLocalPath(message, thumbnail)?.let {
            val task = Load()
            main.post { if (!closed && !task.cancelled.get()) completion(it, null) }
            return task
        }
        // A non-empty persistent file is a cache hit; a zero-length one is ignored and later
        // overwritten.
        if (target.length() > 0L) {
            val task = Load()
            main.post { if (!closed && !task.cancelled.get()) completion(target, null) }
            return task
        }
        val task = Load()
        tasks.add(task)
        // The first attempt and any retry after a refresh share this, so progress throttling spans
        // both.
        val lastProgressAt = LongRef()

        // Content Uris are copied into the session directory, not the persistent cache, so these
        // copies last only as long as this loader.
        val local = mediaLocalContentUri(message, thumbnail)
        if (local != null) {
            val localTarget = File(directory, "content-${cacheKey.digest()}.bin")
            if (localTarget.length() > 0L) {
                task.finish(completion, localTarget, null)
                return task
            }
            // An explicit byteLimit wins over the message's own limit.
            val limit = byteLimit ?: mediaByteLimit(message, thumbnail)
            if (!execute { copyLocalContent(task, local, localTarget, limit, completion) }) {
                task.finish(completion, null, PelroNixError("attachment_busy", "正在读取其他附件，请稍后重试"))
            }
            return task
        }

        // A url from an earlier refresh replaces the message's candidates; for video thumbnails it
        // is turned into a cover url.
        val refreshed = refreshKey?.let { refreshed[it] }
        val source = (refreshed?.let {
            if (thumbnail && message.contentType == "video") PelroNixMediaDraft.coverUrl(it) else it
        } ?: mediaCandidates(message, thumbnail).firstOrNull())?.let { value ->
            // 视频缩略图没有封面字段时，由视频地址生成封面地址。
            if (thumbnail && message.contentType == "video" && !value.contains("x-oss-process=") &&
                listOf("thumbnailUrl", "coverUrl", "imageUrl").all { mediaFields(message, it).isEmpty() }
            ) {
                // Reached only when the url has no x-oss-process= parameter and the message has no
                // thumbnailUrl, coverUrl or imageUrl field.
                PelroNixMediaDraft.coverUrl(value)
            } else {
                value
            }
        }
        // The refreshed url, turned into a cover url for video thumbnails, marks the attempt as
        // refreshed, so a later 401 or 403 is not refreshed again.
        if (source.isNullOrBlank() && refreshKey != null && attachmentID != null) {
            // 地址缺失时先刷新附件访问地址。
            refresh(refreshKey, message, attachmentID) { refreshed ->
                if (closed || task.cancelled.get()) return@refresh
                if (refreshed == null) {
                    task.finish(completion, null, PelroNixError("attachment_access_denied", "附件地址已过期或无权读取"))
                } else {
                    startDownload(task, target, attachmentID, byteLimit, message, thumbnail, completion, refreshKey, onProgress, lastProgressAt,
                        if (thumbnail && message.contentType == "video") PelroNixMediaDraft.coverUrl(refreshed) else refreshed, true)
                }
            }
        } else if (!source.isNullOrBlank()) {
            startDownload(task, target, attachmentID, byteLimit, message, thumbnail, completion, refreshKey, onProgress, lastProgressAt, source, false)
        } else {
            // There is neither a url nor a way to refresh one, so the task fails at once.
            task.finish(completion, null, PelroNixError("attachment_load_failed", "附件地址无效或尚未上传"))
        }
        return task
    }

    private fun copyLocalContent(
        task: Load,
        source: Uri,
        target: File,
        byteLimit: Long,
        completion: (File?, PelroNixError?) -> Unit,
    ) {
        // A random suffix keeps concurrent copies of the same Uri from writing to one file.
        val part = File(directory, "${target.name}.part-${java.util.UUID.randomUUID()}")
        try {
            val input = context.contentResolver.openInputStream(source)
                ?: throw IllegalStateException("无法读取本地媒体")
            input.use { stream ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var copied = 0L
                    while (true) {
                        // Cancellation or close is noticed between 32 KiB chunks.
                        if (closed || task.cancelled.get()) throw java.io.IOException("cancelled")
                        val read = stream.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit is checked as data is read, so an oversized stream fails
                        // before that chunk is written; the catch deletes its partial data.
                        require(copied <= byteLimit) { "附件超过读取上限" }
                        output.write(buffer, 0, read)
                    }
                    // An empty source is a failure rather than a cache entry, because a
                    // zero-length file reads as absent.
                    require(copied > 0L) { "附件为空" }
                }
            }
            // The rename means no partial copy ever sits under the target name, so the length
            // checks elsewhere can trust it.
            require(part.renameTo(target)) { "无法保存本地媒体" }
            task.finish(completion, target, null)
        } catch (_: Exception) {
            part.delete()
            task.finish(completion, null, PelroNixError("attachment_load_failed", "无法读取本地媒体，请稍后重试"))
        }
    }

    private fun reportProgress(
        onProgress: ((bytes: Long, total: Long) -> Unit)?,
        lastProgressAt: LongRef,
        task: Load,
        copied: Long,
        total: Long,
    ) {
        if (onProgress == null) return
        val now = SystemClock.elapsedRealtime()
        // Posts at most once per 100 ms, plus the chunk that reaches the declared total. When the
        // server declares no length, total is -1 and only the time rule applies.
        if (now - lastProgressAt.value >= 100L || copied == total) {
            lastProgressAt.value = now
            main.post {
                if (!closed && !task.cancelled.get()) onProgress(copied, total)
            }
        }
    }

    /**
     * Every result of a tracked download passes through here. It posts to the main thread and
     * removes the task from tasks, then calls completion, or after cancel or close releases the
     * file without calling completion.
     */
    private fun Load.finish(
        completion: (File?, PelroNixError?) -> Unit,
        file: File?,
        failure: PelroNixError?,
    ) {
        main.post {
            tasks.remove(this)
            if (closed || cancelled.get()) file?.let(::release) else completion(file, failure)
        }
    }

    /**
     * Used for the first attempt and for the retry after a refresh; the refreshed flag is passed
     * on so a denied request is refreshed at most once.
     */
    private fun startDownload(
        task: Load,
        target: File,
        attachmentID: String?,
        byteLimit: Long?,
        message: PelroNixMessage,
        thumbnail: Boolean,
        completion: (File?, PelroNixError?) -> Unit,
        refreshKey: String?,
        onProgress: ((bytes: Long, total: Long) -> Unit)?,
        lastProgressAt: LongRef,
        source: String,
        refreshed: Boolean,
    ) {
        if (!execute {
                task.fetchAttachment(
                    target,
                    source,
                    refreshed,
                    attachmentID,
                    thumbnail,
                    byteLimit,
                    message,
                    completion,
                    refreshKey,
                    onProgress,
                    lastProgressAt,
                )
            }
        ) {
            task.finish(
                completion,
                null,
                PelroNixError("attachment_busy", "正在读取其他附件，请稍后重试"),
            )
        }
    }

    /** 跟随经过校验的重定向把附件下载到临时文件，再移入持久缓存。 */
    private fun Load.fetchAttachment(
        target: File,
        source: String,
        refreshed: Boolean,
        attachmentID: String?,
        thumbnail: Boolean,
        byteLimit: Long?,
        message: PelroNixMessage,
        completion: (File?, PelroNixError?) -> Unit,
        refreshKey: String?,
        onProgress: ((bytes: Long, total: Long) -> Unit)?,
        lastProgressAt: LongRef,
    ) {
        var part: File? = null
        try {
            // A task cancelled, or a loader closed, before the worker starts returns without
            // calling finish, so completion never runs.
            if (!closed && !cancelled.get()) {
                // Another download with the same key may have filled the cache while this one
                // waited in the queue.
                if (target.length() > 0L) {
                    finish(completion, target, null)
                    return
                }
                var url = requireUrl(source)
                var redirects = 0
                while (true) {
                    // Stored on the Load so its close can disconnect the connection and unblock a
                    // pending read.
                    val connection = (url.openConnection() as HttpURLConnection).also { connection = it }
                    connection.connectTimeout = 20_000
                    connection.readTimeout = 20_000
                    // Redirects are followed by hand so each hop is checked: at most 5 hops, http
                    // or https with a host and no user info, and no step from https down to http.
                    connection.instanceFollowRedirects = false
                    val code = connection.responseCode
                    if (code in listOf(301, 302, 303, 307, 308)) {
                        redirects += 1
                        require(redirects <= 5)
                        // Location is resolved against the current url, so relative redirects
                        // work.
                        val next = requireUrl(URL(url, connection.getHeaderField("Location")).toString())
                        require(url.protocol != "https" || next.protocol == "https")
                        connection.disconnect()
                        url = next
                        continue
                    }
                    // Only a first attempt with an attachment id gets a refresh; the retry carries
                    // refreshed = true, so a second denial falls through to the 2xx check.
                    if (code in listOf(401, 403) && !refreshed && attachmentID.isNullOrBlank().not()) {
                        connection.disconnect()
                        // The refresh runs in a main-thread post and the worker returns at once;
                        // the retry or the denial below finishes the task later.
                        main.post {
                            // 访问被拒时刷新一次附件地址后重试。
                            if (refreshKey == null) {
                                finish(completion, null, PelroNixError("attachment_access_denied", "附件地址已过期或无权读取"))
                                return@post
                            }
                            refresh(refreshKey, message, attachmentID!!) { next ->
                                if (next != null) startDownload(
                                    this,
                                    target,
                                    attachmentID,
                                    byteLimit,
                                    message,
                                    thumbnail,
                                    completion,
                                    refreshKey,
                                    onProgress,
                                    lastProgressAt,
                                    next.let { if (thumbnail && message.contentType == "video") PelroNixMediaDraft.coverUrl(it) else it },
                                    true,
                                ) else finish(completion, null, PelroNixError("attachment_access_denied", "附件地址已过期或无权读取"))
                            }
                        }
                        return
                    }
                    // Any other non-2xx status, including a repeated 401 or 403, throws and is
                    // reported as a load failure.
                    require(code in 200..299) { "附件读取失败" }
                    if (closed || cancelled.get()) throw IOException("cancelled")
                    val limit = byteLimit ?: mediaByteLimit(message, thumbnail)
                    // A declared length above the limit fails before any reading; an unknown
                    // length of -1 passes here and is caught by the running count instead.
                    require(connection.contentLengthLong <= limit)
                    // The partial file sits beside target with a .part- suffix, which
                    // prunePersistentCache skips.
                    part = File(target.parentFile, "${target.name}.part-${java.util.UUID.randomUUID()}")
                    connection.inputStream.use { input ->
                        FileOutputStream(part).use { output ->
                            val buffer = ByteArray(32 * 1024)
                            var copied = 0L
                            while (true) {
                                if (closed || cancelled.get()) throw java.io.IOException("cancelled")
                                val read = input.read(buffer)
                                if (read < 0) break
                                copied += read
                                require(copied <= limit) { "附件超过读取上限" }
                                output.write(buffer, 0, read)
                                reportProgress(onProgress, lastProgressAt, this, copied, connection.contentLengthLong)
                            }
                        }
                    }
                    // 另一个下载可能已写入同一缓存文件，此时丢弃临时文件。
                    if (target.length() > 0L) part.delete()
                    else if (!part.renameTo(target)) {
                        // A failed rename is accepted when another download created target in the
                        // meantime; only a target that is still missing is an error.
                        if (target.length() > 0L) part.delete() else throw IllegalArgumentException("无法保存附件缓存")
                    } else prunePersistentCache()
                    // All three outcomes reach this line; pruning ran only when this download put
                    // a new file into the cache.
                    finish(completion, target, null)
                    return
                }
            }
        } catch (exception: Exception) {
            // Status and length are read again inside runCatching because the connection may be
            // null or broken; -1 marks unknown.
            val code = runCatching { connection?.responseCode }.getOrNull() ?: -1
            val declaredBytes = runCatching { connection?.contentLengthLong }.getOrNull() ?: -1L
            Log.w(
                "PelroNixMedia",
                "Attachment download failed: ${exception.javaClass.simpleName}; HTTP $code; " +
                    "declared bytes $declaredBytes; limit ${byteLimit ?: mediaByteLimit(message, thumbnail)}",
            )
            part?.delete()
            finish(completion, null, PelroNixError("attachment_load_failed", "无法读取附件，请稍后重试"))
        } finally {
            // Runs on every exit; after a successful rename the path no longer exists and the
            // delete does nothing.
            part?.delete()
            connection?.disconnect()
            connection = null
            // After close, the session directory is removed here once empty, since File.delete
            // fails on a non-empty directory.
            if (closed) directory.delete()
        }
    }

    private fun refresh(
        key: String,
        message: PelroNixMessage,
        attachmentID: String,
        completion: (String?) -> Unit,
    ) {
        // After close, every caller gets null at once.
        if (closed) {
            completion(null)
            return
        }
        // A refresh already running for this key just queues the caller.
        refreshing[key]?.let {
            it.add(completion)
            return
        }
        refreshing[key] = mutableListOf(completion)
        sdk.attachments.refreshAccess(
            conversationId = message.conversationId,
            clientMessageId = message.clientMessageId,
            attachmentId = attachmentID,
        ) { record, _ ->
            val url = record?.string("url")?.takeIf(String::isNotBlank)
            // A refreshed url is remembered for later download calls, one per key, and the next
            // refresh overwrites it.
            if (!closed && url != null) refreshed[key] = url
            // All queued callers get the same url, or null after close. If close already cleared
            // refreshing, remove finds nothing and no caller runs.
            refreshing.remove(key)?.forEach { it(if (closed) null else url) }
        }
    }

    private fun requireUrl(value: String): URL {
        val url = URL(value)
        // Any other url throws IllegalArgumentException, which fetchAttachment reports as a load
        // failure.
        require(url.protocol in setOf("http", "https") && !url.host.isNullOrBlank() && url.userInfo == null)
        return url
    }

    /** 由缓存键生成持久缓存文件；文件消息保留合法的扩展名，否则使用 bin。 */
    private fun persistentFile(key: String, message: PelroNixMessage? = null): File {
        // Example: a body named Report.PDF gives pdf and archive.tar.gz gives gz. A name without a
        // dot, or with a suffix that is not 1 to 12 letters and digits, falls back to bin.
        val extension = message?.let {
            fileMessageName(mediaBody(it)).substringAfterLast('.', "")
                .takeIf { ext -> ext.matches(Regex("[A-Za-z0-9]{1,12}")) }?.lowercase()
        } ?: "bin"
        // The key is hashed, so names are fixed-length hex and cannot contain path separators.
        return File(persistentDirectory, "${key.digest()}.$extension")
    }

    private fun String.digest(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Deletes the oldest files by modification time until the total is at most 250 MiB, skipping
     * .part- files that downloads are still writing.
     */
    private fun prunePersistentCache() {
        val entries = persistentDirectory.listFiles()
            .orEmpty()
            .filter { it.isFile && !it.name.contains(".part-") }
            .sortedBy { it.lastModified() }
            .toMutableList()
        var total = entries.sumOf { it.length() }
        // Example: files of 200, 40 and 30 MiB, oldest first, make 270 MiB; removing the 200 MiB
        // file leaves 70 MiB and the loop stops.
        while (total > 250 * 1024 * 1024 && entries.isNotEmpty()) {
            val oldest = entries.removeAt(0)
            total -= oldest.length()
            oldest.delete()
        }
    }

    /**
     * Returns false, instead of throwing, when the loader is closed or the pool's queue is full.
     */
    fun execute(work: () -> Unit): Boolean {
        if (closed) return false
        return try {
            pool.execute(work)
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    /**
     * A second call for the same file does nothing, because the first call removed its entry.
     */
    fun release(file: File) {
        files.remove(file)?.let {
            stored.addAndGet(-it)
            file.delete()
        }
    }

    /**
     * closed is set first so workers and posted callbacks stop delivering. Visuals are closed from
     * a copy, since their callbacks remove themselves. Tasks are then cancelled, which disconnects
     * open connections, before shutdownNow interrupts the workers.
     */
    override fun close() {
        closed = true
        visuals.toList().forEach { it.close() }
        visuals.clear()
        tasks.toList().forEach { it.close() }
        pool.shutdownNow()
        // Only the per-instance cache is cleared; the process-wide preview and avatar caches and
        // the persistent directory stay for other loaders.
        images.evictAll()
        files.keys.toList().forEach(::release)
        directory.deleteRecursively()
        // Refresh callbacks that arrive after this find no waiters.
        refreshing.clear()
        refreshed.clear()
    }

    /**
     * A mutable holder, so one throttle timestamp is shared by a download and its retry.
     */
    private class LongRef(var value: Long = 0)

    companion object {
        private const val AVATAR_THUMBNAIL_PIXELS = 256
        private const val AVATAR_BYTES = 2 * 1024 * 1024L
        /**
         * Limits the summed memoryBytes of the assets one loader has handed out through visual.
         */
        private const val GLOBAL_IMAGE_BYTES: Long = 32L * 1024L * 1024L
        /** 按消息与尺寸缓存的静态预览位图，按位图字节数计入 16 MiB 上限。 */
        private val inlinePreviews = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
        /** 进程级头像位图 LRU，键带账户前缀。 */
        private val avatarImages = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    }

    /**
     * The handle returned by download. Workers poll cancelled between chunks, and connection is
     * set while a request is open so close can disconnect it.
     */
    private inner class Load : Closeable {
        val cancelled = AtomicBoolean()
        @Volatile
        var connection: HttpURLConnection? = null

        override fun close() {
            cancelled.set(true)
            connection?.disconnect()
            tasks.remove(this)
        }
    }
}
