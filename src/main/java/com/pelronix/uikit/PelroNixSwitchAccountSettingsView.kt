/*
 * Shows a card of accounts to switch between, with a checkmark on the current one, followed by a
 * fixed row for adding an account. The accounts are held as a private copy, and each setAccounts
 * call rebuilds the whole card through render. A tap on an account row passes that account to
 * onSelect, and the last row goes to onAddAccount.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class PelroNixSwitchAccountSettingsView @JvmOverloads constructor(
    context: Context,
    accounts: List<PelroNixSettingsAccount>,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    var onSelect: ((PelroNixSettingsAccount) -> Unit)? = null
    var onAddAccount: (() -> Unit)? = null
    private var currentAccounts: List<PelroNixSettingsAccount> = accounts.toList()

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        render()
    }

    fun setAccounts(value: List<PelroNixSettingsAccount>) {
        currentAccounts = value.toList()
        render()
    }

    fun render() {
        removeAllViews()
        val accountCard = LinearLayout(context).apply {
            orientation = VERTICAL
            setBackgroundColor(theme.surface)
            currentAccounts.forEachIndexed { index, account ->
                val avatar = ImageView(context).apply {
                    // Setting a null bitmap and then a primary-light color drawable gives an
                    // account without an avatar a plain colored placeholder.
                    setImageBitmap(account.avatar)
                    if (account.avatar == null) setImageDrawable(ColorDrawable(theme.primaryLight))
                    contentDescription = account.displayName
                }
                // Only rows whose isCurrent is true get a trailing view; the other rows pass null.
                val checkmark = if (account.isCurrent) {
                    TextView(context).apply {
                        text = "✓"
                        formsLabel(20f, theme.primary)
                        gravity = Gravity.CENTER
                    }
                } else null
                addView(
                    makeSettingsRow(
                        context,
                        theme,
                        account.displayName,
                        null,
                        account.account,
                        checkmark,
                        index != currentAccounts.lastIndex,
                        false,
                        false,
                        { onSelect?.invoke(account) }
                    ).apply {
                        // Set after makeSettingsRow returns, so the spoken label is the display
                        // name plus a current-account marker, replacing any description the row
                        // already had.
                        contentDescription = account.displayName + if (account.isCurrent) "，当前账号" else ""
                    },
                    LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                )
            }
            // This row receives the value onAddAccount holds at render time, while the account
            // rows use a lambda that reads onSelect at tap time. Because init already renders
            // once, a handler assigned later reaches this row only after the next render.
            addView(
                makeSettingsRow(
                    context,
                    theme,
                    "添加账号",
                    "add",
                    null,
                    null,
                    false,
                    false,
                    false,
                    onAddAccount
                ),
                LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            )
        }
        addView(accountCard, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
}
