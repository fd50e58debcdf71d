/*
 * Styles buttons and checkboxes with theme-colored drawables, and builds full-page dialogs that
 * draw edge to edge. pelroNixFullPageDialog makes an untitled dialog.
 * installPelroNixFullPageContent wraps the content in a FrameLayout with a status-bar spacer and
 * an insets listener that turns system-bar and keyboard insets into spacer height and content
 * margins. showPelroNixFullPageDialog shows the dialog, stretches its window and then requests
 * insets so that listener runs. The default page puts a header row (back button, title, optional
 * action slot) above the content and is shown either through a plain Dialog or through
 * presentPelroNixRawPage.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Clearing the text and all minimum sizes leaves padding and layout params in charge of the size.
 * The icon is the foreground, so it is drawn over the transparent rounded background.
 */
fun Button.defaultIcon(
    kind: String, description: String, theme: PelroNixTheme, iconSize: Int = 24, iconColor: Int = theme.text
) {
    text = ""
    contentDescription = description
    isAllCaps = false
    minimumWidth = 0
    minimumHeight = 0
    minWidth = 0
    minHeight = 0
    setPadding(dp(12), dp(12), dp(12), dp(12))
    background = shape(Color.TRANSPARENT, 8f)
    foreground = PelroNixChromeIcon(kind, iconColor, dp(iconSize).toFloat())
}

/**
 * Unlike defaultIcon, this keeps the default padding and uses square corners; the resource image
 * is drawn centered at a fixed size whatever the button's size.
 */
