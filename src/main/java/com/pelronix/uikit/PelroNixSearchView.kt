/*
 * Provides a search screen that runs in one of two modes, chosen by whether a conversation id is
 * given. With an id, it searches that conversation's messages across four tabs; the third tab
 * hides the query field and shows images and videos in a three-column grid. Without an id, it runs
 * a global search that combines chat-history hits, contacts and groups into capped sections.
 * Typing schedules a debounced restart, while the keyboard search action, search() and tab changes
 * start at once. Each search request captures the revision counter and the generation, and its
 * result is dropped if either changed, the account ended or the view was detached. Results become
 * SearchItem rows that one adapter turns into holders by row kind and tab.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixConversationSearchResult
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import org.json.JSONObject

/**
 * Trims and lowercases the content type before the check, so the listed values are excluded
 * regardless of case or surrounding spaces; any other type counts as searchable.
 */
fun isSearchableChatHistoryMessage(message: PelroNixMessage): Boolean =
    message.contentType.trim().lowercase() !in setOf("system", "ntf.system", "15")

/**
 * Serialises a reference to this message as JSON whose string form is kept to 220 characters where
 * it can be. The id and content type are written first, then the sender id and a sender name cut
 * to 16 code points when they are non-blank. A preview of at most 72 code points comes last and is
 * the first thing shortened when the limit is exceeded.
 */
fun PelroNixMessage.compactQuoteJson(): String {
    fun prefixScalars(value: String, maximum: Int): String {
        // Cuts by code points, so a character outside the Basic Multilingual Plane is not split
        // between its two UTF-16 units; asking for more than the string holds returns it whole.
        val end = value.offsetByCodePoints(0, minOf(maximum, value.codePointCount(0, value.length)))
        return value.substring(0, end)
    }
    val object_ = JSONObject().put("clientMessageId", clientMessageId).put("contentType", contentType)
    senderId?.trim()?.takeIf(String::isNotEmpty)?.let { object_.put("senderId", it) }
    senderName?.trim()?.takeIf(String::isNotEmpty)?.let { object_.put("senderName", prefixScalars(it, 16)) }
    val text = preview().toString().trim()
    // An empty preview text leaves remaining at 0, so no preview key is written and the loop below
    // does not run.
    var remaining = minOf(text.codePointCount(0, text.length), 72)
    if (remaining > 0) object_.put("preview", prefixScalars(text, remaining))
    // Shrinks the preview 8 code points at a time while the JSON text is over 220 characters. From
    // 72 it tries 64, 56 and so on, and from 8 the next step reaches 0 and removes the key; a
    // 5-code-point preview goes straight to 0.
    while (object_.toString().length > 220 && remaining > 0) {
        remaining = if (remaining > 8) remaining - 8 else 0
        if (remaining == 0) object_.remove("preview") else object_.put("preview", prefixScalars(text, remaining))
    }
    // The sender fields are dropped only if the JSON is still too long without a preview, name
    // before id. The result can still exceed 220 characters when the id and content type alone do.
    if (object_.toString().length > 220) object_.remove("senderName")
    if (object_.toString().length > 220) object_.remove("senderId")
    return object_.toString()
}

