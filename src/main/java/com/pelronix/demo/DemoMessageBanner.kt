/*
 * Shows a dismissible in-app banner with the sender name, a preview, an avatar and a running count
 * of messages from the same conversation. show fills and reveals the banner, and the 5-second
 * expiry restarts only when the banner newly appears. Touch, focus and touch exploration pause the
 * countdown, and pauseExpiry keeps the time left. dismiss and detaching clear all state.
 * motionRevision makes an older fade-out's end action do nothing once a later show or dismiss
 * runs.
 */
package com.pelronix.demo

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.uikit.PelroNixTheme

class DemoMessageBanner(
  context: Context,
  private val loadAvatar: (String, ImageView) -> Unit,
) : LinearLayout(context) {
  private val copy = LinearLayout(context).apply { orientation = VERTICAL }
  private val title = TextView(context)
  private val body = TextView(context)
  private val hint = TextView(context)
  private val avatar = TextView(context)
  private val avatarFrame = FrameLayout(context)
  private var conversationId = ""
  /**
   * The number of messages shown for conversationId since the banner appeared; the hint shows it
   * when it is above 1.
   */
  private var count = 0
  private var open: (() -> Unit)? = null
  private var touchY = 0f
  /**
   * The expiry time still owed. pauseExpiry reduces it by the visible time, and it resets to 5000
   * only when the banner newly appears.
   */
  private var remainingMs = 5000L
  /**
   * The elapsedRealtime at which the running countdown started; 0 means no countdown is running.
   */
  private var visibleSince = 0L
  private var touching = false
  private var dismissing = false
  /**
   * Bumped by show, dismiss and detach; a fade-out's end action applies only if the value is
   * unchanged.
   */
  private var motionRevision = 0
  private val expire = Runnable { dismiss() }

  init {
    val theme = PelroNixTheme.system(context)
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    visibility = GONE
    background = GradientDrawable().apply {
      setColor(theme.surface)
      cornerRadius = dp(12).toFloat()
      setStroke(dp(1), theme.border)
    }
    elevation = dp(3).toFloat()
    addView(LinearLayout(context).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(12), dp(10), 0, dp(10))
      isClickable = true
      isFocusable = true
      setOnClickListener {
        // open is read before dismiss because dismiss clears it.
        val destination = open
        dismiss()
        destination?.invoke()
      }
      // Focus holds the countdown so keyboard users do not lose the banner while it is focused.
      setOnFocusChangeListener { _, focused -> if (focused) pauseExpiry() else scheduleExpiry() }
      avatar.apply {
        gravity = Gravity.CENTER
        textSize = 18f
        setTextColor(theme.primary)
        background = GradientDrawable().apply {
          setColor(theme.chatBackground)
          cornerRadius = dp(20).toFloat()
        }
      }
      // The frame shares the avatar's rounded background, so clipToOutline crops a loaded image to
      // the same rounded shape.
      avatarFrame.background = avatar.background
      avatarFrame.clipToOutline = true
      addView(avatarFrame.apply { addView(avatar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }, LayoutParams(dp(40), dp(40)))
      copy.setPadding(dp(12), 0, 0, 0)
      title.setTextColor(theme.text); title.textSize = 15f; title.setTypeface(null, Typeface.BOLD); title.maxLines = 1
      body.setTextColor(theme.text); body.textSize = 14f; body.maxLines = 2
      title.ellipsize = TextUtils.TruncateAt.END; body.ellipsize = TextUtils.TruncateAt.END
      hint.setTextColor(theme.primary); hint.textSize = 12f
      copy.addView(title); copy.addView(body); copy.addView(hint)
      addView(copy, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    addView(Button(context).apply {
      text = "×"
      textSize = 24f
      setTextColor(theme.secondary)
      contentDescription = "关闭消息提醒"
      background = null
      minWidth = 0
      minimumWidth = 0
      setPadding(0, 0, 0, 0)
      setOnClickListener { dismiss() }
      setOnFocusChangeListener { _, focused -> if (focused) pauseExpiry() else scheduleExpiry() }
    }, LayoutParams(dp(48), dp(48)))
    // As a polite live region, the banner's content changes are announced to accessibility
    // services.
    accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
  }

  /**
   * The pixel result is truncated, not rounded.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Caps the width at 480dp and keeps the parent's measure mode. For example, on a density-2.0
    // screen offering 1200px, the width becomes 960px.
    val desired = dp(480)
    val width = if (MeasureSpec.getSize(widthMeasureSpec) > desired) {
      MeasureSpec.makeMeasureSpec(desired, MeasureSpec.getMode(widthMeasureSpec))
    } else {
      widthMeasureSpec
    }
    super.onMeasure(width, heightMeasureSpec)
  }

  fun show(id: String, name: String, preview: String, avatarUrl: String?, onOpen: () -> Unit) {
    // The banner counts as appearing when it is hidden or partway through a fade-out.
    val appearing = visibility != VISIBLE || dismissing
    if (appearing) {
      pauseExpiry()
      remainingMs = 5000L
      touching = false
    }
    motionRevision += 1
    animate().cancel()
    dismissing = false
    // Counting continues only while the banner is visible and the id is the same. For example,
    // three shows for A make the count 3, and a show for B then resets it to 1.
    count = if (!appearing && conversationId == id) count + 1 else 1
    conversationId = id
    open = onOpen
    title.text = name
    body.text = preview
    // Child 0 is the letter avatar; an earlier image at index 1 is removed so images do not pile
    // up.
    if (avatarFrame.childCount > 1) avatarFrame.removeViewAt(1)
    if (!avatarUrl.isNullOrBlank()) {
      val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
      avatarFrame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      loadAvatar(avatarUrl, image)
    }
    // The letter stays underneath and shows until an image covers it.
    avatar.text = name.take(1)
    hint.text = if (count > 1) "$count 条新消息 · 点击查看" else "新消息 · 点击查看"
    visibility = VISIBLE
    bringToFront()
    // Animates only when the banner appears and animators are enabled; the enabled check exists
    // only from API O onward.
    if (appearing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())) {
      alpha = 0f
      translationY = -dp(12).toFloat()
      animate().alpha(1f).translationY(0f).setDuration(200).setInterpolator(DecelerateInterpolator()).start()
    } else {
      alpha = 1f
      translationY = 0f
    }
    scheduleExpiry()
  }

  private fun pauseExpiry() {
    removeCallbacks(expire)
    if (visibleSince != 0L) {
      // For example, 5000ms left after 1800ms visible leaves 3200ms. The value never drops below
      // zero, so an overdue banner expires at once when rescheduled.
      remainingMs = (remainingMs - (SystemClock.elapsedRealtime() - visibleSince)).coerceAtLeast(0L)
      visibleSince = 0L
    }
  }

  private fun scheduleExpiry() {
    pauseExpiry()
    // While the banner is hidden, touched, focused or under touch exploration, no countdown runs,
    // and it stays until dismissed.
    if (visibility != VISIBLE || touching || hasFocus()) return
    val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    if (accessibility.isTouchExplorationEnabled) return
    visibleSince = SystemClock.elapsedRealtime()
    postDelayed(expire, remainingMs)
  }

  fun dismiss() {
    pauseExpiry()
    touching = false
    open = null
    conversationId = ""
    count = 0
    // Captures the revision so a later show or dismiss can invalidate this fade-out.
    val generation = ++motionRevision
    animate().cancel()
    // Fades out only when visible, attached and animating; otherwise the banner hides immediately.
    if (visibility == VISIBLE && isAttachedToWindow &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())
    ) {
      dismissing = true
      animate().alpha(0f).translationY(-dp(8).toFloat()).setDuration(160).withEndAction {
        // A later show or dismiss supersedes this animation.
        if (generation == motionRevision) {
          visibility = GONE
          alpha = 1f
          translationY = 0f
          dismissing = false
        }
      }.start()
    } else {
      visibility = GONE
      alpha = 1f
      translationY = 0f
      dismissing = false
    }
  }

  /**
   * Sees touches before the children do. A swipe up of more than 32dp dismisses the banner and
   * consumes the up event, so no child click fires.
   */
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touchY = event.rawY
        touching = true
        pauseExpiry()
      }
      MotionEvent.ACTION_UP -> {
        touching = false
        if (touchY - event.rawY > dp(32)) {
          dismiss()
          return true
        }
        scheduleExpiry()
      }
      MotionEvent.ACTION_CANCEL -> {
        touching = false
        scheduleExpiry()
      }
    }
    return super.dispatchTouchEvent(event)
  }

  override fun onDetachedFromWindow() {
    // Resets everything and bumps the revision so a pending fade-out end action does nothing.
    motionRevision += 1
    animate().cancel()
    pauseExpiry()
    touching = false
    visibility = GONE
    alpha = 1f
    translationY = 0f
    dismissing = false
    open = null
    conversationId = ""
    count = 0
    super.onDetachedFromWindow()
  }
}
