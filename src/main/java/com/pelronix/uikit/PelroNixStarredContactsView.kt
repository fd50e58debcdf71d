/*
 * Lists the current user's starred contacts (those whose isStar field equals 1), with a status
 * line above and a centered empty-state message over the list. Data arrives two ways: reload asks
 * sdk.contacts.refresh, and a contactsChanged event carries the full contact array as JSON. Both
 * paths go through render, which replaces the adapter rows. Async answers are checked against
 * accountActive, window attachment and a generation captured at request time, so answers from an
 * earlier load are dropped. Removal asks for confirmation, hands off to onRemove and reloads on
 * success.
 */
package com.pelronix.uikit

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONArray

class PelroNixStarredContactsView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme,
    private val onOpenProfile: (PelroNixUser) -> Unit,
    private val onRemove: ((PelroNixUser, (String?) -> Unit) -> Unit)? = null
) : PelroNixBoundView(context, sdk, currentUserId) {
    private val status = TextView(context)
    private val emptyStatus = TextView(context)
    /**
     * The adapter reads avatars through a lambda, so it sees the current value each time instead
     * of one fixed at construction.
     */
    private val rows = PelroNixDirectoryAdapter(
        theme,
        { avatars }
    )
    private val list = RecyclerView(context)
    private val content = FrameLayout(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.background)
        status.label(13f, theme.secondary)
        status.setPadding(dp(16), dp(8), dp(16), dp(8))
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(status, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = rows
        list.contentDescription = theme.string("标星好友列表")
        content.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        emptyStatus.label(13f, theme.secondary)
        emptyStatus.gravity = Gravity.CENTER
        emptyStatus.setPadding(dp(16), dp(8), dp(16), dp(8))
        emptyStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        emptyStatus.visibility = View.GONE
        content.addView(emptyStatus, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Zero height with weight 1 lets the list area take all height the status line leaves.
        addView(content, LayoutParams(MATCH_PARENT, 0, 1f))
        status.text = theme.string("正在检查登录状态…")
    }

    override fun reload() {
        if (!accountActive || !isAttachedToWindow) return
        // Captured so the refresh callback can tell whether the generation moved on while the
        // request was in flight; a stale answer is ignored.
        val generation = this.generation
        status.text = theme.string("正在加载…")
        status.setTextColor(theme.secondary)
        status.visibility = View.VISIBLE
        emptyStatus.visibility = View.GONE
        sdk.contacts.refresh { contacts, error ->
            if (!accountActive || this.generation != generation || !isAttachedToWindow) return@refresh
            if (error != null) {
                rows.submit(emptyList())
                // On failure the rows are cleared and the error message stays in the danger color
                // until the user refreshes.
                status.text = theme.string("加载或操作失败：${error.message}。请点刷新重试")
                status.setTextColor(theme.danger)
                status.visibility = View.VISIBLE
                return@refresh
            }
            // A null contact list without an error counts as empty, so the empty-state message
            // appears.
            render((contacts ?: emptyList()).filter { it.integer("isStar") == 1L })
        }
    }

    override fun accountEnded() {
        rows.submit(emptyList())
        status.text = theme.string("当前账号已退出，请重新打开页面")
        status.setTextColor(theme.secondary)
        status.visibility = View.VISIBLE
        emptyStatus.visibility = View.GONE
    }

    override fun onDetachedFromWindow() {
        // reload returns early while detached, so the rows stay empty until a later reload runs
        // while attached.
        rows.submit(emptyList())
        super.onDetachedFromWindow()
    }

    override fun onImEvent(event: PelroNixEvent) {
        if (event.name == "contactsChanged") {
            try {
                // The payload is the whole contact array, not a change set; any parse error is
                // caught and the current rows stay as they are.
                val values = JSONArray(event.json)
                render(
                    (0 until values.length()).map {
                        PelroNixUser.fromContactJson(values.getJSONObject(it).toString())
                    }.filter { it.integer("isStar") == 1L }
                )
            } catch (_: Exception) {
            }
        }
    }

    private fun remove(user: PelroNixUser) {
        if (!accountActive) return
        AlertDialog.Builder(context)
            .setMessage("确定移除该标星好友？")
            .setNegativeButton("取消", null)
            .setPositiveButton("移除") { _, _ ->
                val generation = this.generation
                // onRemove answers with null on success or an error text; the answer is posted to
                // the view's thread and checked against the generation captured when the button
                // was tapped.
                onRemove?.invoke(user) { error ->
                    post {
                        if (!accountActive || generation != this.generation || !isAttachedToWindow) return@post
                        if (error == null) reload() else {
                            status.text = error
                            status.visibility = View.VISIBLE
                        }
                    }
                }
            }
            .show()
    }

    private fun render(starred: List<PelroNixUser>) {
        rows.submit(starred.map { user ->
            PelroNixDirectoryRow(
                title = directoryName(user),
                subtitle = "账号：${user.string("username").orEmpty()}",
                singleActionLabel = if (onRemove != null) "移除" else null,
                enabled = accountActive,
                avatarUrl = user.avatar.orEmpty(),
                rejectAction = { remove(user) },
                action = { if (accountActive) onOpenProfile(user) }
            )
        })
        // After a successful render the top status line is hidden; the empty message is copied to
        // emptyStatus, which covers the list only when no contact is starred.
        status.text = if (starred.isEmpty()) "暂无标星好友" else ""
        status.visibility = View.GONE
        emptyStatus.text = status.text
        emptyStatus.visibility = if (starred.isEmpty()) View.VISIBLE else View.GONE
    }
}
