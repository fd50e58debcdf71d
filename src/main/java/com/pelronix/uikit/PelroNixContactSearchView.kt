/*
 * Filters the already loaded contacts and groups against the typed query and shows the matches in
 * one list: a contacts section first, then a groups section. reload starts two independent SDK
 * refreshes, one for users and one for groups. Each callback stores its own list and re-renders,
 * so whichever arrives first is shown alone until the other lands. Every keystroke calls render,
 * which rebuilds all rows from the two stored lists and submits them to the directory adapter.
 * Account end and detach clear both lists and the adapter, and account end also disables the query
 * field.
 */
package com.pelronix.uikit

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser

/** Searches the loaded contacts and groups by name, id and username. */
class PelroNixContactSearchView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme,
    private val openUser: (PelroNixUser) -> Unit,
    private val openGroup: (PelroNixGroup) -> Unit,
    private val userDecorationResolver: PelroNixUserDecorationResolver? = null
) : PelroNixBoundView(context, sdk, currentUserId) {
    private val query = EditText(context)
    private val status = TextView(context)
    private val emptyStatus = TextView(context)
    /**
     * The adapter gets avatars and the decoration resolver through lambdas, so it reads their
     * current values when it binds a row rather than the values at construction.
     */
    private val rows = PelroNixDirectoryAdapter(theme, { avatars }, { userDecorationResolver })
    /**
     * Holds the last user list delivered by reload. render only filters this list and never
     * fetches on its own.
     */
    private var users = emptyList<PelroNixUser>()
    private var groups = emptyList<PelroNixGroup>()

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.background)
        query.hint = theme.string("搜索")
        query.setSingleLine()
        query.label(15f, theme.text)
        query.setHintTextColor(theme.secondary)
        query.background = query.shape(theme.input, 8f, theme.border)
        // -1 is MATCH_PARENT, giving a full-width field 40dp tall with 16dp side margins and 8dp
        // vertical margins.
        addView(query, LinearLayout.LayoutParams(-1, dp(40)).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        status.label(13f, theme.secondary); addView(status)
        // The frame stacks the empty-result text on top of the list. Height 0 with weight 1 makes
        // it fill whatever height the query field and status leave.
        addView(FrameLayout(context).apply {
            addView(RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); adapter = rows }, FrameLayout.LayoutParams(-1, -1))
            // The polite live region lets accessibility services announce the no-results text when
            // it appears. The text starts GONE until render decides to show it.
            emptyStatus.label(13f, theme.secondary); emptyStatus.gravity = Gravity.CENTER; emptyStatus.setPadding(dp(16), dp(8), dp(16), dp(8)); emptyStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; emptyStatus.visibility = View.GONE
            addView(emptyStatus, FrameLayout.LayoutParams(-1, -1))
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each text change re-renders at once, with no debounce, so filtering cost grows with
            // the size of the loaded lists.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render()
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    override fun reload() {
        // The generation is captured here. Both callbacks drop their result if the generation
        // changed, the account is inactive or the view is detached, so a late response for an
        // earlier account or a closed page cannot overwrite the lists.
        val expectedGeneration = generation
        sdk.contacts.refresh { currentUsers, error ->
            if (!accountActive || generation != expectedGeneration || !isAttachedToWindow) return@refresh
            // On error the previously stored list is kept and only the message is shown. The next
            // render clears status again, so the message lasts only until the next keystroke or
            // successful load.
            if (error != null) { emptyStatus.visibility = View.GONE; status.text = error.message ?: "" ; return@refresh }
            // A null list from the SDK is treated as empty rather than keeping stale users.
            users = currentUsers.orEmpty(); render()
        }
        sdk.groups.refresh { currentGroups, error ->
            if (!accountActive || generation != expectedGeneration || !isAttachedToWindow) return@refresh
            if (error != null) { emptyStatus.visibility = View.GONE; status.text = error.message ?: "" ; return@refresh }
            groups = currentGroups.orEmpty(); render()
        }
    }

    private fun render() {
        // The query is trimmed, so a query of only spaces behaves like an empty one.
        val text = query.text.toString().trim()
        val values = mutableListOf<PelroNixDirectoryRow>()
        // An empty query produces no rows at all, not the full directory, so the page stays blank
        // until something is typed.
        if (text.isNotEmpty()) {
            val userMatches = users.filter {
                // Display name and username match case-insensitively, but userId is a
                // case-sensitive substring test: the query "ab" matches the id "xaby" but not
                // "XABY".
                directoryName(it).contains(text, true) || it.userId.contains(text) ||
                    (it.string("username") ?: "").contains(text, true)
            }
            if (userMatches.isNotEmpty()) {
                // A section header is added only when the section has at least one match, so empty
                // sections never show a heading.
                values.add(PelroNixDirectoryRow("联系人", sectionHeader = true))
                values.addAll(userMatches.map {
                    PelroNixDirectoryRow(
                        directoryName(it),
                        avatarUrl = it.avatar.orEmpty(),
                        userId = it.userId,
                        action = { if (accountActive) openUser(it) }
                    )
                })
            }
            // A null group name becomes an empty string, so such a group can match only by its id,
            // and that test is case-sensitive.
            val groupMatches = groups.filter { (it.name ?: "").contains(text, true) || it.groupId.contains(text) }
            if (groupMatches.isNotEmpty()) {
                values.add(PelroNixDirectoryRow("群聊", sectionHeader = true))
                values.addAll(groupMatches.map {
                    PelroNixDirectoryRow(
                        it.name ?: it.groupId,
                        avatarUrl = it.avatar.orEmpty(),
                        action = { if (accountActive) openGroup(it) }
                    )
                })
            }
        }
        rows.submit(values)
        // The no-results text is set only when a non-empty query found nothing. An empty query
        // leaves it blank, and the next line then hides the view.
        emptyStatus.text = if (text.isNotEmpty() && values.isEmpty()) "没有匹配的结果" else ""
        emptyStatus.visibility = if (emptyStatus.text.isEmpty()) View.GONE else View.VISIBLE
        // Clearing status on every render also removes any error message left by reload.
        status.text = ""
    }

    /**
     * IM events are ignored, so the lists change only through reload.
     */
    override fun onImEvent(event: PelroNixEvent) = Unit
    /**
     * Disabling the query stops typing from triggering further renders after the account has
     * ended.
     */
    override fun accountEnded() { users = emptyList(); groups = emptyList(); rows.submit(emptyList()); query.isEnabled = false }
    /**
     * Both lists and the adapter are cleared before the base class detaches, so no stale rows
     * remain if the view is attached again.
     */
    override fun onDetachedFromWindow() { users = emptyList(); groups = emptyList(); rows.submit(emptyList()); super.onDetachedFromWindow() }
}
