/*
 * Shows a form for sending a friend request to one user: a header with the avatar, name and
 * account, a multi-line verification message capped at 30 characters with a live counter, and a
 * send button. Tapping send passes the trimmed message to submit and keeps the button disabled
 * until submit's callback answers. That answer is posted back to the view: null runs completed,
 * and any other string goes to failed, which shows a toast by default. The submitting flag is
 * shared by the click handler and reload, so rebinding never re-enables the button while a request
 * is pending.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser

internal class PelroNixAddFriendConfirmView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val user: PelroNixUser,
    initialMessage: String,
    private val theme: PelroNixTheme,
    private val submit: (String, (String?) -> Unit) -> Unit,
    private val completed: () -> Unit,
    private val failed: (String) -> Unit = { message -> Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
) : PelroNixBoundView(context, sdk, currentUserId) {
    // Set on tap and cleared only when a reply is handled, so a second tap cannot send a duplicate
    // request.
    private var submitting = false
    private val avatar = PelroNixAvatarView(context, theme)
    private val send = Button(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(24), dp(16), dp(24))
            setBackgroundColor(theme.surface)
            addView(avatar, LinearLayout.LayoutParams(dp(64), dp(64)))
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(TextView(context).apply { text = directoryName(user); label(17f, theme.text) })
                addView(TextView(context).apply {
                    // A blank account falls back to a fixed placeholder instead of an empty value.
                    text = "\u8d26\u53f7\uff1a${directoryAccount(user).ifBlank { "\u6682\u65e0" }}"
                    label(13f, theme.secondary)
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = this@PelroNixAddFriendConfirmView.dp(8) })
            })
        })
        addView(TextView(context).apply {
            text = "\u586b\u5199\u9a8c\u8bc1\u4fe1\u606f"
            label(13f, theme.secondary)
            setPadding(dp(16), dp(16), dp(16), dp(8))
        })
        val input = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(16), dp(12), dp(12), dp(8))
            background = shape(theme.input, 8f, theme.border)
            val editor = EditText(context).apply {
                hint = "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u4fe1\u606f"
                // The LengthFilter is installed after setText and does not trim text that is
                // already there, so take(30) is what caps a longer initial message.
                setText(initialMessage.take(30))
                isSingleLine = false
                minLines = 3
                gravity = Gravity.TOP
                label(15f, theme.text)
                setHintTextColor(theme.secondary)
                setPadding(0, 0, 0, 0)
                setBackgroundColor(Color.TRANSPARENT)
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
            }
            addView(editor, LinearLayout.LayoutParams(-1, -2))
            val counter = TextView(context).apply {
                // The watcher is attached after setText, so the first count is read directly, for
                // example "12/30" for a 12-character initial message.
                text = "${editor.text.length}/30"
                label(12f, theme.secondary)
                gravity = Gravity.END
            }
            addView(counter)
            editor.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // value holds the whole new text, so its length is the total count and not the
                // size of this edit.
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { counter.text = "${value?.length ?: 0}/30" }
                override fun afterTextChanged(value: Editable?) = Unit
            })
        }
        addView(input, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), 0, dp(16), 0) })
        send.apply {
            text = "\u53d1\u9001"
            isAllCaps = false
            label(16f, Color.WHITE)
            background = shape(theme.primary, 8f)
            elevation = 0f
            stateListAnimator = null
            setOnClickListener {
                // Taps are ignored while the account is inactive or a request is still pending.
                if (!accountActive || submitting) return@setOnClickListener
                submitting = true
                // Inside send.apply, isEnabled refers to the button, not to the outer view.
                isEnabled = false
                // This cast relies on the editor being the first child of input, added before the
                // counter.
                val editor = input.getChildAt(0) as EditText
                submit(editor.text.toString().trim()) { result ->
                    // The result may arrive off the main thread; a null result means success.
                    this@PelroNixAddFriendConfirmView.post {
                        // If the account ended or the view was detached before the reply arrived,
                        // the reply is dropped and neither completed nor failed runs.
                        if (!accountActive || !this@PelroNixAddFriendConfirmView.isAttachedToWindow) return@post
                        submitting = false
                        isEnabled = true
                        if (result == null) completed() else failed(result)
                    }
                }
            }
        }
        addView(send, LinearLayout.LayoutParams(-1, dp(46)).apply { setMargins(dp(16), dp(24), dp(16), 0) })
    }

    override fun reload() {
        avatar.bind(avatars, user.avatar, directoryName(user))
        // The button is enabled only when the account is active and no request is pending.
        send.isEnabled = accountActive && !submitting
    }

    override fun accountEnded() {
        send.isEnabled = false
        avatar.clear()
    }

    override fun onImEvent(event: PelroNixEvent) = Unit
}
