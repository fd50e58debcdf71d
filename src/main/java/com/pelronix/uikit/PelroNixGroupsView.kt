/*
 * Implements an Android view that lists the user's groups and runs every group screen: details,
 * members, join applications, governance, moderation pickers, profile editing and the notice. Each
 * screen is a page of one RecyclerView that render() rebuilds from the current state. Reads go
 * through reload() and loadApplications(), which set loading. Writes go through mutate(), which
 * checks allowed(), sets busy and then reloads, closes or hands off to a completion callback. Most
 * asynchronous callbacks capture the base view's generation and a requestSerial value and are
 * dropped by valid() once either changes, so navigation, account end or detaching discards older
 * responses. Permissions combine theme feature flags, the role derived from owner and member
 * fields, the directoryGroupActionAllowed table and the host's canPerformAction.
 */
package com.pelronix.uikit

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructor callbacks let the host take over navigation. When onOpenConversation is given,
 * tapping or creating a group hands the group to it instead of opening DETAILS. When onOpenProfile
 * is given, tapping a member opens that profile instead of the member action menu. displayName
 * overrides the shown name of a record unless it returns blank text.
 */
class PelroNixGroupsView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val onOpenConversation: ((PelroNixGroup) -> Unit)? = null,
    private val onOpenProfile: ((PelroNixUser) -> Unit)? = null,
    private val displayName: ((PelroNixRecord) -> String)? = null,
    /** 仅决定群治理入口是否展示和是否可操作；Feature 开关不参与判断。 */
    private val canPerformAction: (PelroNixGroup?, PelroNixGroupAction, PelroNixUser?) -> Boolean = { _, _, _ -> true }
) : PelroNixBoundView(context, sdk, currentUserId) {
    // DETAILS is the hub page: back() returns to it from any page reached without history, and
    // failed group or member loads force the view back onto it. GROUPS is the only page that shows
    // the tabs and the create icon.
    private enum class Page { GROUPS, DETAILS, MEMBERS, APPLICATIONS, GOVERNANCE, ADMINISTRATORS, MUTED, REMOVAL, TRANSFER, PROFILE, NOTICE }
    private val status = TextView(context)
    private val emptyStatus = TextView(context)
    private val title = TextView(context)
    private val back = Button(context)
    private val create = Button(context)
    private val groupTabs = FrameLayout(context)
    // Parallel lists filled in tab order by installGroupTabs, so index i in both refers to the
    // same tab; selectGroupTab bounds its index by their size.
    private val groupTabLabels = mutableListOf<TextView>()
    private val groupTabIndicators = mutableListOf<View>()
    // The adapter receives a lambda that returns this view's avatars, so it reads the current
    // value each time it calls it rather than a value fixed at construction.
    private val rows: PelroNixGroupAdapter = PelroNixGroupAdapter(theme) { this@PelroNixGroupsView.avatars }
    private val list = RecyclerView(context).apply {
        setBackgroundColor(theme.chatBackground)
        layoutManager = LinearLayoutManager(context)
        adapter = rows
        contentDescription = "群组列表与管理"
    }
    // Full group list of the signed-in user. Both tabs filter it on the fly by owner, so switching
    // tabs needs no request. It is replaced wholesale by reload() on GROUPS and by groupsChanged
    // events.
    private var groups = listOf<PelroNixGroup>()
    // Back stack of pages: navigate() pushes the page being left and back() pops the last one. It
    // is cleared when a group is opened directly, a load fails or ownership is transferred, so
    // back() then falls back to its DETAILS and GROUPS rules.
    private val pageHistory = mutableListOf<Page>()
    private val groupTags = TextView(context)
    private var selectedGroupTab = 0
    // True when a group was opened while GROUPS had no groups loaded, meaning the view was entered
    // straight into a group. back() from DETAILS then calls onClose, if set, instead of showing an
    // empty list.
    private var rootGroup = false
    private var page = Page.GROUPS
    // The group that every non-GROUPS page works on. Each reload replaces it with the fetched
    // copy, and an ownership transfer rewrites it locally. While it is null, DETAILS, GOVERNANCE
    // and PROFILE build no rows.
    private var selected: PelroNixGroup? = null
    // Set by the host. When non-null, DETAILS adds the background, history search, mute, pin and
    // clear rows. Its id is also what leaving the group clears, and it is where a saved notice is
    // posted when the conversation matches the group.
    var conversation: PelroNixConversation? = null
    private var members = listOf<PelroNixUser>()
    private var applications = listOf<PelroNixRecord>()
    // Last application page loaded, counted from 1; "load more" asks for applicationPage + 1.
    private var applicationPage = 0
    // True when the last page came back full with 20 rows, which is taken to mean more may exist.
    private var applicationsHaveMore = false
    // Set by showCreate() and consumed by openPendingCreateIfReady() once the view is attached,
    // the account is active and no write is running.
    private var pendingCreate = false
    // loading marks a read in flight (reload, applications, contact directory), while busy marks a
    // write in flight (mutate, invite, create). allowed() refuses every action while either is
    // set. busy also blocks reload(), navigate(), back() and refresh().
    private var loading = false
    // Set when the group or member fetch fails; DETAILS then shows only a retry row instead of the
    // group content.
    private var groupLoadFailed = false
    // Number of local rows the list pages show. Each "load more" row adds 50, and every page
    // change or tab switch resets it to 50.
    private var visibleCount = 50
    // Two dialog slots. dialog holds small modals and the member action list, while editorDialog
    // holds full-page editors and pickers. Navigation, account end, detaching and group control
    // events dismiss both.
    private var dialog: Dialog? = null
    // Inputs of the profile form currently on screen. render() rebuilds the form, so
    // captureProfileDraft() copies their text into the draft fields below before each rebuild.
    private var profileName: EditText? = null
    private var profileIntroduction: EditText? = null
    // Draft values of the profile page; null means the form falls back to the group's own values.
    // profileDraftAvatar stays null until a picked avatar arrives.
    private var profileDraftName: String? = null
    private var profileDraftIntroduction: String? = null
    private var profileDraftAvatar: String? = null
    // True while the host avatar picker runs. It disables the Save button and the avatar tap, so a
    // save cannot start while a pick is pending.
    private var profileAvatarPicking = false
    // Request token shared by the async work. Each new read or write increments it and captures
    // the value, and valid() drops any callback whose captured value no longer matches. Navigation
    // and teardown also increment it to cancel everything still in flight.
    private var requestSerial = 0
    private var busy = false
    private var editorDialog: PelroNixPagePresentation? = null
    // Set by showError() so that render() leaves the status line blank instead of putting an
    // empty-list placeholder over a failure; clearStatus() resets it.
    private var suppressEmptyStatus = false
    // Setting it re-renders because on GROUPS the back button is only visible when a close handler
    // exists.
    var onClose: (() -> Unit)? = null
        set(value) { field = value; render() }
    var onReportGroup: ((PelroNixGroup) -> Unit)? = null
    var onOpenGroupQr: ((PelroNixGroup) -> Unit)? = null
    var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    // Host hook for avatar selection. It receives the group and a callback taking (uri, failure),
    // and pickGroupAvatar posts that callback's result back onto this view.
    var onPickGroupAvatar: ((PelroNixGroup, (String?, String?) -> Unit) -> Unit)? = null
    var onPickBackground: ((PelroNixConversation) -> Unit)? = null
    var onSearchHistory: (() -> Unit)? = null
    var pagePresenter: PelroNixPagePresenter? = null
    var onOwnershipTransferred: ((String) -> Unit)? = null
    // When set, a finished disband or leave calls these instead of onClose. onGroupLeft also
    // receives the error from clearing the chat history, if there was one.
    internal var onGroupDisbanded: (() -> Unit)? = null
    internal var onGroupLeft: ((PelroNixError?) -> Unit)? = null

    // Stacks from top to bottom: tag line, page plugin, header with back, title and create button,
    // tabs, status line, and a frame in which the centred empty message overlays the list.
    init {
        orientation = VERTICAL
        setBackgroundColor(theme.background)
        addView(groupTags, LayoutParams(-1, -2))
        // The plugin's lambda parses the selected group's JSON on demand, or an empty object when
        // nothing is selected. render() refreshes every such child so the plugin sees the current
        // group.
        addView(PelroNixPagePluginView(context, theme, "group.detail", { JSONObject(selected?.json ?: "{}") }), LayoutParams(-1, -2))
        val header = LinearLayout(context).apply { setBackgroundColor(theme.surface) }
        back.defaultIcon("back", "返回", theme)
        back.foreground = PelroNixGroupIcon("back", theme.text, resources.displayMetrics.density)
        // On a page where back() declines (GROUPS, or during a write), the button falls through to
        // the host's onClose.
        back.setOnClickListener { if (!back()) onClose?.invoke() }
        header.addView(back, LayoutParams(dp(56), dp(48)))
        title.label(17f, theme.text)
        // API 28 and above can request weight 600 directly; older versions fall back to the medium
        // sans-serif family.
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
        // Any status change hides the centred empty message, and the status line is shown only
        // when it has text. render() re-shows the empty message afterwards when the page really is
        // empty.
        status.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { status.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE; emptyStatus.visibility = View.GONE }; override fun afterTextChanged(value: Editable?) = Unit })
        addView(status)
        val bodyFrame = FrameLayout(context)
        bodyFrame.addView(list, FrameLayout.LayoutParams(-1, -1))
        emptyStatus.label(14f, theme.secondary); emptyStatus.gravity = Gravity.CENTER; emptyStatus.setPadding(dp(16), dp(10), dp(16), dp(10)); emptyStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; emptyStatus.visibility = View.GONE
        bodyFrame.addView(emptyStatus, FrameLayout.LayoutParams(-1, -1))
        addView(bodyFrame, LayoutParams(-1, 0, 1f))
        // clearStatus runs first so that render() starts from a blank, unsuppressed status and can
        // fill in the empty-list placeholder.
        clearStatus(); render()
    }

    // Builds the two group tabs with their labels, indicators and a bottom divider.
    private fun installGroupTabs() {
        groupTabs.setBackgroundColor(theme.surface)
        val tabRow = LinearLayout(context)
        groupTabs.addView(tabRow, FrameLayout.LayoutParams(-1, -1))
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
    // Tabs only react on the GROUPS page; tapping the active tab or passing an out-of-range index
    // does nothing.
    private fun selectGroupTab(index: Int) {
        if (page != Page.GROUPS || index == selectedGroupTab || index < 0 || index >= groupTabLabels.size) return
        selectedGroupTab = index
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
    // Ignored during a write, because reload() would take a new serial and make the write's
    // callback fail valid().
    fun refresh() { if (!busy) reload() }
    // Posted to the view's message queue so the readiness check runs later; if the view is still
    // not ready, accountBecameActive() retries.
    fun showCreate() { pendingCreate = true; post { openPendingCreateIfReady() } }

    override fun accountBecameActive() { openPendingCreateIfReady() }
    // Returns when nothing is pending, the view is detached, the account is inactive or a write
    // runs. A read in progress is waited out by polling every 50 ms instead of dropping the
    // request.
    private fun openPendingCreateIfReady() {
        if (!pendingCreate || !isAttachedToWindow || !accountActive || busy) return
        if (loading) { postDelayed({ openPendingCreateIfReady() }, 50); return }
        // The flag is cleared before selectContacts, so a later accountBecameActive() cannot open
        // the creator a second time.
        pendingCreate = false; selectContacts(null)
    }
    // Opens DETAILS for the given group from any page. It discards the back stack, drafts and old
    // members, renders the empty page at once and then loads the group.
    fun showGroup(group: PelroNixGroup) {
        if (busy || group.groupId.isBlank()) return
        // Computed before the page changes. Called on GROUPS with no groups loaded, it gives true;
        // called from a populated list or from another group page, it gives false.
        rootGroup = page == Page.GROUPS && groups.isEmpty()
        pageHistory.clear()
        clearProfileDraft()
        // Invalidates callbacks that belong to the previous page before reload() takes its own
        // serial.
        requestSerial++
        selected = group; members = emptyList(); applications = emptyList(); groupLoadFailed = false; page = Page.DETAILS; visibleCount = 50
        render(); reload()
    }
    // Same reset as showGroup but lands on APPLICATIONS. reload() fetches the group and members
    // first and then calls loadApplications(true).
    internal fun showApplications(group: PelroNixGroup) {
        if (busy || group.groupId.isBlank()) return
        rootGroup = page == Page.GROUPS && groups.isEmpty()
        pageHistory.clear()
        clearProfileDraft()
        requestSerial++
        selected = group; members = emptyList(); applications = emptyList(); groupLoadFailed = false; page = Page.APPLICATIONS; visibleCount = 50
        render(); reload()
    }
    // Returns true when it handled the press itself, including by calling onClose. It returns
    // false on GROUPS or during a write so the caller can close instead.
    fun back(): Boolean {
        if (page == Page.GROUPS || busy) return false
        findFocus()?.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, 0)
        // Leaving PROFILE drops the unsaved draft, so reopening the page starts again from the
        // group's values.
        if (page == Page.PROFILE) clearProfileDraft()
        // Any response still pending for the page being left is discarded.
        requestSerial++
        dialog?.dismiss(); dialog = null
        editorDialog?.dismiss(); editorDialog = null
        // An applications page opened directly by showApplications has no history, so back closes
        // the host screen instead of revealing DETAILS.
        if (page == Page.APPLICATIONS && pageHistory.isEmpty() && onClose != null) {
            onClose?.invoke(); return true
        }
        // Pops the stack first. Without history, DETAILS goes to GROUPS (or closes a root group),
        // and every other page goes to DETAILS.
        if (pageHistory.isNotEmpty()) page = pageHistory.removeAt(pageHistory.lastIndex)
        else if (page == Page.DETAILS) {
            if (rootGroup && onClose != null) { onClose?.invoke(); return true }
            page = Page.GROUPS; selected = null; members = emptyList()
        } else page = Page.DETAILS
        // Each back press reloads, so the page shown is refreshed instead of reusing data from
        // before the detour.
        visibleCount = 50; reload(); return true
    }

    // Has two shapes. On GROUPS it makes one refresh call; elsewhere it chains a group fetch and
    // then a member fetch, both guarded by the same token and serial. It is skipped when the
    // account is inactive, the view is detached or a write runs.
    override fun reload() {
        if (!accountActive || !isAttachedToWindow() || busy) return
        val token = generation
        val serial = requestSerial + 1
        // Taking a new serial here cancels any earlier read still pending and makes pickers opened
        // for the previous request inert.
        requestSerial = serial
        loading = true
        clearStatus()
        render()
        if (page == Page.GROUPS) {
            sdk.groups.refresh { values, error ->
                if (!valid(token, serial)) return@refresh
                loading = false
                // A null list with no error is treated as no groups.
                if (error != null) fail(error) else { groups = values ?: emptyList(); clearStatus() }
                render()
            }
        } else {
            selected?.groupId?.let { groupId ->
                sdk.groups.get(groupId) { fetched, getError ->
                    if (!valid(token, serial)) return@get
                    if (getError == null && fetched != null) {
                        // The fetched group replaces the local copy before members load, so role()
                        // and the member ordering use the server's owner field.
                        selected = fetched
                        sdk.groups.members(groupId) { freshMembers, membersError ->
                            if (!valid(token, serial)) return@members
                            // Members are sorted against the fetched group, not an older selected
                            // value; a null list becomes empty.
                            members = orderedMembers(freshMembers ?: emptyList(), fetched)
                            loading = false
                            // A member fetch failure sends the user back to DETAILS with a retry
                            // row and clears the history, whatever page was open.
                            if (membersError != null) {
                                groupLoadFailed = true
                                page = Page.DETAILS
                                pageHistory.clear()
                                fail(membersError)
                            } else {
                                groupLoadFailed = false
                                clearStatus()
                            }
                            // On APPLICATIONS the render is left to loadApplications(true), which
                            // takes its own serial and renders when its list arrives.
                            if (page == Page.APPLICATIONS) loadApplications(true) else render()
                        }
                    } else {
                        // The group fetch failed or returned nothing, so all group-specific state
                        // is dropped and DETAILS shows only the retry row. A null result without
                        // an error is reported as a synthetic invalid_response error.
                        loading = false
                        groupLoadFailed = true
                        clearProfileDraft()
                        members = emptyList()
                        applications = emptyList()
                        page = Page.DETAILS
                        pageHistory.clear()
                        fail(getError ?: PelroNixError("invalid_response", "缺少群资料"))
                        render()
                    }
                }
            }
        }
    }

    // Tears down all group state when the account ends, leaving the GROUPS page with a sign-out
    // notice in the status line.
    override fun accountEnded() {
        requestSerial += 1
        loading = false
        busy = false
        selected = null
        clearProfileDraft()
        groups = emptyList()
        members = emptyList()
        applications = emptyList()
        groupLoadFailed = false
        page = Page.GROUPS
        dialog?.dismiss()
        dialog = null
        editorDialog?.dismiss()
        editorDialog = null
        rows.submit(emptyList())
        render()
        clearStatus()
        // Set last, after render() and clearStatus(), so neither of them overwrites the notice.
        status.text = "当前账号已退出，请重新打开页面"
    }

    // Same reset as accountEnded but without the notice. Bumping requestSerial makes every pending
    // guarded callback fail valid(), which also checks attachment.
    override fun onDetachedFromWindow() {
        requestSerial += 1
        loading = false
        busy = false
        dialog?.dismiss()
        dialog = null
        editorDialog?.dismiss()
        editorDialog = null
        clearProfileDraft()
        groups = emptyList()
        selected = null
        members = emptyList()
        applications = emptyList()
        groupLoadFailed = false
        page = Page.GROUPS
        rows.submit(emptyList())
        super.onDetachedFromWindow()
    }

    // groupsChanged carries the whole list as a JSON array. A malformed payload is ignored and the
    // old list kept, because the new list is assigned only after every item has parsed.
    override fun onImEvent(event: PelroNixEvent) {
        if (event.name == "groupsChanged") {
            try {
                val items = JSONArray(event.json)
                groups = List(items.length()) { index -> PelroNixGroup.fromJson(items.getJSONObject(index).toString()) }
                if (page == Page.GROUPS) render()
            } catch (_: Exception) { }
        }
        // Application changes and group control signals, matched by substring in the raw JSON,
        // close open editors and trigger a reload unless a write is running.
        if (event.name == "groupApplicationsChanged" || (event.name == "controlSignal" && (event.json.contains("evt.group.") || event.json.contains("ntf.group.")))) {
            dialog?.dismiss(); dialog = null; editorDialog?.dismiss(); editorDialog = null
            if (!busy) reload()
        }
    }

    // A callback is current only while the account is active, the view is attached, the generation
    // is unchanged and no newer request has taken a serial.
    private fun valid(token: Int, serial: Int): Boolean = accountActive && isAttachedToWindow() && generation == token && requestSerial == serial

    // Uses the host's name when displayName returns non-blank text, and the directory fallback
    // otherwise.
    private fun name(record: PelroNixRecord): String {
        return displayName?.invoke(record)?.takeIf { it.isNotBlank() } ?: directoryName(record)
    }

    // Caller's role in the selected group: 2 for owner, 1 for administrator, 0 for member or no
    // group. The owner field takes priority over any memberRole.
    private fun role(): Int {
        val group = selected ?: return 0
        if (directoryString(group, "groupOwnerUserUid", "ownerUserId") == currentUserId) return 2
        val current = members.firstOrNull { directoryUserId(it) == currentUserId }
        // The caller's entry in the member list is preferred; before members load, the group's own
        // memberRole is used.
        val role = (current?.integer("memberRole") ?: group.integer("memberRole"))?.toInt() ?: 0
        // Out-of-range roles collapse to 0; for example, a memberRole of 5 counts as a plain
        // member.
        return role.takeIf { it in 0..2 } ?: 0
    }

    // sortedBy is stable, so the server order is kept within each rank. For example, [member A,
    // admin B, owner C] becomes [C, B, A].
    private fun orderedMembers(values: List<PelroNixUser>, group: PelroNixGroup? = selected): List<PelroNixUser> {
        val owner = group?.let { directoryString(it, "groupOwnerUserUid", "ownerUserId") }.orEmpty()
        // 群主在前，其次管理员，其余成员在后。
        return values.sortedBy { user ->
            when {
                directoryUserId(user) == owner -> 0
                user.integer("memberRole") == 1L -> 1
                else -> 2
            }
        }
    }

    // Maps each action to the feature key checked by theme.featureEnabled and
    // theme.featureVisible.
    private fun groupFeature(action: PelroNixGroupAction): String = when (action) {
        PelroNixGroupAction.CREATE -> "createGroup"
        PelroNixGroupAction.INVITE -> "inviteMember"
        PelroNixGroupAction.EDIT -> "editGroupProfile"
        PelroNixGroupAction.NICKNAME -> "editGroupNickname"
        PelroNixGroupAction.GOVERNANCE -> "groupGovernance"
        PelroNixGroupAction.APPLICATIONS -> "groupApprove"
        PelroNixGroupAction.REMOVE_MEMBER -> "removeMember"
        PelroNixGroupAction.SET_ADMINISTRATOR -> "grantAdmin"
        PelroNixGroupAction.MUTE_MEMBER -> "setMute"
        PelroNixGroupAction.TRANSFER_OWNERSHIP -> "transferOwner"
        PelroNixGroupAction.LEAVE -> "leaveGroup"
        PelroNixGroupAction.DISBAND -> "disbandGroup"
    }

    // Central permission check used by rows, pickers and mutate. It checks, in order: session and
    // idle state, the feature switch, the administrator cap, the role table and finally the host's
    // canPerformAction.
    private fun allowed(action: PelroNixGroupAction, target: PelroNixUser? = null): Boolean {
        if (!accountActive || loading || busy || !theme.featureEnabled(groupFeature(action))) return false
        // Caps administrators at 10. Promoting a non-administrator fails once 10 members have
        // memberRole 1, while demoting an existing administrator is still allowed.
        if (action == PelroNixGroupAction.SET_ADMINISTRATOR && target != null && target.integer("memberRole") != 1L && members.count { it.integer("memberRole") == 1L } >= 10) return false
        val currentRole = role()
        // Having a selected group counts as membership for the role table.
        val callerIsMember = selected != null
        // The target's role defaults to 0 when it is missing or when there is no target.
        return directoryGroupActionAllowed(action, currentRole, callerIsMember, currentUserId, target?.let { directoryUserId(it) }, target?.integer("memberRole")?.toInt() ?: 0)
            && canPerformAction(selected, action, target)
    }
    /** 入口展示同时受预设功能和调用方授权控制。 */
    private fun visible(action: PelroNixGroupAction, target: PelroNixUser? = null): Boolean = allowed(action, target) && theme.featureVisible(groupFeature(action))

    // Rebuilds the whole screen from state: header texts and buttons first, then one row list for
    // the current page, then the status line and the empty message. Nearly every state change ends
    // by calling it.
    private fun render() {
        // Tags come from the theme's provider for the selected group; with no provider or no
        // group, the line is hidden.
        groupTags.text = selected?.let { theme.groupTagProvider?.invoke(it) }?.joinToString(" · ").orEmpty()
        groupTags.visibility = if (groupTags.text.isEmpty()) GONE else VISIBLE
        (0 until childCount).map(::getChildAt).filterIsInstance<PelroNixPagePluginView>().forEach(PelroNixPagePluginView::refresh)
        list.setBackgroundColor(if (page == Page.APPLICATIONS || page == Page.NOTICE) theme.surface else theme.chatBackground)
        title.text = when (page) {
            Page.GROUPS -> "我的群聊"
            Page.DETAILS -> "群聊天信息"
            Page.MEMBERS -> "群成员 (${members.size})"
            Page.APPLICATIONS -> "入群申请"
            Page.GOVERNANCE -> "群管理"
            Page.ADMINISTRATORS -> "设置管理员"
            Page.MUTED -> "群内禁言"
            Page.REMOVAL -> "移除群成员"
            Page.TRANSFER -> "转让群主"
            Page.PROFILE -> "编辑群资料"
            Page.NOTICE -> "群公告"
        }
        // On GROUPS the back button is only shown when the host supplied onClose, because back()
        // declines there.
        back.visibility = if (page == Page.GROUPS && onClose == null) INVISIBLE else VISIBLE
        back.isEnabled = !busy
        groupTabs.visibility = if (page == Page.GROUPS) VISIBLE else GONE
        // The right header button has three uses: text Save or Edit on PROFILE and NOTICE, the
        // create icon on GROUPS, and hidden elsewhere.
        if (page == Page.PROFILE || page == Page.NOTICE) {
            create.foreground = null; create.setCompoundDrawables(null, null, null, null)
            create.background = shape(0)
            create.text = if (page == Page.PROFILE) "保存" else "编辑"
            create.contentDescription = create.text
            create.label(14f, theme.primary)
            // Editing needs EDIT permission. On PROFILE the button is also disabled while an
            // avatar pick is pending.
            val writable = allowed(PelroNixGroupAction.EDIT)
            create.isEnabled = writable && (page != Page.PROFILE || !profileAvatarPicking)
            create.visibility = if (writable) VISIBLE else INVISIBLE
            create.setOnClickListener { if (page == Page.PROFILE) saveProfile() else editNotice() }
        } else if (page == Page.GROUPS) {
            create.defaultIcon("add", "建群", theme)
            create.isEnabled = allowed(PelroNixGroupAction.CREATE)
            create.visibility = VISIBLE; create.setOnClickListener { selectContacts(null) }
        } else {
            create.foreground = null; create.text = ""; create.visibility = INVISIBLE; create.setOnClickListener(null)
        }
        val items = mutableListOf<PelroNixDirectoryRow>()
        when (page) {
            Page.GROUPS -> {
                // Tab 0 lists the groups the current user owns, the other tab the remaining ones.
                val mine = groups.filter { (directoryString(it, "groupOwnerUserUid", "ownerUserId") == currentUserId) == (selectedGroupTab == 0) }
                // Rows are disabled while anything is loading or writing, and only the first row
                // gets the 12 dp top gap.
                mine.take(visibleCount).forEachIndexed { index, group -> items += PelroNixDirectoryRow(
                    group.name ?: group.groupId, "共 ${group.integer("groupMemberCount") ?: 0} 人", avatarUrl = group.avatar.orEmpty(),
                    enabled = !busy && !loading, groupGap = if (index == 0) 12 else 0, groupListStyle = true,
                    action = { onOpenConversation?.invoke(group) ?: showGroup(group) }) }
                // For example, 130 groups on the tab show 50 rows plus a "more" row, and each tap
                // adds 50.
                if (mine.size > visibleCount) items += moreLocal(mine.size)
            }
            Page.DETAILS -> {
                // A failed load replaces all content with a single retry row, which is disabled
                // while another request runs.
                if (groupLoadFailed) items += PelroNixDirectoryRow(
                    "加载或操作失败", "点此重试", enabled = !loading && !busy,
                    action = { reload() })
                else selected?.let { group ->
                items += PelroNixDirectoryRow("群成员", groupContent = groupMembersOverview(
                    context, members, role() > 0, theme, avatars,
                    open = { navigate(Page.MEMBERS) },
                    invite = { selectContacts(group) },
                    remove = { openMemberPicker(PelroNixGroupAction.REMOVE_MEMBER, true) }
                ) { member -> onOpenProfile?.invoke(member) })
                // Profile and notice rows are always offered; the pages behind them enable Save or
                // Edit only with EDIT permission.
                items += PelroNixDirectoryRow("群资料", groupGap = 12, action = { navigate(Page.PROFILE) })
                onOpenGroupQr?.let { items += PelroNixDirectoryRow("群二维码", action = { it(group) }) }
                items += PelroNixDirectoryRow("群公告", action = { navigate(Page.NOTICE) })
                // Only administrators and the owner get the governance entry.
                if (role() > 0) items += PelroNixDirectoryRow("群管理", action = { navigate(Page.GOVERNANCE) })
                // Shows the caller's current group nickname. Saving goes through prompt and mutate
                // with the trimmed value, and blank is accepted.
                items += PelroNixDirectoryRow("我在本群的昵称", groupValue = (members.firstOrNull { directoryUserId(it) == currentUserId }?.nicknameInGroup).orEmpty(), action = {
                    val current = members.firstOrNull { directoryUserId(it) == currentUserId }?.nicknameInGroup.orEmpty()
                    prompt("我在本群的昵称", current, true) { value -> mutate(PelroNixGroupAction.NICKNAME) { sdk.groups.updateMyNickname(group.groupId, value, it) } }
                })
                conversation?.let { current ->
                    onPickBackground?.let { items += PelroNixDirectoryRow("更换聊天背景", action = { it(current) }) }
                    items += PelroNixDirectoryRow("搜索聊天记录", action = { onSearchHistory?.invoke() })
                    // The mute and pin toggles each pass only the flag they change; the other
                    // argument is null.
                    items += PelroNixDirectoryRow("消息免打扰", toggleValue = current.muted, groupGap = 12, action = { updateConversation(null, !current.muted) })
                    items += PelroNixDirectoryRow("置顶聊天", toggleValue = current.pinned, action = { updateConversation(!current.pinned, null) })
                    items += PelroNixDirectoryRow("清空聊天记录", danger = true, groupGap = 12, action = {
                        confirm("清空当前账号的聊天记录？") {
                            // Captures the generation only, so a clearing error is still reported
                            // after page navigation but not after the session changes.
                            val generation = generation
                            sdk.messageManager.clear(current.conversationId) { _, error ->
                                if (accountActive && this.generation == generation) error?.let(::fail)
                            }
                        }
                    })
                }
                onReportGroup?.let { report -> items += PelroNixDirectoryRow("举报", danger = true, groupGap = 12, action = { report(group) }) }
                // Leaving is offered only when visible() allows it, and the role table refuses it
                // to the owner.
                if (visible(PelroNixGroupAction.LEAVE)) items += PelroNixDirectoryRow("退出群聊", danger = true, groupGap = 12, groupCentered = true, action = {
                    confirm("退出后将不再接收本群消息，是否继续？") { mutate(PelroNixGroupAction.LEAVE, terminal = true) { sdk.groups.leave(group.groupId, it) } }
                })
            } }
            Page.MEMBERS -> {
                // The role label comes from each member's own memberRole: 2 is owner, 1 is
                // administrator, anything else is member.
                members.take(visibleCount).forEach { member -> items += PelroNixDirectoryRow(name(member), when (member.integer("memberRole")) {
                    2L -> "群主"; 1L -> "管理员"; else -> "群成员"
                }, avatarUrl = member.avatar.orEmpty(), enabled = !busy && !loading, action = { onOpenProfile?.invoke(member) ?: memberActions(member) }) }
                if (members.size > visibleCount) items += moreLocal(members.size)
            }
            Page.APPLICATIONS -> {
                // Each application is a custom row view, and only the first gets the larger top
                // padding.
                applications.forEachIndexed { index, item -> items += PelroNixDirectoryRow("入群申请", groupContent = applicationRow(item, index == 0)) }
                // Shown only when the last page came back full.
                if (applicationsHaveMore) items += PelroNixDirectoryRow("加载更多申请", enabled = !loading && !busy, action = { loadApplications(false) })
            }
            Page.GOVERNANCE -> selected?.let { group ->
                listOf("groupingVerification" to ("入群审批" to "启用后，群成员邀请朋友进群需经群主或管理员确认。"),
                    "allPersonProhibitMsg" to ("群内禁言" to "开启后，仅群主和管理员可发言。")).forEach { (key, meta) ->
                    val checked = directoryFlag(group, key)
                    // The row is disabled without GOVERNANCE permission; tapping it sends the
                    // inverse of the current flag.
                    items += PelroNixDirectoryRow(meta.first, meta.second, enabled = allowed(PelroNixGroupAction.GOVERNANCE), toggleValue = checked, groupGap = 12, action = { renderGovernanceToggle(key, checked) })
                    // The applications entry exists only while join approval is on and the caller
                    // may handle applications. It pushes the page and then loads page 1.
                    if (key == "groupingVerification" && checked && allowed(PelroNixGroupAction.APPLICATIONS)) items += PelroNixDirectoryRow("入群申请", action = { navigate(Page.APPLICATIONS).also { loadApplications(true) } })
                    if (key == "allPersonProhibitMsg" && role() > 0) items += PelroNixDirectoryRow("设置成员禁言", action = { navigate(Page.MUTED) })
                }
                // Only the owner sees the administrator entry, with the count shown against the
                // cap, such as "3/10".
                if (role() == 2) {
                    val admins = members.count { (it.integer("memberRole") ?: 0).toLong() == 1L }
                    items += PelroNixDirectoryRow("设置管理员", groupValue = "$admins/10", groupGap = 12, action = { navigate(Page.ADMINISTRATORS) })
                }
                // For the owner, this row follows the administrator row in the same block. An
                // administrator sees it first, so it opens a new block with a gap.
                if (role() > 0) items += PelroNixDirectoryRow("移除群成员", groupGap = if (role() == 2) 0 else 12, action = { openMemberPicker(PelroNixGroupAction.REMOVE_MEMBER) })
                if (role() == 2) items += PelroNixDirectoryRow("转让群主", action = { openMemberPicker(PelroNixGroupAction.TRANSFER_OWNERSHIP) })
                // Muted members are listed inline. The lift label appears only when the caller may
                // moderate that member, and performModeration checks again on tap.
                val muted = members.filter { groupMemberMuted(it) }
                muted.forEachIndexed { index, member -> items += PelroNixDirectoryRow(name(member), "已禁言", avatarUrl = member.avatar.orEmpty(),
                    groupValue = if (visible(PelroNixGroupAction.MUTE_MEMBER, member)) "解除" else "",
                    groupGap = if (index == 0) 12 else 0, action = { performModeration(PelroNixGroupAction.MUTE_MEMBER, member) }) }
                // Disbanding needs owner role and a visible DISBAND feature. Its completion is
                // terminal and leaves the group pages.
                if (role() == 2 && visible(PelroNixGroupAction.DISBAND)) items += PelroNixDirectoryRow(
                    "解散群聊", danger = true, groupGap = 12, groupCentered = true, action = {
                    confirm("解散后群成员将无法继续使用本群，是否确认？") { mutate(PelroNixGroupAction.DISBAND, terminal = true) { sdk.groups.disband(group.groupId, it) } }
                })
            }
            // The four moderation pages share one builder keyed by the current page.
            Page.ADMINISTRATORS, Page.MUTED, Page.REMOVAL, Page.TRANSFER -> moderationRows(items)
            // captureProfileDraft runs before the rebuild, so text typed into the old form fields
            // carries over into the new ones.
            Page.PROFILE -> selected?.let { captureProfileDraft(); items += PelroNixDirectoryRow("群资料", groupContent = profileForm(it)) }
            Page.NOTICE -> items += PelroNixDirectoryRow("群公告", groupContent = TextView(context).apply {
                text = selected?.string("groupNotice").orEmpty()
                label(15f, theme.text)
                setPadding(dp(16), dp(24), dp(16), dp(24))
                setBackgroundColor(theme.surface)
                // Sized to fill the view height below the 48 dp header, read at render time.
                minHeight = this@PelroNixGroupsView.height - dp(48)
            })
        }
        // Replaces the whole adapter content on every render.
        rows.submit(items)
        // Only touches the status line when it is blank or already shows an empty placeholder, so
        // error and progress texts such as the history-clearing notice survive a re-render.
        if (!suppressEmptyStatus && (status.text.isBlank() || status.text.startsWith("暂无")))
            status.text = if (items.isEmpty() && !loading && !busy) when (page) {
                Page.MEMBERS -> "暂无群成员"; Page.APPLICATIONS -> "暂无入群申请"; else -> ""
            } else ""
        // For example, MEMBERS with no members and nothing running sets the status to the
        // no-members text, which then moves into the centred overlay while the status line is
        // hidden.
        val stateEmpty = items.isEmpty() && !loading && !busy && status.text.toString() in setOf("暂无群成员", "暂无入群申请")
        emptyStatus.text = if (stateEmpty) status.text else ""
        emptyStatus.visibility = if (stateEmpty) VISIBLE else GONE
        // Hidden after the text assignment, because the status watcher re-shows any non-blank
        // status.
        if (stateEmpty) status.visibility = GONE
    }

    // Sends the inverse of the shown flag; the page shows the server value once mutate's reload
    // returns.
    private fun renderGovernanceToggle(field: String, current: Boolean) {
        toggleGovernance(field, !current)
    }

    // Pushes the page being left. Entering PROFILE first seeds the draft from the selected group.
    private fun navigate(next: Page) {
        if (busy) return
        if (next == Page.PROFILE) selected?.let { beginProfileDraft(it) }
        pageHistory += page; page = next; visibleCount = 50; render()
    }

    // Sends only the toggled field; the two middle arguments and the other field stay null.
    private fun toggleGovernance(field: String, value: Boolean) {
        val group = selected ?: return
        mutate(PelroNixGroupAction.GOVERNANCE) {
            sdk.groups.updateGovernance(
                group.groupId,
                if (field == "groupingVerification") value else null,
                null,
                null,
                if (field == "allPersonProhibitMsg") value else null,
                it,
            )
        }
    }

    // After a successful update, the conversation list is fetched again and the local copy
    // replaced. If the conversation is no longer listed, conversation becomes null and the chat
    // rows disappear from DETAILS.
    private fun updateConversation(pin: Boolean?, mute: Boolean?) {
        val local = conversation ?: return
        val token = generation
        // Guarded by the generation only, so navigating between pages does not discard the result.
        sdk.conversationManager.update(local.conversationId, pin, mute) { _, error ->
            if (!accountActive || generation != token) return@update
            if (error != null) fail(error)
            else sdk.conversationManager.list { found, _ ->
                if (accountActive && generation == token) {
                    conversation = found.orEmpty().firstOrNull { it.conversationId == local.conversationId }
                    render()
                }
            }
        }
    }

    // ADMINISTRATORS lists current administrators with a remove action, and MUTED lists muted
    // members with a lift action. REMOVAL and TRANSFER list the members allowed() lets the caller
    // act on.
    private fun moderationRows(output: MutableList<PelroNixDirectoryRow>) {
        val administrators = page == Page.ADMINISTRATORS
        val muted = page == Page.MUTED
        if (administrators) output += PelroNixDirectoryRow("", "·群管理员可以修改群名称、头像和公告\n·可以添加与移除群成员、审批入群申请\n·群最多支持设置 10 名管理员")
        if (administrators || muted) {
            val fixedLabel = if (administrators) "添加管理员" else "添加禁言成员"
            val currentAdministrators = members.count { it.integer("memberRole") == 1L }
            // Once the cap is reached, the add row is disabled; for example, 10 administrators
            // shows "10/10".
            val administratorCapacity = 10
            output += PelroNixDirectoryRow(
                title = fixedLabel,
                groupValue = if (administrators) "$currentAdministrators/$administratorCapacity" else "",
                enabled = if (administrators) currentAdministrators < administratorCapacity else true,
                action = { pickModeration(administrators) },
            )
        }
        val action = when {
            administrators -> PelroNixGroupAction.SET_ADMINISTRATOR
            muted -> PelroNixGroupAction.MUTE_MEMBER
            page == Page.REMOVAL -> PelroNixGroupAction.REMOVE_MEMBER
            else -> PelroNixGroupAction.TRANSFER_OWNERSHIP
        }
        // Administrators and muted members are listed regardless of permission, and
        // performModeration re-checks allowed() before acting.
        val visible = members.filter { if (administrators) it.integer("memberRole") == 1L else if (muted) groupMemberMuted(it) else allowed(action, it) }
        for (user in visible.take(visibleCount)) output += PelroNixDirectoryRow(name(user), if (muted) "已禁言" else "", avatarUrl = user.avatar ?: "", groupValue = when { administrators -> "移除"; muted -> "解除" ; else -> "" }, action = { performModeration(action, user) })
        if (visible.size > visibleCount) output += moreLocal(visible.size)
    }

    // Opens a picker of plain members for promotion or muting. Promotion submits straight away and
    // keeps the picker open until the call succeeds. Muting closes the picker and asks for a
    // duration first.
    private fun pickModeration(administrators: Boolean) {
        val action = if (administrators) PelroNixGroupAction.SET_ADMINISTRATOR else PelroNixGroupAction.MUTE_MEMBER
        // Only role-0 members the caller may act on are eligible; for muting, members who are
        // already muted are left out.
        val eligible = members.filter { it.integer("memberRole") == 0L && allowed(action, it) && !(!administrators && groupMemberMuted(it)) }
        // Promotion is limited by free administrator slots, so 7 administrators leave 3. Muting is
        // limited only by the eligible list.
        val maximum = if (administrators) maxOf(0, 10 - members.count { it.integer("memberRole") == 1L }) else eligible.size
        // With nothing to pick, a full administrator list gets an error toast, while muting
        // reports that no members are selectable in the status line.
        if (maximum == 0) {
            if (administrators) showError("管理员最多支持 10 人") else status.text = "暂无可选择成员"
            return
        }
        val token = generation
        // The current serial is captured without taking a new one, so any reload or navigation
        // while the picker is open makes its submit do nothing.
        val serial = requestSerial
        // Declared lateinit because the accept lambda refers to the picker it is being passed to.
        lateinit var picker: PelroNixUserPickerView
        picker = PelroNixUserPickerView(
            context = context,
            users = eligible,
            theme = theme,
            loader = avatars,
            maximum = maximum,
            headerAction = true,
            submitLabel = "完成",
            accept = { selected ->
                if (!valid(token, serial)) return@PelroNixUserPickerView
                if (selected.size > maximum) return@PelroNixUserPickerView showToast("最多选择 $maximum 人")
                if (selected.any { !allowed(action, it) }) return@PelroNixUserPickerView
                val group = this.selected ?: return@PelroNixUserPickerView
                if (!administrators) editorDialog?.dismiss()
                val ids = selected.map(::directoryUserId)
                val names = selected.associate { directoryUserId(it) to name(it) }
                if (administrators) { picker.setSubmitting(true); mutate(action, selected.firstOrNull(), completed = { dismissSuccess -> if (dismissSuccess) editorDialog?.dismiss() else picker.setSubmitting(false) }) { sdk.groups.setAdministrators(group.groupId, ids, names, true, it) } }
                else dialog = showGroupModal(context, "设置禁言时长", options = listOf("10 分钟", "1 小时", "12 小时", "24 小时", "30 天")) { choice ->
                    if (!accountActive || generation != token) return@showGroupModal
                    // Permissions are checked again when a duration is chosen, since state can
                    // change while the dialog stays open.
                    if (selected.any { !allowed(action, it) }) return@showGroupModal
                    // The chosen index selects minutes that match the option labels; for example,
                    // index 2 gives 720 minutes for 12 hours.
                    mutate(action, selected.firstOrNull()) { sdk.groups.setMembersMuted(group.groupId, ids, names, true, listOf(10, 60, 720, 1440, 43200)[choice], it) }
                }
            },
        )
        // Presented as a full page held in editorDialog, so back(), group events and teardown can
        // dismiss it.
        editorDialog = presentPelroNixGroupPage(context, if (administrators) "添加管理员" else "设置禁言人员", picker, theme, picker.actionButton, pagePresenter)
    }

    // Picker for removal or ownership transfer. fromSettings widens removal from plain members to
    // anyone allowed() accepts, so an owner can also pick administrators. Transfer is
    // single-choice and always confirmed first.
    private fun openMemberPicker(action: PelroNixGroupAction, fromSettings: Boolean = false) {
        val group = selected ?: return
        val transferring = action == PelroNixGroupAction.TRANSFER_OWNERSHIP
        val eligible = members.filter { allowed(action, it) && (transferring || fromSettings || it.integer("memberRole") == 0L) }
        val token = generation
        val picker = PelroNixUserPickerView(
            context = context,
            users = eligible,
            theme = theme,
            loader = avatars,
            multiple = !transferring,
            headerAction = true,
            submitLabel = if (transferring) "转让" else "移除",
            accept = { values ->
                if (!accountActive || generation != token || values.any { !allowed(action, it) }) return@PelroNixUserPickerView
                val run = {
                    confirmMemberPick(this, action, values, transferring, group)
                }
                if (transferring) confirm("确认将群主转让给 ${name(values.single())} 吗？", run) else run()
            },
        )
        editorDialog = presentPelroNixGroupPage(context, if (transferring) "转让群主" else "移除群成员", picker, theme, picker.actionButton, pagePresenter)
    }

    /**
     * Runs a pick from the member picker on [view]: a removal closes the picker once applied; a
     * transfer goes to the single picked user and ends in finishOwnershipTransfer, which reloads
     * or closes by itself.
     */
    private fun confirmMemberPick(view: PelroNixGroupsView, action: PelroNixGroupAction, users: List<PelroNixUser>, transferring: Boolean, group: PelroNixGroup) {
        val ids = users.map(::directoryUserId)
        val names = users.associate { directoryUserId(it) to view.name(it) }
        if (transferring) {
            val user = users.single()
            view.mutate(action, user, reloadOnSuccess = false, completed = { if (it) view.finishOwnershipTransfer(user) }) {
                sdk.groups.transferOwnership(group.groupId, ids.single(), names[ids.single()], it)
            }
        } else view.mutate(action, users.firstOrNull(), completed = { if (it) view.editorDialog?.dismiss() }) {
            sdk.groups.remove(group.groupId, ids, names, it)
        }
    }

    // Builds the profile editor from the draft values, falling back to the group's values, and
    // stores both inputs so captureProfileDraft can read them later.
    private fun profileForm(group: PelroNixGroup): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(theme.chatBackground)
        setPadding(0, 0, 0, dp(24))
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(24), dp(16), dp(24))
            setBackgroundColor(theme.surface)
            addView(PelroNixAvatarView(context, theme, null).apply {
                // A picked avatar that has not been saved yet is shown instead of the group's
                // current one.
                bind(avatars, profileDraftAvatar ?: group.avatar, profileDraftName ?: group.name.orEmpty())
            }, LinearLayout.LayoutParams(dp(72), dp(72)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(TextView(context).apply {
                text = if (profileAvatarPicking) "正在处理头像…" else "更换群头像"
                label(13f, theme.secondary)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            // The avatar block is tappable only when EDIT is visible and allowed, a host picker
            // exists and no pick is running.
            if (visible(PelroNixGroupAction.EDIT) && !profileAvatarPicking && onPickGroupAvatar != null) {
                isClickable = true
                isFocusable = true
                contentDescription = "更换群头像"
                setOnClickListener { pickGroupAvatar(group) }
            }
        }.let(::addView)
        // The limits match saveProfile's check: 20 characters for the name and 200 for the
        // introduction.
        profileName = profileFormField(this, "群名称", profileDraftName ?: group.name.orEmpty(), lines = 1, maxLength = 20)
        profileIntroduction = profileFormField(this, "群简介", profileDraftIntroduction ?: directoryString(group, "groupIntroduction", "introduction").orEmpty(), lines = 5, maxLength = 200)
    }

    // Adds a titled input to the profile form and returns the input.
    private fun profileFormField(layout: LinearLayout, title: String, value: String, lines: Int, maxLength: Int): EditText {
        layout.addView(TextView(context).apply {
            text = title
            label(16f, theme.secondary)
            setPadding(dp(30), dp(15), dp(30), dp(15))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        val field = EditText(context).apply {
            setText(value)
            label(15f, theme.text)
            // Without EDIT permission, the inputs stay visible but cannot be edited.
            isEnabled = allowed(PelroNixGroupAction.EDIT)
            setTextColor(theme.text)
            minLines = lines
            maxLines = lines
            gravity = Gravity.TOP
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            background = shape(theme.input, 8f, theme.border)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            if (lines == 1) setSingleLine()
        }
        // Fixed heights: 51 dp for the one-line name and 135 dp for the five-line introduction.
        layout.addView(field, LinearLayout.LayoutParams(-1, dp(if (lines == 1) 51 else 135)).apply {
            setMargins(dp(16), 0, dp(16), 0)
        })
        return field
    }

    // Hands avatar selection to the host. Typed text is saved into the draft before the render
    // that shows the progress label. The result is posted back, checked against the session and
    // serial, and stored as the draft avatar.
    private fun pickGroupAvatar(group: PelroNixGroup) {
        val picker = onPickGroupAvatar ?: return
        if (!allowed(PelroNixGroupAction.EDIT) || profileAvatarPicking) return
        captureProfileDraft()
        profileAvatarPicking = true
        render()
        val sessionGeneration = generation
        val serial = requestSerial
        picker(group) { uri, failure ->
            post {
                // Ignore results that arrive after the session or request changed.
                if (!valid(sessionGeneration, serial)) return@post
                captureProfileDraft()
                profileAvatarPicking = false
                when {
                    failure != null -> {
                        showError(failure)
                        render()
                    }
                    // A null or blank uri without a failure counts as cancelled and keeps the
                    // previous draft avatar.
                    uri?.trim().isNullOrEmpty() -> render()
                    else -> {
                        profileDraftAvatar = uri!!.trim()
                        render()
                    }
                }
            }
        }
    }

    // Validates the draft and sends name, draft avatar and introduction in one update; on success,
    // back() leaves the profile page.
    private fun saveProfile() {
        val group = selected ?: return
        if (profileAvatarPicking) return
        captureProfileDraft()
        val name = profileDraftName.orEmpty().trim()
        val description = profileDraftIntroduction.orEmpty()
        val avatarUrl = profileDraftAvatar
        // The name is checked after trimming, so "   " fails as blank; the introduction is checked
        // untrimmed.
        if (name.isBlank() || name.length > 20 || description.length > 200) {
            showError("群名称为 1–20 字，群简介最多 200 字")
            return
        }
        // completed runs after mutate's own reload has started. back() then takes a new serial, so
        // that reload's reply is dropped and back()'s reload is the one that applies.
        mutate(PelroNixGroupAction.EDIT, completed = { if (it) back() }) {
            sdk.groups.update(group.groupId, name, avatarUrl, null, description, it)
        }
    }

    // Seeds the draft from the group and forgets old inputs. A null draft avatar is passed to the
    // update as a null avatar argument.
    private fun beginProfileDraft(group: PelroNixGroup) {
        profileName = null; profileIntroduction = null
        profileDraftName = group.name.orEmpty()
        profileDraftIntroduction = directoryString(group, "groupIntroduction", "introduction").orEmpty()
        profileDraftAvatar = null
        profileAvatarPicking = false
    }

    // Copies input text into the draft only while on PROFILE; on other pages the draft is left as
    // it is.
    private fun captureProfileDraft() {
        if (page != Page.PROFILE) return
        profileName?.let { profileDraftName = it.text.toString() }
        profileIntroduction?.let { profileDraftIntroduction = it.text.toString() }
    }

    // Full reset used whenever the view leaves a group or the profile page.
    private fun clearProfileDraft() {
        profileName = null
        profileIntroduction = null
        profileDraftName = null
        profileDraftIntroduction = null
        profileDraftAvatar = null
        profileAvatarPicking = false
    }

    // Moderates directly from a row. Removing an administrator and lifting a mute run at once,
    // while removal and transfer ask for confirmation first. A transfer skips the reload and ends
    // with a local ownership update.
    private fun performModeration(action: PelroNixGroupAction, user: PelroNixUser) {
        val group = selected ?: return
        if (!allowed(action, user)) return
        val title = when (action) {
            PelroNixGroupAction.REMOVE_MEMBER -> "移除"
            PelroNixGroupAction.SET_ADMINISTRATOR -> "移除管理员"
            PelroNixGroupAction.TRANSFER_OWNERSHIP -> "转让群主给"
            else -> "解除禁言"
        }
        // Local function so the direct path and the confirmed path share one mutate call.
        fun execute() = mutate(
            action,
            target = user,
            reloadOnSuccess = action != PelroNixGroupAction.TRANSFER_OWNERSHIP,
            completed = { if (it && action == PelroNixGroupAction.TRANSFER_OWNERSHIP) finishOwnershipTransfer(user) }
        ) {
            when (action) {
                PelroNixGroupAction.REMOVE_MEMBER ->
                    sdk.groups.remove(group.groupId, listOf(directoryUserId(user)), mapOf(directoryUserId(user) to name(user)), it)
                PelroNixGroupAction.SET_ADMINISTRATOR ->
                    sdk.groups.setAdministrators(group.groupId, listOf(directoryUserId(user)), mapOf(directoryUserId(user) to name(user)), enabled = false, it)
                PelroNixGroupAction.MUTE_MEMBER ->
                    sdk.groups.setMembersMuted(group.groupId, listOf(directoryUserId(user)), mapOf(directoryUserId(user) to name(user)), muted = false, durationMinutes = null, it)
                PelroNixGroupAction.TRANSFER_OWNERSHIP ->
                    sdk.groups.transferOwnership(group.groupId, directoryUserId(user), name(user), it)
                else -> Unit
            }
        }
        if (action == PelroNixGroupAction.SET_ADMINISTRATOR || action == PelroNixGroupAction.MUTE_MEMBER) {
            execute()
        } else {
            confirm("$title ${name(user)}？", ::execute)
        }
    }

    // Opens the notice editor page with a 200-character counter and a template shortcut. Saving an
    // empty notice asks for confirmation first. A non-empty notice is also posted into the group
    // conversation once the update succeeds.
    private fun editNotice() {
        val group = selected ?: return
        val token = generation
        // Token and serial are captured when the editor opens; pressing Save after the request has
        // changed only closes the page.
        val serial = requestSerial
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), 0)
            setBackgroundColor(theme.surface)
        }
        val input = EditText(context).apply {
            setText(group.string("groupNotice").orEmpty())
            hint = "请输入群公告"
            label(15f, theme.text)
            setHintTextColor(theme.secondary)
            gravity = Gravity.TOP
            background = shape(theme.chatBackground, 10f)
            setPadding(dp(15), dp(10), dp(15), dp(10))
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
        }
        content.addView(input, LinearLayout.LayoutParams(-1, dp(200)))
        val count = TextView(context).apply {
            label(14f, theme.secondary)
            gravity = Gravity.RIGHT
            text = "${input.text.length}/200"
        }
        content.addView(
            count,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) },
        )
        // Keeps the character counter in sync with the notice text.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                count.text = "${s?.length ?: 0}/200"
            }
        })

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(context).apply {
            text = "群公告模版"
            label(16f, theme.secondary)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(TextView(context).apply {
            text = "一键填写"
            label(16f, theme.primary)
            setOnClickListener {
                // Replaces the input with the template text shown below, still subject to the
                // 200-character filter.
                input.setText("1.本群提倡友好理性交流，鼓励群友多发言，多互动2.禁止无意义刷屏、发送广告信息以及谩骂等不良消息 3.为了保证群活跃不经常发言的群友，可能会被定时清理出群")
            }
        })
        content.addView(
            header,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(50) },
        )
        content.addView(TextView(context).apply {
            text = "1.本群提倡友好理性交流，鼓励群友多发言，多互动2.禁止无意义刷屏、发送广告信息以及谩骂等不良消息 3.为了保证群活跃不经常发言的群友，可能会被定时清理出群"
            label(16f, theme.secondary)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        val save = Button(context).apply {
            text = "完成"
            label(14f, theme.primary)
            isAllCaps = false
            background = shape(Color.TRANSPARENT)
        }
        val page = ScrollView(context).apply {
            setBackgroundColor(theme.surface)
            addView(content)
        }
        val dialog = presentPelroNixGroupPage(context, "编辑群公告", page, theme, save, pagePresenter)
        editorDialog = dialog
        save.setOnClickListener {
            if (!valid(token, serial)) {
                dialog.dismiss()
                return@setOnClickListener
            }
            // The notice is trimmed before both the empty check and the update.
            val notice = input.text.toString().trim()
            val update = {
                mutate(
                    PelroNixGroupAction.EDIT,
                    completed = { applied -> if (applied) dialog.dismiss() },
                    work = { done ->
                    sdk.groups.update(group.groupId, null, null, notice, null) { result, error ->
                        if (error != null || notice.isEmpty()) {
                            // Errors and an empty notice finish here, so clearing the notice sends
                            // no message.
                            done.complete(result, error)
                            return@update
                        }
                        // Announce the new notice in the group conversation.
                        val matchedConversation = conversation?.takeIf { it.groupId == group.groupId }
                        // Uses the host conversation's id when it belongs to this group; otherwise
                        // the id is built as "g_" followed by the group id.
                        val conversationId = matchedConversation?.conversationId
                            ?.takeIf(String::isNotBlank) ?: "g_${group.groupId}"
                        val message = PelroNixMessage(
                            conversationId,
                            UUID.randomUUID().toString(),
                            JSONObject().put("text", notice).toString(),
                            System.currentTimeMillis(),
                            currentUserId,
                            null,
                            group.groupId,
                            "ntf.group",
                        )
                        // The send result is ignored, and the mutation completes with the update
                        // result and no error whether or not the message was sent.
                        sdk.messageManager.send(message) { _, _ -> done.complete(result, null) }
                    }
                })
            }
            // An empty notice goes through a confirmation modal held in the view's dialog slot.
            if (notice.isEmpty()) {
                this.dialog = showGroupModal(context, "清空群公告", "是否清空群公告") { update() }
            } else {
                update()
            }
        }
    }

    // Local paging row. The subtitle shows the rows shown against the total, such as "50 / 130",
    // and each tap renders 50 more without a request.
    private fun moreLocal(total: Int) = PelroNixDirectoryRow(
        title = "加载更多",
        subtitle = "已显示 ${visibleCount.coerceAtMost(total)} / $total",
        enabled = !busy,
        action = {
            visibleCount += 50
            render()
        },
    )

    // Appends an action row only when visible() allows the action for the caller.
    private fun actionRow(
        output: MutableList<PelroNixDirectoryRow>, text: String,
        action: PelroNixGroupAction, danger: Boolean = false, block: () -> Unit,
    ) {
        if (visible(action)) {
            output += PelroNixDirectoryRow(text, danger = danger, action = block)
        }
    }

    // Builds the action menu a member row opens when no profile handler is set. Each entry is
    // included only when visible() allows it for that user, and it runs through a confirmation and
    // mutate.
    private fun memberActions(user: PelroNixUser) {
        if (!accountActive || busy || loading) return
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        onOpenProfile?.let { actions += "查看资料" to { if (accountActive) it(user) } }
        val group = selected ?: return
        val userId = directoryUserId(user)
        val ids = listOf(userId)
        val names = mapOf(userId to name(user))
        // Each entry confirms by member name and then runs mutate with the member as target, so
        // allowed() is checked again when it runs.
        fun add(label: String, action: PelroNixGroupAction, operation: (PelroNixCallback<String>) -> Unit) {
            if (visible(action, user)) {
                actions += label to {
                    confirm("$label \"${name(user)}\"？") {
                        mutate(action, user, work = operation)
                    }
                }
            }
        }
        add("移出群聊", PelroNixGroupAction.REMOVE_MEMBER) {
            sdk.groups.remove(group.groupId, ids, names, it)
        }
        // The same menu slot promotes a plain member or demotes an administrator, depending on the
        // member's current role.
        val administrator = user.integer("memberRole") == 1L
        add(
            if (administrator) "取消管理员" else "设为管理员",
            PelroNixGroupAction.SET_ADMINISTRATOR,
        ) {
            sdk.groups.setAdministrators(group.groupId, ids, names, !administrator, it)
        }
        // Mutes for a fixed 60 minutes.
        add("禁言 1 小时", PelroNixGroupAction.MUTE_MEMBER) {
            sdk.groups.setMembersMuted(group.groupId, ids, names, true, 60, it)
        }
        add("解除禁言", PelroNixGroupAction.MUTE_MEMBER) {
            sdk.groups.setMembersMuted(group.groupId, ids, names, false, null, it)
        }
        if (visible(PelroNixGroupAction.TRANSFER_OWNERSHIP, user)) {
            actions += "转让群主" to {
                confirm("转让群主 \"${name(user)}\"？") {
                    mutate(PelroNixGroupAction.TRANSFER_OWNERSHIP, user, completed = { applied ->
                        if (applied) {
                            finishOwnershipTransfer(user)
                        }
                    }) { done ->
                        sdk.groups.transferOwnership(group.groupId, userId, name(user), done)
                    }
                }
            }
        }
        // An empty menu produces a toast instead of an empty dialog.
        if (actions.isEmpty()) {
            showToast("当前没有可用的成员操作")
            return
        }
        // A choice is ignored if the request or session changed while the list was open.
        val token = generation
        val serial = requestSerial
        dialog = AlertDialog.Builder(context)
            .setTitle(name(user))
            .setItems(actions.map { it.first }.toTypedArray()) { _, index ->
                if (valid(token, serial)) actions[index].second()
            }
            .setNegativeButton("取消", null)
            .create().also(AlertDialog::show)
    }

    // Loads one page of 20 applications. reset starts again at page 1 and replaces the list;
    // otherwise the next page is appended.
    private fun loadApplications(reset: Boolean) {
        if (!allowed(PelroNixGroupAction.APPLICATIONS)) {
            showError("当前角色无法处理入群申请")
            return
        }
        val groupId = selected?.groupId ?: return
        val nextPage = if (reset) 1 else applicationPage + 1
        val token = generation
        // Takes a new serial, which cancels any other read still pending.
        val serial = ++requestSerial
        loading = true
        clearStatus()
        render()
        sdk.groupApplications.list(groupId, { rows, error ->
            if (!valid(token, serial)) return@list
            loading = false
            if (error != null) {
                fail(error)
            } else {
                val loaded = rows.orEmpty()
                applicationPage = nextPage
                // For example, 20 rows back means another page may exist, while 13 rows ends
                // paging.
                applicationsHaveMore = loaded.size == 20
                // Appended pages are de-duplicated by id, or by the raw JSON when there is no id,
                // keeping the first copy.
                applications = if (reset) loaded else (applications + loaded).distinctBy {
                    it.string("id") ?: it.json
                }
                clearStatus()
            }
            render()
        }, nextPage, 20)
    }

    // Builds a member-shaped user from the applicant fields for the profile callback. A blank
    // applicant id or a parse failure gives null, which leaves the identity area non-clickable.
    private fun applicationUser(application: PelroNixRecord): PelroNixUser? {
        val userId = directoryString(application, "applicantUid", "userId").orEmpty().trim()
        if (userId.isEmpty()) return null
        return runCatching {
            PelroNixUser.fromGroupMemberJson(
                JSONObject()
                    .put("userId", userId)
                    .put("nickname", directoryString(application, "applicantUserNickname", "userNickname").orEmpty())
                    .put("avatar", application.string("applicantUserAvatar").orEmpty())
                    .put("isFriend", application.integer("isFriend") ?: 0L)
                    .toString(),
            )
        }.getOrNull()
    }

    // Renders one application: avatar and text on the left, then either a status label or reject
    // and approve buttons.
    private fun applicationRow(application: PelroNixRecord, first: Boolean): View {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(if (first) 20 else 10), dp(16), dp(10))
            setBackgroundColor(theme.surface)
        }
        val name = directoryString(application, "applicantUserNickname", "userNickname").orEmpty()
        val avatar = PelroNixAvatarView(
            context,
            theme.copy(primary = theme.text, surface = theme.chatBackground),
        ).apply {
            bind(
                avatars,
                application.string("applicantUserAvatar"),
                name,
            )
        }
        // The text depends on whether someone invited the applicant. Inviter X and applicant Y
        // give "X 邀请 Y 进群" with only Y coloured; without an inviter the text is "Y 申请进群".
        val inviter = application.string("inviteUserNickname").orEmpty().trim()
        val prefix = if (inviter.isEmpty()) "" else "$inviter 邀请 "
        val text = SpannableString(
            prefix + name + if (inviter.isEmpty()) " 申请进群" else " 进群",
        ).apply {
            setSpan(
                ForegroundColorSpan(theme.primary),
                prefix.length,
                prefix.length + name.length,
                0,
            )
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                this.text = text
                label(14f, theme.text)
            })
            addView(TextView(context).apply {
                this.text = application.string("applyReason").orEmpty()
                label(12f, theme.text)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
            application.string("createTime")?.takeIf(String::isNotBlank)?.let {
                addView(TextView(context).apply {
                    this.text = it
                    label(12f, theme.secondary)
                })
            }
        }
        val applicant = applicationUser(application)
        val identity = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Clickable only when the applicant user could be built and the host handles
            // application profiles.
            isClickable = applicant != null && onOpenGroupApplicationProfile != null
            isFocusable = isClickable
            contentDescription = "查看申请人资料"
            setOnClickListener {
                applicant?.let { onOpenGroupApplicationProfile?.invoke(it) }
            }
            addView(avatar, LinearLayout.LayoutParams(dp(50), dp(50)))
            addView(
                content,
                LinearLayout.LayoutParams(0, -2, 1f).apply {
                    setMargins(dp(6), 0, dp(6), 0)
                },
            )
        }
        row.addView(identity, LinearLayout.LayoutParams(0, -2, 1f))
        val status = application.integer("applyStatus")
        // Status 0 is pending and gets buttons, while 1, 2 and 3 get their labels. Any other
        // value, including a missing status, gets the pending label without buttons.
        if (status != 0L) {
            row.addView(TextView(context).apply {
                this.text = when (status) {
                    1L -> "已同意"
                    2L -> "已拒绝"
                    3L -> "已过期"
                    else -> "待处理"
                }
                label(12f, theme.secondary)
            })
            return row
        }
        // false comes first, so reject sits to the left of approve, and approve gets the 6 dp gap.
        listOf(false, true).forEach { agree ->
            row.addView(TextView(context).apply {
                this.text = if (agree) "同意" else "拒绝"
                label(14f, if (agree) Color.WHITE else theme.danger)
                gravity = Gravity.CENTER
                background = shape(if (agree) theme.primary else Color.TRANSPARENT, 5f, if (agree) null else theme.danger)
                isEnabled = allowed(PelroNixGroupAction.APPLICATIONS)
                setOnClickListener { decideApplication(application, agree) }
            }, LinearLayout.LayoutParams(dp(49), dp(30)).apply {
                if (agree) leftMargin = dp(6)
            })
        }
        return row
    }

    // Approves or rejects a pending application; non-pending entries and missing applicant ids are
    // ignored. Success refreshes the conversation list and ignores that call's result.
    private fun decideApplication(application: PelroNixRecord, approve: Boolean) {
        if (!allowed(PelroNixGroupAction.APPLICATIONS) ||
            application.integer("applyStatus") != 0L
        ) return
        val applicant = directoryString(application, "applicantUid", "userId") ?: return
        val group = selected ?: return
        val groupId = group.groupId ?: return
        mutate(
            PelroNixGroupAction.APPLICATIONS,
            completed = { if (it) sdk.conversationManager.refresh { _, _ -> } },
        ) { onResult ->
            val nickname = directoryString(application, "applicantUserNickname", "userNickname")
            if (approve) {
                sdk.groupApplications.approve(groupId, applicant, nickname, null, onResult)
            } else {
                sdk.groupApplications.reject(groupId, applicant, nickname, null, onResult)
            }
        }
    }

    // Loads candidate contacts for a new group (group null) or for an invitation. When the theme
    // has no contactPicker, this view's picker opens. When contactPicker is set, every remaining
    // candidate is used directly without a picker.
    private fun selectContacts(group: PelroNixGroup?) {
        val action = if (group == null) PelroNixGroupAction.CREATE else PelroNixGroupAction.INVITE
        if (!allowed(action)) return
        val generation = generation
        val serial = ++requestSerial
        loading = true
        clearStatus()
        render()
        // The host directory is asked first, with the purpose and the exclusion set; the SDK
        // contact refresh is passed as the fallback.
        loadHostDirectory(theme, PelroNixDirectoryRequest(
            purpose = if (group == null) "createGroup" else "inviteMember",
            groupId = group?.groupId,
            excludedUserIds = members.map(::directoryUserId).toSet() + currentUserId,
        ), fallback = { sdk.contacts.refresh(it) }) { contacts, error ->
            if (!valid(generation, serial)) return@loadHostDirectory
            loading = false
            if (error != null) {
                fail(error)
                render()
                return@loadHostDirectory
            }
            clearStatus()
            render()
            val existing = members.map(::directoryUserId).toSet()
            // Filtered again locally: blank ids and the caller are always removed, members only
            // when inviting, and then one entry is kept per id.
            val candidates = (contacts ?: emptyList())
                .filter { directoryUserId(it).isNotBlank() && directoryUserId(it) != currentUserId }
                .filter { group == null || directoryUserId(it) !in existing }
                .distinctBy(::directoryUserId)
            if (candidates.isEmpty()) {
                status.text = "暂无可选择的联系人"
                return@loadHostDirectory
            }
            if (theme.contactPicker == null) {
                val picker = PelroNixUserPickerView(
                    context = context,
                    users = candidates,
                    theme = theme,
                    loader = avatars,
                    multiple = true,
                    headerAction = true,
                    submitLabel = if (group == null) "创建" else "邀请",
                    accept = { picked ->
                        if (valid(generation, serial) && allowed(action)) {
                            editorDialog?.dismiss()
                            val userIds = picked.map(::directoryUserId)
                            val names = picked.associate { directoryUserId(it) to name(it) }
                            if (group == null) createGroup(userIds, names) else submitGroupInvitation(group, userIds, names)
                        }
                    },
                )
                editorDialog = presentPelroNixGroupPage(
                    context = context,
                    title = if (group == null) "选择建群成员" else "邀请群成员",
                    content = picker,
                    theme = theme,
                    action = picker.actionButton,
                    presenter = pagePresenter,
                )
                return@loadHostDirectory
            }
            if (candidates.isNotEmpty() && valid(generation, serial) && allowed(action)) {
                val userIds = candidates.map(::directoryUserId)
                val names = candidates.associate { directoryUserId(it) to name(it) }
                if (group == null) createGroup(userIds, names) else submitGroupInvitation(group, userIds, names)
            }
        }
    }

    // Fetches the group again before inviting so the approval flag is current; if that fetch
    // fails, the passed group is used. Captures the current serial without taking a new one.
    internal fun submitGroupInvitation(
        group: PelroNixGroup,
        ids: List<String>,
        names: Map<String, String>,
    ) {
        val generation = generation
        val serial = requestSerial
        fun submit(target: PelroNixGroup) {
            if (!valid(generation, serial) ||
                !allowed(PelroNixGroupAction.INVITE)
            ) return
            // A plain member in a group with join approval must give a reason; administrators and
            // the owner invite directly.
            if (directoryFlag(target, "groupingVerification") && role() == 0) {
                requestGroupInvitationReason(target, ids, names)
            } else {
                performGroupInvitation(target, ids, names, null)
            }
        }
        sdk.groups.get(group.groupId) { authoritative, error ->
            if (!valid(generation, serial)) return@get
            if (error != null || authoritative == null) {
                submit(group)
                return@get
            }
            selected = authoritative
            submit(authoritative)
        }
    }

    // Asks for a reason in a modal whose validator returns a message for blank input and null
    // otherwise.
    private fun requestGroupInvitationReason(
        group: PelroNixGroup,
        ids: List<String>,
        names: Map<String, String>,
    ) {
        val generation = generation
        val serial = requestSerial
        val input = EditText(context).apply {
            hint =
                "\u8bf7\u8f93\u5165\u9080\u8bf7\u7406\u7531"
            label(15f, theme.text)
            setHintTextColor(theme.secondary)
            gravity = Gravity.TOP
            background = shape(theme.input, 8f, theme.border)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minLines = 3
            maxLines = 5
            filters = arrayOf(InputFilter.LengthFilter(200))
        }
        dialog =
            showGroupModal(
                context,
                title = "\u9080\u8bf7\u8bf4\u660e",
                input = input,
                inputValidator = { reason ->
                    if (reason.trim().isEmpty()) "\u8bf7\u586b\u5199\u9080\u8bf7\u7406\u7531" else null
                },
            ) {
                // Sends the invitation with the entered reason if the request is still current.
                if (valid(generation, serial) && allowed(PelroNixGroupAction.INVITE)) {
                    performGroupInvitation(group, ids, names, input.text.toString().trim())
                }
            }
    }

    // Sends the invitation while busy. If a reasonless attempt fails with the reason-required
    // server message, the reason prompt reopens. Success reloads, and a toast tells the caller
    // that invitations with a reason wait for review.
    private fun performGroupInvitation(group: PelroNixGroup, ids: List<String>, names: Map<String, String>, reason: String?) {
        if (!allowed(PelroNixGroupAction.INVITE)) return
        busy = true; val token = generation; val serial = ++requestSerial; clearStatus(); render()
        sdk.groups.invite(group.groupId, ids, names, reason) { _, error ->
            if (!valid(token, serial)) return@invite
            busy = false
            if (error != null) {
                clearStatus(); render()
                // The server asks for an invitation reason: prompt for one and invite again.
                if (reason == null && (error.serverMessage ?: error.message).trim() == "请填写邀请理由") {
                    requestGroupInvitationReason(group, ids, names); return@invite
                }
                fail(error); render(); return@invite
            }
            reload()
            if (reason != null) showToast("邀请成功，等待审核")
        }
    }

    // Creates the group with the picked members, and a reply without a group id counts as failure.
    // Success opens the conversation through the host, or DETAILS when there is no handler.
    private fun createGroup(keys: List<String>, names: Map<String, String>) {
        if (!allowed(PelroNixGroupAction.CREATE)) return
        busy = true; val token = generation; val serial = ++requestSerial; clearStatus(); render()
        sdk.groups.create(keys, names) { group, error ->
            if (!valid(token, serial)) return@create
            busy = false
            if (error != null || group == null || group.groupId.isBlank()) {
                fail(error ?: PelroNixError("invalid_response", "创建响应缺少群资料")); render()
            } else {
                clearStatus(); onOpenConversation?.invoke(group) ?: showGroup(group)
            }
        }
    }

    // Runs one write. It checks allowed(), sets busy and a new serial, and calls work with a
    // callback. On success it resets terminal actions to GROUPS and then picks, in order, the
    // disband or leave hook, onClose for terminal actions, reload, or a plain render. completed
    // receives false on refusal or error and true otherwise.
    private fun mutate(action: PelroNixGroupAction, target: PelroNixUser? = null, terminal: Boolean = false, reloadOnSuccess: Boolean = true, completed: ((Boolean) -> Unit)? = null, work: (PelroNixCallback<String>) -> Unit) {
        if (!allowed(action, target)) { showError("当前角色或宿主策略不允许此操作"); completed?.invoke(false); return }
        busy = true; val token = generation; val serial = ++requestSerial
        // Only a terminal leave with a non-blank conversation id triggers the history clearing
        // below.
        val topicToClear = if (terminal && action == PelroNixGroupAction.LEAVE) conversation?.conversationId?.takeIf { id -> id.isNotBlank() } else null
        clearStatus(); render()
        fun completeMutation(error: PelroNixError? = null) {
            // busy is cleared before reload(), which would otherwise return at once.
            busy = false
            error?.let(::fail)
            if (terminal) {
                clearProfileDraft()
                page = Page.GROUPS
                selected = null; members = emptyList(); applications = emptyList()
            }
            // A terminal action closes the host screen when onClose exists, unless a disband or
            // leave hook takes precedence.
            val rootCompletion = terminal && onClose != null
            if (terminal && action == PelroNixGroupAction.DISBAND && onGroupDisbanded != null) onGroupDisbanded?.invoke()
            else if (terminal && action == PelroNixGroupAction.LEAVE && onGroupLeft != null) onGroupLeft?.invoke(error)
            else if (rootCompletion) onClose?.invoke()
            else if (reloadOnSuccess) reload() else render()
            // Called last, so callers such as saveProfile's back() run after the reload has
            // started.
            completed?.invoke(true)
        }
        work(PelroNixCallback { _, error ->
            if (!valid(token, serial)) return@PelroNixCallback
            // Errors clear busy and are reported without resetting pages or reloading.
            if (error != null) { busy = false; fail(error); render(); completed?.invoke(false); return@PelroNixCallback }
            // After leaving, the local chat history of the group is cleared before finishing.
            if (topicToClear != null) {
                status.text = "正在清理聊天记录…"; render()
                sdk.messageManager.clear(topicToClear) { _, e -> if (valid(token, serial)) completeMutation(e) }
                return@PelroNixCallback
            }
            completeMutation()
        })
    }

    // Applies a successful transfer locally. The group's owner fields point at the new owner and
    // the caller's roles drop to 0. Members are re-sorted and the view returns to DETAILS with
    // dialogs closed. The host is then told, and the view either closes or reloads.
    private fun finishOwnershipTransfer(newOwner: PelroNixUser) {
        val target = directoryUserId(newOwner).trim()
        val group = selected ?: return
        if (target.isBlank()) return
        selected = PelroNixGroup.fromJson(
            JSONObject(group.json).put("groupOwnerUserUid", target).put("ownerUserId", target).put("memberRole", 0).toString(),
        )
        // For example, me as owner, B as administrator and C as member, transferred to C, gives C
        // 2, B 1 and me 0, ordered C, B, me.
        members = orderedMembers(members.map { user ->
            val role = when {
                directoryUserId(user) == target -> 2L
                directoryUserId(user) == currentUserId -> 0L
                else -> user.integer("memberRole") ?: 0L
            }
            PelroNixUser.fromGroupMemberJson(JSONObject(user.json).put("memberRole", role).toString())
        })
        page = Page.DETAILS
        clearProfileDraft()
        pageHistory.clear(); applications = emptyList()
        dialog?.dismiss(); dialog = null
        editorDialog?.dismiss(); editorDialog = null
        render()
        onOwnershipTransferred?.invoke(target)
        // With onClose set the view closes; otherwise it reloads to get the server's version.
        onClose?.invoke() ?: reload()
    }

    // Text editor helper. The group nickname uses a small modal with a 20-character input. Any
    // other title gets a full page, with a 200-character limit when the title names the notice or
    // introduction and 20 otherwise.
    private fun prompt(title: String, value: String, allowBlank: Boolean = false, accept: (String) -> Unit) {
        editorDialog?.dismiss()
        if (title == "我在本群的昵称") {
            val input = EditText(context).apply {
                setText(value); setHint("请输入群昵称"); label(16f, -16777216); setSingleLine()
                background = shape(-789517, 6f); setPadding(dp(16), 0, dp(16), 0)
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
            }
            val token = generation
            val serial = requestSerial
            dialog = showGroupModal(context, "我在本群的昵称", null, null, input, null) { _ ->
                if (valid(token, serial)) accept(input.text.toString().trim())
            }
            return
        }
        val longText = title.contains("公告") || title.contains("简介")
        val limit = when { title.contains("公告") -> 200; title.contains("简介") -> 200; else -> 20 }
        val input = EditText(context).apply {
            setText(value); setPadding(dp(16), dp(16), dp(16), dp(16)); contentDescription = title
            label(15f, theme.text); setHintTextColor(theme.secondary); background = shape(theme.surface)
            minLines = if (longText) 5 else 1; gravity = Gravity.TOP
            setSingleLine(!longText)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limit))
        }
        val token = generation
        val serial = requestSerial
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(theme.chatBackground) }
        content.addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = content.dp(12) })
        val save = Button(context).apply {
            text = "保存"; label(14f, theme.primary); background = shape(0); isAllCaps = false
        }
        val modal = presentPelroNixGroupPage(context, title, content, theme, save, pagePresenter)
        editorDialog = modal
        save.setOnClickListener {
            val selected = input.text.toString().trim()
            // Blank input is rejected in place unless allowBlank is set; if the request is no
            // longer current, the page just closes.
            if (!allowBlank && selected.isBlank()) { input.error = "内容不能为空"; return@setOnClickListener }
            if (!valid(token, serial)) { modal.dismiss(); return@setOnClickListener }
            modal.dismiss()
            accept(selected)
        }
    }

    // Confirmation modal whose title comes from keywords in the message, first match winning; a
    // message containing both 转让 and 解散 gets the transfer title. The action runs only if the
    // request is still current when confirmed.
    private fun confirm(message: String, action: () -> Unit) {
        val token = generation
        val serial = requestSerial
        val title = when {
            message.contains("转让") -> "转让群主"
            message.contains("解散") -> "解散群聊"
            message.contains("退出") -> "退出群聊"
            message.contains("清空") -> "清空聊天记录"
            else -> "确认操作"
        }
        dialog = showGroupModal(context, title, message, null, null, null) { _ ->
            if (valid(token, serial)) action()
        }
    }

    // Resets the status line and re-enables the empty placeholder.
    private fun clearStatus() { suppressEmptyStatus = false; status.text = ""; status.setTextColor(theme.secondary) }

    // Blank messages are dropped, and the toast uses the application context.
    private fun showToast(message: String) {
        message.trim().takeIf(String::isNotEmpty)?.let { Toast.makeText(context.applicationContext, it, Toast.LENGTH_LONG).show() }
    }

    // Errors go to a toast. The status line is blanked and suppressed so render() does not put an
    // empty placeholder over the failure.
    private fun showError(message: String) { suppressEmptyStatus = true; status.text = ""; status.setTextColor(theme.secondary); showToast(message) }

    // Prefers the server's message over the local one.
    private fun fail(error: PelroNixError) { showError("加载或操作失败：${error.serverMessage ?: error.message}") }
}

