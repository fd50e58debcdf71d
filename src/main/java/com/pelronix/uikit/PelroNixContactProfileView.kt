/*
 * Profile page for one contact, with a plugin slot, then a header with avatar, name and account,
 * then a remark row and send and voice-call buttons, plus a navigationAction button for settings.
 * Each optional action is shown only while its callback is set and the page is not read-only. Taps
 * also need accountActive, and the remark and call taps also need their theme feature flags.
 * reload enables the buttons while the account is active, and accountEnded disables them and
 * clears the avatar. showReadOnly hides every action and keeps the setters from showing them
 * again.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

internal class PelroNixContactProfileView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val user: PelroNixUser,
    private val theme: PelroNixTheme,
    private val onSend: () -> Unit
) : PelroNixBoundView(context, sdk, currentUserId) {
    private val avatar = PelroNixAvatarView(context, theme)
    private val remark = TextView(context)
    private val send = Button(context)
    private val call = Button(context)
    /**
     * A getter, so each use reads navigationAction, which is initialised before the init block
     * runs.
     */
    private val settings get() = navigationAction
    /**
     * Once showReadOnly sets this, setting any callback later still leaves its control hidden.
     */
    private var readOnly = false
    var onEditRemark: (() -> Unit)? = null
        set(value) {
            field = value
            // A null callback hides the row, and so does read-only mode.
            remark.visibility = if (value != null && !readOnly) View.VISIBLE else View.GONE
        }
    var onOpenSettings: (() -> Unit)? = null
        set(value) {
            field = value
            settings.visibility = if (value != null && !readOnly) View.VISIBLE else View.GONE
        }
    var onVoiceCall: (() -> Unit)? = null
        set(value) {
            field = value
            call.visibility = if (value != null && !readOnly) View.VISIBLE else View.GONE
        }
    val navigationAction = Button(context)
    /**
     * The setter runs only on assignment, and init sets the button's first text itself through
     * theme.string.
     */
    var primaryActionTitle: String = "发消息"
        set(value) {
            field = value
            send.text = value
            send.contentDescription = value
        }

    init {
        // The plugin view is added first, so it sits above the header, and its lambda builds a
        // fresh JSONObject from the user's JSON on each call.
        addView(PelroNixPagePluginView(context, theme, "contact.detail") {
            JSONObject(user.json)
        }, LinearLayout.LayoutParams(-1, -2))
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(24), dp(16), dp(24))
            setBackgroundColor(theme.surface)
            addView(avatar, LinearLayout.LayoutParams(dp(64), dp(64)).apply { marginEnd = dp(16) })
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                addView(TextView(context).apply { text = directoryName(user); label(17f, theme.text) })
                addView(TextView(context).apply {
                    // A blank account shows the theme's placeholder text after the label.
                    text = theme.string("账号：") + directoryAccount(user).ifBlank { theme.string("暂无") }
                    label(13f, theme.secondary)
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        addView(header)
        remark.text = theme.string("设置备注描述")
        remark.visibility = View.GONE
        // A visible row still ignores taps unless the account is active and the editFriendRemark
        // feature is enabled.
        remark.setOnClickListener { if (accountActive && theme.featureEnabled("editFriendRemark")) onEditRemark?.invoke() }
        remark.label(15f, theme.text)
        remark.setPadding(dp(16), dp(16), dp(16), dp(16))
        remark.setBackgroundColor(theme.surface)
        addView(remark, LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(8) })

        settings.defaultIcon("more", "资料设置", theme)
        settings.setOnClickListener { if (accountActive) onOpenSettings?.invoke() }
        settings.visibility = View.GONE
        // It starts disabled, and reload enables it only when onOpenSettings is set.
        settings.isEnabled = false

        send.text = theme.string("发消息")
        send.contentDescription = theme.string("发消息")
        send.isAllCaps = false
        send.elevation = 0f
        send.stateListAnimator = null
        send.label(16f, Color.WHITE)
        send.background = send.shape(theme.primary, 8f)
        send.setOnClickListener { if (accountActive) onSend() }
        addView(send, LinearLayout.LayoutParams(-1, dp(46)).apply { setMargins(dp(16), dp(24), dp(16), 0) })

        // send starts disabled until reload sees an active account.
        send.isEnabled = false
        call.text = theme.string("语音通话")
        call.label(16f, theme.primary)
        call.background = call.shape(Color.TRANSPARENT, 8f, theme.primary)
        call.visibility = View.GONE
        call.setOnClickListener {
            if (accountActive && theme.featureEnabled("voiceCall")) onVoiceCall?.invoke()
        }
        addView(call, LinearLayout.LayoutParams(-1, dp(46)).apply { setMargins(dp(16), dp(12), dp(16), 0) })
    }

    override fun reload() {
        avatar.bind(avatars, user.avatar, directoryName(user))
        send.isEnabled = accountActive
        // Settings and call need both an active account and a callback, while send needs only the
        // account.
        settings.isEnabled = accountActive && onOpenSettings != null
        call.isEnabled = accountActive && onVoiceCall != null
    }

    override fun accountEnded() {
        // Only enabled states and the avatar change here, and visibility is left as it was.
        avatar.clear()
        send.isEnabled = false
        settings.isEnabled = false
        call.isEnabled = false
    }

    override fun onImEvent(event: PelroNixEvent) = Unit

    /**
     * This hides every action but leaves enabled states alone, and nothing here turns read-only
     * mode off.
     */
    fun showReadOnly() {
        readOnly = true
        remark.visibility = View.GONE
        send.visibility = View.GONE
        settings.visibility = View.GONE
        call.visibility = View.GONE
    }
}
