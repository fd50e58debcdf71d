/*
 * Builds settings screen rows in code from LinearLayouts, TextViews and ImageViews, colored from a
 * PelroNixTheme. The small helpers at the top convert dp to pixels, make rounded GradientDrawable
 * backgrounds and set label text style, and the row builders call them while adding children from
 * left to right. Each row is a vertical container that holds a padded horizontal row and, when
 * divider is set, a 1dp line inset 16dp from the left, so stacked rows form a grouped list. Row
 * icons come from PelroNixSettingsIcon, which draws a shape chosen by name.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Converts dp to pixels by multiplying by screen density and truncating, so 21dp at density 2.75
 * gives 57.75, returned as 57.
 */
internal fun Context.formsDp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Same conversion as the Context version, for callers that hold a view instead.
 */
internal fun View.formsDp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Returns a filled drawable with its corner radius given in dp; the optional stroke is one dp
 * wide, truncated and held to at least 1px, so at density 0.75 the border is still 1px.
 */
internal fun View.formsShape(
    color: Int,
    radius: Float = 8f,
    stroke: Int? = null,
): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius * this@formsShape.resources.displayMetrics.density
    if (stroke != null) {
        setStroke((this@formsShape.resources.displayMetrics.density).toInt().coerceAtLeast(1), stroke)
    }
}

private fun View.formsBubbleShape(
    color: Int,
    own: Boolean,
    theme: PelroNixTheme,
    stroke: Int? = null,
    radiusOverride: Float? = null,
    strokeWidthDp: Float = 1f,
): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    val radius = (radiusOverride ?: theme.bubbleRadius) * this@formsBubbleShape.resources.displayMetrics.density
    val tail = 3f * this@formsBubbleShape.resources.displayMetrics.density
    // The top corner on the sender's side stays sharp to form the bubble tail.
    cornerRadii = if (own) {
        // cornerRadii takes x,y pairs in the order top-left, top-right, bottom-right, bottom-left,
        // so own puts the 3dp tail at top right and otherwise at top left.
        floatArrayOf(radius, radius, tail, tail, radius, radius, radius, radius)
    } else {
        floatArrayOf(tail, tail, radius, radius, radius, radius, radius, radius)
    }
    // A strokeWidthDp of zero or less turns the border off even when a stroke color is given;
    // otherwise the width is scaled, truncated and held to at least 1px.
    if (stroke != null && strokeWidthDp > 0f) {
        setStroke((strokeWidthDp * this@formsBubbleShape.resources.displayMetrics.density).toInt().coerceAtLeast(1), stroke)
    }
}

/**
 * The size is in sp, and turning off font padding keeps the label height close to its glyphs, so
 * rows stay at their padded height.
 */
internal fun TextView.formsLabel(size: Float, color: Int) {
    textSize = size
    setTextColor(color)
    includeFontPadding = false
}

/**
 * Returns a watcher that passes the whole current text to onChange on every change, with an empty
 * string when the text is null; it acts only once the caller adds it to a TextView.
 */
internal fun <T: TextView> T.simpleWatcher(onChange: (String) -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChange(s?.toString() ?: "")

    override fun afterTextChanged(s: Editable?) = Unit
}

/**
 * In centered mode only the title is shown, and icon, value, trailing and the chevron are ignored;
 * otherwise children are added as icon, gap, weighted title, value, gap, then the trailing view or
 * a chevron.
 */
