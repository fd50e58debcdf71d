/*
 * Builds a settings screen as a vertical stack of grouped rows, each made by makeSettingsRow from
 * a title, optional icon kind, value text, trailing view and click handler. render clears the view
 * and rebuilds all five groups from strings, languageLabel, notificationEnabled and callbacks. It
 * runs once at construction and again when one of those three properties is set while attached.
 * Row factories, dp conversion, shape drawables and text styling sit alongside as top-level
 * helpers.
 */
package com.pelronix.demo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.uikit.PelroNixFlutterSwitch
import com.pelronix.uikit.PelroNixSettingsStrings
import com.pelronix.uikit.PelroNixTheme

class PelroNixSettingsView @JvmOverloads constructor(
    context: Context,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Each of these three setters stores the value but rebuilds only while attached; a value set
     * before attachment appears the next time render() runs.
     */
    private var _languageLabel = strings.simplifiedChinese
    var languageLabel: String
        get() = _languageLabel
        set(value) { _languageLabel = value; if (isAttachedToWindow) render() }

    private var _notificationEnabled = true
    var notificationEnabled: Boolean
        get() = _notificationEnabled
        set(value) { _notificationEnabled = value; if (isAttachedToWindow) render() }

    private var _callbacks = PelroNixSettingsCallbacks()
    var callbacks: PelroNixSettingsCallbacks
        get() = _callbacks
        set(value) { _callbacks = value; if (isAttachedToWindow) render() }

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        render()
    }

    /**
     * Rows read each click handler at render time, so replacing, say, callbacks.onOpenAbout later
     * has no effect until render() runs again. The notification switch instead looks up
     * onNotificationChanged when it fires, so it does see later changes. removeAllViews comes
     * first so repeated calls do not stack duplicate groups.
     */
    fun render() {
        removeAllViews()
        group(true) { row(strings.accountSecurity, "account_security", onClick = callbacks.onOpenAccountSecurity) }
        group {
            row(strings.fontSize, "font_size", onClick = callbacks.onOpenFontSize)
            row(strings.language, "language", languageLabel, onClick = callbacks.onOpenLanguage)
            // The closing row of this and later groups passes divider = false, leaving no line
            // under it; the lone row in the first group keeps its divider.
            row(strings.darkMode, "dark_mode", divider = false, onClick = callbacks.onOpenDarkMode)
        }
        group {
            // With no onClick this row is neither clickable nor given a chevron; the switch starts
            // from notificationEnabled.
            row(
                strings.notification,
                "notification",
                trailing = PelroNixFlutterSwitch(
                    context,
                    theme,
                    notificationEnabled,
                    onChanged = { callbacks.onNotificationChanged?.invoke(it) },
                ),
            )
            row(strings.privacy, "privacy", divider = false, onClick = callbacks.onOpenPrivacy)
        }
        group {
            row(strings.feedback, "feedback", onClick = callbacks.onOpenFeedback)
            row(strings.about, "about", divider = false, onClick = callbacks.onOpenAbout)
        }
        group {
            // Centered rows show only the title, so the null icon is never needed; logout text
            // uses theme.danger.
            row(strings.switchAccount, null, centered = true, onClick = callbacks.onSwitchAccount)
            row(strings.logout, null, divider = false, centered = true, destructive = true, onClick = callbacks.onLogout)
        }
    }

    /**
     * block runs with the new inner layout as receiver, so row calls inside it add to that group,
     * not to this view. Groups after the first get a 12dp top gap.
     */
    private fun group(first: Boolean = false, block: LinearLayout.() -> Unit) {
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(theme.surface)
            block()
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = if (first) 0 else dp(12)
        })
    }

    private fun LinearLayout.row(
        title: String,
        icon: String?,
        value: String? = null,
        trailing: View? = null,
        divider: Boolean = true,
        centered: Boolean = false,
        destructive: Boolean = false,
        onClick: (() -> Unit)? = null,
    ) {
        addView(
            context.makeSettingsRow(theme, title, icon, value, trailing, divider, centered, destructive, onClick),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
    }
}

/**
 * Builds one row: a vertical root holding a horizontal content line and, if divider is set, a 1dp
 * line inset 16dp to match the left padding. The root is clickable and focusable only with an
 * onClick. Its description joins title and a non-empty value with a full-width comma, e.g.
 * "Language" and "English" give "Language，English".
 */
