/*
 * Builds an account-security settings list from themed rows: a surface card with account, phone,
 * password and optional login-devices rows, then an optional separate deactivate row. render
 * rebuilds everything from the current callback properties, so the rows only reflect callbacks
 * assigned before the latest render call.
 */
package com.pelronix.uikit

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

public class PelroNixAccountSecurityView @JvmOverloads constructor(
    context: Context,
    val account: String,
    val maskedPhone: String,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Callbacks are read only in render, and init renders before callers can assign them, so call
     * render again after setting any.
     */
    public var onChangePhone: (() -> Unit)? = null
    public var onChangePassword: (() -> Unit)? = null
    public var onOpenLoginDevices: (() -> Unit)? = null
    public var onDeactivate: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        render()
    }

    public fun render() {
        // Clears old children so repeated render calls replace rows instead of duplicating them.
        removeAllViews()
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(theme.surface)
            // The account row gets no click handler and only shows the value.
            addView(makeSettingsRow(
                context,
                theme,
                strings.account,
                null,
                value = account,
                divider = true,
            ))
            addView(makeSettingsRow(
                context,
                theme,
                strings.phone,
                null,
                value = maskedPhone,
                divider = true,
                onClick = onChangePhone,
            ))
            // Draws a divider only when a login-devices row will follow.
            addView(makeSettingsRow(
                context,
                theme,
                strings.loginPassword,
                null,
                value = strings.modify,
                divider = onOpenLoginDevices != null,
                onClick = onChangePassword,
            ))
            // This row exists only while onOpenLoginDevices is non-null.
            onOpenLoginDevices?.let { openLoginDevices ->
                addView(makeSettingsRow(
                    context,
                    theme,
                    strings.loginDevices,
                    null,
                    onClick = openLoginDevices,
                ))
            }
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The deactivate row sits outside the card with a formsDp(12) top margin, and only when
        // onDeactivate is set.
        onDeactivate?.let { deactivate ->
            addView(
                makeSettingsRow(
                    context,
                    theme,
                    strings.deactivate,
                    null,
                    null,
                    null,
                    false,
                    true,
                    true,
                    deactivate,
                ),
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = formsDp(12)
                },
            )
        }
    }
}