fun makeSettingsRow(
    context: Context,
    theme: PelroNixTheme,
    title: String,
    icon: String?,
    value: String? = null,
    trailing: View? = null,
    divider: Boolean = true,
    centered: Boolean = false,
    destructive: Boolean = false,
    onClick: (() -> Unit)? = null,
): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(theme.surface)
    // Click and focus are on only when a handler is given, so rows without one ignore taps and are
    // not announced as actions.
    isClickable = onClick != null
    isFocusable = onClick != null
    if (onClick != null) {
        setOnClickListener { onClick.invoke() }
    }
    minimumHeight = context.formsDp(44)
    // Screen readers hear the title alone, or the title and value joined with a separator when a
    // value is present.
    contentDescription = if (value.isNullOrEmpty()) title else "$title，$value"

    val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.formsDp(16), context.formsDp(14), context.formsDp(16), context.formsDp(14))
    }

    if (centered) {
        row.gravity = Gravity.CENTER
        val label = TextView(context).apply {
            text = title
            formsLabel(16f, if (destructive) theme.danger else theme.text)
            gravity = Gravity.CENTER
        }
        row.addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    } else {
        if (icon != null) {
            val iconView = ImageView(context).apply {
                // The drawable is 21dp inside a 22dp view and centers itself in its bounds when
                // drawn.
                setImageDrawable(PelroNixSettingsIcon(icon, theme.primary, context.formsDp(21).toFloat()))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                contentDescription = title
            }
            row.addView(iconView, LinearLayout.LayoutParams(context.formsDp(22), context.formsDp(22)))
        }
        if (icon != null) {
            row.addView(View(context), LinearLayout.LayoutParams(context.formsDp(12), 1))
        }
        val label = TextView(context).apply {
            text = title
            formsLabel(16f, if (destructive) theme.danger else theme.text)
        }
        // Zero width with weight 1 lets the title take all the width left over after the
        // fixed-size children.
        row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (!value.isNullOrEmpty()) {
            val valueView = TextView(context).apply {
                text = value
                formsLabel(15f, theme.secondary)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
            }
            // The value gets a fixed 190dp width and ends with an ellipsis when its text is
            // longer.
            row.addView(valueView, LinearLayout.LayoutParams(context.formsDp(190), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The 4dp gap depends only on value being non-null, so an empty value still adds the gap
        // although no value view was added.
        if (value != null && trailing != null) {
            row.addView(View(context), LinearLayout.LayoutParams(context.formsDp(4), 1))
        }
        if (trailing != null) {
            // A PelroNixFlutterSwitch gets a 50dp slot and any other trailing view 24dp; both are
            // 44dp tall to match the row's minimum height.
            row.addView(
                trailing,
                LinearLayout.LayoutParams(
                    context.formsDp(if (trailing is PelroNixFlutterSwitch) 50 else 24),
                    context.formsDp(44),
                ),
            )
        } else if (onClick != null) {
            // The chevron is added only when there is no trailing view and the row has a click
            // handler.
            row.addView(ImageView(context).apply {
                setImageDrawable(PelroNixSettingsIcon("chevron", theme.tertiary, context.formsDp(8).toFloat()))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                contentDescription = "打开$title"
            }, LinearLayout.LayoutParams(context.formsDp(24), context.formsDp(22)))
        }
    }
    addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    if (divider) {
        val line = View(context).apply { setBackgroundColor(theme.divider) }
        // The divider is 1dp tall and starts 16dp in, lining up with the row's left padding.
        addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.formsDp(1)).apply {
            this.leftMargin = context.formsDp(16)
        })
    }
}

/**
 * Builds a static row with a white check mark on a primary-colored badge before the title; it sets
 * no click handling.
 */
internal fun makeSettingsCheckRow(
    context: Context,
    theme: PelroNixTheme,
    title: String,
    divider: Boolean,
): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(theme.surface)
    val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.formsDp(16), context.formsDp(14), context.formsDp(16), context.formsDp(14))
    }
    row.addView(TextView(context).apply {
        text = "✓"
        formsLabel(14f, Color.WHITE)
        gravity = Gravity.CENTER
        // A 12dp radius on a 20dp box is more than half its side, so the badge is drawn fully
        // rounded.
        background = formsShape(theme.primary, 12f)
    }, LinearLayout.LayoutParams(context.formsDp(20), context.formsDp(20)))
    row.addView(View(context), LinearLayout.LayoutParams(context.formsDp(12), 1))
    row.addView(TextView(context).apply {
        text = title
        formsLabel(15f, theme.text)
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    if (divider) {
        addView(View(context).apply { setBackgroundColor(theme.divider) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.formsDp(1)).apply {
            this.leftMargin = context.formsDp(16)
        })
    }
}
