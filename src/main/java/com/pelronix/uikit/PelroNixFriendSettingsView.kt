/*
 * Shows friend settings: star and block switches plus optional report and delete rows. A switch
 * tap does not commit: requestChange restores the last accepted values, disables both switches and
 * passes the wanted value to the caller's callback. The switches change only when the caller calls
 * render with the new accepted state, which also re-enables them according to theme feature flags.
 * Rows whose feature key the theme hides are left out, and rows whose key is disabled are shown
 * but do nothing.
 */
package com.pelronix.uikit

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

class PelroNixFriendSettingsView @JvmOverloads constructor(
    context: Context,
    starred: Boolean,
    blocked: Boolean,
    private val onStarredChanged: (Boolean) -> Unit,
    private val onBlockedChanged: (Boolean) -> Unit,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    onDelete: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
) : LinearLayout(context) {
    // Switches snap back to the accepted state until the caller confirms through render().
    private fun requestChange(starring: Boolean, desired: Boolean) {
        // Reverting first keeps the switch from showing the new value before it is confirmed; for
        // a disabled feature this revert is all that happens.
        render(acceptedStarred, acceptedBlocked)
        if (!theme.featureEnabled(if (starring) "starFriend" else "blockFriend")) return
        // Both switches stay disabled until render, so neither can be changed while a request is
        // pending.
        star.isEnabled = false
        block.isEnabled = false
        (if (starring) onStarredChanged else onBlockedChanged).invoke(desired)
    }

    /**
     * Last state confirmed through render, which requestChange uses to snap the switches back.
     */
    private var acceptedStarred = starred
    private var acceptedBlocked = blocked
    private val star = PelroNixFlutterSwitch(context, theme, starred) { requestChange(true, it) }
    private val block = PelroNixFlutterSwitch(context, theme, blocked) { requestChange(false, it) }

    private fun addAction(
        layout: LinearLayout,
        context: Context,
        key: String,
        label: String,
        destructive: Boolean,
        action: () -> Unit,
    ) {
        // A hidden feature gets no row at all.
        if (!theme.featureVisible(key)) return
        val row = makeSettingsRow(
            context,
            theme,
            theme.string(label),
            null,
            divider = false,
            centered = destructive,
            destructive = destructive,
            onClick = { if (theme.featureEnabled(key)) action() },
        )
        // A disabled row keeps its click guard, which checks featureEnabled again at tap time.
        row.isEnabled = theme.featureEnabled(key)
        layout.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        val page = LinearLayout(context).apply { orientation = VERTICAL }
        addView(ScrollView(context).apply { addView(page) }, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        page.addView(PelroNixPagePluginView(context, theme, "settings") { JSONObject() }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Filtering before the loop puts dividers only between visible rows, e.g. with blockFriend
        // hidden the star row is last and has no divider.
        val rows = listOf(Triple("starFriend", "设为标星用户", star), Triple("blockFriend", "加入黑名单", block))
            .filter { theme.featureVisible(it.first) }
        rows.forEachIndexed { index, (_, label, control) ->
            control.contentDescription = theme.string(label)
            page.addView(
                makeSettingsRow(context, theme, theme.string(label), null, trailing = control, divider = index < rows.lastIndex),
                LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
        }
        // Report comes before delete, and only delete is centered and marked destructive.
        onReport?.let { addAction(page, context, "report", "举报", false, it) }
        onDelete?.let { addAction(page, context, "deleteFriend", "删除", true, it) }
        render(starred, blocked)
    }
    /**
     * Callers confirm a change here, or pass the old values after a refusal so both switches are
     * enabled again.
     */
    fun render(starred: Boolean, blocked: Boolean) {
        acceptedStarred = starred
        acceptedBlocked = blocked
        star.setChecked(starred)
        block.setChecked(blocked)
        star.isEnabled = theme.featureEnabled("starFriend")
        block.isEnabled = theme.featureEnabled("blockFriend")
    }
}
