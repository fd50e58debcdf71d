/*
 * Shows the active call in one of three forms, all driven by SDK state: the full call page, a
 * draggable 96×144 dp card, or a top invitation banner. A subscription opened on attach sends
 * every state change into update(), which picks the form from the status, the feature policy,
 * isMinimized and bannerExpanded, then rebuilds the children. minimize() and restore() animate the
 * page between full size and the card's rectangle. Each animation captures presentationEpoch, so a
 * later restore, a call switch or a detach makes its end step do nothing, and touches are
 * swallowed while it runs. A one-second ticker refreshes the card's elapsed-time caption.
 */
package com.pelronix.call.uikit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.pelronix.call.PelroNixCallSdk
import com.pelronix.call.PelroNixCallStatus

import io.livekit.android.room.track.VideoTrack

import java.io.Closeable

import kotlin.math.abs

import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer

import org.json.JSONObject

/** Full-window host for the call page, its minimized card and the incoming banner. */
class PelroNixCallHost(
    context: Context,
    private val sdk: PelroNixCallSdk
) : FrameLayout(context) {
    /**
     * Created once; the non-minimized branch of update() re-adds this same instance whenever it is
     * detached, so its state survives minimizing.
     */
    private val page = PelroNixCallView(context, sdk)
    private val compact = FrameLayout(context)
    private val miniCaption = TextView(context)
    private val banner = LinearLayout(context)

    private var subscription: Closeable? = null
    /**
     * Fingerprint of what the card last rendered; update() rebuilds the card only when it changes,
     * and releaseCompact() empties it so the next minimized update always rebuilds.
     */
    private var compactKey: String = ""
    private var compactLabel: String = ""
    /**
     * Kept as a pair with compactTrack so releaseCompact can detach the renderer from the exact
     * track it was added to.
     */
    private var compactRenderer: SurfaceViewRenderer? = null
    private var compactTrack: VideoTrack? = null
    /**
     * Last card position in host coordinates; null makes positionCompact fall back to the right
     * margin and 72 dp below the top margin. Cleared when the call id changes.
     */
    private var floatingX: Float? = null
    private var floatingY: Float? = null
    /**
     * Raw screen coordinates at touch-down plus the card's position then; moves are applied as
     * offsets from these.
     */
    private var downX = 0f
    private var downY = 0f
    private var originX = 0f
    private var originY = 0f
    private var dragged = false
    private var displayedCallId: String? = null
    private var displayedCallStatus: PelroNixCallStatus? = null
    private var bannerExpanded = false
    /**
     * Incremented by every clearPresentationMotion; animation callbacks compare it with the value
     * they captured and act only if it is unchanged.
     */
    private var presentationEpoch = 0
    /**
     * True while a minimize or restore animation runs; it blocks touch dispatch and further
     * minimize calls.
     */
    private var presentationMoving = false

    /**
     * When set, an incoming invite becomes the top banner (if the policy makes it visible) instead
     * of the page, and no keyboard dismissal happens for it.
     */
    var useIncomingBanner = false
    /**
     * The setter copies the policy into the page theme and re-runs update, because visibility and
     * the banner choice both read it.
     */
    var featurePolicy: PelroNixCallFeaturePolicy
        get() = page.theme.featurePolicy
        set(value) { page.theme = page.theme.copy(featurePolicy = value); update() }

    var permissionRequester: PelroNixCallPermissionRequester?
        get() = page.permissionRequester
        set(value) { page.permissionRequester = value }
    var participantSource: PelroNixCallParticipantSource?
        get() = page.participantSource
        set(value) { page.participantSource = value }

    /**
     * Reschedules itself every second; once detached it stops at the next run, and
     * onDetachedFromWindow also removes the pending post.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow) return
            if (isMinimized) updateMiniCaption()
            postDelayed(this, 1000L)
        }
    }

    var isMinimized: Boolean = false
        private set

    init {
        // Routes the page's own minimize action through this host so the animation and state
        // change happen here.
        page.setOnMinimize { minimize() }
        visibility = GONE

        compact.isFocusable = true
        compact.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        compact.elevation = dp(10).toFloat()
        compact.clipToOutline = true
        compact.setOnClickListener { restore() }
        // Returning true on ACTION_DOWN consumes the gesture, so the click listener runs only
        // through performClick below. A drag starts once |dx|+|dy| exceeds the touch slop: with a
        // slop of 24 px, dx=10 and dy=-16 sum to 26 and start a drag.
        compact.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY; originX = view.x; originY = view.y
                    dragged = false; true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX; val dy = event.rawY - downY
                    if (abs(dx) + abs(dy) > ViewConfiguration.get(context).scaledTouchSlop) dragged = true
                    // Unsnapped positioning clamps the finger-following position into the margins
                    // without animation.
                    if (dragged) { floatingX = originX + dx; floatingY = originY + dy; positionCompact(false) }
                    true
                }
                // A released drag snaps to the nearer side edge; a tap calls restore() through the
                // click listener.
                MotionEvent.ACTION_UP -> { if (dragged) positionCompact(true) else view.performClick(); true }
                // Cancel snaps as well, even when no drag happened.
                MotionEvent.ACTION_CANCEL -> { positionCompact(true); true }
                else -> false
            }
        }
    }

    private fun updateMiniCaption() {
        val root = JSONObject(sdk.state.json)
        val start = root.optLong("connectedAt")
        // A missing or non-positive connectedAt shows 00:00, and a clock earlier than the start
        // clamps to 0; for example, 125 s elapsed gives "02:05".
        val seconds = if (start <= 0) 0L else ((System.currentTimeMillis() - start) / 1000).coerceAtLeast(0)
        // The mute suffix appears only when microphoneEnabled is explicitly false; a missing key
        // counts as enabled.
        val mute = if (!root.optBoolean("microphoneEnabled", true)) " · 静音" else ""
        miniCaption.text = String.format("%02d:%02d", seconds / 60, seconds % 60) + mute
        compact.contentDescription = (compactLabel.ifEmpty { "恢复通话窗口" }) + "，" + miniCaption.text
    }

    /**
     * Stops any snap animation, detaches and releases the renderer, and clears the key, but leaves
     * the card in its parent.
     */
    private fun releaseCompact() {
        compact.animate().cancel()
        compactRenderer?.let { renderer -> compactTrack?.removeRenderer(renderer); renderer.release() }
        compactRenderer = null; compactTrack = null; compactKey = ""
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Clamps the card into a 12 dp margin inside the system window insets, and does nothing until
     * both the host and the card have a width. With density 3, width 1080, a 288 px card and no
     * insets, x ranges from 36 to 756; when snapping, a card at x=300 has its centre at 444, which
     * is below 540, so it goes to 36.
     */
    private fun positionCompact(snap: Boolean) {
        if (width == 0 || compact.width == 0) return
        val insets = rootWindowInsets
        val inset = dp(12) + (insets?.systemWindowInsetLeft ?: 0)
        // coerceAtLeast keeps each maximum at or above its minimum, so coerceIn never gets an
        // empty range on small windows.
        val maxX = (width - compact.width - dp(12) - (insets?.systemWindowInsetRight ?: 0))
            .coerceAtLeast(inset)
        val minY = dp(12) + (insets?.systemWindowInsetTop ?: 0)
        val maxY = (height - compact.height - dp(12) - (insets?.systemWindowInsetBottom ?: 0))
            .coerceAtLeast(minY)
        val targetX = (floatingX ?: (maxX + 0f)).coerceIn(inset + 0f, maxX + 0f)
        val x = if (snap) if (targetX + compact.width / 2 < width / 2) inset + 0f else maxX + 0f else targetX
        val y = (floatingY ?: (minY + dp(72) + 0f)).coerceIn(minY + 0f, maxY + 0f)
        // The clamped result is stored so later layouts and minimize animations target the same
        // spot.
        floatingX = x; floatingY = y
        if (snap) compact.animate().x(x).y(y).setDuration(180).start()
        else { compact.animate().cancel(); compact.x = x; compact.y = y }
    }

    /**
     * Posted so positioning runs after the new layout has measured the card.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); post { positionCompact(false) } }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); post(ticker)
        subscription = sdk.subscribe { state ->
            val inviteChanged = state.status in setOf(PelroNixCallStatus.incoming, PelroNixCallStatus.outgoing) &&
                (displayedCallId != state.callId || displayedCallStatus != state.status)
            // A new call id resets minimizing, banner expansion and the card position, and cancels
            // motion left over from the previous call.
            if (displayedCallId != state.callId) {
                clearPresentationMotion()
                displayedCallId = state.callId; isMinimized = false; bannerExpanded = false
                floatingX = null; floatingY = null
            }
            // Recorded only after inviteChanged has been computed, so that comparison uses the
            // previous status.
            displayedCallStatus = state.status
            if (inviteChanged && (!useIncomingBanner || state.status != PelroNixCallStatus.incoming)) {
                // A new or changed invitation presented as the page closes any open keyboard.
                post { dismissKeyboard() }
            }
            update()
        }
    }
    /**
     * Clearing displayedCallStatus makes the current invite count as changed again after a
     * re-attach.
     */
    override fun onDetachedFromWindow() { clearPresentationMotion(); removeCallbacks(ticker); subscription?.close(); subscription = null; displayedCallStatus = null; releaseCompact(); super.onDetachedFromWindow() }
    /**
     * The animator setting is only queried from API 26; earlier versions always animate.
     */
    private fun motionEnabled(): Boolean =
        Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()

    /**
     * Resets the page transform; the epoch increment voids any pending end action or posted
     * restore step.
     */
    private fun clearPresentationMotion() {
        presentationEpoch++
        presentationMoving = false
        page.animate().cancel()
        page.scaleX = 1f
        page.scaleY = 1f
        page.translationX = 0f
        page.translationY = 0f
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (presentationMoving) return true
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Without motion, or before the page is measured, it minimizes at once. Otherwise it scales
     * about the top-left pivot, so the translation equals the card's top-left corner. The default
     * target, width minus 108 dp and 84 dp plus the top inset, matches positionCompact's fallback
     * when the side insets are zero.
     */
    fun minimize() {
        if (!sdk.state.active || isMinimized || presentationMoving) return
        if (!motionEnabled() || page.width == 0 || page.height == 0) {
            isMinimized = true
            update()
            return
        }
        val epoch = ++presentationEpoch
        val callId = sdk.state.callId
        presentationMoving = true
        page.pivotX = 0f
        page.pivotY = 0f
        val targetX = (floatingX ?: (width - dp(108)).coerceAtLeast(0).toFloat())
        val targetY = floatingY ?: (dp(84) + (rootWindowInsets?.systemWindowInsetTop ?: 0)).toFloat()
        page.animate()
            .scaleX(dp(96).toFloat() / page.width)
            .scaleY(dp(144).toFloat() / page.height)
            .translationX(targetX)
            .translationY(targetY)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // The end step is skipped if another motion has started or the call ended or
                // changed.
                if (epoch != presentationEpoch || !sdk.state.active ||
                    sdk.state.callId != callId
                ) {
                    return@withEndAction
                }
                clearPresentationMotion()
                isMinimized = true
                update()
            }
            .start()
    }

    fun restore() {
        if (!sdk.state.active) return
        // The card geometry is read before update() replaces the card with the page.
        val targetX = compact.x
        val targetY = compact.y
        val targetWidth = compact.width
        val targetHeight = compact.height
        val shouldAnimate = isMinimized && targetWidth > 0 && motionEnabled()
        clearPresentationMotion()
        dismissKeyboard()
        // Setting bannerExpanded keeps the page visible and suppresses the banner for the rest of
        // this call.
        bannerExpanded = true
        isMinimized = false
        update()
        if (!shouldAnimate) return

        val epoch = presentationEpoch
        val callId = sdk.state.callId
        presentationMoving = true
        // Posted so the page has been attached and measured before its transform is set.
        page.post {
            if (epoch != presentationEpoch || !sdk.state.active ||
                sdk.state.callId != callId || page.parent != this
            ) {
                return@post
            }
            page.pivotX = 0f
            page.pivotY = 0f
            // coerceAtLeast(1) avoids dividing by zero if the page still has no size.
            page.scaleX = targetWidth.toFloat() / page.width.coerceAtLeast(1)
            page.scaleY = targetHeight.toFloat() / page.height.coerceAtLeast(1)
            page.translationX = targetX
            page.translationY = targetY
            page.animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction { if (epoch == presentationEpoch) clearPresentationMotion() }
                .start()
        }
    }

    private fun dismissKeyboard() {
        val root = rootView
        val focused = root.findFocus()
        // Tries the focused view's token first, then the host's, then the root's.
        val token = focused?.windowToken ?: windowToken ?: root.windowToken
        focused?.clearFocus()
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (token != null && manager != null) {
            manager.hideSoftInputFromWindow(token, 0)
        }
    }

    /**
     * The single rebuild point. It runs in a fixed order: visibility, teardown when inactive,
     * banner, minimized card, then the full page.
     */
    private fun update() {
        val state = sdk.state
        // Invitations show the page only when the policy auto-presents them or the banner was expanded.
        val inviteEnabled = when (state.status) {
            PelroNixCallStatus.incoming -> featurePolicy.resolve("autoPresentIncoming").enabled
            PelroNixCallStatus.outgoing -> featurePolicy.resolve("autoPresentOutgoing").enabled
            else -> true
        }
        // Statuses other than incoming and outgoing always count as enabled, so any active call in
        // them is visible.
        visibility = if (state.active && (inviteEnabled || bannerExpanded)) VISIBLE else GONE
        if (!state.active) {
            clearPresentationMotion()
            releaseCompact(); removeAllViews(); isMinimized = false; return
        }
        // Keeps this overlay above its siblings in the parent.
        bringToFront()

        if (useIncomingBanner && featurePolicy.resolve("incomingBanner").visible &&
            state.status == PelroNixCallStatus.incoming && !bannerExpanded
        ) {
            // The banner is rebuilt from scratch on every update while this branch applies.
            releaseCompact(); removeAllViews(); banner.removeAllViews()
            banner.gravity = Gravity.CENTER_VERTICAL
            banner.setPadding(dp(12), dp(12), dp(12), dp(12))
            banner.background = GradientDrawable().apply { setColor(Color.rgb(27, 41, 64)); cornerRadius = dp(18).toFloat() }
            val root = JSONObject(state.json); val participants = root.optJSONObject("participants")
            // The caller's name comes from the participants entry keyed by initiatorUserId, and is
            // empty if either is missing.
            val name = participants?.optJSONObject(root.optString("initiatorUserId"))?.optString("displayName").orEmpty()
            val label = Button(context).apply { text = "$name\n通话邀请 · 查看"; setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT); setOnClickListener { restore() } }
            banner.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            banner.addView(Button(context).apply { text = "拒绝"; setTextColor(Color.rgb(255, 69, 58)); setOnClickListener { sdk.reject() } })
            banner.addView(Button(context).apply {
                text = "接听"
                setTextColor(Color.rgb(53, 199, 89))
                setOnClickListener {
                    // Expand the page first, then accept there if it is still the same call.
                    val callId = state.callId
                    restore()
                    // The post runs after restore's update has attached the page; callId was
                    // captured when the banner was built.
                    page.post { if (sdk.state.callId == callId) page.acceptFromBanner() }
                }
            })
            // The top margin adds the status-bar inset so the banner sits below it.
            addView(banner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
                setMargins(
                    dp(12), dp(12) + (rootWindowInsets?.systemWindowInsetTop ?: 0),
                    dp(12), 0
                )
            })
            return
        }

        if (isMinimized) {
            val root = JSONObject(state.json)
            val participants = root.optJSONObject("participants") ?: JSONObject()
            val currentUserId = sdk.currentUserId?.trim().orEmpty()
            // Picks the first entry in the JSON key order whose userId is not the current user and
            // whose status is not left or rejected; with none, the card shows an avatar with an
            // empty name.
            val candidate = participants.keys().asSequence().firstOrNull { key ->
                val value = participants.optJSONObject(key) ?: return@firstOrNull false
                PelroNixCallParticipantPresentation.from(key, value).userId != currentUserId &&
                    value.optString("status") !in setOf("left", "rejected")
            }
            val candidateValue = candidate?.let { participants.optJSONObject(it) }
            val presentation = if (candidate != null && candidateValue != null) {
                PelroNixCallParticipantPresentation.from(candidate, candidateValue)
            } else null
            val name = presentation?.displayName.orEmpty()
            val participantId = presentation?.userId ?: candidate
            // A track is looked up only for a video call that is not audio-only and whose chosen
            // participant has the camera on.
            val track = if (
                root.optString("mediaType") == "video" &&
                !root.optBoolean("audioOnly") &&
                candidateValue?.optBoolean("cameraEnabled") == true &&
                participantId != null
            ) sdk.videoTrackFor(participantId) else null
            // Including the track's hashCode means a new track instance rebuilds the renderer even
            // if everything else matches.
            val key = "${candidate}|${presentation?.userId}|$name|${presentation?.avatar}|${track?.hashCode()}|${state.status}|true"
            if (compactKey != key) {
                releaseCompact(); compactKey = key; compact.removeAllViews()
                compact.background = GradientDrawable().apply { setColor(Color.rgb(16, 26, 43)); cornerRadius = dp(14).toFloat() }
                // This local shadows the view's context, hence getContext() below; without a
                // renderer context the avatar is shown even when a track exists.
                val context = sdk.rendererContext
                if (track != null && context != null) {
                    compactRenderer = SurfaceViewRenderer(getContext()).apply {
                        init(context, null); setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        setEnableHardwareScaler(true)
                    }
                    compactTrack = track; track.addRenderer(compactRenderer!!)
                    compact.addView(compactRenderer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                } else {
                    compact.addView(
                        PelroNixCallAvatar(getContext(), name, presentation?.avatar.orEmpty()),
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    )
                }
                miniCaption.textSize = 12f; miniCaption.gravity = Gravity.CENTER
                miniCaption.setTextColor(Color.WHITE); miniCaption.setBackgroundColor(Color.argb(150, 8, 15, 28))
                // Touches go to the compact card, which handles both drag and click.
                miniCaption.isClickable = false
                compact.addView(
                    miniCaption,
                    LayoutParams(LayoutParams.MATCH_PARENT, dp(34), Gravity.BOTTOM)
                )
            }
            compactLabel = "返回${if (root.optString("mediaType") == "video" && !root.optBoolean("audioOnly")) "视频" else "语音"}通话，$name"
            updateMiniCaption()
            val params = LayoutParams(dp(96), dp(144), Gravity.TOP or Gravity.LEFT)
            // The card is re-added only when absent; otherwise only its params change, so an
            // attached renderer is not torn down.
            if (compact.parent != this) { removeAllViews(); addView(compact, params) } else compact.layoutParams = params
            // Posted so the card has been measured before it is clamped.
            compact.post { positionCompact(false) }
        } else {
            // The page is added only when absent, so repeated updates do not reset it.
            if (page.parent != this) { releaseCompact(); removeAllViews(); addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        }
    }
}