/**
 * Reads a flag stored as text: "1" or "true" in any case gives true, any other text gives false,
 * and a missing field returns fallback.
 */
internal fun directoryFlag(record: PelroNixRecord, field: String, fallback: Boolean = false): Boolean = record.string(field)?.let { it == "1" || it.equals("true", true) } ?: fallback

/**
 * Role table with 2 for owner, 1 for administrator and 0 for member. CREATE needs no group; every
 * other action needs one.
 */
internal fun directoryGroupActionAllowed(action: PelroNixGroupAction, role: Int, hasGroup: Boolean, currentId: String, targetId: String?, targetRole: Int): Boolean {
    if (action == PelroNixGroupAction.CREATE) return true
    if (!hasGroup) return false
    val owner = role == 2
    val admin = role in 1..2
    // A valid target is another member who is not the owner.
    val target = !targetId.isNullOrBlank() && targetId != currentId && targetRole != 2
    // INVITE and NICKNAME are open to every member, while profile, governance and applications
    // need an administrator or the owner.
    return when (action) {
        PelroNixGroupAction.INVITE, PelroNixGroupAction.CREATE, PelroNixGroupAction.NICKNAME -> true
        PelroNixGroupAction.EDIT, PelroNixGroupAction.GOVERNANCE, PelroNixGroupAction.APPLICATIONS -> admin
        // Muting and removal need a target that is neither the caller nor the owner.
        // Administrators may act only on plain members, while the owner may also remove
        // administrators, so an administrator removing another administrator fails.
        PelroNixGroupAction.MUTE_MEMBER -> target && admin && targetRole == 0
        PelroNixGroupAction.REMOVE_MEMBER -> target && admin && (owner || targetRole == 0)
        // Only the owner promotes, demotes or transfers ownership.
        PelroNixGroupAction.SET_ADMINISTRATOR, PelroNixGroupAction.TRANSFER_OWNERSHIP -> target && owner
        // The owner cannot leave, only disband.
        PelroNixGroupAction.LEAVE -> !owner
        PelroNixGroupAction.DISBAND -> owner
    }
}
