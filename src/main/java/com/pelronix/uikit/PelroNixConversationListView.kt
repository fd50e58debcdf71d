/*
 * Renders the account's conversation list with a connection-aware title, search and add actions,
 * and long-press row menus. It can also show a local snapshot restored before the session binds.
 * Data arrives two ways: reload applies the result of conversationManager.list directly, while
 * conversationsChanged events carry JSON that acceptSnapshot parses on a background thread and
 * posts back. Both paths check snapshotVersion so an older result cannot replace a newer one, and
 * both end in applySnapshot, which diffs the list through AsyncListDiffer and decides whether to
 * scroll to the top. accountEnded bumps the version and drops pending work.
 */
package com.pelronix.uikit

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/** Badge text for a group's @ mention type, or null when there is none. */
internal fun pelroNixConversationMentionBadge(groupAtType: Long): String? = when (groupAtType) {
    // Type 1 and type 2 each map to their own badge label. Every other value, including the 0 used
    // when the field is missing, shows no badge.
    1L -> "[@所有人]"
    2L -> "[有人@你]"
    else -> null
}

/**
 * Connecting and reconnecting share one title. Sync progress is shown only while connected, and
 * every other state falls through to the disconnected title.
 */
internal fun pelroNixConversationNavigationTitle(connectionState: String, syncState: String): String = when {
    connectionState == "connecting" || connectionState == "reconnecting" -> "连接中..."
    connectionState == "connected" && syncState == "running" -> "收取中..."
    connectionState == "connected" -> "消息"
    else -> "未连接"
}

/** Offset of a popup anchor at the touch point, kept inside the container. */
internal fun pelroNixPopupAnchorOffset(
    rawX: Float,
    rawY: Float,
    containerLeft: Int,
    containerTop: Int,
    containerWidth: Int,
    containerHeight: Int,
    anchorWidth: Int,
    anchorHeight: Int
): Pair<Int, Int> {
    // Both bounds are floored at 0 so a container smaller than the anchor still gives a valid
    // range. With a 300px container, a 3px anchor, a container left of 100 and rawX 500, the
    // offset 400 is clamped to 297.
    val maxX = (containerWidth - anchorWidth).coerceAtLeast(0)
    val maxY = (containerHeight - anchorHeight).coerceAtLeast(0)
    return (rawX - containerLeft).roundToInt().coerceIn(0, maxX) to
        (rawY - containerTop).roundToInt().coerceIn(0, maxY)
}

