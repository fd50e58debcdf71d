/*
 * Presents chat media and voice sessions: a full-screen image page, a swipeable image and video
 * gallery, a file preview, voice playback that reports progress, and hold-to-talk or dialog-driven
 * voice recording. At most one session lives at a time, because each public entry point starts
 * with close(). close() bumps `generation`, dismisses the page, and releases players, recorders,
 * pending loads and audio focus. Delayed callbacks therefore compare a captured generation,
 * player, recorder or binding revision before acting. Audio sessions pass through requestAudio for
 * host approval and then focus() for transient audio focus. Gallery pages are GalleryHolder views
 * driven by GalleryAdapter, which keeps exactly one page active so only that page downloads and
 * plays video.
 */
package com.pelronix.uikit

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.animation.ValueAnimator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.PagerSnapHelper

import com.pelronix.sdk.PelroNixMessage

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min

/**
 * Owns the single current media session and implements Closeable so that close() tears everything
 * down. When `access` is null, requestAudio approves playback and refuses recording. `error`
 * receives the user-facing message for each failure path, usually right after close().
 */
internal class PelroNixMediaPresentation(
    private val context: Context,
    private val access: PelroNixMediaAccess?,
    internal val error: (String) -> Unit,
) : Closeable {
    /**
     * Focus-listener events and host-approval answers are posted here before they touch any
     * session state.
     */
    internal val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The currently shown page or recording dialog. Stale-callback checks compare against it by
     * identity, and close() clears it before dismissing.
     */
    internal var dialog: Dialog? = null
    private var video: VideoView? = null
    private var imageAsset: PelroNixImageAsset? = null
    /**
     * The in-flight download started by the gallery save button. It is closed when a new save
     * starts and in close().
     */
    private var saveRequest: Closeable? = null
    /**
     * Handed over by play() or playVoice(). close() invokes it exactly once and then forgets it.
     */
    private var releaseFile: (() -> Unit)? = null
    private var galleryRecycler: androidx.recyclerview.widget.RecyclerView? = null
    private var galleryAdapter: GalleryAdapter? = null
    internal var player: MediaPlayer? = null
    /**
     * Identifies the message whose voice is loaded. toggleVoice only acts on this key, and
     * voiceProgress reports nothing while it is null.
     */
    private var voiceKey: String? = null
    /**
     * Becomes true only in the prepared listener of the current voice player. Until then, start
     * and pause requests only change voicePlaying.
     */
    private var voicePrepared = false
    /**
     * The requested voice state, which can be true before preparation finishes. The prepared
     * listener starts the player only if it is still true.
     */
    private var voicePlaying = false
    /**
     * Receives (key, playing, remaining seconds) on every voice change, and (null, false, 0) from
     * close().
     */
    var onVoiceState: ((String?, Boolean, Int) -> Unit)? = null
    /**
     * Fired when the file preview dialog is dismissed by itself. close() removes that listener
     * first, so closing from code does not fire it.
     */
    var onPageHidden: (() -> Unit)? = null
    internal var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    /**
     * Keeps PelroNixVoiceRecordingActivity balanced, so there is one end() per begin() no matter
     * how many times close() runs.
     */
    private var recordingActivityMarked = false
    /**
     * The elapsedRealtime value taken right after the hold recorder started. finishHold derives
     * the spoken duration from it.
     */
    internal var holdStarted = 0L
    /**
     * Set through updateHoldCancellation. When true at release time, finishHold discards the
     * recording instead of sending it.
     */
    internal var holdCancelPending = false
    /**
     * Incremented by every close(). Async work captures it and drops its result once the value has
     * moved on.
     */
    internal var generation = 0
    /**
     * Set only on API 26+, where the same request object is needed to abandon focus. Older devices
     * abandon by listener instead.
     */
    internal var focus: AudioFocusRequest? = null
    /**
     * Both hold callbacks are cleared by close(). The state callback is told (false, 0) once, even
     * when a successful finishHold closes the session.
     */
    private var holdState: ((Boolean, Int) -> Unit)? = null
    private var holdFinished: ((File, Int) -> Unit)? = null

    /**
     * True only while the stored dialog is actually showing. A file preview dismissed by the user
     * also clears the stored dialog.
     */
    val isPresentingPage: Boolean
        get() = dialog?.isShowing == true

    /**
     * Negative change codes are focus losses, whether transient, ducking or permanent. Gains are
     * ignored, and playback is not resumed automatically.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change < 0) {
            // Posted so the listener, which may run off the main thread, touches state only on the
            // main looper. An active recording ends the whole session, while playback is only
            // paused.
            main.post {
                if (recorder != null) close()
                else pausePlaybackForAudioFocusLoss()
            }
        }
    }

    /**
     * Pauses without releasing anything, so the user can resume later. Each step is wrapped
     * because a released or unprepared player can throw from isPlaying or pause.
     */
    private fun pausePlaybackForAudioFocusLoss() {
        runCatching { player?.takeIf(MediaPlayer::isPlaying)?.pause() }
        runCatching { video?.takeIf(VideoView::isPlaying)?.pause() }
        galleryAdapter?.pausePlayback()
        // Re-reports voice state so the UI shows paused. voicePrepared is left alone, so a later
        // toggle can start the same player.
        if (voicePlaying) {
            voicePlaying = false
            voiceProgress()
        }
    }

    /**
     * On API 26+ the VideoView is told not to request focus of its own; the gallery and play()
     * request focus through focus() instead.
     */
    private fun configureVideoAudioFocus(videoView: VideoView) {
        if (Build.VERSION.SDK_INT >= 26) {
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }
    }

    /**
     * Asks the host for permission to use audio, recording or playback only. The answer may arrive
     * on any thread and more than once.
     */
    private fun requestAudio(recording: Boolean, granted: () -> Unit) {
        val approvalGeneration = generation
        // Set once by the first answer that reaches the main thread. Later answers are ignored
        // even if they disagree.
        val decided = AtomicBoolean()
        // Acts only if this is the first answer and no close() happened since the request. A
        // refusal closes the session and reports an error worded for recording or for playback.
        val resultCallback: (Boolean) -> Unit = { accepted ->
            main.post {
                // 只接受第一次答复，且期间未关闭或切换页面。
                if (decided.compareAndSet(false, true) && approvalGeneration == generation) {
                    if (accepted) {
                        granted()
                    } else {
                        close()
                        error(if (recording) "宿主未授予麦克风权限或当前音频不可用" else "当前音频不可用")
                    }
                }
            }
        }
        // With no host, playback is approved and recording is refused. The answer still goes
        // through the main-thread post.
        if (access != null) access.request(recording, resultCallback) else resultCallback(!recording)
    }

    /**
     * Requests transient gain with speech attributes, and registers focusListener so later losses
     * reach pausePlaybackForAudioFocusLoss or close().
     */
    internal fun focus(): Boolean {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // On API 26+ the request object is stored before asking, so close() or releaseFocusOnly
        // can abandon it even when the grant failed.
        val result = if (Build.VERSION.SDK_INT >= 26) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
            focus = request
            audio.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
        // Only an immediate grant counts; any other result makes callers report an error.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Gives up focus while keeping players and state. toggleVoice uses it on pause, and close()
     * repeats the same steps at its end.
     */
    internal fun releaseFocusOnly() {
        if (Build.VERSION.SDK_INT >= 26) focus?.let(audio::abandonAudioFocusRequest)
        else @Suppress("DEPRECATION") audio.abandonAudioFocus(focusListener)
        focus = null
    }

    /**
     * Idempotent, so the start of both recording flows can call it without double-counting.
     */
    private fun beginRecordingActivity() {
        if (recordingActivityMarked) return
        recordingActivityMarked = true
        PelroNixVoiceRecordingActivity.begin()
    }

    /**
     * A no-op when nothing was marked. close() calls it on every session change.
     */
    private fun endRecordingActivity() {
        if (!recordingActivityMarked) return
        recordingActivityMarked = false
        PelroNixVoiceRecordingActivity.end()
    }

    /**
     * Shows `content` in a full-screen black dialog with a back button. When a source view is
     * given, a snapshot of it is zoomed from its screen position into the page. The snapshot is
     * taken before the dialog covers the source.
     */
    private fun showMediaPage(content: View, sourceView: View? = null) {
        // Filled by getLocationOnScreen only when a snapshot will be attempted. The post block
        // later subtracts the root's own screen location from it.
        val sourceLocation = IntArray(2)
        // Snapshots are limited to attached views 1 to 2048 pixels per side, and are skipped when
        // system animations are off. For example, a 300×200 thumbnail yields a 60 000-pixel
        // ARGB_8888 bitmap of about 240 KB.
        val sourceSnapshot = sourceView?.takeIf {
            it.isAttachedToWindow &&
                it.width > 0 &&
                it.height > 0 &&
                it.width <= 2048 &&
                it.height <= 2048 &&
                // 系统关闭动画时不截取源视图。
                (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled())
        }?.also { it.getLocationOnScreen(sourceLocation) }?.let { source ->
            runCatching {
                // A failed allocation or draw gives null, and the page then opens without the
                // transition.
                Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888).also {
                    source.draw(Canvas(it))
                }
            }.getOrNull()
        }
        // A theme without an action bar. The window is stretched to full size after show().
        val page = Dialog(context, android.R.style.Theme_Material_NoActionBar)
        val density = context.resources.displayMetrics.density
        // The page closes, or reports `onPageHidden`, once its window is hidden after showing.
        val root = object : MediaPageFrameLayout(this@PelroNixMediaPresentation, page, context) {
            // Needed for fitSystemWindows below to be called at all.
            init {
                fitsSystemWindows = true
            }

            // Zeroes the insets so the root never pads its content. The close button is moved
            // clear of the system bars by the inset listener instead.
            override fun fitSystemWindows(insets: Rect): Boolean {
                insets.left = 0
                insets.top = 0
                insets.right = 0
                insets.bottom = 0
                return super.fitSystemWindows(insets)
            }
        }.apply {
            setBackgroundColor(Color.BLACK)
            addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // Closing goes through close(), so all media of the page is released along with the
        // dialog.
        val close = PelroNixMediaChromeButton(context, PelroNixMediaChromeIcon.BACK).apply {
            contentDescription = "关闭媒体预览"
            setOnClickListener { this@PelroNixMediaPresentation.close() }
        }
        // A 48 dp square in the top-start corner with an 8 dp margin; at density 3 that is 144 px
        // with a 24 px margin.
        root.addView(close, FrameLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt(), Gravity.TOP or Gravity.START).apply {
            topMargin = (8 * density).toInt()
            leftMargin = (8 * density).toInt()
        })
        // Adds the system-bar top and left to the 8 dp margins. Returning the insets unconsumed
        // lets descendants such as the gallery root run their own inset listeners.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (close.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.topMargin = bars.top + (8 * density).toInt()
                params.leftMargin = bars.left + (8 * density).toInt()
                close.layoutParams = params
            }
            insets
        }
        // dialog is assigned before show() so isPresentingPage and the post block below see this
        // page.
        page.setContentView(root)
        dialog = page
        // A back press or outside dismissal goes through close(). close() unregisters this
        // listener before its own dismiss, so it does not recurse.
        page.setOnDismissListener { close() }
        page.show()
        // Window changes are made after show(), when the dialog's window is set up. Edge-to-edge
        // drawing with dark bar appearance keeps the bar icons light over the black page.
        page.window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            WindowCompat.setDecorFitsSystemWindows(this, false)
            val controller = WindowCompat.getInsetsController(this, decorView)
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
        // Re-dispatches insets after the window flags change, so the close button margin is
        // computed from the edge-to-edge insets.
        root.requestApplyInsets()
        // Without a snapshot there is no transition, and the content is simply shown.
        val image = sourceSnapshot ?: return
        ImageView(context).apply {
            setImageBitmap(image)
            scaleType = ImageView.ScaleType.FIT_XY
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            isClickable = true
            // The overlay starts at the root's top-left at the bitmap's own size. Being clickable,
            // it swallows touches while it animates.
            root.addView(this, FrameLayout.LayoutParams(image.width, image.height))
            // Posted so the root has been laid out and has a size. If another page replaced this
            // one or the root detached, the overlay is dropped unanimated.
            post {
                if (dialog !== page || !root.isAttachedToWindow) {
                    setImageDrawable(null)
                    root.removeView(this)
                    return@post
                }
                // 从源视图的屏幕位置缩放到页面居中位置。
                val rootLocation = IntArray(2)
                // Translating by the difference of screen positions places the overlay exactly
                // over the source view.
                root.getLocationOnScreen(rootLocation)
                translationX = (sourceLocation[0] - rootLocation[0]).toFloat()
                translationY = (sourceLocation[1] - rootLocation[1]).toFloat()
                pivotX = 0f
                pivotY = 0f
                // The overlay keeps its aspect ratio and fits inside the root. For example,
                // 300×200 in a 1080×2000 root gives min(3.6, 10) = 3.6, ending at 1080×720 with
                // translationY (2000 − 720) / 2 = 640.
                val endScale = min(
                    root.width.toFloat() / image.width,
                    root.height.toFloat() / image.height,
                )
                // The real content fades in over the same 280 ms in which the overlay fades out,
                // so the two cross-fade.
                content.alpha = 0f
                content.animate().alpha(1f).setDuration(280L).start()
                animate()
                    .translationX((root.width - image.width * endScale) / 2f)
                    .translationY((root.height - image.height * endScale) / 2f)
                    .scaleX(endScale)
                    .scaleY(endScale)
                    .alpha(0f)
                    .setDuration(280L)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction {
                        // Dropping the drawable before removal lets the snapshot bitmap be
                        // reclaimed.
                        setImageDrawable(null)
                        root.removeView(this)
                    }
                    .start()
            }
        }
    }

    fun showImage(asset: PelroNixImageAsset) {
        close()
        // Stored so close() closes the asset. The page itself does not close it.
        imageAsset = asset
        val zoomImage = PelroNixZoomImageView(context).apply { setImageDrawable(asset.drawable) }
        showMediaPage(zoomImage)
        // Started only after the page is shown.
        asset.start()
    }

    /**
     * The file preview is its own dialog class, not a showMediaPage page. No focus or approval is
     * requested for it.
     */
    fun showFile(message: PelroNixMessage, loader: PelroNixMediaLoader, theme: PelroNixTheme) {
        close()
        PelroNixFilePreviewDialog(context, message, loader, theme).apply {
            // Clears dialog without calling close(), then notifies onPageHidden. A later close()
            // therefore finds no dialog to dismiss.
            setOnDismissListener {
                dialog = null
                onPageHidden?.invoke()
            }
            show()
        }.also { dialog = it }
    }

    /**
     * Opens the gallery on `selected` among the openable images and videos of `messages`.
     */
    fun showGallery(
        messages: List<PelroNixMessage>,
        selected: PelroNixMessage,
        loader: PelroNixMediaLoader,
        sourceView: View? = null,
    ) {
        // Drops revoked messages, every type other than img and video, and anything mediaCanOpen
        // rejects. The gallery can therefore be shorter than `messages`, and indexes refer to the
        // filtered list.
        val items = messages
            .filter { it.status != "revoked" && it.contentType in listOf("img", "video") && mediaCanOpen(it) }
            .map(GalleryItemFactory)
        // If `selected` was filtered out, the gallery opens at the first item, because −1 is
        // coerced to 0.
        val index = items.indexOfFirst { it.message.clientMessageId == selected.clientMessageId }.coerceAtLeast(0)
        // With nothing to show, only the error is reported. The current session stays open because
        // close() has not run yet.
        if (items.isEmpty()) {
            error("没有可预览的媒体")
            return
        }
        close()
        // A video first page needs focus before presenting; a failure closes the session again,
        // which also abandons the failed request. An image first page opens without focus.
        if (items[index].message.contentType == "video" && !focus()) {
            error("无法取得音频焦点")
            close()
            return
        }
        presentGallery(index, items, loader, sourceView)
    }

    /**
     * Builds the gallery page: a horizontal pager, a one-based counter and a save button over a
     * black root. It then shows the page and activates the starting item.
     */
    private fun presentGallery(element: Int, items: List<PelroNixMediaPreviewItem>, loader: PelroNixMediaLoader, sourceView: View?) {
        val density = context.resources.displayMetrics.density
        // A mutable holder shared by the scroll listener, the save button and the counter, so all
        // three see the settled page.
        val position = Ref.IntRef().apply { this.element = element }
        val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        val recycler = androidx.recyclerview.widget.RecyclerView(context).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
                context,
                androidx.recyclerview.widget.RecyclerView.HORIZONTAL,
                false,
            )
            overScrollMode = View.OVER_SCROLL_NEVER
            // Without an item animator, rebinds swap pages directly, so the view is never briefly
            // duplicated.
            itemAnimator = null
        }
        // Shows a one-based position, such as "3 / 10" for index 2 of ten items. Its content
        // description copies the text.
        val count = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding((12 * density).toInt(), (6 * density).toInt(), (12 * density).toInt(), (6 * density).toInt())
            setBackgroundColor(0x66000000)
            text = "${position.element + 1} / ${items.size}"
            contentDescription = text
        }
        // The starting index is also passed to the adapter, so the first bind already marks that
        // page active.
        val adapter = GalleryAdapter(items, loader, position.element)
        galleryAdapter = adapter
        galleryRecycler = recycler
        recycler.adapter = adapter
        // Snaps one page per fling, so a settled scroll always rests on a whole item.
        PagerSnapHelper().attachToRecyclerView(recycler)
        // Pages deactivate while dragging and the settled page activates, with audio focus for a
        // video page, and the counter follows it.
        recycler.addOnScrollListener(GalleryScrollListener(adapter, items, this, position, count))
        // Downloads the current item and copies it into the shared media store. The button stays
        // disabled with a spinner until a result arrives for the same session.
        val save = PelroNixMediaChromeButton(context, PelroNixMediaChromeIcon.DOWNLOAD).apply {
            contentDescription = "保存当前媒体到相册"
            setOnClickListener {
                // Repeated taps during a save are ignored.
                if (!isEnabled) return@setOnClickListener
                val requestGeneration = generation
                // The item is captured at tap time, so swiping away during the download still
                // saves the page that was tapped.
                val currentItem = items[position.element].message
                isEnabled = false
                loading = true
                contentDescription = "正在保存当前媒体"
                // Any earlier save request is closed before the new one replaces it.
                saveRequest?.close()
                // A null file is a failure that carries an optional message. Otherwise the file is
                // copied through loader.execute and handed back to the loader with release() once
                // copying ends.
                saveRequest = loader.download(currentItem) { file, failure ->
                    if (file == null) {
                        // Each UI restore checks requestGeneration, so a result arriving after
                        // close() or after a new page touches nothing.
                        main.post {
                            if (requestGeneration == generation) {
                                isEnabled = true
                                loading = false
                                contentDescription = "保存当前媒体到相册"
                                Toast.makeText(context, failure?.message ?: "媒体保存失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // The copy runs as work handed to the loader, which reports whether it
                        // accepted it.
                        val accepted = loader.execute {
                            val result = saveToGallery(file, currentItem)
                            // Released right after copying, whatever the copy result.
                            loader.release(file)
                            main.post {
                                if (requestGeneration == generation) {
                                    isEnabled = true
                                    loading = false
                                    contentDescription = "保存当前媒体到相册"
                                    Toast.makeText(context, if (result) "已保存到相册" else "媒体保存失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        // If the loader refused the work, the file is released here and the save
                        // reports failure, since the copy never ran.
                        if (!accepted) {
                            loader.release(file)
                            main.post {
                                if (requestGeneration == generation) {
                                    isEnabled = true
                                    loading = false
                                    contentDescription = "保存当前媒体到相册"
                                    Toast.makeText(context, "媒体保存失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
        }
        root.addView(recycler, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(count, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = (17 * density).toInt()
        })
        root.addView(save, FrameLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt(), Gravity.BOTTOM or Gravity.END).apply {
            val margin = (16 * density).toInt()
            bottomMargin = margin
            rightMargin = margin
        })
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            (count.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.topMargin = bars.top + (17 * density).toInt()
                count.layoutParams = it
            }
            (save.layoutParams as? FrameLayout.LayoutParams)?.let {
                val margin = (16 * density).toInt()
                it.rightMargin = bars.right + margin
                it.bottomMargin = bars.bottom + margin
                save.layoutParams = it
            }
            insets
        }
        // The page is shown before scrolling so the recycler is attached when it lays out the
        // starting position.
        showMediaPage(root, sourceView)
        // Scrolls without animation to the starting page, so no intermediate pages are bound
        // first.
        recycler.scrollToPosition(position.element)
        // Also activates holders bound during the scroll. Holders bound later pick up
        // activePosition in onBindViewHolder.
        adapter.activate(position.element)
    }

    /**
     * Inserts a media store entry and streams the file into it. Any throwable, including the
     * permission check, becomes false.
     */
    private fun saveToGallery(source: File, message: PelroNixMessage): Boolean {
        return runCatching {
            // Below API 29, writing to shared storage needs the legacy write permission. The throw
            // is caught by runCatching and turned into false.
            if (Build.VERSION.SDK_INT < 29 && context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                throw IllegalStateException("需要相册写入权限")
            }
            val image = message.contentType == "img"
            // The first mime field of the message wins. Otherwise the type falls back to JPEG for
            // images and MP4 for videos.
            val mime = mediaFields(message, "mime").firstOrNull() ?: if (image) "image/jpeg" else "video/mp4"
            // The extension follows the mime substring. For example, "image/webp" gives webp, and
            // a video mime without png, gif or webp gives mp4.
            val extension = when {
                mime.contains("png") -> "png"
                mime.contains("gif") -> "gif"
                mime.contains("webp") -> "webp"
                image -> "jpg"
                else -> "mp4"
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "pelronix_${System.currentTimeMillis()}.$extension")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // RELATIVE_PATH exists only from API 29; older entries land in the collection's
                // default folder.
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.RELATIVE_PATH, if (image) "Pictures/PelroNix" else "Movies/PelroNix")
            }
            val collection = if (image) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // The insert can return null, and requireNotNull turns that into a failure.
            requireNotNull(context.contentResolver.insert(collection, values)).run {
                try {
                    // If opening or copying fails, the just-inserted entry is deleted and the
                    // failure is rethrown, so no empty file is left behind.
                    requireNotNull(context.contentResolver.openOutputStream(this)).use { output ->
                        FileInputStream(source).use { input -> input.copyTo(output) }
                    }
                } catch (failure: Throwable) {
                    // 写入失败时删除已插入的空条目。
                    context.contentResolver.delete(this, null, null)
                    throw failure
                }
            }
            // Reached only after the copy finished and both streams were closed.
            true
        }.getOrDefault(false)
    }

    /**
     * Plays `file` on its own page, either as a VideoView with system controls or as a voice clip
     * with a pause button. `released` runs when the session closes, including on refusal or error.
     */
    fun play(file: File, isVideo: Boolean, released: () -> Unit) {
        close()
        // Stored before approval so a refusal, which closes the session, still hands the file
        // back.
        releaseFile = released
        // Nothing is shown until the host approves and focus is granted.
        requestAudio(false) {
            // A focus failure closes the session and releases the file.
            if (!focus()) {
                error("无法取得音频焦点")
                close()
                return@requestAudio
            }
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(16, 16, 16, 16)
            }
            // Video keeps the default VideoView path with a MediaController. It starts when
            // prepared, and a decoding error closes the whole session.
            if (isVideo) {
                val videoView = VideoView(context)
                // Focus was already taken above, so the VideoView must not request its own.
                configureVideoAudioFocus(videoView)
                val controls = MediaController(videoView.context)
                controls.setAnchorView(videoView)
                videoView.setMediaController(controls)
                videoView.setVideoPath(file.absolutePath)
                videoView.setOnPreparedListener { videoView.start() }
                videoView.setOnErrorListener { _, _, _ ->
                    error("视频无法解码")
                    close()
                    true
                }
                video = videoView
                container.setPadding(0, 0, 0, 0)
                container.addView(videoView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            } else {
                val pause = Button(context).apply { text = "暂停语音" }
                container.addView(pause)
                // Assigned before setDataSource, so close() releases the player if the source
                // fails.
                val mediaPlayer = MediaPlayer().also { player = it }
                mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                // A bad path or unreadable file closes the session before any page is shown.
                try {
                    mediaPlayer.setDataSource(file.absolutePath)
                } catch (e: Exception) {
                    close()
                    error("语音无法播放")
                    return@requestAudio
                }
                // The identity check ignores a prepared event from a player that close() has
                // already replaced or released.
                mediaPlayer.setOnPreparedListener { ready -> if (player === ready) ready.start() }
                // Completion only relabels the button. The player stays open, so tapping replays
                // from the start.
                mediaPlayer.setOnCompletionListener { pause.text = "重新播放" }
                mediaPlayer.setOnErrorListener { _, _, _ ->
                    error("语音无法解码")
                    close()
                    true
                }
                // Preparation is asynchronous. The button may be tapped before it finishes, and
                // start() on an unprepared player can then throw.
                mediaPlayer.prepareAsync()
                player = mediaPlayer
                // Toggles between pause and start, and keeps the button label in step with the
                // state.
                pause.setOnClickListener {
                    player?.run {
                        if (isPlaying) {
                            pause()
                            pause.text = "播放语音"
                        } else {
                            start()
                            pause.text = "暂停语音"
                        }
                    }
                }
            }
            showMediaPage(container)
        }
    }

    /**
     * Reports the current voice state to onVoiceState. Remaining time is 0 until the player is
     * prepared, and also whenever reading duration or position throws.
     */
    internal fun voiceProgress() {
        val mediaPlayer = player
        val key = voiceKey ?: return
        // The remaining seconds come from voiceRemainingSeconds, applied to the player's own
        // duration and position in milliseconds.
        val remaining = if (voicePrepared && mediaPlayer != null) runCatching {
            voiceRemainingSeconds(mediaPlayer.duration, mediaPlayer.currentPosition)
        }.getOrDefault(0) else 0
        onVoiceState?.invoke(key, voicePlaying, remaining)
    }

    /**
     * Pauses or resumes the loaded voice. A false return means `key` is not loaded, and the caller
     * has to start it with playVoice.
     */
    fun toggleVoice(key: String): Boolean {
        // Checked first, so a different message's tap never affects the current player.
        if (voiceKey != key) return false
        try {
            // Pausing also gives focus back, so other audio can resume while the voice is paused.
            if (voicePlaying) {
                voicePlaying = false
                if (voicePrepared) player?.pause()
                // Focus is abandoned even when the player was not prepared yet.
                releaseFocusOnly()
            } else if (!focus()) {
                error("无法取得音频焦点")
                return true
            } else {
                // Before preparation only the flag changes, and the prepared listener starts
                // playback when it runs.
                voicePlaying = true
                if (voicePrepared) player?.start()
            }
            // Reported on both branches so the UI reflects the new state at once.
            voiceProgress()
        } catch (e: Exception) {
            close()
            error("语音无法播放")
        }
        return true
    }

    /**
     * Plays a voice message in the background with no page, reporting progress through
     * onVoiceState.
     */
    fun playVoice(key: String, file: File, released: () -> Unit) {
        close()
        voiceKey = key
        // Marked playing and reported before approval, so the UI shows playing while the host
        // answers and the player prepares.
        voicePlaying = true
        releaseFile = released
        // Reports (key, true, 0), because remaining time is 0 until preparation.
        voiceProgress()
        requestAudio(false) {
            // Focus is requested only if the user has not paused the voice during approval. A
            // voice paused meanwhile is prepared without focus and starts later through
            // toggleVoice.
            if (voicePlaying && !focus()) {
                close()
                error("无法取得音频焦点")
                return@requestAudio
            }
            try {
                // Assigned to player before setup, so close() releases it if setDataSource throws.
                val mediaPlayer = MediaPlayer().also { player = it }
                mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                mediaPlayer.setDataSource(file.absolutePath)
                mediaPlayer.setOnPreparedListener { ready ->
                    if (player === ready) {
                        voicePrepared = true
                        if (voicePlaying) ready.start()
                        voiceProgress()
                    }
                }
                // Completion closes the whole session, which reports (null, false, 0) and hands
                // the file back.
                mediaPlayer.setOnCompletionListener { ready -> if (player === ready) close() }
                mediaPlayer.setOnErrorListener { _, _, _ ->
                    if (player === mediaPlayer) {
                        close()
                        error("语音无法解码")
                    }
                    true
                }
                // Preparation is asynchronous; see the prepared listener above for how
                // voicePlaying is honoured.
                mediaPlayer.prepareAsync()
                // The 200 ms progress tick ends by itself once the session closes or another
                // player replaces this one.
                VoiceTickRunnable(this, generation, mediaPlayer).run()
            } catch (e: Exception) {
                close()
                error("语音无法播放")
            }
        }
    }

    /**
     * Only stores the flag. finishHold reads it when the finger lifts.
     */
    fun updateHoldCancellation(cancel: Boolean) { holdCancelPending = cancel }

    /**
     * `state` receives `(true, seconds)` every 200 ms while recording and `(false, 0)` when the
     * hold is cancelled by `close()`. At 60 s the hold finishes by itself.
     */
    fun beginHold(state: (Boolean, Int) -> Unit, completion: (File, Int) -> Unit) {
        // Ends any previous session, including an earlier hold, whose state callback then receives
        // (false, 0).
        close()
        // Reset here, because close() does not clear it.
        holdCancelPending = false
        holdState = state
        holdFinished = completion
        // Recording requires host approval; with no host the request is refused and an error is
        // reported.
        requestAudio(true) {
            // The runtime permission is checked after host approval. Missing permission or failed
            // focus closes the session, which also sends (false, 0) to `state`.
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || !focus()) {
                close()
                error("麦克风权限未授予或音频不可用")
                return@requestAudio
            }
            try {
                // Stored in recordingFile right away so close() deletes the temp file on any later
                // failure.
                val output = File.createTempFile("pelronix_voice_", ".aac", context.cacheDir).also { recordingFile = it }
                // API 31+ builds the recorder with the context; older devices use the deprecated
                // no-argument constructor.
                val mediaRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
                recorder = mediaRecorder
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                // Mono AAC in ADTS at 16 kHz and 32 kbit/s, about 4 KB per second, so 60 seconds
                // is roughly 240 KB.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mediaRecorder.setAudioChannels(1)
                mediaRecorder.setAudioSamplingRate(16_000)
                mediaRecorder.setAudioEncodingBitRate(32_000)
                mediaRecorder.setOutputFile(output.absolutePath)
                // An error from a recorder that is no longer current is ignored.
                mediaRecorder.setOnErrorListener { active, _, _ ->
                    if (recorder === active) {
                        close()
                        error("无法启动录音，请检查麦克风或系统音频状态")
                    }
                }
                // prepare and start can throw, for example when the microphone is busy. The catch
                // below closes the session and reports it.
                mediaRecorder.prepare()
                mediaRecorder.start()
                beginRecordingActivity()
                // Taken after start() succeeds, so setup time does not count toward the spoken
                // duration.
                holdStarted = SystemClock.elapsedRealtime()
                // Starts the 200 ms state tick described in the doc comment above; it receives
                // this session's generation and recorder.
                HoldTickRunnable(this, generation, mediaRecorder, state).run()
            } catch (e: Exception) {
                close()
                error("无法启动录音，请检查麦克风或系统音频状态")
            }
        }
    }

    /**
     * Ends a hold. Sending is refused when `send` is false, a cancel is pending or the hold never
     * started; in those cases close() deletes the file and reports (false, 0).
     */
    fun finishHold(send: Boolean) {
        val finishedRecorder = recorder
        val file = recordingFile
        val completion = holdFinished
        if (!send || holdCancelPending || finishedRecorder == null || file == null || completion == null) {
            close()
            return
        }
        // Measured before stopping the recorder.
        val elapsed = SystemClock.elapsedRealtime() - holdStarted
        // Cleared before stop() so close() does not try to stop or release this recorder again.
        recorder = null
        // stop() throws when too little audio was captured, which is treated as too short.
        val accepted = runCatching { finishedRecorder.stop() }.isSuccess
        runCatching { finishedRecorder.release() }
        if (!accepted) {
            close()
            error("说话时间太短")
            return
        }
        // Both a hold under one second and an empty output count as too short, and close() deletes
        // the file.
        if (elapsed < 1_000L || file.length() == 0L) {
            close()
            error("说话时间太短")
            return
        }
        // Cleared before close() so the file survives cleanup and passes to `completion`.
        recordingFile = null
        close()
        // Floor seconds clamped to 1 through 60. For example, 1 999 ms gives 1, and 75 000 ms
        // gives 60.
        completion(file, (elapsed / 1_000).toInt().coerceIn(1, 60))
    }

    /**
     * Records inside a dialog with Stop, Send and Cancel buttons. `completion` receives the file
     * and whole seconds only after Stop and Send.
     */
    fun record(completion: (File, Int) -> Unit) {
        close()
        requestAudio(true) {
            // Unlike beginHold, a permission or focus failure here only reports the error.
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || !focus()) {
                error("麦克风权限未授予或音频不可用")
                return@requestAudio
            }
            try {
                // Kept in recordingFile so Cancel or a failure deletes it through close().
                val output = File.createTempFile("pelronix_voice_", ".aac", context.cacheDir).also { recordingFile = it }
                val mediaRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
                recorder = mediaRecorder
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mediaRecorder.setAudioChannels(1)
                mediaRecorder.setAudioSamplingRate(16_000)
                mediaRecorder.setAudioEncodingBitRate(32_000)
                mediaRecorder.setOutputFile(output.absolutePath)
                // The limit sits slightly above the 60 s tick, so normally the tick stops first,
                // and the info listener stops a recording the tick missed.
                mediaRecorder.setMaxDuration(61_000)
                mediaRecorder.prepare()
                mediaRecorder.start()
                beginRecordingActivity()
                // Local timing for this dialog only; holdStarted is not used here.
                val started = SystemClock.elapsedRealtime()
                var duration = 0
                var stopped = false
                val status = TextView(context).apply {
                    text = "录音中 0 秒"
                    textSize = 18f
                    gravity = Gravity.CENTER
                    setPadding(24, 40, 24, 40)
                }
                // All three buttons get null listeners. Their real handlers are attached after
                // show(), so a tap does not auto-dismiss the dialog.
                val display = AlertDialog.Builder(context)
                    .setTitle("语音消息")
                    .setView(status)
                    .setNeutralButton("停止", null)
                    .setPositiveButton("发送", null)
                    .setNegativeButton("取消", null)
                    .create()
                // Ends recording once. It is reached by the Stop button, the 60 s tick or the
                // recorder's max-duration info.
                fun stop() {
                    if (stopped) return
                    stopped = true
                    val elapsed = SystemClock.elapsedRealtime() - started
                    // Floor seconds capped at 60, so 59 900 ms gives 59.
                    duration = (elapsed / 1_000).toInt().coerceAtMost(60)
                    // Under one second the session is closed and the file discarded.
                    if (elapsed < 1_000L) {
                        error("说话时间太短")
                        close()
                        return
                    }
                    // A stop() failure also discards the recording through close().
                    try {
                        recorder?.stop()
                    } catch (e: Exception) {
                        error("录音时间过短")
                        close()
                        return
                    }
                    runCatching { recorder?.release() }
                    recorder = null
                    // The recording activity ends as soon as capture stops, while the dialog stays
                    // open for Send.
                    endRecordingActivity()
                    status.text = "已录制 $duration 秒"
                    // Send becomes available only after a successful stop, and Stop is disabled so
                    // it cannot be pressed twice.
                    display.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                    display.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = false
                }
                // Covers the case where the recorder reaches its 61 s limit before the tick stops
                // it.
                mediaRecorder.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop() }
                // Stored so the tick and close() recognise this dialog.
                dialog = display
                // Cancel, back and outside taps all dismiss the dialog, and the session closes
                // with it.
                display.setOnDismissListener { close() }
                display.show()
                // getButton returns the buttons only after show(), so they are configured here.
                display.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                display.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { stop() }
                // Ignored until stopped with a non-empty file. The file is then detached from
                // recordingFile so close() keeps it for `completion`.
                display.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (stopped && output.length() > 0) {
                        recordingFile = null
                        close()
                        completion(output, duration)
                    }
                }
                // Updates the label once per second from the real elapsed time, so late ticks do
                // not drift.
                val tick = object : Runnable {
                    override fun run() {
                        // Stops rescheduling once the dialog is replaced or recording has stopped.
                        if (dialog !== display || stopped) return
                        // Whole seconds capped at 60; reaching 60 stops the recording instead of
                        // relabeling.
                        val elapsed = ((SystemClock.elapsedRealtime() - started) / 1_000).toInt().coerceAtMost(60)
                        if (elapsed >= 60) stop()
                        else {
                            status.text = "录音中 $elapsed 秒"
                            main.postDelayed(this, 1_000)
                        }
                    }
                }
                // The first tick comes one second after start, and the label shows 0 seconds until
                // then.
                main.postDelayed(tick, 1_000)
            } catch (e: Exception) {
                close()
                error("无法启动录音，请检查麦克风或系统音频状态")
            }
        }
    }

    /**
     * Tears down every kind of session and may be called repeatedly. Each call bumps generation
     * and reports (null, false, 0) to onVoiceState even with nothing open.
     */
    override fun close() {
        // Bumped first, so any callback queued before this point treats itself as stale.
        generation += 1
        // The hold callbacks are detached before being invoked, so a close() triggered from inside
        // the callback finds none.
        val cancelledHold = holdState
        holdState = null
        holdFinished = null
        cancelledHold?.invoke(false, 0)
        val shown = dialog
        dialog = null
        // The dismiss listener is removed first; otherwise the dismiss would call close() again.
        // For file previews this also suppresses onPageHidden.
        shown?.setOnDismissListener(null)
        shown?.dismiss()
        // Disposes every live gallery page, which releases its loads, assets and downloaded video
        // files.
        galleryAdapter?.close()
        galleryAdapter = null
        galleryRecycler?.adapter = null
        galleryRecycler = null
        saveRequest?.close()
        saveRequest = null
        imageAsset?.close()
        imageAsset = null
        voiceKey = null
        voicePrepared = false
        voicePlaying = false
        // Sent on every close, so voice UI always returns to idle.
        onVoiceState?.invoke(null, false, 0)
        runCatching { player?.release() }
        player = null
        video?.stopPlayback()
        video = null
        // Read and cleared before invoking, so the callback runs once even if it triggers another
        // close().
        val release = releaseFile
        releaseFile = null
        release?.invoke()
        // stop() on a recorder that never started, or that stopped already, throws, so the
        // exception is swallowed.
        try {
            recorder?.stop()
        } catch (e: Exception) {
            // 未在录音或录音过短时 stop 会抛出，可忽略。
        }
        runCatching { recorder?.release() }
        recorder = null
        // Ends the recording activity even for a recording that was discarded.
        endRecordingActivity()
        // Deletes unsent output. Files already handed to a completion were detached from
        // recordingFile beforehand.
        recordingFile?.delete()
        recordingFile = null
        // The same release steps as releaseFocusOnly. The listener form runs on older devices even
        // when focus was never requested.
        if (Build.VERSION.SDK_INT >= 26) focus?.let(audio::abandonAudioFocusRequest)
        else @Suppress("DEPRECATION") audio.abandonAudioFocus(focusListener)
        focus = null
    }

    /**
     * Pages over the filtered gallery items and keeps exactly one position active. Only the active
     * holder loads and plays video, and pages bound later read activePosition.
     */
    internal inner class GalleryAdapter(
        private val items: List<PelroNixMediaPreviewItem>,
        private val loader: PelroNixMediaLoader,
        private var activePosition: Int,
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<GalleryHolder>() {
        /**
         * Bound holders in insertion order, so activate and close can reach every live page. The
         * set ignores duplicates when a holder is rebound.
         */
        private val holders = linkedSetOf<GalleryHolder>()

        /**
         * Each page is a plain full-screen FrameLayout, and the holder fills it with its own
         * views.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryHolder =
            GalleryHolder(FrameLayout(context), loader).also(holders::add)

        override fun onBindViewHolder(holder: GalleryHolder, position: Int) {
            // Re-added because a recycled holder can be bound again after onViewRecycled removed
            // it.
            holders.add(holder)
            holder.bind(items[position], position)
            // A page bound while off-screen starts inactive and does not download its video.
            holder.activate(position == activePosition)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Recycled pages release all their media at once, so off-screen pages hold no players or
         * files.
         */
        override fun onViewRecycled(holder: GalleryHolder) {
            holder.dispose()
            holders.remove(holder)
        }

        /**
         * Called when scrolling settles. Every other page is deactivated, which stops its video
         * and releases its file.
         */
        fun activate(position: Int) {
            activePosition = position
            holders.forEach { it.activate(it.pageIndex == position) }
        }

        /**
         * Used while dragging, so no page keeps playing during a swipe.
         */
        fun deactivateAll() = holders.forEach { it.activate(false) }
        /**
         * Pauses only. Used when audio focus is lost, so the page can resume from its position.
         */
        fun pausePlayback() = holders.forEach { it.pausePlayback() }
        /**
         * Iterates over a copy and then clears the set. The adapter is detached afterwards in the
         * presentation's close().
         */
        fun close() {
            holders.toList().forEach { it.dispose() }
            holders.clear()
        }
    }

    /**
     * One gallery page showing either a zoomable image or a video with poster, play button and
     * progress bar. bindingRevision guards every async result against a page that has since been
     * rebound or disposed.
     */
    internal inner class GalleryHolder(
        private val root: FrameLayout,
        private val loader: PelroNixMediaLoader,
    ) : androidx.recyclerview.widget.RecyclerView.ViewHolder(root) {
        private val image = PelroNixZoomImageView(context)
        val video = PelroNixAspectVideoView(context)
        private val poster = ImageView(context)
        private val loading = ProgressBar(context)
        private val retry = Button(context)
        private val errorOverlay = TextView(context)
        private val playback = PelroNixMediaChromeButton(context, PelroNixMediaChromeIcon.PLAY)
        private val progress = SeekBar(context)
        private val progressTime = TextView(context)
        private val progressPanel = LinearLayout(context)
        /**
         * Hides the play button only if the page is still active and the video still plays.
         * isPlaying is guarded because it can throw on a released view.
         */
        private val hidePlayback = Runnable { if (active && runCatching { video.isPlaying }.getOrDefault(false)) playback.visibility = View.GONE }
        /**
         * Progress refreshes every 250 ms while this page is active with its video file.
         */
        internal val videoProgressTick: Runnable = GalleryHolderVideoProgressTick(this, this@PelroNixMediaPresentation)
        /**
         * Pending loader requests, closed on dispose. videoRequest is also closed on deactivation.
         */
        private var imageRequest: Closeable? = null
        private var posterRequest: Closeable? = null
        private var videoRequest: Closeable? = null
        private var imageAsset: PelroNixImageAsset? = null
        private var posterAsset: PelroNixImageAsset? = null
        /**
         * The downloaded video for the active page. It goes back to the loader on deactivation or
         * dispose, so reactivating downloads it again.
         */
        var videoFile: File? = null
        var item: PelroNixMediaPreviewItem? = null
        /**
         * Set by bind, and −1 until then. adapter.activate compares it with the settled position.
         */
        var pageIndex = -1
            private set
        /**
         * Incremented by dispose(), which every bind runs first. Callbacks capture it and discard
         * their results when it has changed.
         */
        private var bindingRevision = 0
        /**
         * Set only through activate or dispose. Touch, playback and load callbacks all check it.
         */
        var active = false
        private var pullStartX = 0f
        private var pullStartY = 0f
        /**
         * True once a drag qualifies as a pull to dismiss. Deactivation and dispose reset it.
         */
        private var pulling = false
        /**
         * While true, updateVideoProgress leaves the bar's max and progress alone, so the thumb
         * does not jump under the finger.
         */
        var seeking = false
        /**
         * Set at completion. The next play seeks to 0 before starting.
         */
        var videoCompleted = false

        /**
         * Builds the page once per holder. Views are stacked in add order: video at the bottom,
         * then image, poster, spinner, error overlay, retry, play button and progress panel.
         */
        init {
            // The gallery takes focus through focus(), so each page's VideoView must not request
            // its own.
            configureVideoAudioFocus(video)
            root.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(-1, -1)
            root.setBackgroundColor(Color.BLACK)
            image.layoutParams = FrameLayout.LayoutParams(-1, -1)
            image.visibility = View.GONE
            video.layoutParams = FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)
            video.visibility = View.GONE
            poster.layoutParams = FrameLayout.LayoutParams(-1, -1)
            poster.scaleType = ImageView.ScaleType.FIT_CENTER
            poster.visibility = View.GONE
            loading.layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
            retry.layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
            retry.setTextColor(Color.WHITE)
            retry.setBackgroundColor(0x99000000.toInt())
            retry.visibility = View.GONE
            errorOverlay.gravity = Gravity.CENTER
            errorOverlay.setTextColor(Color.WHITE)
            errorOverlay.textSize = 13f
            errorOverlay.setPadding(24, 24, 24, 24)
            errorOverlay.setBackgroundColor(0x99000000.toInt())
            errorOverlay.visibility = View.GONE
            errorOverlay.isClickable = true
            // The play button is 64 dp square and centred on the page.
            playback.layoutParams = FrameLayout.LayoutParams((64 * context.resources.displayMetrics.density).toInt(), (64 * context.resources.displayMetrics.density).toInt(), Gravity.CENTER)
            playback.visibility = View.GONE
            playback.contentDescription = "播放视频"
            val density = context.resources.displayMetrics.density
            progressPanel.orientation = LinearLayout.HORIZONTAL
            progressPanel.gravity = Gravity.CENTER_VERTICAL
            progressPanel.setPadding((10 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt())
            progressPanel.background = GradientDrawable().apply { cornerRadius = 22 * density; setColor(0x99000000.toInt()) }
            progressPanel.visibility = View.GONE
            progress.progressTintList = ColorStateList.valueOf(Color.WHITE)
            progress.progressBackgroundTintList = ColorStateList.valueOf(0x66FFFFFF)
            progress.thumbTintList = ColorStateList.valueOf(Color.WHITE)
            progress.contentDescription = "视频播放进度"
            progressTime.setTextColor(Color.WHITE)
            progressTime.textSize = 12f
            progressTime.gravity = Gravity.CENTER_VERTICAL
            progressTime.text = "0:00 / 0:00"
            progressPanel.addView(progress, LinearLayout.LayoutParams(0, (40 * density).toInt(), 1f))
            progressPanel.addView(progressTime, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = (6 * density).toInt() })
            // The progress panel is 48 dp high with its bottom 80 dp above the page edge, which
            // keeps it above the 48 dp save button and its 16 dp margin.
            progressPanel.layoutParams = FrameLayout.LayoutParams(-1, (48 * density).toInt(), Gravity.BOTTOM).apply {
                leftMargin = (16 * density).toInt(); rightMargin = (16 * density).toInt(); bottomMargin = (80 * density).toInt()
            }
            // The add order below sets the drawing order: later views cover earlier ones.
            root.addView(video)
            root.addView(image)
            root.addView(poster)
            root.addView(loading)
            root.addView(errorOverlay)
            root.addView(retry)
            root.addView(playback)
            root.addView(progressPanel)
            // Keeps the panel's side and bottom margins clear of the system bars. It runs when the
            // parent's inset listener passes the insets on unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                (progressPanel.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.leftMargin = bars.left + (16 * density).toInt()
                    it.rightMargin = bars.right + (16 * density).toInt()
                    it.bottomMargin = bars.bottom + (80 * density).toInt()
                    progressPanel.layoutParams = it
                }
                insets
            }
            // 未放大的图片下拉可关闭页面。
            image.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    // A new touch cancels any spring-back animation and records the start point in
                    // screen coordinates.
                    MotionEvent.ACTION_DOWN -> {
                        root.animate().cancel()
                        pullStartX = event.rawX
                        pullStartY = event.rawY
                        pulling = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val horizontal = event.rawX - pullStartX
                        val vertical = event.rawY - pullStartY
                        // A pull starts only on the active page at zoom 1.05 or less, after more
                        // than 10 px downward, and only when the motion is steeper than 1.1 times
                        // the horizontal movement.
                        if (!pulling && active && image.zoom <= 1.05f && vertical > 10f && vertical > abs(horizontal) * 1.1f) pulling = true
                        if (pulling) {
                            // Upward motion after a pull starts is clamped to zero, so the page
                            // never moves above its rest position.
                            val downward = vertical.coerceAtLeast(0f)
                            root.translationY = downward
                            // Fade and shrink grow with the distance. For 200 px on a 2000 px
                            // page: alpha 1 − min(0.65, 200/1600) = 0.875 and scale 1 − min(0.18,
                            // 200/4000) = 0.95.
                            root.alpha = 1f - min(0.65f, downward / (root.height.coerceAtLeast(1) * 0.8f))
                            root.scaleX = 1f - min(0.18f, downward / (root.height.coerceAtLeast(1) * 2f))
                            root.scaleY = root.scaleX
                        }
                    }
                    // Cancel always springs back; only a lifted finger can dismiss.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> if (pulling) {
                        val distance = root.translationY
                        pulling = false
                        // The duration drops to 0 when system animations are off, so the end
                        // action runs at once.
                        val duration = if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) 180L else 0L
                        // The threshold is 96 dp or 18 % of the page height, whichever comes
                        // first. At density 3 on a 2000 px page, 288 px is enough, since 18 % is
                        // 360 px.
                        if (event.actionMasked == MotionEvent.ACTION_UP && (distance >= 96f * context.resources.displayMetrics.density || distance >= root.height * 0.18f)) {
                            // Captured so a page rebound while sliding away does not close the
                            // presentation.
                            val revision = bindingRevision
                            root.animate().translationY(root.height.toFloat()).alpha(0f).setDuration(duration).withEndAction {
                                if (active && revision == bindingRevision) this@PelroNixMediaPresentation.close()
                            }.start()
                        } else {
                            root.animate().translationY(0f).scaleX(1f).scaleY(1f).alpha(1f).setDuration(duration).start()
                        }
                    }
                }
                // Returning false leaves the events to the zoom view as well, so pinch and pan
                // keep working.
                false
            }
            // bind() disposes first, which clears active, so the previous active state is
            // reapplied to restart loading and playback.
            retry.setOnClickListener { item?.let { val wasActive = active; bind(it, pageIndex); activate(wasActive) } }
            errorOverlay.setOnClickListener { item?.let { val wasActive = active; bind(it, pageIndex); activate(wasActive) } }
            playback.setOnClickListener { toggleVideoPlayback() }
            progress.setOnSeekBarChangeListener(GalleryHolderSeekBarListener(this, this@PelroNixMediaPresentation))
        }

        /**
         * The message's mediaDuration multiplied by 1 000 and clamped to the Int range, or 0 when
         * the page has no item or no duration.
         */
        private fun messageDurationMs(): Int = item?.message?.let(::mediaDuration)?.times(1_000L)?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0

        /**
         * Refreshes the seek bar and time text. `forcedPosition` overrides the player position, as
         * after a rewind to 0.
         */
        fun updateVideoProgress(forcedPosition: Int? = null) {
            var duration = messageDurationMs()
            // A positive duration reported by the player replaces the message's value; reading it
            // can throw before preparation.
            val reportedDuration = runCatching { video.duration }.getOrDefault(0)
            if (reportedDuration > 0) {
                duration = reportedDuration
            }
            val position = forcedPosition ?: runCatching { video.currentPosition }.getOrDefault(0)
            // The max is kept at 1 or more. For example, with no known duration the max is 1 and
            // any position clamps to 1.
            if (!seeking) { progress.max = duration.coerceAtLeast(1); progress.progress = position.coerceIn(0, duration.coerceAtLeast(1)) }
            progressTime.text = "${formatMediaDuration((position.coerceAtLeast(0) / 1_000))} / ${formatMediaDuration((duration.coerceAtLeast(0) / 1_000))}"
            progressTime.contentDescription = "已播放 ${formatMediaDuration((position.coerceAtLeast(0) / 1_000))}，总时长 ${formatMediaDuration((duration.coerceAtLeast(0) / 1_000))}"
        }

        /**
         * Removing the pending tick first keeps a single tick chain even when playback restarts
         * repeatedly.
         */
        private fun startVideoProgress() { main.removeCallbacks(videoProgressTick); videoProgressTick.run() }

        /**
         * Shows the button with an icon and a matching description. autoHide schedules hiding
         * after 900 ms, which cancels any earlier pending hide.
         */
        private fun showPlayback(icon: PelroNixMediaChromeIcon, autoHide: Boolean) {
            main.removeCallbacks(hidePlayback)
            playback.icon = icon
            playback.contentDescription = if (icon == PelroNixMediaChromeIcon.PAUSE) "暂停视频" else "播放视频"
            playback.visibility = View.VISIBLE
            // hidePlayback rechecks that the video is still playing, so a pause within 900 ms
            // keeps the button visible.
            if (autoHide) main.postDelayed(hidePlayback, 900L)
        }

        /**
         * Taps are ignored on inactive pages or before the video file exists. Failures from the
         * VideoView are swallowed.
         */
        private fun toggleVideoPlayback() {
            if (!active || videoFile == null) return
            runCatching {
                if (video.isPlaying) { video.pause(); showPlayback(PelroNixMediaChromeIcon.PLAY, false) }
                else {
                    // After completion, playback restarts from 0 and the bar is reset before
                    // starting.
                    if (videoCompleted) { video.seekTo(0); updateVideoProgress(0); videoCompleted = false }
                    poster.visibility = View.GONE; video.start(); startVideoProgress(); showPlayback(PelroNixMediaChromeIcon.PAUSE, true)
                }
            }
        }

        /**
         * Shows `value` at `index`. Images load straight away, while a video shows its poster and
         * waits for activation to download.
         */
        fun bind(value: PelroNixMediaPreviewItem, index: Int) {
            // dispose() clears any previous binding and bumps the revision, so results still in
            // flight for it are dropped.
            dispose()
            item = value
            pageIndex = index
            loading.visibility = View.VISIBLE
            retry.visibility = View.GONE
            // Captured for the loader callbacks below, which also check that the item's message id
            // is unchanged.
            val revision = bindingRevision
            // Image pages hide the progress panel and load a visual asset; on failure they show a
            // tappable error overlay.
            if (value.message.contentType == "img") {
                progressPanel.visibility = View.GONE
                image.visibility = View.VISIBLE
                // A stale result closes its asset at once, so only current assets are kept for
                // dispose to close. The asset is started only if the page is active.
                imageRequest = loader.visual(value.message) { asset, failure ->
                    if (bindingRevision != revision || item?.message?.clientMessageId != value.message.clientMessageId) asset?.close()
                    else {
                        loading.visibility = View.GONE
                        asset?.let {
                            errorOverlay.visibility = View.GONE; imageAsset = it; image.setImageDrawable(it.drawable); if (active) it.start()
                        } ?: run { errorOverlay.text = failure ?: "图片无法显示\n点击重试"; errorOverlay.visibility = View.VISIBLE }
                    }
                }
            } else {
                // Video pages show a disabled bar sized from the message duration until the
                // VideoView prepares.
                progressPanel.visibility = View.VISIBLE
                // Seeking is disabled until the video is prepared.
                progress.isEnabled = false
                progress.max = messageDurationMs().coerceAtLeast(1)
                progress.progress = 0
                updateVideoProgress(0)
                video.visibility = View.VISIBLE
                poster.visibility = View.VISIBLE
                // Requests the poster variant of the visual. A missing poster just hides the
                // poster view.
                posterRequest = loader.visual(value.message, true) { asset, _ ->
                    if (bindingRevision != revision || item?.message?.clientMessageId != value.message.clientMessageId) asset?.close()
                    else { asset?.let {
                        errorOverlay.visibility = View.GONE; posterAsset = it; poster.setImageDrawable(it.drawable); if (active) it.start()
                    } ?: run { poster.visibility = View.GONE } }
                }
                // A tap on a playing video with visible controls hides them. Otherwise the button
                // appears, auto-hiding only while the video plays.
                video.setOnClickListener {
                    if (!active) return@setOnClickListener
                    if (playback.visibility == View.VISIBLE && video.isPlaying) {
                        playback.visibility = View.GONE; main.removeCallbacks(hidePlayback)
                    } else showPlayback(if (video.isPlaying) PelroNixMediaChromeIcon.PAUSE else PelroNixMediaChromeIcon.PLAY, video.isPlaying)
                }
                // Off-screen video pages stay idle; activate() starts the download once they
                // settle.
                if (active) loadVideo(value)
            }
        }

        /**
         * Downloads the video for the active page and hands it to the VideoView, which starts
         * playing once prepared.
         */
        private fun loadVideo(value: PelroNixMediaPreviewItem) {
            // Runs at most once per activation: an outstanding request or an existing file blocks
            // a second download.
            if (!active || videoRequest != null || videoFile != null) return
            val revision = bindingRevision
            errorOverlay.visibility = View.GONE; retry.visibility = View.GONE; loading.visibility = View.VISIBLE
            // Each path that does not keep the file releases it back to the loader.
            videoRequest = loader.download(value.message) { file, failure ->
                if (bindingRevision != revision) { file?.let(loader::release); return@download }
                // Cleared before the checks, so a later activation can retry after a rejected
                // result.
                videoRequest = null
                // A page that was rebound to another item or deactivated while downloading hands
                // the file straight back.
                if (item?.message?.clientMessageId != value.message.clientMessageId || !active) {
                    file?.let(loader::release)
                    return@download
                }
                loading.visibility = View.GONE
                // A failure shows the retry button with the loader's message or a default text.
                if (file == null) { retry.text = failure?.message ?: "视频无法读取，重试"; retry.visibility = View.VISIBLE } else {
                    videoFile = file
                    video.setMediaController(null)
                    // Sizes the aspect video view from the stream, enables seeking, hides the
                    // poster and overlays, and starts playback. This happens only if the page is
                    // still active.
                    video.setOnPreparedListener {
                        if (active) {
                            videoCompleted = false
                            video.setVideoSize(it.videoWidth, it.videoHeight)
                            progress.isEnabled = true; errorOverlay.visibility = View.GONE; retry.visibility = View.GONE; poster.visibility = View.GONE; video.start(); updateVideoProgress(); startVideoProgress(); showPlayback(PelroNixMediaChromeIcon.PAUSE, true)
                        }
                    }
                    // Completion rewinds to 0 and shows the poster with a play button, ready for
                    // toggleVideoPlayback.
                    video.setOnCompletionListener {
                        if (active) {
                            videoCompleted = true
                            main.removeCallbacks(videoProgressTick)
                            video.seekTo(0)
                            updateVideoProgress(0)
                            poster.visibility = View.VISIBLE
                            showPlayback(PelroNixMediaChromeIcon.PLAY, false)
                        }
                    }
                    // Returning true tells VideoView the error is handled, so it shows no error
                    // dialog of its own and the retry button appears instead.
                    video.setOnErrorListener { _, _, _ ->
                        main.removeCallbacks(videoProgressTick)
                        progress.isEnabled = false
                        poster.visibility = View.VISIBLE
                        playback.visibility = View.GONE
                        retry.text = "视频无法解码，重试"
                        retry.visibility = View.VISIBLE
                        true
                    }
                    video.setVideoPath(file.absolutePath)
                }
            }
        }

        /**
         * Switches the page between active and inactive. Only an active page keeps its video file,
         * runs progress ticks and plays.
         */
        fun activate(value: Boolean) {
            // Deactivation undoes any half-finished pull, so a page that slides back into view is
            // not left shifted or faded.
            if (!value) {
                root.animate().cancel()
                root.translationY = 0f
                root.scaleX = 1f
                root.scaleY = 1f
                root.alpha = 1f
                pulling = false
            }
            // Set before loading, because loadVideo and the load callbacks require the page to be
            // active.
            active = value
            if (value) {
                imageAsset?.start()
                posterAsset?.start()
                // An item that disappeared meanwhile returns early, and nothing is started.
                if (item?.message?.contentType == "video") loadVideo(item ?: return)
                // Restarts an already downloaded video. Failures from the VideoView are ignored.
                if (videoFile != null) runCatching { video.start(); startVideoProgress(); showPlayback(PelroNixMediaChromeIcon.PAUSE, true) }
            } else {
                main.removeCallbacks(hidePlayback)
                main.removeCallbacks(videoProgressTick)
                playback.visibility = View.GONE
                imageAsset?.pause()
                posterAsset?.pause()
                videoRequest?.close()
                videoRequest = null
                runCatching { video.stopPlayback() }
                // The file goes back to the loader, so returning to this page downloads it again.
                videoFile?.let(loader::release)
                videoFile = null
                videoCompleted = false
                progress.isEnabled = false
                loading.visibility = View.GONE
                // Video pages show their poster again while inactive; other pages keep their
                // poster visibility.
                poster.visibility = if (item?.message?.contentType == "video") View.VISIBLE else poster.visibility
            }
        }

        /**
         * Pauses without releasing the file or position, so the play button resumes from the same
         * point.
         */
        fun pausePlayback() {
            runCatching { if (video.isPlaying) {
                video.pause()
                showPlayback(PelroNixMediaChromeIcon.PLAY, false)
            } }
        }

        /**
         * Returns the page to its unbound state and releases every request, asset and file. bind()
         * and onViewRecycled call it.
         */
        fun dispose() {
            // Bumped first, so callbacks from any request closed below are already stale.
            bindingRevision += 1
            item = null
            active = false
            imageRequest?.close(); imageRequest = null
            posterRequest?.close(); posterRequest = null
            videoRequest?.close(); videoRequest = null
            imageAsset?.close(); imageAsset = null
            posterAsset?.close(); posterAsset = null
            main.removeCallbacks(hidePlayback)
            main.removeCallbacks(videoProgressTick)
            runCatching { video.stopPlayback() }
            // Clearing the listeners stops callbacks from the old video from acting on the next
            // binding.
            video.setOnPreparedListener(null)
            video.setOnCompletionListener(null)
            video.setOnErrorListener(null)
            // A downloaded file is returned here as well as on deactivation, so a recycled page
            // never keeps one.
            videoFile?.let(loader::release)
            videoFile = null
            root.animate().cancel()
            root.translationY = 0f
            root.scaleX = 1f
            root.scaleY = 1f
            root.alpha = 1f
            pulling = false
            seeking = false
            videoCompleted = false
            progress.isEnabled = false
            progress.progress = 0
            progressPanel.visibility = View.GONE
            image.setImageDrawable(null)
            poster.setImageDrawable(null)
            image.visibility = View.GONE
            video.visibility = View.GONE
            poster.visibility = View.GONE
            loading.visibility = View.GONE
            errorOverlay.visibility = View.GONE
            retry.visibility = View.GONE
            playback.visibility = View.GONE
        }
    }

}
