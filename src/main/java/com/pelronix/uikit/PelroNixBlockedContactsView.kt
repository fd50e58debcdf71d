/*
 * Lists blocked users in a scrolling column; each row has an avatar, a name, an account line and a
 * button that asks for confirmation before calling remove. A single busy flag disables every row
 * while one removal runs. The removal result is posted to the main thread, where it clears busy,
 * shows any error in the note and drops the user from values on success. render then rebuilds all
 * rows. The accountActive check gates opening, enabling and result handling, and accountEnded
 * empties the list.
 */
package com.pelronix.uikit

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser

internal class PelroNixBlockedContactsView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    users: List<PelroNixUser>,
    private val theme: PelroNixTheme,
    private val open: (PelroNixUser) -> Unit,
    private val remove: (PelroNixUser, (String?) -> Unit) -> Unit
) : PelroNixBoundView(context, sdk, currentUserId) {
    /**
     * Mutable copy of users; a successful removal deletes entries by userId.
     */
    private val values = users.toMutableList()
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val note = TextView(context)
    /**
     * Removal results are posted here, so the views are rebuilt on the main looper whatever thread
     * calls back.
     */
    private val main = Handler(Looper.getMainLooper())
    private var busy = false

    init {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(theme.chatBackground)
        note.label(13f, theme.danger)
        addView(note)
        addView(
            ScrollView(context).apply { addView(body) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )
    }

    /**
     * Redraws from the current values without fetching anything.
     */
    override fun reload() = render()

    private fun render() {
        // Every row is rebuilt, so a change to busy or values shows only after another render.
        body.removeAllViews()
        for (user in values) {
            body.addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(16), dp(10), dp(16), dp(10))
                    setBackgroundColor(theme.surface)
                    setOnClickListener { if (accountActive && !busy) open(user) }
                    addView(
                        PelroNixAvatarView(context, theme, initialSize = 15f).apply {
                            bind(avatars, user.avatar, directoryName(user))
                        },
                        LinearLayout.LayoutParams(dp(40), dp(40))
                    )
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(dp(12), 0, dp(12), 0)
                            addView(TextView(context).apply {
                                // The displayed name is cut to its first 8 characters.
                                text = directoryName(user).take(8)
                                label(16f, theme.text)
                                isSingleLine = true
                            })
                            addView(TextView(context).apply {
                                // A blank account is replaced by a placeholder label.
                                text = "账号：" + directoryAccount(user).ifBlank { "暂无" }
                                label(13f, theme.secondary)
                                isSingleLine = true
                            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
                        },
                        LinearLayout.LayoutParams(0, -2, 1f)
                    )
                    addView(Button(context).apply {
                        text = "移出"
                        isAllCaps = false
                        label(13f, theme.primary)
                        setPadding(0, 0, 0, 0)
                        minWidth = 0
                        minimumWidth = 0
                        minHeight = 0
                        minimumHeight = 0
                        background = shape(0, 8f, theme.primary)
                        elevation = 0f
                        stateListAnimator = null
                        // Enablement is fixed when the row is built, which is why render runs
                        // right after busy is set.
                        isEnabled = accountActive && !busy
                        setOnClickListener {
                            AlertDialog.Builder(context)
                                .setMessage("确认将该好友移出黑名单？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("确定") { _, _ ->
                                    if (!accountActive || busy) return@setPositiveButton
                                    busy = true
                                    render()
                                    remove(user) { error ->
                                        main.post {
                                            // busy clears even when the account has ended.
                                            busy = false
                                            if (!accountActive) return@post
                                            // A null error also clears any earlier message.
                                            note.text = error
                                            if (error == null) {
                                                // Removes every entry with that userId, including
                                                // duplicates.
                                                values.removeAll { it.userId == user.userId }
                                            }
                                            render()
                                        }
                                    }
                                }
                                .show()
                        }
                    }, LinearLayout.LayoutParams(dp(72), dp(32)))
                }
            )
            // A 1 px divider follows each row.
            body.addView(
                View(context).apply { setBackgroundColor(theme.divider) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
            )
        }
    }

    override fun accountEnded() {
        // Clears busy and the list, leaving an empty body; a removal result that arrives
        // afterwards, with accountActive false, only clears busy.
        busy = false
        values.clear()
        render()
    }

    override fun onImEvent(event: PelroNixEvent) = Unit
}