fun Button.defaultAsset(resource: Int, description: String) {
    val button = this
    text = ""
    contentDescription = description
    minimumWidth = 0
    minimumHeight = 0
    minWidth = 0
    minHeight = 0
    background = shape(Color.TRANSPARENT, 0f)
    foreground = object : Drawable() {
        // Resolved once, when the foreground is assigned; checkNotNull throws
        // IllegalStateException there if getDrawable returns null.
        private val image = checkNotNull(button.context.getDrawable(resource))
        override fun draw(canvas: Canvas) {
            val side = dp(26)
            val centerX = bounds.centerX()
            val centerY = bounds.centerY()
            // Bounds are recomputed on every draw so the image stays centered after a resize; for
            // bounds 0..100 the center is 50, so the image spans 50 - side/2 to 50 + side/2, and
            // integer division drops a pixel when side is odd.
            image.setBounds(centerX - side / 2, centerY - side / 2, centerX + side / 2, centerY + side / 2)
            image.draw(canvas)
        }
        // Alpha and color filter go to the wrapped image, since this wrapper draws nothing of its
        // own.
        override fun setAlpha(alpha: Int) { image.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { image.colorFilter = filter }
        @Deprecated("Deprecated in Android")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}

/**
 * The platform check mark is removed and the state icons become the ripple's content, so the
 * background draws both the selection circle and the touch ripple.
 */
fun CheckBox.defaultMessageSelection(theme: PelroNixTheme) {
    buttonDrawable = null
    minimumWidth = 0
    minimumHeight = 0
    minWidth = 0
    minHeight = 0
    setPadding(0, 0, 0, 0)
    val size = dp(20).toFloat()
    val inset = dp(10).toFloat()
    val checked = PelroNixSelectionIcon(true, theme.primary, theme.surface, theme.tertiary, size, inset)
    val unchecked = PelroNixSelectionIcon(false, theme.primary, theme.surface, theme.tertiary, size, inset)
    val icon = StateListDrawable()
    icon.addState(intArrayOf(android.R.attr.state_checked), checked)
    // StateListDrawable uses the first entry that matches, and an empty state set matches every
    // state, so this fallback must come after the checked entry.
    icon.addState(intArrayOf(), unchecked)
    background = RippleDrawable(
        android.content.res.ColorStateList.valueOf(theme.primaryLight), icon, null
    )
}

/**
 * Masking keeps only the night bits; the result is true only for UI_MODE_NIGHT_YES, and false for
 * both NO and UNDEFINED.
 */
fun View.defaultDark(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES

fun pelroNixFullPageDialog(context: Context): Dialog =
    Dialog(context, android.R.style.Theme_Material_Light_NoActionBar).apply {
        // requestWindowFeature must come before setContentView, which
        // installPelroNixFullPageContent calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

/** Installs [content] edge to edge in [dialog], with a spacer in [statusBarSurface]
 * behind the status bar; the bar icon colors follow the luminance of the surfaces. */
fun installPelroNixFullPageContent(
    dialog: Dialog,
    content: View,
    theme: PelroNixTheme,
    statusBarSurface: Int = theme.surface
): FrameLayout {
    val layout = FrameLayout(content.context).apply {
        setBackgroundColor(theme.background)
    }
    val statusBarSpacer = View(content.context).apply {
        setBackgroundColor(statusBarSurface)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    layout.addView(content, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ))
    // Added after the content so it draws on top of it; its height stays 0 until the insets
    // listener sets it.
    layout.addView(statusBarSpacer, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP
    ))
    dialog.setContentView(layout)

    val window = dialog.window
    if (window != null) {
        // With decor fitting turned off, the window gives no padding for the bars or keyboard, so
        // the listener below is what keeps content clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A luminance above 0.5 asks for dark bar icons; white (1.0) gets dark icons, black (0.0)
        // gets light ones.
        controller.isAppearanceLightStatusBars = Color.luminance(statusBarSurface) > 0.5f
        controller.isAppearanceLightNavigationBars = Color.luminance(theme.background) > 0.5f
    }

    // Layout params are reassigned only when a value changes, which avoids needless relayouts. The
    // insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(layout) { _, insets ->
        val systemBars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
        val spacerParams = statusBarSpacer.layoutParams
        if (spacerParams.height != systemBars.top) {
            spacerParams.height = systemBars.top
            statusBarSpacer.layoutParams = spacerParams
        }
        // The keyboard and the navigation bar overlap, so the larger of the two is used rather
        // than their sum: a 48 bar and a 300 keyboard give a bottom margin of 300.
        val bottomInset = maxOf(systemBars.bottom, keyboard.bottom)
        // The cast holds because the content was added to this FrameLayout with
        // FrameLayout.LayoutParams.
        val contentParams = content.layoutParams as FrameLayout.LayoutParams
        if (contentParams.leftMargin != systemBars.left ||
            contentParams.topMargin != systemBars.top ||
            contentParams.rightMargin != systemBars.right ||
            contentParams.bottomMargin != bottomInset) {
            contentParams.setMargins(systemBars.left, systemBars.top, systemBars.right, bottomInset)
            content.layoutParams = contentParams
        }
        insets
    }
    return layout
}

/** Shows [content] inside the full-page Dialog and fills the status bar. */
fun showPelroNixFullPageDialog(
    dialog: Dialog,
    content: View,
    theme: PelroNixTheme,
    statusBarSurface: Int = theme.surface
): Dialog {
    val layout = installPelroNixFullPageContent(dialog, content, theme, statusBarSurface)
    dialog.show()
    // The full-screen size is set after show(). requestApplyInsets then asks for a new insets pass
    // so the listener sizes the spacer and the margins.
    dialog.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    ViewCompat.requestApplyInsets(layout)
    return dialog
}

private fun pelroNixDefaultPageContent(
    context: Context,
    title: String,
    content: View,
    theme: PelroNixTheme,
    action: View?,
    dismiss: () -> Unit
): View =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(theme.background)

        // Header row: the back button calls dismiss, the title takes the remaining width, and the
        // right slot keeps its width even without an action.
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(theme.surface)

            addView(Button(context).apply {
                defaultIcon("back", "\u8fd4\u56de", theme)
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(dp(48), dp(50)))
            addView(TextView(context).apply {
                text = title
                label(17f, theme.text)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(0, dp(50), 1f))
            addView(
                action ?: View(context),
                LinearLayout.LayoutParams(dp(64), dp(50))
            )
        })
        // Zero height with weight 1 lets the content fill whatever height the header leaves.
        addView(content, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
    }

fun showPelroNixDefaultPage(
    context: Context,
    title: String,
    content: View,
    theme: PelroNixTheme,
    action: View? = null
): Dialog {
    val dialog = pelroNixFullPageDialog(context)
    // dialog::dismiss is bound before the content exists, so the back button closes this same
    // dialog.
    return showPelroNixFullPageDialog(
        dialog, pelroNixDefaultPageContent(context, title, content, theme, action, dialog::dismiss), theme
    )
}

fun presentPelroNixDefaultPage(
    context: Context,
    title: String,
    content: View,
    theme: PelroNixTheme,
    action: View? = null,
    presenter: PelroNixPagePresenter? = null
): PelroNixPagePresentation {
    // Assigned only after presentPelroNixRawPage returns. The back callback reads it on click, so
    // it must not run during that call.
    lateinit var presentation: PelroNixPagePresentation
    presentation = presentPelroNixRawPage(
        context,
        pelroNixDefaultPageContent(context, title, content, theme, action) {
            presentation.dismiss()
        },
        theme,
        presenter
    )
    return presentation
}