internal fun Context.makeSettingsRow(
  theme: PelroNixTheme,
  title: String,
  iconName: String?,
  value: String? = null,
  trailing: View? = null,
  divider: Boolean = true,
  centered: Boolean = false,
  destructive: Boolean = false,
  onClick: (() -> Unit)? = null,
): LinearLayout {
  val root = LinearLayout(this)
  root.orientation = LinearLayout.VERTICAL
  root.setBackgroundColor(theme.surface)
  root.isClickable = onClick != null
  root.isFocusable = onClick != null
  if (onClick != null) root.setOnClickListener { onClick() }
  root.minimumHeight = dp(44)
  val description = title + if (!value.isNullOrEmpty()) "，$value" else ""
  root.contentDescription = description

  val row = LinearLayout(this)
  row.orientation = LinearLayout.HORIZONTAL
  row.gravity = Gravity.CENTER_VERTICAL
  row.setPadding(dp(16), dp(14), dp(16), dp(14))

  // The centered branch adds the title alone; any value, trailing view or chevron is ignored.
  if (centered) {
    row.gravity = Gravity.CENTER
    val titleView = TextView(this).apply {
      text = title
      label(16f, if (destructive) theme.danger else theme.text)
      gravity = Gravity.CENTER
    }
    row.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
  } else {
    if (iconName != null) {
      val icon = ImageView(this).apply {
        setImageDrawable(PelroNixSettingsIcon(iconName, theme.primary, dp(21).toFloat()))
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentDescription = title
      }
      row.addView(icon, LinearLayout.LayoutParams(dp(22), dp(22)))
    }
    // The 12dp gap exists only beside an icon, so icon-less titles start right at the 16dp
    // padding.
    if (iconName != null) row.addView(View(this), LinearLayout.LayoutParams(dp(12), 1))

    val titleView = TextView(this).apply {
      text = title
      label(16f, if (destructive) theme.danger else theme.text)
    }
    // Zero width with weight 1 lets the title take the remaining space, pushing value, trailing
    // view or chevron to the right edge.
    row.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

    if (!value.isNullOrEmpty()) {
      val valueView = TextView(this).apply {
        text = value
        label(15f, theme.secondary)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
      }
      // Fixed 190dp width; longer values end in an ellipsis on one line.
      row.addView(valueView, LinearLayout.LayoutParams(dp(190), ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    // This checks only for null, so an empty value shows no text but still adds the 4dp gap.
    if (value != null && trailing != null) row.addView(View(this), LinearLayout.LayoutParams(dp(4), 1))
    if (trailing != null) {
      // A PelroNixFlutterSwitch gets 50dp of width and other trailing views 24dp. The 44dp height
      // matches the row's minimum height.
      val size = if (trailing is PelroNixFlutterSwitch) dp(50) else dp(24)
      row.addView(trailing, LinearLayout.LayoutParams(size, dp(44)))
    } else if (onClick != null) {
      val chevron = ImageView(this).apply {
        setImageDrawable(PelroNixSettingsIcon("chevron", theme.tertiary, dp(8).toFloat()))
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentDescription = "打开" + title
      }
      row.addView(chevron, LinearLayout.LayoutParams(dp(24), dp(22)))
    }
  }

  root.addView(row, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
  if (divider) {
    root.addView(
      View(this).apply { setBackgroundColor(theme.divider) },
      LinearLayout.LayoutParams(-1, dp(1)).apply { leftMargin = dp(16) },
    )
  }
  return root
}

/**
 * Builds a non-clickable row with a check-mark badge in theme.primary before the title, using the
 * same padding and optional inset divider as makeSettingsRow.
 */
private fun Context.makeSettingsCheckRow(theme: PelroNixTheme, title: String, divider: Boolean): View =
  LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(theme.surface)
    val row = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(16), dp(14), dp(16), dp(14))
    }
    row.addView(
      TextView(context).apply {
        text = "\u2713"
        label(14f, Color.WHITE)
        gravity = Gravity.CENTER
        background = shape(theme.primary, 12f)
      },
      LinearLayout.LayoutParams(dp(20), dp(20)),
    )
    row.addView(View(context), LinearLayout.LayoutParams(dp(12), 1))
    row.addView(
      TextView(context).apply { text = title; label(15f, theme.text) },
      LinearLayout.LayoutParams(0, -2, 1f),
    )
    addView(row, LinearLayout.LayoutParams(-1, -2))
    if (divider) {
      addView(
        View(context).apply { setBackgroundColor(theme.divider) },
        LinearLayout.LayoutParams(-1, dp(1)).apply { leftMargin = dp(16) },
      )
    }
  }

/**
 * Converts dp to pixels, truncating: 12dp at density 2.625 is 31.5 and becomes 31.
 */
private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
private fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Stroke width is one dp truncated but at least 1px, so density 0.75 gives 0, raised to 1.
 */
private fun View.shape(color: Int, radiusDp: Float = 8f, strokeColor: Int? = null): GradientDrawable =
  GradientDrawable().apply {
    setColor(color)
    cornerRadius = radiusDp * resources.displayMetrics.density
    if (strokeColor != null) setStroke((resources.displayMetrics.density).toInt().coerceAtLeast(1), strokeColor)
  }

private fun View.bubbleShape(
  color: Int,
  own: Boolean,
  theme: PelroNixTheme,
  strokeColor: Int? = null,
  radiusDp: Float? = null,
  strokeWidthDp: Float = 1f,
): GradientDrawable =
  GradientDrawable().apply {
    setColor(color)
    // radiusDp, when given, replaces theme.bubbleRadius. cornerRadii takes x,y pairs for top-left,
    // top-right, bottom-right, bottom-left, so an own bubble gets the 3dp radius at top-right and
    // any other at top-left.
    val big = (radiusDp ?: theme.bubbleRadius) * resources.displayMetrics.density
    val tail = 3f * resources.displayMetrics.density
    // The top corner on the sender's side gets the small tail radius.
    cornerRadii = if (own) {
      floatArrayOf(big, big, tail, tail, big, big, big, big)
    } else {
      floatArrayOf(tail, tail, big, big, big, big, big, big)
    }
    // No stroke without a colour or with a width of zero or less; otherwise 1dp at density 1.5
    // gives 1.5, truncated to 1px.
    if (strokeColor != null && strokeWidthDp > 0f) {
      setStroke((strokeWidthDp * resources.displayMetrics.density).toInt().coerceAtLeast(1), strokeColor)
    }
  }

/**
 * A float textSize is taken as sp; turning off font padding removes the extra space above and
 * below the glyphs.
 */
internal fun TextView.label(sizeSp: Float, color: Int) {
  textSize = sizeSp
  setTextColor(color)
  includeFontPadding = false
}

/**
 * Returns a watcher that forwards only onTextChanged, turning null text into an empty string; it
 * is not attached to the receiver, so callers must add it with addTextChangedListener.
 */
private fun <T : TextView> T.simpleWatcher(onChange: (String) -> Unit): TextWatcher = object : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChange(s?.toString().orEmpty())
  override fun afterTextChanged(s: Editable?) {}
}
