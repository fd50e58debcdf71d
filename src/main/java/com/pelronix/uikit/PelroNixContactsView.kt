/*
 * Shows the contact directory under alphabetical section letters, with a side index bar and a
 * column of shortcut entries. A friend-request mode instead lists pending requests with accept and
 * reject actions. reload picks the data source by mode and tags each call with requestSerial and
 * the current generation. Every callback must pass valid(), so only the newest call for the
 * current account and attached view changes state. render is the one place that turns contacts or
 * requests, the search text, busy and loadingState into rows, index letters, toolbar state and
 * status text. Users removed locally are remembered by id, so later loads and contactsChanged
 * events keep them out until allowContact is called.
 */
package com.pelronix.uikit

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.icu.text.AlphabeticIndex
import android.icu.util.ULocale
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser

import java.text.Collator
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Whether the event is a control signal about contacts or friends. */
internal fun pelroNixIsContactControlSignal(event: PelroNixEvent): Boolean {
    // Only events named controlSignal can qualify.
    if (event.name != "controlSignal") return false
    val sessionMarkers = listOf("evt.contact.", "ntf.contact.", "evt.friend.", "ntf.friend.")
    // The markers are matched as substrings of the raw JSON text, not as a parsed field, so a
    // marker appearing anywhere in the payload counts.
    return sessionMarkers.any { event.json.contains(it) }
}

/**
 * Returns the first non-blank value among the given keys, checked in argument order, or null when
 * none has one. For example, with fields "remark" and "nickname", a record whose remark is empty
 * and whose nickname is "Li" yields "Li".
 */
internal fun directoryString(record: PelroNixRecord, vararg fields: String): String? {
    for (key in fields) { record.string(key)?.takeIf { it.isNotBlank() }?.let { return it } }
    return null
}

/**
 * Trims the first account-like field and rejects a literal "null" in any letter case, so a record
 * whose username is "NULL" yields an empty string.
 */
internal fun directoryAccount(record: PelroNixRecord): String =
    directoryString(record, "username", "account", "userName")?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }.orEmpty()

/**
 * User records use their typed userId. Any other record tries the id fields in order and yields an
 * empty string when none is present.
 */
internal fun directoryUserId(record: PelroNixRecord): String =
    if (record is PelroNixUser) record.userId else directoryString(record, "id", "userId", "userUid", "friendUserUid").orEmpty()

/**
 * Names are tried from remark through username. When all are blank the user id is returned, and
 * that can itself be an empty string.
 */
internal fun directoryName(record: PelroNixRecord): String =
    directoryString(record, "remark", "nicknameInGroup", "nickname", "nickName", "name", "displayName", "username")
        ?: directoryUserId(record)

/**
 * Turns a Button into a flat text action in the primary color, with zero minimum width and a 48dp
 * minimum height. The title also serves as the accessibility description.
 */
internal fun Button.directoryButton(title: String, theme: PelroNixTheme, action: () -> Unit) {
    val button = this
    button.text = title
    button.contentDescription = title
    button.isAllCaps = false
    button.label(15f, theme.primary)
    button.background = button.shape(0)
    button.minWidth = 0
    button.minimumWidth = 0
    button.minHeight = button.dp(48)
    button.setOnClickListener { action() }
}

/**
 * The drawable paints only a 0.5dp strip along the bottom edge of its bounds. It is used as a row
 * foreground to draw a divider without adding a view.
 */