class PelroNixSearchView @JvmOverloads constructor(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val conversationId: String? = null,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val onSelectMessage: (PelroNixMessage) -> Unit,
) : PelroNixBoundView(context, sdk, currentUserId) {
    /**
     * A non-null conversationId switches on the tab strip, message-only search and the 220 ms
     * debounce. The null case uses the back header, the combined global search and 250 ms.
     */
    private val conversationMode = conversationId != null
    private val tabs = LinearLayout(context)
    private val searchHost = FrameLayout(context)
    private val query = EditText(context)
    private val clear = Button(context)
    private val content = FrameLayout(context)
    private val list = RecyclerView(context)
    private val progress = ProgressBar(context)
    private val adapter = SearchAdapter()
    /**
     * Holds the last keyword given to search(). reload() puts it back into an empty field, and
     * switching to the media tab clears it.
     */
    private var initialKeyword = ""
    /**
     * Read only by senderPresentation, to decide group handling and the fallback name and avatar
     * for the other side of a direct chat.
     */
    var conversation: PelroNixConversation? = null
    /**
     * Ranges from 0 to 3 in the order the tabs are built. 2 is the media grid and 3 the file list,
     * and both also drive the adapter's view types.
     */
    private var selectedTab = 0
    /**
     * Cached between global searches. Contacts and conversations are fetched again only while
     * empty, and renderGlobal filters contacts and groups by name locally.
     */
    private var contacts: List<PelroNixUser> = emptyList()
    private var groups: List<PelroNixGroup> = emptyList()
    private var conversations: List<PelroNixConversation> = emptyList()
    /**
     * Chat-history hits from the last accepted error-free global search; cleared for an empty
     * query and when the account ends.
     */
    private var messageHits: List<PelroNixConversationSearchResult> = emptyList()
    /**
     * True from the start of a request until its accepted result. While it is set, render shows
     * the spinner and hides the list, and global mode ignores events.
     */
    private var loading = false
    /**
     * Bumped by every new request, debounce, detach and account end; callbacks compare it with the
     * value they captured and drop themselves on a mismatch.
     */
    private var revision = 0
    /**
     * Each flag expands a section past its first five rows after that section's More row is
     * tapped; schedule() resets all three when the query text changes.
     */
    private var showAllContacts = false
    private var showAllGroups = false
    private var showAllMessages = false

    var onClose: (() -> Unit)? = null
    var onError: ((PelroNixError) -> Unit)? = null
    var onOpenConversation: ((PelroNixConversation, PelroNixMessage?) -> Unit)? = null
    var onOpenUser: ((PelroNixUser) -> Unit)? = null

    /**
     * Posted with a delay by schedule() and removed before each immediate restart; because
     * schedule() also removes it before posting, at most one debounced search is queued.
     */
    private val scheduled = Runnable { restart() }

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.surface)

        if (conversationMode) {
            tabs.orientation = HORIZONTAL
            tabs.setPadding(dp(10), 0, 0, 0)
            // Index order matters. searchConversation maps 2 to image and video types and 3 to
            // files, and selectTab hides the query at 2.
            listOf("全部", "消息", "图片/视频", "文件").forEachIndexed { index, title ->
                val cell = FrameLayout(context).apply {
                    isSelected = index == 0
                    isClickable = true
                    isFocusable = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        defaultFocusHighlightEnabled = false
                    }
                    contentDescription = title
                    minimumHeight = dp(48)
                }
                val text = TextView(context).apply {
                    text = title
                    label(14f, if (index == 0) theme.primary else theme.text)
                    gravity = Gravity.CENTER
                }
                // The label must stay the cell's first child, since selectTab recolours it through
                // getChildAt(0).
                cell.addView(text, FrameLayout.LayoutParams(-1, -1))
                val indicator = View(context).apply {
                    // selectTab finds this bar by its tag to move the underline between tabs.
                    tag = "indicator"
                    setBackgroundColor(theme.primary)
                    visibility = if (index == 0) VISIBLE else INVISIBLE
                }
                cell.addView(
                    indicator,
                    FrameLayout.LayoutParams(-1, dp(2), Gravity.BOTTOM).apply {
                        marginStart = dp(4)
                        marginEnd = dp(4)
                    },
                )
                cell.setOnClickListener { selectTab(index) }
                tabs.addView(cell, LinearLayout.LayoutParams(0, dp(48), 1f))
            }
            addView(tabs, LinearLayout.LayoutParams(-1, dp(48)))
        }

        query.hint = "搜索"
        query.contentDescription = "搜索关键词"
        query.label(14f, theme.text)
        query.setHintTextColor(theme.secondary)
        query.isSingleLine = true
        query.imeOptions = EditorInfo.IME_ACTION_SEARCH
        query.background = query.shape(theme.input, 8f, theme.border)
        query.setCompoundDrawablesWithIntrinsicBounds(
            PelroNixChromeIcon("search", theme.secondary, dp(18).toFloat()),
            null,
            null,
            null,
        )
        query.compoundDrawablePadding = dp(8)
        // The wide end padding leaves room for the clear button, which is laid over the field's
        // end in searchHost.
        query.setPadding(dp(12), 0, dp(40), 0)
        query.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every text change, including programmatic setText calls, toggles the clear
                    // button and queues a debounced search.
                    clear.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
                    schedule()
                }
                override fun afterTextChanged(text: Editable?) {}
            },
        )
        // Any editor action cancels the pending debounce and searches at once; returning true
        // consumes the action.
        query.setOnEditorActionListener { _, _, _ ->
            removeCallbacks(scheduled)
            restart()
            true
        }
        clear.defaultIcon("close", "清空", theme, 18, theme.secondary)
        clear.visibility = GONE
        clear.setOnClickListener {
            // Clearing the text goes through the watcher, so it also schedules a new search.
            query.setText("")
            query.requestFocus()
        }
        searchHost.addView(
            query,
            FrameLayout.LayoutParams(-1, dp(40), Gravity.CENTER_VERTICAL).apply {
                marginStart = if (conversationMode) dp(15) else 0
                marginEnd = if (conversationMode) dp(15) else dp(16)
            },
        )
        searchHost.addView(
            clear,
            FrameLayout.LayoutParams(dp(44), dp(40), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                marginEnd = if (conversationMode) dp(13) else dp(14)
            },
        )
        // In conversation mode the search row sits directly in this vertical layout, which lets
        // selectTab cast its layout params to LinearLayout.LayoutParams.
        if (conversationMode) {
            addView(searchHost, LinearLayout.LayoutParams(-1, dp(60)))
        } else {
            val header = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(theme.surface)
            }
            val back = Button(context)
            back.defaultIcon("back", "返回", theme, 18)
            back.setOnClickListener { onClose?.invoke() }
            header.addView(back, LinearLayout.LayoutParams(dp(48), dp(50)))
            header.addView(searchHost, LinearLayout.LayoutParams(0, dp(50), 1f))
            addView(header, LinearLayout.LayoutParams(-1, dp(50)))
        }

        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        list.itemAnimator = null
        list.setBackgroundColor(theme.surface)
        list.clipToPadding = false
        content.addView(list, FrameLayout.LayoutParams(-1, -1))
        progress.visibility = GONE
        content.addView(
            progress,
            FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER),
        )
        // Weight 1 with zero height gives the results area whatever height the header rows leave.
        addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * setText fires the watcher, which schedules a debounced search. Removing that callback and
     * calling restart runs the search immediately instead, with the cursor moved to the end.
     */
    fun search(keyword: String) {
        initialKeyword = keyword
        query.setText(keyword)
        query.setSelection(query.length())
        removeCallbacks(scheduled)
        restart()
    }

    /**
     * Restores a keyword given to search() if the field was emptied. It then focuses the field
     * after layout unless the media tab, whose field is hidden, is selected, and searches.
     */
    override fun reload() {
        if (initialKeyword.isNotEmpty() && query.text.isEmpty()) {
            query.setText(initialKeyword)
        }
        query.post {
            if (isAttachedToWindow && selectedTab != 2) {
                query.requestFocus()
            }
        }
        restart()
    }

    /**
     * Bumping revision first makes any in-flight callback stale before the caches are emptied and
     * the list is cleared.
     */
    override fun accountEnded() {
        revision += 1
        removeCallbacks(scheduled)
        loading = false
        contacts = emptyList()
        groups = emptyList()
        conversations = emptyList()
        messageHits = emptyList()
        query.setText("")
        render(emptyList())
    }

    /**
     * Detaching invalidates every request in flight through revision and drops the pending
     * debounce.
     */
    override fun onDetachedFromWindow() {
        revision += 1
        removeCallbacks(scheduled)
        super.onDetachedFromWindow()
    }

    /**
     * Only the listed event names trigger a debounced refresh. In global mode, an event that
     * arrives while a search is loading is dropped rather than queued.
     */
    override fun onImEvent(event: PelroNixEvent) {
        if (!conversationMode && loading) {
            return
        }
        val names = if (conversationMode) {
            setOf("messageChanged", "messagesDeleted", "mutationsApplied", "conversationCleared")
        } else {
            setOf("messageChanged", "messagesDeleted", "conversationsChanged")
        }
        if (event.name in names) {
            schedule()
        }
    }

    /**
     * Selecting the current tab does nothing. Otherwise it restyles all cells and switches between
     * the grid with a hidden query at index 2 and the list with a focused query elsewhere. It then
     * restarts the search for the new tab.
     */
    private fun selectTab(index: Int) {
        if (index == selectedTab) {
            return
        }
        // A hidden search row means the previous tab was the media tab, so leaving that tab brings
        // focus back to the query.
        val shouldFocusAfterChange = searchHost.visibility != VISIBLE
        selectedTab = index
        for (tabIndex in 0 until tabs.childCount) {
            val cell = tabs.getChildAt(tabIndex) as FrameLayout
            cell.isSelected = tabIndex == index
            (cell.getChildAt(0) as TextView).setTextColor(
                if (tabIndex == index) theme.primary else theme.text,
            )
            cell.findViewWithTag<View>("indicator").visibility = if (tabIndex == index) VISIBLE else INVISIBLE
        }
        // The media tab (index 2) browses without a keyword, so the search field is hidden.
        if (index == 2) {
            initialKeyword = ""
            query.setText("")
            // The setText above fires the watcher and posts a debounced search; removing that
            // callback here leaves the restart at the end as the only search.
            removeCallbacks(scheduled)
            query.clearFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(windowToken, 0)
        }
        searchHost.visibility = if (index == 2) GONE else VISIBLE
        (searchHost.layoutParams as LinearLayout.LayoutParams).height = if (index == 2) 0 else dp(60)
        // Reassigning the same params object makes the view pick up the changed height.
        searchHost.layoutParams = searchHost.layoutParams
        if (index != 2 && shouldFocusAfterChange) {
            query.post {
                if (isAttachedToWindow) {
                    query.requestFocus()
                }
            }
        }
        // A new layout manager is installed on every tab change: three columns for media and a
        // plain list otherwise.
        list.layoutManager = if (index == 2) GridLayoutManager(context, 3) else LinearLayoutManager(context)
        if (index == 2) {
            list.setPadding(dp(15), dp(15), dp(15), dp(15))
            // The guard keeps a single GridSpacing; without it, repeated visits to the media tab
            // would stack offsets.
            if (list.itemDecorationCount == 0) {
                list.addItemDecoration(GridSpacing(dp(5)))
            }
        } else {
            list.setPadding(0, 0, 0, 0)
            while (list.itemDecorationCount > 0) {
                list.removeItemDecorationAt(0)
            }
        }
        restart()
    }

    /**
     * Bumping revision here invalidates a request already in flight, so a result from before the
     * edit is discarded. Expanded sections also collapse.
     */
    private fun schedule() {
        revision += 1
        removeCallbacks(scheduled)
        showAllContacts = false
        showAllGroups = false
        showAllMessages = false
        postDelayed(scheduled, if (conversationMode) 220L else 250L)
    }

    /**
     * Runs no search while the account is inactive; otherwise, after cancelling any queued
     * debounce, it dispatches by mode.
     */
    private fun restart() {
        removeCallbacks(scheduled)
        if (!accountActive) {
            return
        }
        if (conversationMode) {
            searchConversation()
        } else {
            searchGlobal()
        }
    }

    /**
     * Searches the current conversation for the selected tab's message types. If the result is
     * still current, the searchable ones are shown as Message rows; on error the previous rows
     * stay and onError is told.
     */
    private fun searchConversation() {
        if (!theme.featureEnabled("showSearch")) {
            return
        }
        // The media tab ignores the field and sends an empty keyword.
        val keyword = if (selectedTab == 2) "" else query.text.toString().trim()
        val currentRevision = ++revision
        val currentGeneration = generation
        loading = true
        // Rendering the current rows with loading set shows the spinner while keeping the old
        // rows, which an error leaves in place.
        render(adapter.items)
        val messageTypes = when (selectedTab) {
            // On the first tab, an empty keyword sends an empty type list, while a keyword
            // restricts the search to text and file messages.
            0 -> if (keyword.isEmpty()) emptyList() else listOf("txt", "file")
            1 -> listOf("txt", "file")
            2 -> listOf("img", "video")
            else -> listOf("file")
        }
        sdk.messageManager.search(
            keyword,
            PelroNixCallback { messages, error ->
                if (generation != currentGeneration || revision != currentRevision || !accountActive || !isAttachedToWindow) {
                    return@PelroNixCallback
                }
                // Only an accepted callback clears loading.
                loading = false
                if (error != null) {
                    render(adapter.items)
                    onError?.invoke(error)
                    return@PelroNixCallback
                }
                // A null list counts as no hits, and non-searchable types are removed before
                // display.
                val items = (messages ?: emptyList()).filter(::isSearchableChatHistoryMessage).map(SearchItem::Message)
                render(items)
            },
            conversationId,
            messageTypes,
            limit = 200,
        )
    }

    /**
     * Fans out four requests for one keyword (chat-history hits, contacts, groups and
     * conversations) and joins them in complete(). Contacts and conversations reuse their cached
     * lists when non-empty, while groups are refreshed on every search. An empty keyword skips the
     * requests and clears the list.
     */
    private fun searchGlobal() {
        if (!theme.featureEnabled("showSearch")) {
            return
        }
        val keyword = query.text.toString().trim()
        if (keyword.isEmpty()) {
            // Bumping revision here makes any earlier request stale, so its late result cannot
            // repaint an empty query.
            revision++
            loading = false
            messageHits = emptyList()
            render(emptyList())
            return
        }
        val currentRevision = revision + 1
        revision = currentRevision
        val currentGeneration = generation
        loading = true
        render(adapter.items)
        // Messages, contacts, groups and conversations each report once before results are shown.
        val pending = AtomicInteger(4)
        val error = AtomicReference<PelroNixError?>(null)
        // Seeded with the cached lists, so a source that is not refetched keeps its current value
        // when complete() copies them back.
        val nextContacts = AtomicReference(contacts)
        val nextGroups = AtomicReference(groups)
        val nextConversations = AtomicReference(conversations)
        val nextMessages = AtomicReference<List<PelroNixConversationSearchResult>>(emptyList())
        // Each of the four branches below calls this once, either directly when a cached list is
        // reused or from its request's callback.
        fun complete() {
            // The decrement comes first, so stale arrivals still count down. Only the last of the
            // four gets past this line, and only while the search is still current.
            if (pending.decrementAndGet() != 0 || generation != currentGeneration || revision != currentRevision || !accountActive || !isAttachedToWindow) {
                return
            }
            loading = false
            // The first reported error wins; the fetched lists are then discarded and the previous
            // caches are rendered again.
            error.get()?.let {
                onError?.invoke(it)
                renderGlobal()
                return
            }
            contacts = nextContacts.get()
            groups = nextGroups.get()
            conversations = nextConversations.get()
            messageHits = nextMessages.get()
            renderGlobal()
        }
        sdk.messageManager.searchConversations(
            keyword,
            PelroNixCallback { results, searchError ->
                if (searchError != null) {
                    error.compareAndSet(null, searchError)
                }
                // A hit with no latest message is kept; a hit whose latest message has a
                // non-searchable type is removed.
                nextMessages.set((results ?: emptyList()).filter { item ->
                    val message = item.latestMessage
                    message == null || isSearchableChatHistoryMessage(message)
                })
                complete()
            },
            limit = 50,
        )
        // Contacts are fetched only while the cache is empty; otherwise complete() is called at
        // once so the count still reaches zero.
        if (contacts.isEmpty()) {
            sdk.contacts.refresh { result, contactError ->
                if (contactError != null) {
                    error.compareAndSet(null, contactError)
                }
                nextContacts.set(result ?: emptyList())
                complete()
            }
        } else {
            complete()
        }
        // Groups are refreshed on every global search, whatever is cached.
        sdk.groups.refresh { result, groupError ->
            if (groupError != null) {
                error.compareAndSet(null, groupError)
            }
            nextGroups.set(result ?: emptyList())
            complete()
        }
        if (conversations.isEmpty()) {
            sdk.conversationManager.list { result, conversationError ->
                if (conversationError != null) {
                    error.compareAndSet(null, conversationError)
                }
                nextConversations.set(result ?: emptyList())
                complete()
            }
        } else {
            complete()
        }
    }

    /**
     * Builds up to three sections: contacts, groups and chat history. Each has a header row, its
     * first five entries unless expanded, and a More row when more than five exist. Contacts and
     * groups are matched here by case-insensitive name containment, while message hits are used as
     * returned.
     */
    private fun renderGlobal() {
        val keyword = query.text.toString().trim()
        if (keyword.isEmpty()) {
            render(emptyList())
            return
        }
        val matchedContacts = contacts.filter { displayName(it).contains(keyword, ignoreCase = true) }
        val matchedGroups = groups.filter { displayName(it).contains(keyword, ignoreCase = true) }
        val items = mutableListOf<SearchItem>()
        if (matchedContacts.isNotEmpty()) {
            items += SearchItem.Section("联系人")
            // For example, eight matching contacts give a header, five Contact rows and a More
            // row; after the More row is tapped, they give the header and all eight rows.
            items += matchedContacts.take(if (showAllContacts) matchedContacts.size else 5).map(SearchItem::Contact)
            if (matchedContacts.size > 5 && !showAllContacts) {
                items += SearchItem.More("查看更多联系人", SearchKind.CONTACTS)
            }
        }
        if (matchedGroups.isNotEmpty()) {
            items += SearchItem.Section("群组")
            items += matchedGroups.take(if (showAllGroups) matchedGroups.size else 5).map(SearchItem::Group)
            if (matchedGroups.size > 5 && !showAllGroups) {
                items += SearchItem.More("查看更多群组", SearchKind.GROUPS)
            }
        }
        if (messageHits.isNotEmpty()) {
            items += SearchItem.Section("聊天记录")
            items += messageHits.take(if (showAllMessages) messageHits.size else 5).map(SearchItem::History)
            if (messageHits.size > 5 && !showAllMessages) {
                items += SearchItem.More("查看更多聊天记录", SearchKind.MESSAGES)
            }
        }
        render(items)
    }

    /**
     * Replaces the whole item list. While loading is true the spinner shows and the list turns
     * invisible, keeping its layout.
     */
    private fun render(items: List<SearchItem>) {
        progress.visibility = if (loading) VISIBLE else GONE
        list.visibility = if (loading) INVISIBLE else VISIBLE
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    /**
     * Falls back to the user id when the nickname is null or blank, so matching and titles then
     * use the id.
     */
    private fun displayName(user: PelroNixUser) = user.nickname?.trim().orEmpty().ifEmpty { user.userId }
    private fun displayName(group: PelroNixGroup) = group.name?.trim().orEmpty().ifEmpty { group.groupId }

    /**
     * Returns the cached conversation with the hit's id, or builds one from the hit's latest
     * message. A group id makes it type 2 with that group; otherwise it is type 1 with the peer as
     * userId.
     */
    private fun conversationFor(hit: PelroNixConversationSearchResult): PelroNixConversation {
        conversations.firstOrNull { it.conversationId == hit.conversationId }?.let { return it }
        val message = hit.latestMessage
        val group = message?.groupId?.takeIf { it.isNotBlank() }
        // For a direct chat, the peer is whichever side of the latest message is not the current user.
        val peerId = group ?: (if (message?.senderId == currentUserId) {
            message?.receiverId
        } else {
            message?.senderId
        }).orEmpty()
        // For example, with current user u1, a latest message from u1 to u2 gives userId u2, and a
        // message from u3 to u1 gives u3. With no latest message the peer id is empty.
        return PelroNixConversation.fromJson(
            JSONObject()
                .put("conversationId", hit.conversationId)
                .put("conversationType", if (group != null) 2 else 1)
                .put("userId", peerId)
                .put("groupId", group)
                .put("name", message?.senderName)
                .put("avatar", message?.senderAvatar)
                .toString(),
        )
    }

    /**
     * Dispatches a tapped row while the account is active. Messages go to onSelectMessage,
     * contacts to onOpenUser, and groups and history hits to onOpenConversation; More rows expand
     * their section in place, and headers do nothing.
     */
    private fun open(value: SearchItem) {
        if (!accountActive) {
            return
        }
        when (value) {
            is SearchItem.Message -> onSelectMessage(value.value)
            is SearchItem.Contact -> onOpenUser?.invoke(value.value)
            is SearchItem.Group -> {
                val group = value.value
                // A group without a cached conversation gets one built with the id g_ followed by
                // the group id, type 2, and the group's name and avatar.
                val conversation = conversations.firstOrNull { it.groupId == group.groupId }
                    ?: PelroNixConversation.fromJson(
                        JSONObject()
                            .put("conversationId", "g_${group.groupId}")
                            .put("conversationType", 2)
                            .put("groupId", group.groupId)
                            .put("name", group.name)
                            .put("avatar", group.avatar)
                            .toString(),
                    )
                onOpenConversation?.invoke(conversation, null)
            }
            is SearchItem.History -> onOpenConversation?.invoke(
                conversationFor(value.value),
                value.value.latestMessage,
            )
            is SearchItem.More -> {
                when (value.kind) {
                    SearchKind.CONTACTS -> showAllContacts = true
                    SearchKind.GROUPS -> showAllGroups = true
                    SearchKind.MESSAGES -> showAllMessages = true
                }
                renderGlobal()
            }
            is SearchItem.Section -> Unit
        }
    }

    /**
     * Returns the sender's display name, avatar URL and id for a message row. The message's own
     * non-blank name and avatar come first. Otherwise, own and group messages get an empty name
     * and no avatar, and another sender in a direct chat gets the conversation's name and avatar.
     */
    private fun senderPresentation(message: PelroNixMessage): Triple<String, String?, String> {
        val isMine = message.senderId == currentUserId
        val isGroup = conversation?.isGroup == true || !message.groupId.isNullOrBlank()
        val name = message.senderName?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (isMine) "" else if (isGroup) "" else conversation?.name?.trim().orEmpty()
        val avatar = message.senderAvatar?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (isMine || isGroup) null else conversation?.avatar
        // The id falls back to empty text; MessageHolder ignores this third value.
        return Triple(name, avatar, message.senderId.orEmpty())
    }

    /**
     * Marks every case-insensitive occurrence of the current query in the primary colour, and in
     * bold when asked; an empty query returns the text unchanged.
     */
    private fun highlighted(value: String, bold: Boolean = false): CharSequence {
        val keyword = query.text.toString().trim()
        if (keyword.isEmpty()) {
            return value
        }
        val builder = SpannableString(value)
        var cursor = 0
        while (cursor < value.length) {
            val start = value.indexOf(keyword, cursor, ignoreCase = true)
            if (start < 0) {
                break
            }
            builder.setSpan(
                ForegroundColorSpan(theme.primary),
                start,
                start + keyword.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            if (bold) {
                builder.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + keyword.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            // Continuing after each match finds non-overlapping hits: the value abcABC with query
            // bc marks 1 to 3 and 4 to 6.
            cursor = start + keyword.length
        }
        return builder
    }

    /**
     * Shows hours and minutes for a time on today's date in the default time zone, and otherwise
     * month/day without leading zeros; for example, 7 March of an earlier year reads 3/7.
     */
    private fun searchTime(value: Long): String {
        val messageDate = Calendar.getInstance().apply { timeInMillis = value }
        val today = Calendar.getInstance()
        return if (
            messageDate[Calendar.ERA] == today[Calendar.ERA] &&
            messageDate[Calendar.YEAR] == today[Calendar.YEAR] &&
            messageDate[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR]
        ) {
            SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(value))
        } else {
            SimpleDateFormat("M/d", Locale.CHINA).format(Date(value))
        }
    }

    /**
     * Content that does not parse as a JSON object yields an empty object, so the file name and
     * size lookups see no keys.
     */
    private fun fileBody(message: PelroNixMessage): JSONObject = runCatching {
        JSONObject(message.content)
    }.getOrDefault(JSONObject())

    /**
     * Rows of the result list. Contact, Group and History come from global search, Message comes
     * from conversation search, and More and Section are the expand link and header rows.
     */
    private sealed class SearchItem {
        data class Contact(val value: PelroNixUser) : SearchItem()
        data class Group(val value: PelroNixGroup) : SearchItem()
        data class History(val value: PelroNixConversationSearchResult) : SearchItem()
        data class Message(val value: PelroNixMessage) : SearchItem()
        data class More(val title: String, val kind: SearchKind) : SearchItem()
        data class Section(val title: String) : SearchItem()
    }

    private enum class SearchKind { CONTACTS, GROUPS, MESSAGES }

    private inner class SearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<SearchItem> = emptyList()

        override fun getItemCount(): Int = items.size

        /**
         * View types are 0 for headers, 1 for More rows and 5 for contact, group or history rows.
         * A Message maps by the current tab: 3 on the media tab, 4 on the file tab and 2
         * elsewhere, so its holder changes when the tab does.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is SearchItem.Section -> 0
            is SearchItem.More -> 1
            is SearchItem.Message -> {
                if (selectedTab == 2) {
                    3
                } else if (selectedTab == 3) {
                    4
                } else {
                    2
                }
            }
            else -> 5
        }

        /**
         * Creates the holder matching getItemViewType; any other type gets a DirectoryHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            0 -> SectionHolder()
            1 -> MoreHolder()
            2 -> MessageHolder()
            3 -> MediaHolder()
            4 -> FileHolder()
            else -> DirectoryHolder()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is SectionHolder -> holder.bind(items[position] as SearchItem.Section)
                is MoreHolder -> holder.bind(items[position] as SearchItem.More)
                is MessageHolder -> holder.bind((items[position] as SearchItem.Message).value)
                is MediaHolder -> holder.bind((items[position] as SearchItem.Message).value)
                is FileHolder -> holder.bind((items[position] as SearchItem.Message).value)
                is DirectoryHolder -> holder.bind(items[position])
            }
        }

        /**
         * Releases avatar and image work for the holders that have a recycle step; section, More
         * and file holders have none.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            when (holder) {
                is MessageHolder -> holder.recycle()
                is MediaHolder -> holder.recycle()
                is DirectoryHolder -> holder.recycle()
            }
        }
    }

    private inner class SectionHolder : RecyclerView.ViewHolder(TextView(context)) {
        private val label = itemView as TextView

        init {
            label.label(14f, theme.secondary)
            label.gravity = Gravity.CENTER_VERTICAL
            label.setPadding(dp(15), dp(12), dp(15), dp(4))
            label.layoutParams = RecyclerView.LayoutParams(-1, dp(40))
        }

        fun bind(value: SearchItem.Section) {
            label.text = value.title
        }
    }

    /**
     * Keeps the bound More item so that a tap expands that row's section through open().
     */
    private inner class MoreHolder : RecyclerView.ViewHolder(TextView(context)) {
        private val label = itemView as TextView
        private var item: SearchItem.More? = null

        init {
            label.label(14f, theme.primary)
            label.gravity = Gravity.CENTER_VERTICAL
            label.setPadding(dp(15), 0, dp(15), 0)
            label.layoutParams = RecyclerView.LayoutParams(-1, dp(48))
            label.isClickable = true
            label.isFocusable = true
            label.setOnClickListener { item?.let(::open) }
        }

        fun bind(value: SearchItem.More) {
            item = value
            label.text = value.title
        }
    }

    /**
     * One row for a contact, group or history hit, with an avatar, a highlighted title and an
     * optional one-line subtitle; tapping it opens the bound item.
     */
    private inner class DirectoryHolder : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val root = itemView as LinearLayout
        private val avatar = PelroNixAvatarView(context, theme)
        private val title = TextView(context)
        private val subtitle = TextView(context)
        private var item: SearchItem? = null

        init {
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            root.setPadding(dp(15), dp(10), dp(15), dp(10))
            root.minimumHeight = dp(75)
            root.layoutParams = RecyclerView.LayoutParams(-1, -2)
            root.addView(avatar, LinearLayout.LayoutParams(dp(55), dp(55)))
            val textHost = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
            }
            title.label(16f, theme.text)
            title.maxLines = 1
            title.ellipsize = TextUtils.TruncateAt.END
            subtitle.label(14f, theme.secondary)
            subtitle.maxLines = 1
            subtitle.ellipsize = TextUtils.TruncateAt.END
            textHost.addView(title)
            textHost.addView(subtitle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            root.addView(textHost, LinearLayout.LayoutParams(0, -2, 1f))
            root.isClickable = true
            root.isFocusable = true
            root.setOnClickListener { item?.let(::open) }
        }

        fun bind(value: SearchItem) {
            item = value
            when (value) {
                is SearchItem.Contact -> {
                    val name = displayName(value.value)
                    avatar.bind(avatars, value.value.avatar, name)
                    title.text = highlighted(name)
                    subtitle.text = ""
                    subtitle.visibility = GONE
                }
                is SearchItem.Group -> {
                    val name = displayName(value.value)
                    avatar.bind(avatars, value.value.avatar, name)
                    title.text = highlighted(name)
                    // A missing member count shows as 0.
                    subtitle.text = "${value.value.integer("groupMemberCount") ?: 0} 人"
                    subtitle.visibility = VISIBLE
                }
                is SearchItem.History -> {
                    val target = conversationFor(value.value)
                    // A conversation without a usable name shows its id instead.
                    val name = target.name?.takeIf { it.isNotBlank() } ?: target.conversationId
                    avatar.bind(avatars, target.avatar, name)
                    title.text = highlighted(name)
                    subtitle.text = highlighted(
                        "${value.value.matchCount} 条相关记录  ${value.value.latestMessage?.preview().orEmpty()}",
                    )
                    subtitle.visibility = VISIBLE
                }
                else -> Unit
            }
            // Joins only the non-blank texts for accessibility, so a contact row reads just its
            // name.
            root.contentDescription = listOf(title.text, subtitle.text).filter { it.toString().isNotBlank() }.joinToString("，")
        }

        fun recycle() {
            avatar.clear()
            item = null
        }
    }

    /**
     * Square grid cell for an image or video message. It shows a placeholder, then the loaded
     * visual, with a play badge on videos; tapping it opens the message like any other hit.
     */
    private inner class MediaHolder : RecyclerView.ViewHolder(SquareFrameLayout(context)) {
        private val root = itemView as SquareFrameLayout
        private val image = ImageView(context)
        private val play = ImageView(context)
        private var message: PelroNixMessage? = null
        private var boundId: String? = null
        private var request: Closeable? = null
        private var asset: PelroNixImageAsset? = null

        init {
            root.background = root.shape(theme.chatBackground, 6f)
            root.clipToOutline = true
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            root.addView(image, FrameLayout.LayoutParams(-1, -1))
            play.setImageDrawable(PlayCircleDrawable())
            root.addView(play, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
            root.isClickable = true
            root.isFocusable = true
            root.setOnClickListener { message?.let { open(SearchItem.Message(it)) } }
        }

        fun bind(value: PelroNixMessage) {
            // Releasing the previous request and asset first keeps a rebound cell from holding two
            // loads at once.
            recycle()
            message = value
            boundId = value.clientMessageId
            play.visibility = if (value.contentType == "video") VISIBLE else GONE
            image.setImageDrawable(PelroNixChromeIcon("gallery", theme.secondary, dp(24).toFloat()))
            // Without an avatars loader no request is made and the placeholder stays.
            request = avatars?.visual(value, value.contentType == "video") { loadedAsset, _ ->
                // A late result for a holder that has been rebound is released instead of shown.
                if (boundId == value.clientMessageId) {
                    asset = loadedAsset
                    image.setImageDrawable(loadedAsset?.drawable ?: PelroNixChromeIcon("gallery", theme.secondary, dp(24).toFloat()))
                } else {
                    loadedAsset?.close()
                }
            }
            root.contentDescription = if (value.contentType == "video") "视频消息，定位消息" else "图片消息，定位消息"
        }

        /**
         * Clearing boundId first makes any callback still on its way close its asset instead of
         * showing it.
         */
        fun recycle() {
            boundId = null
            message = null
            request?.close()
            request = null
            asset?.close()
            asset = null
            image.setImageDrawable(null)
        }
    }

    /**
     * Row for a file message, showing its name highlighted in bold and a detail line of size,
     * sender and time.
     */
    private inner class FileHolder : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val root = itemView as LinearLayout
        private val title = TextView(context)
        private val detail = TextView(context)
        private var message: PelroNixMessage? = null

        init {
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            root.setPadding(dp(5), dp(5), dp(5), dp(5))
            root.layoutParams = RecyclerView.LayoutParams(-1, -2).apply {
                marginStart = dp(15)
                marginEnd = dp(15)
                topMargin = dp(5)
                bottomMargin = dp(5)
            }
            root.minimumHeight = dp(48)
            root.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.chat_plus_file)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                },
                LinearLayout.LayoutParams(dp(32), dp(32)),
            )
            val textHost = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
            }
            title.label(14f, theme.text)
            title.maxLines = 1
            title.ellipsize = TextUtils.TruncateAt.END
            detail.label(12f, theme.secondary)
            textHost.addView(title)
            textHost.addView(detail, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            root.addView(textHost, LinearLayout.LayoutParams(0, -2, 1f))
            root.isClickable = true
            root.isFocusable = true
            root.setOnClickListener { message?.let { open(SearchItem.Message(it)) } }
        }

        fun bind(value: PelroNixMessage) {
            message = value
            val body = fileBody(value)
            val name = PelroNixRichMessageView.fileName(body)
            // size is tried before fileLength. A JSON null, missing key or blank value moves on,
            // and if neither is usable the size is left out of the detail line.
            val size = (body.opt("size").takeIf { it != JSONObject.NULL }
                ?: body.opt("fileLength").takeIf { it != JSONObject.NULL })
                ?.toString()
                ?.takeIf(String::isNotBlank)
            title.text = highlighted(name, bold = true)
            // For example, size 2048, sender name S and a message sent today at 09:05 read 2048  S
            // 09:05.
            detail.text = listOfNotNull(size, value.senderName?.takeIf(String::isNotBlank), searchTime(value.sentAt)).joinToString("  ")
            root.contentDescription = "$name，${detail.text}，定位消息"
        }
    }

    /**
     * Row for a message on the first two tabs, with an avatar, the sender name, a two-line preview
     * with the query in bold, and the send time at the end.
     */
    private inner class MessageHolder : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val root = itemView as LinearLayout
        private val avatar = PelroNixAvatarView(context, theme)
        private val name = TextView(context)
        private val preview = TextView(context)
        private val time = TextView(context)
        private var message: PelroNixMessage? = null

        init {
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.TOP
            root.setPadding(dp(5), dp(5), dp(5), dp(5))
            root.layoutParams = RecyclerView.LayoutParams(-1, -2).apply {
                marginStart = dp(15)
                marginEnd = dp(15)
                topMargin = dp(5)
                bottomMargin = dp(5)
            }
            root.minimumHeight = dp(50)
            root.isClickable = true
            root.isFocusable = true
            root.addView(avatar, LinearLayout.LayoutParams(dp(40), dp(40)))
            val textHost = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), 0, 0, 0)
            }
            name.label(16f, theme.text)
            preview.label(14f, theme.text)
            preview.maxLines = 2
            preview.ellipsize = TextUtils.TruncateAt.END
            textHost.addView(name)
            textHost.addView(preview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
            root.addView(textHost, LinearLayout.LayoutParams(0, -2, 1f))
            time.label(10f, theme.secondary)
            root.addView(time)
            root.setOnClickListener { message?.let { open(SearchItem.Message(it)) } }
        }

        fun bind(value: PelroNixMessage) {
            message = value
            // For own and group messages without sender fields, senderPresentation gives an empty
            // name and a null avatar URL here.
            val (senderName, avatarUrl, _) = senderPresentation(value)
            avatar.bind(avatars, avatarUrl, senderName)
            name.text = senderName
            preview.text = highlighted(value.preview().orEmpty(), bold = true)
            time.text = searchTime(value.sentAt)
            root.contentDescription = listOf(
                senderName,
                value.preview(),
                time.text,
                "定位消息",
            ).filter { it.toString().isNotBlank() }.joinToString("，")
        }

        fun recycle() {
            avatar.clear()
            message = null
        }
    }

    /**
     * Forces the height spec to the measured width, so each grid cell is square.
     */
    private class SquareFrameLayout(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            )
        }
    }

    /**
     * Draws a white disc with a grey right-pointing triangle as the video badge; the alpha scales
     * both shapes and the colour filter applies to both.
     */
    private class PlayCircleDrawable : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var drawAlpha = 255

        override fun draw(canvas: Canvas) {
            val radius = min(bounds.width(), bounds.height()) / 2f
            // Setting a colour resets the paint's alpha, so the requested alpha is applied after it.
            paint.color = 0xffffffff.toInt()
            paint.alpha = drawAlpha
            paint.style = Paint.Style.FILL
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
            paint.color = 0xff5a6473.toInt()
            paint.alpha = drawAlpha
            // For example, 30 px bounds give radius 15, and a triangle reaching from 3.75 px left
            // of centre to 7.2 px right of it and 6.3 px above and below.
            val triangle = Path().apply {
                moveTo(bounds.centerX() - radius * 0.25f, bounds.centerY() - radius * 0.42f)
                lineTo(bounds.centerX() + radius * 0.48f, bounds.centerY().toFloat())
                lineTo(bounds.centerX() - radius * 0.25f, bounds.centerY() + radius * 0.42f)
                close()
            }
            canvas.drawPath(triangle, paint)
        }

        override fun setAlpha(alpha: Int) {
            drawAlpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Android")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Spreads the gap between three columns so every column loses the same total width, and adds
     * the gap above every row after the first.
     */
    private class GridSpacing(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            val position = parent.getChildAdapterPosition(view)
            if (position < 0) {
                return
            }
            // With a 15 px gap, column 0 gets 0 left and 10 right, column 1 gets 5 and 5, and
            // column 2 gets 10 and 0, so each loses 10 in total. The column count 3 must match the
            // GridLayoutManager.
            val column = position % 3
            outRect.left = spacing * column / 3
            outRect.right = spacing - spacing * (column + 1) / 3
            outRect.top = if (position >= 3) spacing else 0
        }
    }
}
