package com.pelronix.demo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.pelronix.uikit.PelroNixSettingsStrings
import com.pelronix.uikit.PelroNixTheme

/**
 * JvmOverloads drops trailing parameters only, so there is no (Context, AttributeSet) constructor.
 */
class PelroNixSettingsView @JvmOverloads constructor(
    context: Context,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private var _languageLabel = strings.simplifiedChinese
    /**
     * Setters re-render only while attached, and a detached change shows after the next render()
     * call.
     */
    var languageLabel: String
        get() = _languageLabel
        set(value) { _languageLabel = value; if (isAttachedToWindow) render() }

    private var _notificationEnabled = true
    var notificationEnabled: Boolean
        get() = _notificationEnabled
        set(value) { _notificationEnabled = value; if (isAttachedToWindow) render() }

    /**
     * Rows take the handler references present at render time.
     */
    private var _callbacks = PelroNixSettingsCallbacks()
    var callbacks: PelroNixSettingsCallbacks
        get() = _callbacks
        set(value) { _callbacks = value; if (isAttachedToWindow) render() }

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // The first build uses default values, before any property is set.
        render()
    }

    fun render() {
        // Every row is rebuilt from scratch on each call.
        removeAllViews()
        group(true) { row(strings.accountSecurity, "account_security", onClick = callbacks.onOpenAccountSecurity) }
        group {
            row(strings.fontSize, "font_size", onClick = callbacks.onOpenFontSize)
            row(strings.language, "language", languageLabel, onClick = callbacks.onOpenLanguage)
            row(strings.darkMode, "dark_mode", divider = false, onClick = callbacks.onOpenDarkMode)
        }
        group {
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
            // Action rows have no icon and centred text.
            row(strings.switchAccount, null, centered = true, onClick = callbacks.onSwitchAccount)
            row(strings.logout, null, divider = false, centered = true, destructive = true, onClick = callbacks.onLogout)
        }
    }

    private fun group(first: Boolean = false, block: LinearLayout.() -> Unit) {
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(theme.surface)
            block()
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // Groups after the first get a 12dp gap showing the chat background.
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
            makeSettingsRow(context, theme, title, icon, value, trailing, divider, centered, destructive, onClick),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
    }
}