internal fun contactDivider(color: Int): Drawable = object : Drawable() {
    private val paint = Paint().apply { this.color = color }
    override fun draw(canvas: Canvas) {
        // The thickness uses the system display density rather than the hosting view's resources,
        // and it is recomputed on every draw.
        val thickness = 0.5f * Resources.getSystem().displayMetrics.density
        canvas.drawRect(0f, bounds.bottom - thickness, bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    // Reports TRANSLUCENT because everything outside the strip is left unpainted.
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/**
 * displayName overrides directory names whenever it returns non-blank text. canProcessRequest is
 * checked before a request decision is shown or submitted, and it is handed on to the nested
 * request page opened from the shortcut.
 */
public class PelroNixContactsView @JvmOverloads constructor(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val onOpenConversation: (PelroNixUser) -> Unit = { _ -> },
    private val onOpenProfile: ((PelroNixUser) -> Unit)? = null,
    private val displayName: ((PelroNixRecord) -> String?)? = null,
    private val canProcessRequest: (PelroNixRecord) -> Boolean = { true },
) : PelroNixBoundView(context, sdk, currentUserId) {
    public var onAdd: (() -> Unit)? = null
    public var onOpenGroups: (() -> Unit)? = null
    public var onOpenGroupConversation: ((PelroNixGroup) -> Unit)? = null
    public var onVoiceCall: ((PelroNixUser) -> Unit)? = null
    public var onEditRemark: ((PelroNixUser) -> Unit)? = null
    // Both setters re-evaluate shortcut visibility once the shortcuts exist. The blocked shortcut
    // is visible only while onOpenBlockedContacts is non-null, and shortcutsReady stops calls made
    // before init has built the views.
    public var onOpenBlockedContacts: (() -> Unit)? = null; set(value) { field = value; if (shortcutsReady) renderShortcuts() }
    public var onOpenStarredContacts: (() -> Unit)? = null; set(value) { field = value; if (shortcutsReady) renderShortcuts() }
    // Passed through to the starred-contacts page. The completion it receives takes an optional
    // String.
    public var onRemoveStar: ((PelroNixUser, (String?) -> Unit) -> Unit)? = null

    public var directoryProvider: PelroNixDirectoryProvider? = null
    public var userDecorationResolver: PelroNixUserDecorationResolver? = null
    // Set only on the nested request-mode view opened from the new-friends shortcut. There the
    // back button dismisses the hosting dialog instead of switching modes.
    private var closeRequests: (() -> Unit)? = null
    private val requestBadge = TextView(context)
    // The setter clamps the count to at least zero and caps the badge text at 99. Setting 150
    // shows "99" while the field keeps 150, and 0 hides the badge.
    public var friendRequestCount: Int = 0
        set(value) {
            field = value.coerceAtLeast(0)
            requestBadge.text = field.coerceAtMost(99).toString()
            requestBadge.contentDescription = if (field > 0) "待处理好友申请 $field 条" else null
            requestBadge.visibility = if (field > 0) View.VISIBLE else View.GONE
        }

    // Replacing the builder redraws all rows while attached, so custom row views take effect at
    // once.
    public var itemBuilder: ((Int, PelroNixUser) -> View)? = null; set(value) { field = value; if (isAttachedToWindow) rows.notifyDataSetChanged() }
    private val toolbar = LinearLayout(context)
    private val heading = TextView(context)
    private val status = TextView(context)
    private val emptyStatus = TextView(context)
    private val search = EditText(context)
    private val list = RecyclerView(context)
    private val swipe = SwipeRefreshLayout(context)
    private val directory = FrameLayout(context)
    private val loading = ProgressBar(context)
    // Request rows and headers return null and use the default layout. A contact row looks up its
    // user by id in contacts and passes itemIndex, which is the position in the filtered, sorted
    // list and not the adapter position. itemIndex falls back to 0 when it is absent.
    private val rows = PelroNixDirectoryAdapter(theme, ::avatars, { userDecorationResolver }) { row ->
        if (row.requestStyle || row.sectionHeader) null
        else row.userId?.let { id -> contacts.firstOrNull { it.userId == id } }
            ?.let { user -> itemBuilder?.invoke(row.itemIndex ?: 0, user) }
    }
    private val contactsButton = Button(context)
    private val requestsButton = LinearLayout(context)
    private val groupsButton = LinearLayout(context)
    private val starredButton = LinearLayout(context)
    private val blockedButton = LinearLayout(context)
    private val shortcuts = LinearLayout(context)
    // Stays false until init has added the shortcut rows. The property setters above check it.
    private var shortcutsReady = false
    // An ICU alphabetic index for Simplified Chinese, with English labels added, so Chinese names
    // fall into Latin letter buckets alongside Latin names.
    private val alphabet = AlphabeticIndex<Any>(ULocale.SIMPLIFIED_CHINESE).addLabels(ULocale.ENGLISH).buildImmutableIndex()
    // Orders names within one section letter using Simplified Chinese collation.
    private val collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
    private val indexBar = LinearLayout(context)
    // Maps each section letter to the adapter position of its header row. render rebuilds it, and
    // the index bar scrolls with it.
    private var indexPositions: Map<String, Int> = emptyMap()
    private var selectedIndexLetter: String? = null
    private var contacts: List<PelroNixUser> = emptyList()
    // Ids removed through removeContact. reload and contactsChanged filter these out until
    // allowContact is called or the account ends.
    private val locallyRemovedContactIds = mutableSetOf<String>()
    // Keeps the removed user objects, so allowContact can restore a user without waiting for a
    // reload.
    private val locallyRemovedContacts = mutableMapOf<String, PelroNixUser>()
    private var requests: List<PelroNixRecord> = emptyList()
    private var loadingState = false
    private var busy = false
    private var requestsMode = false
    // Bumped by reload, performDecision, removeContact, detach and account end. Any callback whose
    // captured serial no longer matches is ignored.
    private var requestSerial = 0
    private var visibleCount = 50
    // Kept separate from requestSerial, so badge-count requests never cancel list loads and list
    // loads never cancel them.
    private var badgeRequestSerial = 0
    private var dialog: AlertDialog? = null
    private var profileDialog: Dialog? = null

    init {
        // The plugin view is added before anything else, so it sits at the very top of the
        // vertical layout.
        addView(PelroNixPagePluginView(context, theme, "contact.list") { JSONObject() }, LinearLayout.LayoutParams(-1, -2))
        orientation = VERTICAL
        setBackgroundColor(theme.background)
        toolbar.gravity = Gravity.CENTER_VERTICAL
        contactsButton.defaultIcon("back", "返回通讯录", theme)
        contactsButton.setOnClickListener {
            // In the nested request page this closes the hosting dialog. In a view that switched
            // modes itself, it returns to the contact list.
            if (closeRequests != null) closeRequests?.invoke() else showRequests(false)
        }
        toolbar.addView(contactsButton, LinearLayout.LayoutParams(dp(48), dp(theme.navHeight)))
        // The 44dp spacer balances the 48dp back button against the 44dp search and 48dp add
        // buttons, so the weighted heading stays centered (92dp on each side).
        toolbar.addView(View(context), LinearLayout.LayoutParams(dp(44), 1))
        heading.label(17f, theme.text)
        heading.gravity = Gravity.CENTER
        toolbar.addView(heading, LinearLayout.LayoutParams(0, dp(theme.navHeight), 1f))
        val searchButton = Button(context)
        searchButton.defaultIcon("search", "搜索", theme)
        searchButton.setOnClickListener { openSearch() }
        toolbar.addView(searchButton, LinearLayout.LayoutParams(dp(44), dp(theme.navHeight)))
        val addButton = Button(context)
        addButton.defaultIcon("add", "添加朋友", theme)
        // Requires an active account, an enabled addFriend feature and a host callback. With any
        // of them missing the tap does nothing.
        addButton.setOnClickListener { if (accountActive && theme.featureEnabled("addFriend")) onAdd?.invoke() }
        toolbar.addView(addButton, LinearLayout.LayoutParams(dp(48), dp(theme.navHeight)))
        addView(toolbar)
        search.setSingleLine()
        search.setTextColor(theme.text)
        search.setHintTextColor(theme.secondary)
        search.setPadding(dp(16), dp(8), dp(16), dp(8))
        search.contentDescription = theme.string("搜索")
        // The field cannot take focus and only opens the search page. Its text therefore changes
        // only through setText in showRequests, which still fires the watcher.
        search.isFocusable = false
        search.isFocusableInTouchMode = false
        search.gravity = Gravity.CENTER
        search.hint = searchHint("搜索")
        search.setOnClickListener { openSearch() }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Any text change resets the page size and re-renders.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { visibleCount = 50; render() }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        search.label(13f, theme.text)
        search.background = search.shape(theme.input, 8f, theme.border)
        addView(search, LinearLayout.LayoutParams(-1, dp(34)).apply { setMargins(dp(16), dp(8), dp(16), dp(8)) })
        shortcut(requestsButton, "新的朋友", "new_friend") {
            // New friends open as a second contacts view in request mode inside a full-page
            // dialog, not as a mode switch of this view. Storing the dialog in profileDialog lets
            // detach and account end dismiss it.
            val view = PelroNixContactsView(context, sdk, currentUserId, theme, canProcessRequest = canProcessRequest)
            view.userDecorationResolver = userDecorationResolver
            view.showRequests(true)
            val requestsDialog = pelroNixFullPageDialog(context)
            view.closeRequests = { requestsDialog.dismiss() }
            showPelroNixFullPageDialog(requestsDialog, view, theme)
            profileDialog = requestsDialog
        }
        shortcut(groupsButton, "我的群聊", "groups") {
            if (!accountActive) return@shortcut
            // The invoke returns Unit when a host callback exists, so the default groups page
            // opens only when onOpenGroups is null.
            onOpenGroups?.invoke() ?: run {
                profileDialog = showPelroNixDefaultPage(context, "群聊", PelroNixGroupsView(context, sdk, currentUserId, theme), theme)
            }
        }
        shortcut(starredButton, "标星好友", "star") {
            if (!accountActive) return@shortcut
            onOpenStarredContacts?.invoke() ?: run {
                val view = PelroNixStarredContactsView(context, sdk, currentUserId, theme, ::openProfile, onRemoveStar)
                profileDialog = showPelroNixDefaultPage(context, "标星好友", view, theme)
            }
        }
        shortcut(blockedButton, "通讯录黑名单", "blocked") {
            if (!accountActive) return@shortcut
            // There is no default blocked-contacts page. renderShortcuts hides this entry when the
            // callback is null.
            onOpenBlockedContacts?.invoke()
        }
        shortcuts.orientation = LinearLayout.VERTICAL
        shortcuts.setBackgroundColor(theme.surface)
        shortcuts.clipChildren = false
        shortcuts.clipToPadding = false
        shortcuts.addView(requestsButton, LinearLayout.LayoutParams(-1, dp(theme.shortcutHeight)))
        shortcuts.addView(groupsButton, LinearLayout.LayoutParams(-1, dp(theme.shortcutHeight)))
        shortcuts.addView(starredButton, LinearLayout.LayoutParams(-1, dp(theme.shortcutHeight)))
        shortcuts.addView(blockedButton, LinearLayout.LayoutParams(-1, dp(theme.shortcutHeight)))
        addView(shortcuts, LinearLayout.LayoutParams(-1, -2))
        // From here on, the callback setters may call renderShortcuts safely.
        shortcutsReady = true
        renderShortcuts()
        status.label(13f, theme.secondary)
        status.setPadding(dp(16), dp(8), dp(16), dp(8))
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Tapping the status retries only after fail has made it clickable. reload and render turn
        // that off again.
        status.setOnClickListener { if (status.isClickable) refresh() }
        addView(status, LinearLayout.LayoutParams(-1, -2))
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = rows
        list.contentDescription = theme.string("联系人列表")
        swipe.setColorSchemeColors(theme.friendRequestAction)
        // A pull while busy or signed out cancels the spinner at once instead of loading.
        swipe.setOnRefreshListener { if (!busy && accountActive) reload() else swipe.isRefreshing = false }
        swipe.addView(list, ViewGroup.LayoutParams(-1, -1))
        loading.isIndeterminate = true
        loading.indeterminateTintList = ColorStateList.valueOf(theme.friendRequestAction)
        loading.visibility = View.GONE
        directory.addView(swipe, FrameLayout.LayoutParams(-1, -1))
        emptyStatus.label(13f, theme.secondary)
        emptyStatus.gravity = Gravity.CENTER
        emptyStatus.setPadding(dp(16), dp(8), dp(16), dp(8))
        emptyStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        emptyStatus.visibility = View.GONE
        directory.addView(emptyStatus, FrameLayout.LayoutParams(-1, -1))
        directory.addView(loading, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
        indexBar.orientation = LinearLayout.VERTICAL
        directory.addView(
            indexBar,
            FrameLayout.LayoutParams(dp(22), dp(344), Gravity.END or Gravity.CENTER_VERTICAL),
        )
        // Keeps the index bar at most 80% of the directory height.
        directory.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val availableHeight = bottom - top
            // Each letter wants 20dp, capped at 80% of the directory. For example, 10 letters want
            // dp(200), but a directory 500px tall caps the bar at 400px, and the smaller value
            // wins.
            val desiredHeight = minOf(dp(indexBar.childCount * 20), (availableHeight * 0.8f).toInt())
            // The layout params are reassigned only when the height actually changes and is
            // positive. Reassigning them requests another layout, and doing that on every pass
            // would loop.
            if (desiredHeight > 0 && indexBar.layoutParams.height != desiredHeight) {
                indexBar.layoutParams = indexBar.layoutParams.apply { height = desiredHeight }
            }
        }
        addView(directory, LinearLayout.LayoutParams(-1, 0, 1f))
        // This text stays until reload clears it or accountEnded replaces it. render leaves
        // unrecognized status text alone.
        status.text = theme.string("正在检查登录状态…")
    }

    private fun defaultDark() = Color.luminance(theme.background) < 0.5f

    private fun renderShortcuts() {
        requestsButton.visibility = if (theme.featureVisible("friendRequests")) View.VISIBLE else View.GONE
        groupsButton.visibility = if (theme.featureVisible("groupDirectory")) View.VISIBLE else View.GONE
        starredButton.visibility = if (theme.featureVisible("starredContacts")) View.VISIBLE else View.GONE
        // Only the blocked entry also depends on a host callback. The other three depend only on
        // feature visibility.
        blockedButton.visibility = if (onOpenBlockedContacts != null && theme.featureVisible("blacklist")) View.VISIBLE else View.GONE
    }

    private fun shortcut(target: LinearLayout, title: String, kind: String, action: () -> Unit) {
        target.orientation = LinearLayout.HORIZONTAL
        target.gravity = Gravity.CENTER_VERTICAL
        target.setPadding(dp(16), dp(14), dp(16), dp(14))
        target.isFocusable = true
        target.clipChildren = false
        target.clipToPadding = false
        target.background = shape(theme.surface, 0f)
        target.contentDescription = title
        target.setOnClickListener {
            if (!accountActive || !target.isEnabled) return@setOnClickListener
            // Maps the shortcut kind to its feature key, and any unknown kind counts as the
            // blacklist. Visibility uses featureVisible, while the tap itself requires
            // featureEnabled.
            val feature = when (kind) { "new_friend" -> "friendRequests"; "groups" -> "groupDirectory"; "star" -> "starredContacts"; else -> "blacklist" }
            if (theme.featureEnabled(feature)) action()
        }
        val icon = FrameLayout(context).apply {
            background = shape(theme.primaryLight, 8f)
            clipChildren = false
            clipToPadding = false
        }
        val iconButton = Button(context)
        iconButton.defaultIcon(kind, title, theme, 22, theme.primary)
        iconButton.isClickable = false
        iconButton.isFocusable = false
        icon.addView(iconButton, FrameLayout.LayoutParams(-1, -1))
        // requestBadge is a single shared view, so only the new-friends icon hosts it.
        if (kind == "new_friend") {
            icon.clipChildren = false
            target.clipChildren = false
            requestBadge.label(10f, 0xFFFFFFFF.toInt())
            requestBadge.gravity = Gravity.CENTER
            requestBadge.includeFontPadding = false
            requestBadge.setSingleLine(true)
            requestBadge.background = requestBadge.shape(theme.danger, 9f)
            requestBadge.visibility = View.GONE
            requestBadge.setPadding(dp(3), 0, dp(3), 0)
            requestBadge.minWidth = dp(18)
            requestBadge.minimumHeight = dp(18)
            requestBadge.elevation = dp(2).toFloat()
            // The badge sits at the top-end corner of the icon. Disabled clipping, its elevation
            // and bringToFront keep it drawn above the icon button and past the frame's edges.
            icon.addView(requestBadge, FrameLayout.LayoutParams(-2, dp(18), Gravity.TOP or Gravity.END))
            requestBadge.bringToFront()
        }
        target.foreground = contactDivider(theme.divider)
        target.addView(icon, LinearLayout.LayoutParams(dp(40), dp(40)))
        target.addView(TextView(context).apply { text = title; label(15f, theme.text); gravity = Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
        val chevron = Button(context)
        chevron.defaultIcon("chevron", "打开$title", theme, 18, theme.tertiary)
        chevron.isClickable = false
        chevron.isFocusable = false
        target.addView(chevron, LinearLayout.LayoutParams(dp(24), dp(40)))
    }

    // Ignored while a request decision is in flight.
    public fun refresh() { if (!busy) reload() }

    // The id is recorded even when the account is inactive, so the next load still filters it out.
    // When not busy, bumping requestSerial drops any in-flight load that would bring the user
    // back. While busy, the serial belongs to a pending decision and is left alone.
    public fun removeContact(userId: String) {
        val normalized = userId.trim()
        if (normalized.isBlank()) return
        // The user object is saved before the filter below drops it, so allowContact can restore
        // it.
        contacts.firstOrNull { directoryUserId(it).trim() == normalized }?.let { locallyRemovedContacts[normalized] = it }
        locallyRemovedContactIds += normalized
        if (!accountActive) return
        if (!busy) requestSerial += 1
        loadingState = false
        swipe.isRefreshing = false
        contacts = contacts.filterNot { directoryUserId(it).trim() == normalized }
        render()
    }

    public fun allowContact(userId: String) {
        val normalized = userId.trim()
        if (normalized.isBlank()) return
        locallyRemovedContactIds.remove(normalized)
        // Without a cached user this only unblocks the id, and the user reappears on the next
        // load.
        val cached = locallyRemovedContacts.remove(normalized) ?: return
        // The user is added back only if a load has not already returned it, which avoids a
        // duplicate row.
        if (contacts.none { directoryUserId(it).trim() == normalized }) {
            contacts = contacts + cached
            render()
        }
    }

    public fun showRequests(value: Boolean) {
        // Switching is blocked while a decision is pending and does nothing if the mode is
        // unchanged.
        if (busy || requestsMode == value) return
        requestsMode = value
        visibleCount = 50
        // setText fires the watcher, which renders once. The explicit render below runs again
        // after the hint is updated.
        search.setText("")
        search.hint = searchHint(if (value) "搜索好友申请" else "搜索")
        render()
        reload()
    }

    override fun reload() {
        // Does nothing when signed out, detached or busy. In particular, loads started before
        // attach are simply skipped.
        if (!accountActive || !isAttachedToWindow || busy) return
        val expectedAccount = generation
        // The serial is pre-incremented, so any earlier load still in flight now fails valid() and
        // its result is discarded.
        val serial = ++requestSerial
        loadingState = true
        status.text = ""
        status.isClickable = false
        status.isFocusable = false
        render()
        if (requestsMode) {
            // Request mode loads pending requests and also sets the badge from the number
            // returned.
            sdk.contacts.requestUsers { users, error ->
                if (!valid(expectedAccount, serial)) return@requestUsers
                loadingState = false
                if (error != null) { fail(error); return@requestUsers }
                requests = users.orEmpty()
                friendRequestCount = requests.size
                status.text = ""
                status.isClickable = false
                status.isFocusable = false
                render()
            }
            return
        }
        (directoryProvider ?: theme.directoryProvider ?: PelroNixDirectoryProvider { sdk.contacts.refresh(it) }).load { users, error ->
            if (!valid(expectedAccount, serial)) return@load
            loadingState = false
            if (error != null) { fail(error); return@load }
            // Users removed locally stay hidden even when the server still returns them.
            contacts = users.orEmpty().filterNot { directoryUserId(it).trim() in locallyRemovedContactIds }
            status.text = ""
            status.isClickable = false
            status.isFocusable = false
            render()
        }
    }

    // Bumping both serials discards every in-flight list and badge callback, and dialogs are
    // dismissed. Unlike accountEnded, the locally removed ids survive, so they still apply if the
    // view is attached again.
    override fun onDetachedFromWindow() { requestSerial += 1; badgeRequestSerial += 1; loadingState = false; dialog?.dismiss(); dialog = null; profileDialog?.dismiss(); profileDialog = null; busy = false; friendRequestCount = 0; swipe.isRefreshing = false; contacts = emptyList(); requests = emptyList(); rows.submit(emptyList()); emptyStatus.visibility = View.GONE; super.onDetachedFromWindow() }

    // Clears everything, including the local removal records, and leaves every control disabled
    // with a signed-out message. Nothing re-enables them here.
    override fun accountEnded() {
        requestSerial += 1
        badgeRequestSerial += 1
        loadingState = false
        busy = false
        contacts = emptyList()
        requests = emptyList()
        friendRequestCount = 0
        locallyRemovedContactIds.clear()
        locallyRemovedContacts.clear()
        dialog?.dismiss()
        dialog = null
        profileDialog?.dismiss()
        profileDialog = null
        rows.submit(emptyList())
        status.text = theme.string("当前账号已退出，请重新打开页面")
        status.visibility = View.VISIBLE
        emptyStatus.visibility = View.GONE
        swipe.isRefreshing = false
        swipe.isEnabled = false
        status.isClickable = false
        search.isEnabled = false
        contactsButton.isEnabled = false
        requestsButton.isEnabled = false
    }

    // The badge is refreshed only in list mode, where the new-friends shortcut is visible.
    override fun accountBecameActive() { if (!requestsMode) refreshFriendRequestBadge() }

    override fun onImEvent(event: PelroNixEvent) {
        // contactsChanged carries the complete replacement list as a JSON array. Any parse failure
        // leaves the current contacts untouched. requestSerial is not bumped here, so a load
        // already in flight still applies when it returns.
        if (event.name == "contactsChanged") try {
            val replacement = JSONArray(event.json)
            contacts = List(replacement.length()) { index -> PelroNixUser.fromContactJson(replacement.getJSONObject(index).toString()) }
                .filterNot { directoryUserId(it).trim() in locallyRemovedContactIds }
            render()
        } catch (_: Exception) {}
        // These events reload the visible list and also refresh the badge when in list mode.
        if (event.name in setOf("friendRequestsChanged", "contactsInvalidated")) {
            refresh()
            if (!requestsMode) refreshFriendRequestBadge()
        }
        // Contact and friend control signals trigger the same reload and badge refresh.
        if (pelroNixIsContactControlSignal(event)) {
            refresh()
            if (!requestsMode) refreshFriendRequestBadge()
        }
    }

    // The guards, the captured generation and the badge serial mean only the newest badge request
    // for this account updates the count. Errors leave the current count as it is.
    private fun refreshFriendRequestBadge() {
        if (!accountActive || !isAttachedToWindow || requestsMode) return
        val expectedAccount = generation
        val serial = ++badgeRequestSerial
        sdk.contacts.requestUsers { requests, error ->
            if (error != null || !accountActive || !isAttachedToWindow || generation != expectedAccount || badgeRequestSerial != serial) return@requestUsers
            friendRequestCount = requests.orEmpty().size
        }
    }

    // A callback applies only if the account is active, the view is attached, the generation is
    // unchanged and no newer request has bumped requestSerial.
    private fun valid(account: Int, serial: Int) = accountActive && isAttachedToWindow && generation == account && requestSerial == serial

    // The host's displayName wins when it returns non-blank text; otherwise the directory name is
    // used.
    private fun name(record: PelroNixRecord) = displayName?.invoke(record)?.takeIf { it.isNotBlank() } ?: directoryName(record)

    private fun requestTitle(record: PelroNixRecord): String {
        val name = name(record)
        // Titles longer than 8 characters are cut to 8 with "..." added: "ABCDEFGHIJ" becomes
        // "ABCDEFGH...". Length is counted in UTF-16 units.
        return if (name.length <= 8) name else "${name.take(8)}..."
    }

    // Rebuilds every piece of visible state from the current mode, data, query, busy and
    // loadingState. It is safe to call repeatedly and is called after every state change.
    private fun render() {
        setBackgroundColor(if (requestsMode) theme.surface else theme.background)
        list.setBackgroundColor(theme.surface)
        list.setPadding(0, 0, 0, 0)
        toolbar.minimumHeight = dp(if (requestsMode) 50 else theme.navHeight)
        heading.textSize = if (requestsMode) 18f else 17f
        // The search and add buttons keep their space but are hidden in request mode.
        for (index in toolbar.childCount - 2 until toolbar.childCount) { toolbar.getChildAt(index).visibility = if (requestsMode) View.INVISIBLE else View.VISIBLE }
        heading.text = if (requestsMode) "新的朋友" else "通讯录"
        contactsButton.visibility = if (requestsMode) View.VISIBLE else View.INVISIBLE
        shortcuts.visibility = if (requestsMode) View.GONE else View.VISIBLE
        search.visibility = if (requestsMode) View.GONE else View.VISIBLE
        // Search, pull-to-refresh and both mode buttons are disabled while a decision is pending
        // or the account is inactive.
        search.isEnabled = accountActive && !busy
        swipe.isEnabled = accountActive && !busy
        contactsButton.isEnabled = accountActive && !busy && requestsMode
        requestsButton.isEnabled = accountActive && !busy && !requestsMode
        val query = search.text.toString().trim()
        // A blank query keeps every record. Otherwise name and id are both matched
        // case-insensitively.
        var filtered = (if (requestsMode) requests else contacts).filter { query.isBlank() || name(it).contains(query, true) || directoryUserId(it).contains(query, true) }
        // Contacts sort by section letter first, with "#" mapped to "~" so it sorts after Z
        // ("~".compareTo("Z") > 0), and then by collated name within a letter. Requests keep their
        // server order.
        if (!requestsMode) filtered = filtered.sortedWith { a, b ->
            val letter = contactLetter(a).let { if (it == "#") "~" else it }.compareTo(contactLetter(b).let { if (it == "#") "~" else it })
            if (letter != 0) letter else collator.compare(name(a), name(b))
        }
        val nextRows = mutableListOf<PelroNixDirectoryRow>()
        val nextPositions = linkedMapOf<String, Int>()
        var previousLetter: String? = null
        // Because the list is sorted by letter, each letter starts exactly one header. Its
        // position is the row count before the header is added. For example, Alex, Amy and Bob
        // give A→0 and B→3.
        filtered.forEachIndexed { index, record ->
            if (!requestsMode) {
                val letter = contactLetter(record)
                if (letter != previousLetter) {
                    nextPositions[letter] = nextRows.size
                    nextRows += PelroNixDirectoryRow(letter, sectionHeader = true)
                    previousLetter = letter
                }
            }
            // user is null for records that are not PelroNixUser, and tapping such a row then does
            // nothing.
            val user = record as? PelroNixUser
            // Request rows get accept and reject actions that go straight to performDecision
            // without a confirmation dialog. Contact rows get a tap action that opens the profile.
            nextRows += PelroNixDirectoryRow(
                title = if (requestsMode) requestTitle(record) else name(record),
                subtitle = if (requestsMode) directoryString(record, "description", "desc", "beDesc").orEmpty() else "",
                contactStyle = true,
                requestStyle = requestsMode,
                enabled = !busy && accountActive,
                avatarUrl = directoryString(record, "avatar").orEmpty(),
                userId = directoryUserId(record),
                itemIndex = index,
                acceptAction = if (requestsMode) {{ performDecision(record, true) }} else null,
                rejectAction = if (requestsMode) {{ performDecision(record, false) }} else null,
                action = if (requestsMode) null else {{
                    // busy and accountActive are read at tap time, not when the row was built.
                    if (accountActive && !busy && user != null) openProfile(user)
                }},
            )
        }
        indexPositions = nextPositions
        // The letter views are rebuilt below, so the highlight and the remembered selection are
        // reset with them.
        selectedIndexLetter = null
        // The index bar is hidden in request mode and when there are no rows.
        indexBar.visibility = if (requestsMode || nextRows.isEmpty()) View.GONE else View.VISIBLE
        indexBar.removeAllViews()
        nextPositions.keys.forEach { letter ->
            indexBar.addView(TextView(context).apply {
                text = letter
                label(10f, theme.secondary)
                gravity = Gravity.CENTER
                contentDescription = theme.string("跳转到 $letter")
                setOnClickListener { selectIndexLetter(letter, force = true) }
                // The touch listener consumes every event. Down forces a jump, and move jumps only
                // when the letter under the finger changes. Up performs a click only if the
                // current selection is this view's letter.
                setOnTouchListener { view, event ->
                    when (event.actionMasked) {
                        // rawY is measured against the bar's on-screen position, so dragging
                        // across letters still works even though every event goes to the letter
                        // first touched.
                        MotionEvent.ACTION_DOWN -> selectIndexLetterAt(event.rawY, force = true)
                        MotionEvent.ACTION_MOVE -> selectIndexLetterAt(event.rawY)
                        MotionEvent.ACTION_UP -> if (selectedIndexLetter == letter) view.performClick()
                    }
                    true
                }
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        // Uses the same sizing as the layout listener, because the letter count just changed.
        // Before the first layout the directory height is 0, so the result is 0 and the height is
        // left alone.
        val desiredIndexHeight = minOf(dp(indexBar.childCount * 20), (directory.height * 0.8f).toInt())
        if (desiredIndexHeight > 0) {
            indexBar.layoutParams = (indexBar.layoutParams as FrameLayout.LayoutParams).apply { height = desiredIndexHeight }
        }
        rows.submit(nextRows)
        // Emptiness is judged on the unfiltered data. The centered spinner appears only while
        // nothing is loaded yet; otherwise the swipe spinner shows the load.
        val empty = (if (requestsMode) requests else contacts).isEmpty()
        loading.visibility = if (loadingState && empty) View.VISIBLE else View.GONE
        swipe.isRefreshing = loadingState && !empty
        if (loadingState) {
            status.visibility = View.GONE
            status.isClickable = false
        } else if (requestsMode) {
            // Status is overwritten only when it is blank or holds one of the three stock empty
            // messages. Error and submitting messages therefore survive re-renders.
            if (status.text.isNullOrBlank() || status.text.toString() in setOf("暂无联系人", "暂无好友申请", "没有匹配的结果")) { status.text = if (filtered.isEmpty()) "暂无好友申请" else ""; status.setTextColor(theme.secondary) }
            status.visibility = if (status.text.isNullOrBlank()) View.GONE else View.VISIBLE
        } else {
            // In list mode, an empty result shows the no-match text when a query is typed and the
            // no-contacts text otherwise.
            if (status.text.isNullOrBlank() || status.text.toString() in setOf("暂无联系人", "暂无好友申请", "没有匹配的结果")) { status.text = if (filtered.isEmpty()) { if (query.isNotEmpty()) "没有匹配的结果" else "暂无联系人" } else ""; status.setTextColor(theme.secondary) }
            status.visibility = if (status.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        // When the list is empty and status holds a stock empty message, that message moves to the
        // centered overlay and the status line is hidden. Error messages stay in the status line.
        val emptyGuidance = nextRows.isEmpty() && !loadingState && status.visibility == View.VISIBLE &&
            status.text.toString() in setOf("暂无联系人", "暂无好友申请", "没有匹配的结果")
        emptyStatus.text = if (emptyGuidance) status.text else ""
        emptyStatus.visibility = if (emptyGuidance) View.VISIBLE else View.GONE
        if (emptyGuidance) status.visibility = View.GONE
    }

    // force repeats the scroll even for the letter already selected, as taps and touch-down
    // require.
    private fun selectIndexLetter(letter: String, force: Boolean = false) {
        if (!force && selectedIndexLetter == letter) return
        val position = indexPositions[letter] ?: return
        selectedIndexLetter = letter
        (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
        for (index in 0 until indexBar.childCount) {
            (indexBar.getChildAt(index) as TextView).setTextColor(
                if ((indexBar.getChildAt(index) as TextView).text.toString() == letter) theme.primary else theme.secondary,
            )
        }
    }

    private fun selectIndexLetterAt(rawY: Float, force: Boolean = false) {
        if (indexBar.childCount == 0 || indexBar.height <= 0) return
        val location = IntArray(2)
        indexBar.getLocationOnScreen(location)
        // The touch height is mapped onto a child index. With a 400px bar of 20 letters, a touch
        // 130px below the top gives 130/400*20 = 6.5, truncated to 6 (the seventh letter). Touches
        // beyond either end are clamped to the first or last letter.
        val child = ((rawY - location[1]) / indexBar.height * indexBar.childCount).toInt().coerceIn(0, indexBar.childCount - 1)
        selectIndexLetter((indexBar.getChildAt(child) as TextView).text.toString(), force)
    }

    private fun contactLetter(record: PelroNixRecord): String {
        // A server-supplied indexLetter wins and is only uppercased, so "b" becomes "B". It is not
        // checked against A–Z.
        record.string("indexLetter")?.takeIf { it.isNotBlank() }?.let { return it.uppercase() }
        val label = alphabet.getBucket(alphabet.getBucketIndex(name(record))).label
        // Only single-letter A–Z bucket labels are kept. Every other ICU label becomes "#".
        return label.takeIf { it.length == 1 && it[0] in 'A'..'Z' } ?: "#"
    }

    // Shows the error with a retry hint in the danger color and makes the status a focusable
    // button. Its text survives render because it is not one of the stock messages.
    private fun fail(error: PelroNixError) { loadingState = false; swipe.isRefreshing = false; loading.visibility = View.GONE; emptyStatus.visibility = View.GONE; status.text = theme.string("加载或操作失败：${error.message}。点此重试"); status.setTextColor(theme.danger); status.visibility = View.VISIBLE; status.isClickable = true; status.isFocusable = true; status.contentDescription = theme.string("${status.text}，按钮") }

    // The search page is stored in profileDialog. Both of its callbacks dismiss that page first
    // and then open the profile, the group conversation or the default groups page.
    private fun openSearch() {
        if (!accountActive) return
        profileDialog = showPelroNixDefaultPage(
            context,
            "搜索",
            PelroNixContactSearchView(
                context,
                sdk,
                currentUserId,
                theme,
                { user -> profileDialog?.dismiss(); openProfile(user) },
                { group ->
                    profileDialog?.dismiss()
                    onOpenGroupConversation?.invoke(group) ?: run {
                        profileDialog = showPelroNixDefaultPage(
                            context,
                            "我的群聊",
                            PelroNixGroupsView(context, sdk, currentUserId, theme),
                            theme,
                        )
                    }
                },
                userDecorationResolver,
            ),
            theme,
        )
    }

    // The hint starts with two spaces. An ImageSpan replaces the first one with a 16dp search
    // icon, and the second leaves a gap before the label.
    private fun searchHint(label: String): CharSequence {
        val icon = PelroNixChromeIcon("search", theme.secondary, dp(16).toFloat()).apply {
            setBounds(0, 0, dp(16), dp(16))
        }
        return SpannableString("  $label").apply {
            setSpan(ImageSpan(icon, ImageSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Checks the host's permission before showing the accept/reject dialog. The serial is captured
    // without incrementing it, so any later load or decision disables the dialog's buttons.
    private fun decide(record: PelroNixRecord) {
        if (!canProcessRequest(record)) {
            status.text = theme.string("宿主不允许处理此申请")
            return
        }
        // fail returns Unit, so this shows the error and leaves the method in one step.
        if (directoryUserId(record).isBlank()) return fail(PelroNixError("invalid_response", "申请缺少用户信息，请刷新重试"))
        val expectedAccount = generation
        val serial = requestSerial
        dialog?.dismiss()
        dialog = AlertDialog.Builder(context).setTitle(name(record))
            .setMessage(directoryString(record, "description", "desc", "beDesc") ?: "请求添加你为好友")
            .setPositiveButton("同意") { _, _ -> if (valid(expectedAccount, serial)) performDecision(record, true) }
            .setNegativeButton("拒绝") { _, _ -> if (valid(expectedAccount, serial)) performDecision(record, false) }
            .setNeutralButton("取消", null)
            .create()
            .also(AlertDialog::show)
    }

    private fun performDecision(record: PelroNixRecord, accept: Boolean) {
        val feature = if (accept) "acceptFriend" else "rejectFriend"
        // The decision needs an enabled feature, an active account, no pending decision, host
        // approval and a non-blank user id. It silently returns otherwise.
        if (!theme.featureEnabled(feature) || !accountActive || busy || !canProcessRequest(record) || directoryUserId(record).isBlank()) return
        // busy blocks refresh, reload and mode switches until the callback clears it.
        busy = true
        val expectedAccount = generation
        // Incrementing the serial abandons any list load in flight. Its callback fails valid() and
        // its result is dropped.
        val serial = ++requestSerial
        status.text = theme.string("正在提交…")
        render()
        val callback = PelroNixCallback<String?> { _, error ->
            if (!valid(expectedAccount, serial)) return@PelroNixCallback
            busy = false
            if (error != null) { fail(error); render(); return@PelroNixCallback }
            // Accepting lifts any local removal of that user, so the new friend can appear in the
            // directory.
            if (accept) locallyRemovedContactIds.remove(directoryUserId(record).trim())
            // The handled request is dropped locally by id and the badge decremented, with no
            // floor below zero, instead of waiting for a reload.
            requests = requests.filterNot { directoryUserId(it) == directoryUserId(record) }
            friendRequestCount = (friendRequestCount - 1).coerceAtLeast(0)
            status.text = ""
            render()
            // Asks the SDK to refresh contacts. This callback discards the result.
            sdk.contacts.refresh { _, _ -> }
        }
        val targetUserId = directoryUserId(record)
        // requestId and requestVersion are read from the record and may be null. Accept passes a
        // null second argument, while reject passes the request's description.
        val requestId = record.string("requestId")
        val requestVersion = record.integer("requestVersion")
        if (accept) {
            sdk.contacts.accept(targetUserId, null as String?, requestId, requestVersion, callback)
        } else {
            sdk.contacts.reject(targetUserId, directoryString(record, "description", "desc", "beDesc"), requestId, requestVersion, callback)
        }
    }

    // When the host supplies onOpenProfile, it fully replaces the default profile page.
    private fun openProfile(user: PelroNixUser) {
        if (!accountActive) return
        onOpenProfile?.let { it(user); return }
        profileDialog?.dismiss()
        val expectedAccount = generation
        val view = PelroNixContactProfileView(
            context,
            sdk,
            currentUserId,
            user,
            theme,
            {
                // The generation is captured when the profile opens, so a conversation is opened
                // only for the same account that opened the page.
                if (generation == expectedAccount && accountActive) { profileDialog?.dismiss(); onOpenConversation(user) }
            },
        )
        // Host callbacks are wrapped in the same generation and account check. They stay null when
        // the host gave none.
        view.onEditRemark = onEditRemark?.let { callback -> { if (generation == expectedAccount && accountActive) callback(user) } }
        view.onVoiceCall = onVoiceCall?.let { callback -> { if (generation == expectedAccount && accountActive) callback(user) } }
        // The profile view's own navigationAction is handed to the default page.
        profileDialog = showPelroNixDefaultPage(context, "好友资料", view, theme, view.navigationAction)
    }
}