class PelroNixConversationListView @JvmOverloads constructor(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val onOpen: (PelroNixConversation) -> Unit
) : PelroNixBoundView(context, sdk, currentUserId) {
    var onAdd: (() -> Unit)? = null
    var itemBuilder: ((PelroNixConversation) -> View?)? = null
    var userDecorationResolver: PelroNixUserDecorationResolver? = null
    var onOpenSearchResult: ((PelroNixMessage) -> Unit)? = null
    var onOpenSearchConversation: ((PelroNixConversation, PelroNixMessage?) -> Unit)? = null
    var onOpenSearchUser: ((PelroNixUser) -> Unit)? = null

    private val list = RecyclerView(context)
    /**
     * Only rows currently on screen have their time text refreshed, looked up by binding position.
     * Rows off screen get fresh text when they are bound again.
     */
    private val clockObserver = PelroNixSystemClockObserver(context) {
        for (index in 0 until list.childCount) {
            val holder = list.getChildViewHolder(list.getChildAt(index)) as? Row
            val position = holder?.bindingAdapterPosition ?: -1
            if (position >= 0) holder?.refreshTime(adapter.items.getOrNull(position))
        }
    }
    private val listContainer = FrameLayout(context)
    private val popupAnchor = View(context)
    private val navigationTitle = TextView(context)
    private val status = TextView(context)
    private val empty = TextView(context)
    private val refresh = Button(context)
    private val adapter = ConversationAdapter()
    /**
     * The differ owns the current list, and adapter.items reads it through differ.currentList.
     */
    private val differ = AsyncListDiffer(adapter, ConversationDiffCallback())
    private val dark = Color.luminance(theme.background) < .5f
    private val pageColor = theme.chatBackground
    private val rowColor = theme.surface
    private val dividerColor = theme.divider
    private val rowTextColor = theme.text
    /**
     * Starts as connecting until an event or refreshRuntimeState reports the real state.
     */
    private var connectionState = "connecting"
    private var syncState = "idle"
    private var actionPopup: PopupMenu? = null
    private var pageDialog: Dialog? = null

    /**
     * Set after a pin toggle so the next applied list scrolls to the top, where pinned rows
     * appear.
     */
    private var pinAlignmentPending = false
    /**
     * Set on detach. The next applied list scrolls to the top only if its first conversation
     * differs from the previous first.
     */
    private var returningToList = false
    /**
     * While a list call is in flight, further reloads only set reloadAgain, so at most one
     * follow-up call runs.
     */
    private var loading = false
    private var reloadAgain = false
    /**
     * True between restoreLocalSnapshot and resumeLocalSession, and deferSessionBinding reports it
     * to the base class.
     */
    private var showingLocalSnapshot = false
    private var snapshotNeedsMedia = false
    private var snapshotMediaNamespace: String? = null
    /**
     * Incremented for each event snapshot and on account end. A reload result applies only if no
     * increment happened since it started.
     */
    private var snapshotVersion = 0L
    private val snapshotLock = Any()
    /**
     * The newest unparsed JSON with its version. snapshotLock guards it together with
     * snapshotScheduled, because the worker thread reads both.
     */
    private var pendingSnapshot: Pair<Long, String>? = null
    private var snapshotScheduled = false

    override val deferSessionBinding: Boolean get() = showingLocalSnapshot

    @JvmOverloads
    fun restoreLocalSnapshot(userId: String, rows: List<PelroNixConversation>, mediaCacheNamespace: String? = null) {
        // Must be called before attach and only for this view's own user; otherwise require throws
        // IllegalArgumentException.
        require(userId == currentUserId && !isAttachedToWindow) { "Snapshot must belong to this unattached account view" }
        showingLocalSnapshot = true
        snapshotNeedsMedia = true
        // The namespace is kept only when it is exactly 64 lowercase hex characters. Otherwise it
        // becomes null and no snapshot avatar loader is created.
        snapshotMediaNamespace = mediaCacheNamespace?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
        prepareSnapshotAvatars()
        navigationTitle.text = "消息"
        // The title is set directly because no connection state is known yet for the snapshot.
        applySnapshot(rows)
    }

    fun resumeLocalSession() {
        if (showingLocalSnapshot) {
            // The loader that exists only for the snapshot is closed and dropped before the live
            // session binds.
            avatars?.close()
            avatars = null
        }
        showingLocalSnapshot = false
        bindSession()
    }

    private fun prepareSnapshotAvatars() {
        // Runs both on restore and on attach, and creates a loader only when a snapshot is
        // showing, none exists yet and a namespace was accepted.
        if (showingLocalSnapshot && avatars == null) {
            snapshotMediaNamespace?.let { avatars = PelroNixMediaLoader(context, sdk, currentUserId, it, true) }
        }
    }

    private class ConversationDiffCallback : DiffUtil.ItemCallback<PelroNixConversation>() {
        /**
         * Rows are identified by conversationId and counted as changed when the conversation
         * objects differ by equality.
         */
        override fun areItemsTheSame(oldItem: PelroNixConversation, newItem: PelroNixConversation) =
            oldItem.conversationId == newItem.conversationId

        override fun areContentsTheSame(oldItem: PelroNixConversation, newItem: PelroNixConversation) = oldItem == newItem
    }

    /**
     * The row root draws a 0.5dp divider along its bottom after its children;
     * setWillNotDraw(false) lets it take part in drawing.
     */
    private inner class Row : RecyclerView.ViewHolder(object : LinearLayout(this@PelroNixConversationListView.context) {
        private val line = Paint().apply { color = dividerColor; strokeWidth = resources.displayMetrics.density * .5f }
        init { setWillNotDraw(false) }
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            // The line is placed half a stroke above the bottom so the whole stroke stays inside
            // the row's bounds.
            canvas.drawLine(0f, height - line.strokeWidth / 2f, width.toFloat(), height - line.strokeWidth / 2f, line)
        }
    }) {
        private val root = itemView as LinearLayout
        private val defaultContent = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
        }
        private val customContent = FrameLayout(context)
        private val avatar = PelroNixAvatarView(context, theme, initialSize = 17f)
        private val title = TextView(context)
        private val subtitle = TextView(context)
        private val time = TextView(context)
        private val trailing = FrameLayout(context)
        private val badge = PelroNixUnreadBadgeView(context)
        private val muted = TextView(context)
        // NaN means no touch was recorded, and positionPopupAnchor then falls back to the row's
        // center.
        private var longPressX = Float.NaN
        private var longPressY = Float.NaN

        init {
            root.layoutParams = RecyclerView.LayoutParams(-1, -2)
            root.orientation = LinearLayout.VERTICAL
            root.gravity = Gravity.TOP
            root.setPadding(dp(10), dp(10), dp(10), dp(10))
            // Avatar size scales with the screen, relative to a 375x812 design.
            val avatarWidth = (this@PelroNixConversationListView.resources.displayMetrics.widthPixels * 55f / 375f).toInt()
            // On a 1080x2340 screen the width is 1080*55/375 = 158.4 → 158 and the height is
            // 2340*55/812 ≈ 158.5 → 158. On other aspect ratios the two sides differ.
            val avatarHeight = (this@PelroNixConversationListView.resources.displayMetrics.heightPixels * 55f / 812f).toInt()
            val avatarFrame = FrameLayout(context).apply { clipChildren = false; clipToPadding = false }
            avatarFrame.addView(avatar, FrameLayout.LayoutParams(avatarWidth, avatarHeight))
            avatarFrame.addView(badge, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply {
                // The negative margins push the badge 5dp past the avatar's top-end corner.
                // Clipping is disabled on the frame, content and root so the badge is not cut.
                topMargin = -dp(5); marginEnd = -dp(5)
            })
            root.clipChildren = false
            root.clipToPadding = false
            defaultContent.clipChildren = false
            defaultContent.clipToPadding = false
            defaultContent.addView(avatarFrame, LinearLayout.LayoutParams(avatarWidth, avatarHeight))
            val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), 0, 0) }
            val titleLine = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            title.label(16f, rowTextColor); title.maxLines = 1; title.ellipsize = TextUtils.TruncateAt.END
            time.label(12f, theme.tertiary); time.maxLines = 1
            titleLine.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            titleLine.addView(time, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(4) })
            titleLine.addView(trailing, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(4) })
            body.addView(titleLine)
            val bottomLine = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            subtitle.label(13f, theme.secondary); subtitle.maxLines = 1; subtitle.ellipsize = TextUtils.TruncateAt.END
            bottomLine.addView(subtitle, LinearLayout.LayoutParams(0, -2, 1f))
            muted.text = ""; muted.background = PelroNixChromeIcon("notification_off", theme.tertiary, dp(16).toFloat())
            muted.contentDescription = "消息免打扰"
            bottomLine.addView(muted, LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginStart = dp(4) })
            body.addView(bottomLine, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            defaultContent.addView(body, LinearLayout.LayoutParams(0, -2, 1f))
            trailing.visibility = View.GONE
            customContent.visibility = View.GONE
            root.addView(defaultContent, LinearLayout.LayoutParams(-1, -2))
            root.addView(customContent, LinearLayout.LayoutParams(-1, -2))
            // Remembers where the row was pressed so the action menu opens at the touch point.
            fun rememberTouch(event: MotionEvent) {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    longPressX = event.rawX
                    longPressY = event.rawY
                }
            }
            // The listener returns false, so normal click and long-click handling still run after
            // the position is recorded.
            root.setOnTouchListener { _, event -> rememberTouch(event); false }
            customContent.setOnTouchListener { _, event -> rememberTouch(event); false }
        }

        fun refreshTime(item: PelroNixConversation?) {
            if (item != null) time.text = timestamp(item.lastMessageTime)
        }

        // Clears the decoration and the avatar so a reused holder does not briefly show the
        // previous conversation's image or trailing view.
        fun recycle() {
            longPressX = Float.NaN
            longPressY = Float.NaN
            customContent.removeAllViews()
            customContent.visibility = View.GONE
            defaultContent.visibility = View.VISIBLE
            trailing.removeAllViews()
            trailing.visibility = View.GONE
            avatar.applyDecoration(
                PelroNixUserDecorationTarget(PelroNixUserDecorationScene.CONVERSATION),
                null
            )
            avatar.clear()
        }

        // Resets every part of the row first, because holders are reused across conversations and
        // bind may run again on attach.
        fun bind(item: PelroNixConversation) {
            longPressX = Float.NaN
            longPressY = Float.NaN
            customContent.removeAllViews()
            customContent.visibility = View.GONE
            defaultContent.visibility = View.VISIBLE
            trailing.removeAllViews()
            trailing.visibility = View.GONE
            time.visibility = View.VISIBLE
            // A blank or missing name falls back to the conversationId.
            val headline = item.name?.trim()?.takeIf { it.isNotBlank() } ?: item.conversationId
            val target = PelroNixUserDecorationTarget(
                PelroNixUserDecorationScene.CONVERSATION,
                item.targetId,
                headline,
                item.avatar,
                item.conversationId,
                false
            )
            val decoration = userDecorationResolver?.resolve(target)
            // The base label style is reapplied before the decoration, so styling from a
            // previously bound row does not carry over.
            title.label(16f, rowTextColor)
            applyUserDecoration(title, decoration)
            title.text = headline
            avatar.applyDecoration(target, decoration)
            avatar.bind(avatars, item.avatar, headline)
            val preview = SpannableStringBuilder()
            // Preview prefixes come in a fixed order: the mention badge, then the
            // group-application marker, then the message text. Each prefix is colored red.
            pelroNixConversationMentionBadge(item.integer("groupAtType") ?: 0L)?.let {
                preview.bindAttention(PelroNixLocalization.text(context, it) + " ")
            }
            if ((item.integer("applyGroup") ?: 0L) > 0L) {
                preview.bindAttention(PelroNixLocalization.text(context, "[入群申请]") + " ")
            }
            // Read-only conversations show their lifecycle text. Otherwise the theme formats the
            // preview, falling back to conversationPreview with an empty string when that yields
            // null.
            preview.append(if (item.isReadOnly) item.lifecycleText else theme.preview(item.lastMessageType, item.lastMessage) { conversationPreview(item.lastMessageType, item.lastMessage, item.isGroup, currentUserId).orEmpty() })
            subtitle.text = preview
            time.text = timestamp(item.lastMessageTime)
            badge.bind(item.unreadCount, item.muted)
            badge.visibility = if (item.unreadCount > 0) View.VISIBLE else View.GONE
            muted.visibility = if (item.muted) View.VISIBLE else View.GONE
            root.setBackgroundColor(if (item.pinned) theme.pinned else rowColor)
            root.contentDescription = "$headline，${subtitle.text}，${item.unreadCount} 条未读${if (item.muted) "，消息免打扰" else ""}"
            root.setOnClickListener { if (accountActive) onOpen(item) }
            // The long press opens the menu at the last recorded touch point.
            root.setOnLongClickListener { if (accountActive) actions(item, root, longPressX, longPressY); true }
            // A trailing view from the decoration takes the place of the time text.
            decoration?.trailingBuilder?.invoke(context, target)?.let {
                trailing.addView(it, FrameLayout.LayoutParams(-2, -2))
                trailing.visibility = View.VISIBLE
                time.visibility = View.GONE
            }
            // A custom item view hides the default content and gets its own click and long-click
            // handlers. The root's handlers stay in place.
            itemBuilder?.invoke(item)?.let { custom ->
                defaultContent.visibility = View.GONE
                customContent.visibility = View.VISIBLE
                customContent.addView(custom, FrameLayout.LayoutParams(-1, -2))
                customContent.setOnClickListener { if (accountActive) onOpen(item) }
                customContent.setOnLongClickListener { if (accountActive) actions(item, customContent, longPressX, longPressY); true }
            }
        }

        private fun SpannableStringBuilder.bindAttention(text: String) {
            val start = length
            append(text)
            // The span covers only the newly appended text, from its start to the builder's end.
            setSpan(ForegroundColorSpan(Color.RED), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private inner class ConversationAdapter : RecyclerView.Adapter<Row>() {
        val items: List<PelroNixConversation> get() = differ.currentList
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row()
        override fun onBindViewHolder(holder: Row, position: Int) = holder.bind(items[position])
        override fun onViewRecycled(holder: Row) = holder.recycle()
        /**
         * Every attach rebinds, so a row that scrolls back into view shows the current list item
         * and current callbacks.
         */
        override fun onViewAttachedToWindow(holder: Row) {
            if (holder.bindingAdapterPosition >= 0) holder.bind(items[holder.bindingAdapterPosition])
        }
    }

    init {
        addView(PelroNixPagePluginView(context, theme, "conversation.menu") { JSONObject() },
            LinearLayout.LayoutParams(-1, -2))
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(pageColor)
        val bar = FrameLayout(context)
        bar.setBackgroundColor(theme.surface)
        fun iconButton(iconName: String, description: String, onClick: (View) -> Unit) =
            Button(context).apply {
                defaultIcon(iconName, description, theme, 22)
                setOnClickListener { onClick(it) }
            }
        navigationTitle.text = pelroNixConversationNavigationTitle(connectionState, syncState)
        // The 96dp margins leave room for the two 48dp buttons on the right and mirror them on the
        // left, so the title stays centered.
        navigationTitle.label(17f, theme.text); navigationTitle.gravity = Gravity.CENTER; bar.addView(
            navigationTitle,
            FrameLayout.LayoutParams(-1, dp(theme.navHeight)).apply { marginStart = dp(96); marginEnd = dp(96) })
        val trailing = LinearLayout(context)
        trailing.addView(
            iconButton("search", "搜索") { openSearch() },
            LinearLayout.LayoutParams(dp(48), dp(theme.navHeight))
        )
        trailing.addView(
            iconButton("add_circle", "添加") { showAdd(it) },
            LinearLayout.LayoutParams(dp(48), dp(theme.navHeight))
        )
        bar.addView(
            trailing,
            FrameLayout.LayoutParams(-2, dp(theme.navHeight), Gravity.END)
        )
        refresh.defaultIcon("refresh", "刷新会话", theme)
        // The refresh button starts hidden. Its enabled state still follows sync calls and events.
        refresh.setOnClickListener { synchronize() }
        refresh.visibility = View.GONE
        bar.addView(
            refresh,
            FrameLayout.LayoutParams(dp(48), dp(theme.navHeight), Gravity.START)
        )
        addView(bar)
        status.text = "正在加载消息…"; status.label(13f, theme.secondary); status.gravity = Gravity.CENTER
        // Tapping the status retries the load.
        status.setPadding(dp(16), dp(12), dp(16), dp(12)); status.setOnClickListener { reload() }; addView(status)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // Item animations are turned off, so diffs apply without change animations.
        list.itemAnimator = null
        listContainer.clipChildren = false
        listContainer.clipToPadding = false
        listContainer.addView(list, FrameLayout.LayoutParams(-1, -1))
        empty.label(13f, theme.secondary); empty.gravity = Gravity.CENTER; empty.setPadding(dp(16), dp(12), dp(16), dp(12))
        empty.text = "暂无会话"; empty.visibility = View.GONE
        listContainer.addView(empty, FrameLayout.LayoutParams(-1, -1))
        // Invisible 1dp view that anchors the row action menu at the touch point.
        popupAnchor.alpha = 0f
        popupAnchor.isClickable = false
        popupAnchor.isFocusable = false
        popupAnchor.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        popupAnchor.visibility = View.INVISIBLE
        listContainer.addView(
            popupAnchor,
            FrameLayout.LayoutParams(dp(1), dp(1))
        )
        addView(listContainer, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    private fun openSearch() {
        if (!accountActive) return
        // The local generation captures the value at open. The callbacks compare it with the
        // view's current generation.
        val generation = generation
        val view = PelroNixSearchView(context, sdk, currentUserId, theme = theme, onSelectMessage = { message ->
            if (accountActive && this.generation == generation) {
                pageDialog?.dismiss()
                // Without a host handler, the result opens the conversation in the current list
                // whose id matches the message, or does nothing when none matches.
                onOpenSearchResult?.invoke(message)
                    ?: adapter.items.firstOrNull { it.conversationId == message.conversationId }?.let(onOpen)
            }
        }).apply {
            onOpenUser = { user ->
                if (this@PelroNixConversationListView.accountActive && this@PelroNixConversationListView.generation == generation) {
                    pageDialog?.dismiss()
                    onOpenSearchUser?.invoke(user)
                        ?: adapter.items.firstOrNull { !it.isGroup && it.targetId == user.userId }?.let(onOpen)
                }
            }
            onOpenConversation = { conversation, message ->
                if (this@PelroNixConversationListView.accountActive && this@PelroNixConversationListView.generation == generation) {
                    pageDialog?.dismiss()
                    // The host's conversation handler comes first, then the result handler when a
                    // message is present, and onOpen otherwise.
                    onOpenSearchConversation?.invoke(conversation, message)
                        ?: if (message != null && onOpenSearchResult != null) onOpenSearchResult?.invoke(message)
                        else onOpen(conversation)
                }
            }
        }
        pageDialog?.dismiss()
        val dialog = pelroNixFullPageDialog(context)
        // Window animations are turned off, so the search page appears and closes without
        // animation.
        dialog.window?.setWindowAnimations(0)
        view.onClose = { dialog.dismiss() }
        showPelroNixFullPageDialog(dialog, view, theme)
        pageDialog = dialog
    }

    private fun showAdd(anchor: View) {
        if (!accountActive) return
        // A host onAdd replaces the default popup menu entirely.
        onAdd?.let { it(); return }
        val menu = PopupMenu(context, anchor)
        menu.menu.add("发起群聊").setOnMenuItemClickListener {
            val view = PelroNixGroupsView(context, sdk, currentUserId, theme, { group ->
                sdk.conversationManager.list { next, _ ->
                    if (accountActive) next?.firstOrNull { it.groupId == group.groupId }?.let {
                        pageDialog?.dismiss()
                        onOpen(it)
                    }
                }
            })
            pageDialog = showPelroNixDefaultPage(context, "群聊", view, theme)
            true
        }
        menu.menu.add("刷新").setOnMenuItemClickListener { synchronize(); true }
        menu.show()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Refreshing on focus regain also updates times that went stale while the window was in
        // the background.
        if (hasWindowFocus) clockObserver.refresh()
    }

    override fun onAttachedToWindow() {
        // The snapshot loader is created before the base class attaches, so it exists before any
        // binding the base class triggers.
        prepareSnapshotAvatars()
        super.onAttachedToWindow()
        clockObserver.start()
    }
    override fun onDetachedFromWindow() {
        clockObserver.stop()
        // Marks the return, so the next applied list may scroll to the top.
        returningToList = true
        actionPopup?.dismiss()
        actionPopup = null
        popupAnchor.visibility = View.INVISIBLE
        pageDialog?.dismiss()
        pageDialog = null
        super.onDetachedFromWindow()
    }

    override fun reload() {
        if (!accountActive) return
        // Coalesces overlapping calls into a single follow-up.
        if (loading) { reloadAgain = true; return }
        loading = true
        val generation = generation
        // The captured version lets an event snapshot that arrives meanwhile win. This call's rows
        // and error are then both ignored.
        val version = snapshotVersion
        sdk.conversationManager.list { rows, error ->
            if (this.generation != generation || !accountActive) return@list
            loading = false
            if (error != null && version == snapshotVersion) {
                empty.visibility = View.GONE
                // The error message gets a tap-to-retry hint appended, since the status view
                // reloads on click.
                status.text = error.message + "，轻点重试"
                status.visibility = View.VISIBLE
            } else if (version == snapshotVersion) applySnapshot(rows ?: emptyList())
            // Runs exactly one follow-up reload for all calls that arrived during this one.
            if (reloadAgain) { reloadAgain = false; reload() }
        }
    }

    private fun applySnapshot(next: List<PelroNixConversation>) {
        // The first conversation id is taken before the diff runs, so the callback can tell
        // whether the top row changed.
        val anchorConversationId = adapter.items.firstOrNull()?.conversationId
        // This callback runs after the differ commits the new list.
        differ.submitList(next) {
            when {
                // A pending pin toggle always scrolls to the top. Otherwise, returning from
                // another page scrolls there only when the top row changed, for example from A to
                // B.
                pinAlignmentPending -> list.scrollToPosition(0)
                returningToList && anchorConversationId != next.firstOrNull()?.conversationId -> list.scrollToPosition(0)
            }
            pinAlignmentPending = false
            returningToList = false
            // The empty text follows the newly committed list.
            empty.visibility = if (next.isNotEmpty()) View.GONE else View.VISIBLE
        }
        // Status is cleared right away, before the diff completes.
        status.text = ""
        status.visibility = View.GONE
    }

    // Parses snapshots off the main thread; only the newest pending snapshot is kept.
    private fun acceptSnapshot(json: String) {
        val generation = generation
        // The version is bumped on the calling thread before parsing, so a reload started earlier
        // drops its result.
        val version = ++snapshotVersion
        synchronized(snapshotLock) {
            pendingSnapshot = version to json
            // If a worker is already scheduled, it will pick up this replaced pending snapshot, so
            // no new task is needed.
            if (snapshotScheduled) return
            snapshotScheduled = true
        }
        // The worker takes and clears the pending snapshot on each pass. When none is left, it
        // clears snapshotScheduled under the lock and exits, so the next snapshot schedules a new
        // task.
        snapshotExecutor.execute {
            while (true) {
                val snapshot = synchronized(snapshotLock) {
                    pendingSnapshot?.also { pendingSnapshot = null } ?: run {
                        snapshotScheduled = false
                        return@execute
                    }
                }
                val rows = runCatching {
                    val array = JSONArray(snapshot.second)
                    List(array.length()) { PelroNixConversation.fromJson(array.getJSONObject(it).toString()) }
                }.getOrNull() ?: continue
                post {
                    // The result applies only if it is still the newest version. If versions 5 and
                    // 6 are both parsed, only 6 applies, because snapshotVersion is then 6.
                    if (accountActive && this.generation == generation && snapshotVersion == snapshot.first) {
                        applySnapshot(rows)
                    }
                }
            }
        }
    }

    private fun synchronize() {
        if (!accountActive) return
        // The button is disabled while a sync runs. The callback re-enables it and reloads on
        // success.
        refresh.isEnabled = false; refresh.contentDescription = "同步中"
        val generation = generation
        sdk.conversationManager.refresh { _, error ->
            if (this.generation != generation) return@refresh
            refresh.isEnabled = true; refresh.contentDescription = "刷新会话"
            if (error != null) { status.text = error.message; status.visibility = View.VISIBLE } else reload()
        }
    }

    override fun accountEnded() {
        actionPopup?.dismiss()
        actionPopup = null
        popupAnchor.visibility = View.INVISIBLE
        pageDialog?.dismiss()
        pageDialog = null
        loading = false
        reloadAgain = false
        returningToList = false
        // Bumping the version discards any posted parse result or in-flight list result, and the
        // pending JSON is dropped.
        ++snapshotVersion
        synchronized(snapshotLock) { pendingSnapshot = null }
        differ.submitList(emptyList())
        empty.visibility = View.GONE
        status.text = "当前账号尚未连接"
        status.visibility = View.VISIBLE
        refresh.isEnabled = false
        connectionState = "disconnected"
        syncState = "idle"
        renderRuntimeTitle()
    }

    override fun accountBecameActive() {
        // A snapshot restored without session media gets a single rebind of every row once the
        // account is active.
        if (snapshotNeedsMedia) {
            snapshotNeedsMedia = false
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
        refreshRuntimeState()
    }

    override fun onImEvent(event: PelroNixEvent) {
        // Blank connection states are ignored. Sync states other than running become idle.
        // conversationsChanged re-enables refresh and queues the JSON for background parsing.
        when (event.name) {
            "connectionState" -> runCatching { JSONObject(event.json).optString("state") }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let {
                    connectionState = it
                    renderRuntimeTitle()
                }
            "syncState" -> runCatching { JSONObject(event.json).optString("state") }
                .getOrNull()?.let {
                    syncState = if (it == "running") "running" else "idle"
                    renderRuntimeTitle()
                }
            "conversationsChanged" -> {
                refresh.isEnabled = true
                acceptSnapshot(event.json)
            }
        }
    }

    private fun refreshRuntimeState() {
        val generation = generation
        sdk.getConnectionState { snapshot, _ ->
            if (this.generation != generation || !accountActive || !isAttachedToWindow) return@getConnectionState
            // A null snapshot is parsed as "{}" and so yields the disconnected state.
            val root = runCatching { JSONObject(snapshot ?: "{}") }.getOrNull() ?: return@getConnectionState
            connectionState = root.optString("state", "disconnected")
            syncState = if (root.optString("syncState") == "running") "running" else "idle"
            renderRuntimeTitle()
        }
    }

    private fun renderRuntimeTitle() {
        val title = pelroNixConversationNavigationTitle(connectionState, syncState)
        // The text is assigned only when it changed, which avoids needless relayout.
        if (navigationTitle.text.toString() != title) navigationTitle.text = title
    }

    private fun actions(
        item: PelroNixConversation,
        source: View,
        rawX: Float = Float.NaN,
        rawY: Float = Float.NaN
    ) {
        // Only one action menu is open at a time, and opening a new one dismisses the last.
        actionPopup?.dismiss()
        positionPopupAnchor(source, rawX, rawY)
        val menu = PopupMenu(context, popupAnchor)
        actionPopup = menu
        val pagePlugins = theme.pagePlugins
        // The plugin scope opens only when a non-blank session key exists, and the menu's dismiss
        // listener closes it.
        val extensionsSessionKey = pagePlugins?.sessionKey?.invoke()
        val extensionsScope = if (pagePlugins != null && !extensionsSessionKey.isNullOrBlank()) {
            pagePlugins.registry.openScope(
                "page",
                "conversation.menu:" + item.conversationId,
                extensionsSessionKey
            )
        } else {
            null
        }
        menu.setOnDismissListener {
            extensionsScope?.close()
            // The identity check keeps the dismissal of an older menu from clearing the reference
            // to a newer one.
            if (actionPopup === menu) actionPopup = null
            popupAnchor.visibility = View.INVISIBLE
        }
        menu.menu.add(if (item.pinned) "取消置顶" else "置顶").setOnMenuItemClickListener {
            sdk.conversationManager.update(item.conversationId, !item.pinned, null) { _, error ->
                showResult(error)
                if (error == null && accountActive) {
                    // showResult already reloads on success, and loading with reloadAgain folds
                    // the two calls together. The flag then scrolls the applied list to the top.
                    pinAlignmentPending = true
                    reload()
                }
            }
            true
        }
        menu.menu.add(if (item.muted) "开启通知" else "消息免打扰").setOnMenuItemClickListener {
            sdk.conversationManager.update(item.conversationId, null, !item.muted) { _, error -> showResult(error) }
            true
        }
        menu.menu.add("隐藏会话").setOnMenuItemClickListener { sdk.conversationManager.hide(item.conversationId) { _, error -> showResult(error) }; true }
        menu.menu.add("删除会话").setOnMenuItemClickListener {
            // Only deletion asks for confirmation, because it also removes local chat history.
            AlertDialog.Builder(context).setMessage("删除会话及当前账号的本地聊天记录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除") { _, _ -> sdk.conversationManager.delete(item.conversationId) { _, error -> showResult(error) } }.show()
            true
        }
        extensionsScope?.contributions
            ?.flatMap {
                it.buildPageActions(
                    context,
                    "conversation.menu",
                    JSONObject(item.json),
                    theme
                )
            }
            ?.forEach { action ->
                menu.menu.add(action.title).setOnMenuItemClickListener {
                    // Plugin actions only run while their scope and session are still current.
                    if (extensionsScope?.active == true &&
                        pagePlugins?.sessionKey?.invoke() == extensionsSessionKey
                    ) {
                        action.onSelected()
                    }
                    true
                }
            }
        menu.show()
    }

    private fun positionPopupAnchor(source: View, rawX: Float, rawY: Float) {
        val sourceLocation = IntArray(2)
        source.getLocationOnScreen(sourceLocation)
        // The touch point is used when both coordinates are finite; otherwise the center of the
        // source view is used.
        val x = if (rawX.isFinite() && rawY.isFinite()) {
            rawX
        } else {
            sourceLocation[0] + source.width / 2f
        }
        val y = if (rawX.isFinite() && rawY.isFinite()) {
            rawY
        } else {
            sourceLocation[1] + source.height / 2f
        }
        val containerLocation = IntArray(2)
        listContainer.getLocationOnScreen(containerLocation)
        val (left, top) = pelroNixPopupAnchorOffset(
            rawX = x,
            rawY = y,
            containerLeft = containerLocation[0],
            containerTop = containerLocation[1],
            containerWidth = listContainer.width,
            containerHeight = listContainer.height,
            anchorWidth = dp(1),
            anchorHeight = dp(1)
        )
        // The offset from the container becomes the anchor's margins, so the menu opens at the
        // touch point.
        val params = popupAnchor.layoutParams as FrameLayout.LayoutParams
        params.leftMargin = left
        params.topMargin = top
        popupAnchor.layoutParams = params
        popupAnchor.visibility = View.VISIBLE
        // bringToFront keeps the anchor above the list inside the frame.
        popupAnchor.bringToFront()
    }

    private fun showResult(error: PelroNixError?) {
        if (!accountActive) return
        // A failure shows its message, while success reloads the list.
        if (error != null) { status.text = error.message; status.visibility = View.VISIBLE } else reload()
    }

    private fun timestamp(value: Long?): String {
        // Null or non-positive times show nothing.
        if (value == null || value <= 0) return ""
        val target = Calendar.getInstance().apply { timeInMillis = value }
        val now = Calendar.getInstance()
        val time = pelroNixClock(target, DateFormat.is24HourFormat(context))
        // Local midnight today. The day buckets below are measured from it.
        val today = (now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        return when {
            // Today shows only the clock, and yesterday adds a prefix. Within 7 whole days either
            // way it shows the weekday, and beyond that the full date. A Monday 09:00 message seen
            // on Wednesday at 10:00 is 49 hours old, giving 2 whole days and therefore a weekday.
            value >= today.timeInMillis && value < today.timeInMillis + 86_400_000L -> time
            value >= yesterday.timeInMillis && value < today.timeInMillis -> "昨天 $time"
            // Calendar counts Sunday as 1, so subtracting 1 indexes the list that starts with
            // Sunday.
            kotlin.math.abs(now.timeInMillis - value) / 86_400_000L <= 7L -> listOf("星期日","星期一","星期二","星期三","星期四","星期五","星期六")[target.get(Calendar.DAY_OF_WEEK) - 1] + " $time"
            else -> SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(Date(value))
        }
    }

    companion object {
        /**
         * A single daemon thread shared by every instance. Parsing runs one job at a time and
         * never keeps the process alive.
         */
        private val snapshotExecutor: ExecutorService = Executors.newSingleThreadExecutor { action ->
            Thread(action, "pelronix-conversation-snapshot").apply { isDaemon = true }
        }
    }
}
