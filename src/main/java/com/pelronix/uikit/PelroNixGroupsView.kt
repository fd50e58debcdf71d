package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONObject

/**
 * Group list and management screen that switches among pages and keeps its own back history.
 */
class PelroNixGroupsView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val onOpenConversation: ((PelroNixGroup) -> Unit)? = null,
    private val onOpenProfile: ((PelroNixUser) -> Unit)? = null,
    private val displayName: ((PelroNixRecord) -> String)? = null,
    private val canPerformAction: (PelroNixGroup?, PelroNixGroupAction, PelroNixUser?) -> Boolean = { _, _, _ -> true }
) : PelroNixBoundView(context, sdk, currentUserId) {
    private enum class Page { GROUPS, DETAILS, MEMBERS, APPLICATIONS, GOVERNANCE, ADMINISTRATORS, MUTED, REMOVAL, TRANSFER, PROFILE, NOTICE }
    private val status = TextView(context)
    private val emptyStatus = TextView(context)
    private val title = TextView(context)
    private val back = Button(context)
    private val create = Button(context)
    private val groupTabs = FrameLayout(context)
    private val groupTabLabels = mutableListOf<TextView>()
    private val groupTabIndicators = mutableListOf<View>()
    private val rows: PelroNixGroupAdapter = PelroNixGroupAdapter(theme) { this@PelroNixGroupsView.avatars }
    private val list = RecyclerView(context).apply {
        setBackgroundColor(theme.chatBackground)
        layoutManager = LinearLayoutManager(context)
        adapter = rows
        contentDescription = "群组列表与管理"
    }
    private var groups = listOf<PelroNixGroup>()
    private val pageHistory = mutableListOf<Page>()
    private val groupTags = TextView(context)
    private var selectedGroupTab = 0
    private var rootGroup = false
    private var page = Page.GROUPS
    private var selected: PelroNixGroup? = null
    var conversation: PelroNixConversation? = null
    private var members = listOf<PelroNixUser>()
    private var applications = listOf<PelroNixRecord>()
    private var applicationPage = 0
    private var applicationsHaveMore = false
    private var pendingCreate = false
    private var loading = false
    private var groupLoadFailed = false
    // Number of rows shown at once; navigation and tab switches reset it to 50.
    private var visibleCount = 50
    private var dialog: Dialog? = null
    private var profileName: EditText? = null
    private var profileIntroduction: EditText? = null
    private var profileDraftName: String? = null
    private var profileDraftIntroduction: String? = null
    private var profileDraftAvatar: String? = null
    private var profileAvatarPicking = false
    private var requestSerial = 0
    private var busy = false
    private var editorDialog: PelroNixPagePresentation? = null
    private var suppressEmptyStatus = false
    var onClose: (() -> Unit)? = null
        set(value) { field = value; render() }
    var onReportGroup: ((PelroNixGroup) -> Unit)? = null
    var onOpenGroupQr: ((PelroNixGroup) -> Unit)? = null
    var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    var onPickGroupAvatar: ((PelroNixGroup, (String, String) -> Unit) -> Unit)? = null
    var onPickBackground: ((PelroNixConversation) -> Unit)? = null
    var onSearchHistory: (() -> Unit)? = null
    var pagePresenter: PelroNixPagePresenter? = null
    var onOwnershipTransferred: ((String) -> Unit)? = null
    internal var onGroupDisbanded: (() -> Unit)? = null
    internal var onGroupLeft: ((PelroNixError) -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.background)
        addView(groupTags, LayoutParams(-1, -2))
        // The plugin reads the selected group's JSON when it asks, and gets an empty object when
        // no group is selected.
        addView(PelroNixPagePluginView(context, theme, "group.detail", { JSONObject(selected?.json ?: "{}") }), LayoutParams(-1, -2))
        val header = LinearLayout(context).apply { setBackgroundColor(theme.surface) }
        back.defaultIcon("back", "返回", theme)
        back.foreground = PelroNixGroupIcon("back", theme.text, resources.displayMetrics.density)
        // When back() declines (on the list page or while busy), the close callback runs instead.
        back.setOnClickListener { if (!back()) onClose?.invoke() }
        header.addView(back, LayoutParams(dp(56), dp(48)))
        title.label(17f, theme.text)
        // A numeric weight of 600 needs API 28; older versions fall back to the medium sans-serif
        // family.
        title.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, 600, false) else Typeface.create("sans-serif-medium", Typeface.NORMAL)
        title.gravity = Gravity.CENTER
        header.addView(title, LayoutParams(0, -1, 1f))
        create.defaultIcon("add", "建群", theme)
        create.setOnClickListener { selectContacts(null) }
        header.addView(create, LayoutParams(dp(56), dp(48)))
        addView(header, LayoutParams(-1, dp(48)))
        installGroupTabs()
        addView(groupTabs, LayoutParams(-1, dp(48)))
        status.label(14f, theme.secondary); status.setPadding(dp(16), dp(10), dp(16), dp(10))
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Status visibility follows its text: blank hides it, and any change hides the empty-list
        // message.
        status.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { status.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE; emptyStatus.visibility = View.GONE }; override fun afterTextChanged(value: Editable?) = Unit })
        addView(status)
        val bodyFrame = FrameLayout(context)
        bodyFrame.addView(list, FrameLayout.LayoutParams(-1, -1))
        emptyStatus.label(14f, theme.secondary); emptyStatus.gravity = Gravity.CENTER; emptyStatus.setPadding(dp(16), dp(10), dp(16), dp(10)); emptyStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; emptyStatus.visibility = View.GONE
        bodyFrame.addView(emptyStatus, FrameLayout.LayoutParams(-1, -1))
        addView(bodyFrame, LayoutParams(-1, 0, 1f))
        clearStatus(); render()
    }

    // Builds the two group tabs with their labels, indicators and a bottom divider.
    private fun installGroupTabs() {
        groupTabs.setBackgroundColor(theme.surface)
        val tabRow = LinearLayout(context)
        groupTabs.addView(tabRow, FrameLayout.LayoutParams(-1, -1))
        // The divider is one raw pixel high, not one dp.
        groupTabs.addView(View(context).apply { setBackgroundColor(theme.divider) }, FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM))
        listOf("我管理的群", "我加入的群").forEachIndexed { index, label ->
            val tab = FrameLayout(context)
            tab.isClickable = true
            tab.isFocusable = true
            tab.contentDescription = label
            tab.setOnClickListener { selectGroupTab(index) }
            val text = TextView(context)
            text.text = label
            text.textSize = 15f
            text.gravity = Gravity.CENTER
            text.includeFontPadding = false
            val indicator = View(context)
            indicator.setBackgroundColor(theme.primary)
            tab.addView(text, FrameLayout.LayoutParams(-1, -1))
            tab.addView(indicator, FrameLayout.LayoutParams(dp(75), dp(2), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
            tabRow.addView(tab, LinearLayout.LayoutParams(0, -1, 1f))
            groupTabLabels.add(text)
            groupTabIndicators.add(indicator)
        }
        updateGroupTabs()
    }
    private fun selectGroupTab(index: Int) {
        // Tabs switch only on the group list, and reselecting the current tab is a no-op, so the
        // page size is kept.
        if (page != Page.GROUPS || index == selectedGroupTab || index < 0 || index >= groupTabLabels.size) return
        selectedGroupTab = index
        // Each tab starts again from the first 50 rows.
        visibleCount = 50
        updateGroupTabs()
        render()
    }
    private fun updateGroupTabs() {
        groupTabLabels.forEachIndexed { index, label ->
            val active = index == selectedGroupTab
            label.setTextColor(if (active) theme.primary else theme.secondary)
            label.typeface = Typeface.create(if (active) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            label.isSelected = active
            groupTabIndicators[index].visibility = if (active) View.VISIBLE else View.INVISIBLE
        }
    }
    // Refresh is skipped while an operation is busy.
    fun refresh() { if (!busy) reload() }
    // Posted so the check runs after the current layout pass, because opening needs the view
    // attached to a window.
    fun showCreate() { pendingCreate = true; post { openPendingCreateIfReady() } }

    override fun accountBecameActive() { openPendingCreateIfReady() }
    private fun openPendingCreateIfReady() {
        // If any other condition fails, pendingCreate stays true and accountBecameActive() tries
        // again.
        if (!pendingCreate || !isAttachedToWindow || !accountActive || busy) return
        // Opening waits while a load is running, re-checking every 50 ms; pendingCreate stays set
        // meanwhile.
        if (loading) { postDelayed({ openPendingCreateIfReady() }, 50); return }
        pendingCreate = false; selectContacts(null)
    }
    fun showGroup(group: PelroNixGroup) {
        // Groups with a blank id are ignored, as are calls while busy.
        if (busy || group.groupId.isBlank()) return
        // Records whether the group was opened straight from an empty group list, so back() closes
        // the view instead of returning to that empty list.
        rootGroup = page == Page.GROUPS && groups.isEmpty()
        pageHistory.clear()
        clearProfileDraft()
        // Bumping the serial lets code that compares serials treat any request started before this
        // switch as stale.
        requestSerial++
        selected = group; members = emptyList(); applications = emptyList(); groupLoadFailed = false; page = Page.DETAILS; visibleCount = 50
        render(); reload()
    }
    internal fun showApplications(group: PelroNixGroup) {
        if (busy || group.groupId.isBlank()) return
        rootGroup = page == Page.GROUPS && groups.isEmpty()
        pageHistory.clear()
        clearProfileDraft()
        requestSerial++
        selected = group; members = emptyList(); applications = emptyList(); groupLoadFailed = false; page = Page.APPLICATIONS; visibleCount = 50
        render(); reload()
    }
    fun back(): Boolean {
        // While busy, back navigation is refused so an in-flight operation is not left without its
        // page.
        if (page == Page.GROUPS || busy) return false
        findFocus()?.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, 0)
        // Profile drafts are discarded only when leaving the profile page, so other pages keep
        // unsaved edits.
        if (page == Page.PROFILE) clearProfileDraft()
        requestSerial++
        dialog?.dismiss(); dialog = null
        editorDialog?.dismiss(); editorDialog = null
        // Applications opened directly, with no history and a close handler, close the whole view
        // instead of falling back to details.
        if (page == Page.APPLICATIONS && pageHistory.isEmpty() && onClose != null) {
            onClose?.invoke(); return true
        }
        // Pages pushed onto the history are popped first; otherwise DETAILS goes back to the group
        // list and every other page goes back to DETAILS.
        if (pageHistory.isNotEmpty()) page = pageHistory.removeAt(pageHistory.lastIndex)
        else if (page == Page.DETAILS) {
            if (rootGroup) { onClose?.invoke(); return true }
            // Leaving details drops the selection and members so the list page holds no stale
            // group.
            page = Page.GROUPS; selected = null; members = emptyList()
        } else page = Page.DETAILS
        visibleCount = 50; reload(); return true
    }
}
