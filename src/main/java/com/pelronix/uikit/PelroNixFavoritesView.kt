/*
 * Shows a searchable, tabbed list of favorite items: a search field, a row of five type tabs, and
 * a RecyclerView with a status text and a spinner drawn over it. The host pushes data in through
 * setItems, setLoading, setError, removeItem and setVoicePlayback, and it gets taps, long presses,
 * retries, page requests and page closing back through the callback properties. Every change of
 * query, tab or data goes through renderRows, which filters items by the selected tab index and
 * the query and hands the result to the adapter; renderStatus then decides whether the status text
 * or the spinner shows. Image and video rows ask a media loader for bitmaps; the loader exists
 * only when an SDK was passed, and it is closed on detach and rebuilt on reattach.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import java.io.Closeable

/**
 * When sdk is null no media loader is ever created, so image and video rows keep the placeholder
 * gallery icon; accountScope is passed unchanged to every loader built here.
 */
class PelroNixFavoritesView @JvmOverloads constructor(
    context: Context,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    sdk: PelroNixSdk? = null,
    accountScope: String = "",
) : LinearLayout(context) {
    private val search = EditText(context)
    private val tabs = LinearLayout(context)
    private val list = RecyclerView(context)
    private val status = TextView(context)
    private val loading = ProgressBar(context)
    private val adapter = FavoriteAdapter()
    /**
     * Index of the active tab, compared directly with each item's type, so the tab order decides
     * which type value each tab shows; 0 selects the first tab.
     */
    private var selectedType = 0
    /**
     * Full unfiltered list from setItems; the adapter only ever receives the subset that matches
     * the current tab and query.
     */
    private var items = emptyList<PelroNixFavoriteItem>()
    /**
     * Voice playback state read by FavoriteHolder.bind; playingVoiceId is matched against a voice
     * message's clientMessageId.
     */
    private var playingVoiceId: String? = null
    private var voicePlaying = false
    private var voiceRemaining = 0

    var onItemTap: ((PelroNixFavoriteItem) -> Unit)? = null
    var onItemLongPress: ((PelroNixFavoriteItem) -> Unit)? = null
    var onRetry: (() -> Unit)? = null
    var onLoadMore: (() -> Unit)? = null
    var onPageClosed: (() -> Unit)? = null
    /**
     * Set by setLoading and cleared by setItems and setError; while true it blocks page requests
     * and the empty-list text.
     */
    private var loadingState = false
    private var hasMore = false
    private val mediaSdk = sdk
    private val mediaAccountScope = accountScope
    /**
     * Created here and again in onAttachedToWindow, because onDetachedFromWindow closes and clears
     * it.
     */
    private var mediaLoader = sdk?.let { PelroNixMediaLoader(context, it, accountScope) }

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)

        FrameLayout(context).apply {
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setBackgroundColor(theme.chatBackground)
            search.hint = searchHint("搜索收藏")
            search.gravity = Gravity.CENTER
            search.setSingleLine()
            search.label(13f, theme.text)
            search.setHintTextColor(theme.secondary)
            search.setPadding(dp(12), 0, dp(12), 0)
            search.background = shape(theme.input, 8f, theme.border)
            search.contentDescription = theme.string("搜索收藏")
            // Each keystroke re-runs renderRows, which filters the whole item list again.
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderRows()
                override fun afterTextChanged(s: Editable?) = Unit
            })
            addView(search, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)))
        }.also { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56))) }

        tabs.orientation = HORIZONTAL
        tabs.setBackgroundColor(theme.surface)
        // A button's position in this list becomes the type value it filters by.
        listOf("文字", "图片与视频", "文件", "链接", "其他").forEachIndexed { index, title ->
            val button = Button(context).apply {
                text = title
                isAllCaps = false
                textSize = 12f
                maxLines = 1
                setPadding(dp(2), 0, dp(2), 0)
                setMinimumWidth(0)
                setMinimumHeight(0)
                minWidth = 0
                minHeight = 0
                setOnClickListener {
                    selectedType = index
                    renderTabs()
                    renderRows()
                }
            }
            // Zero width with weight 1 gives all five tabs equal widths.
            tabs.addView(button, LayoutParams(0, dp(44), 1f))
        }
        addView(tabs, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)))

        FrameLayout(context).apply {
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = adapter
            list.setBackgroundColor(theme.chatBackground)
            list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val manager = recyclerView.layoutManager as LinearLayoutManager
                    // Request the next page when scrolling down near the end of the list.
                    if (dy > 0 && hasMore && !loadingState && manager.findLastVisibleItemPosition() >= adapter.itemCount - 3) {
                        onLoadMore?.invoke()
                    }
                }
            })
            status.gravity = Gravity.CENTER
            status.label(14f, theme.secondary)
            status.setPadding(dp(24), dp(24), dp(24), dp(24))
            // renderStatus clears isClickable and only setError sets it, so a retry fires only
            // from the error text.
            status.setOnClickListener { if (status.isClickable) onRetry?.invoke() }
            addView(list, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Status and spinner are added after the list, so they draw on top of it.
            addView(status, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(loading, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
        }.also { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)) }

        // The initial render styles the tabs and shows the empty state before any data arrives.
        renderTabs()
        renderRows()
    }

    /**
     * Replaces the whole list and ends loading. Because hasMore defaults to false, a call that
     * leaves it out stops further page requests.
     */
    fun setItems(value: List<PelroNixFavoriteItem>, hasMore: Boolean = false) {
        items = value
        this.hasMore = hasMore
        loadingState = false
        renderRows()
    }

    /**
     * Removes the item from both the full list and the adapter rows, so the row animates out
     * without a full refilter. The status is then based on the number of visible rows.
     */
    fun removeItem(id: String) {
        items = items.filterNot { it.id == id }
        adapter.remove(id)
        renderStatus(adapter.itemCount == 0)
    }

    fun setLoading(value: Boolean) {
        loadingState = value
        renderRows()
    }

    /**
     * Negative seconds are clamped to 0. A call identical to the stored state returns early; any
     * other call rebinds every visible row so voice labels update.
     */
    fun setVoicePlayback(messageId: String?, playing: Boolean, remainingSeconds: Int) {
        val remaining = remainingSeconds.coerceAtLeast(0)
        if (playingVoiceId == messageId && voicePlaying == playing && voiceRemaining == remaining) return
        playingVoiceId = messageId
        voicePlaying = playing
        voiceRemaining = remaining
        adapter.notifyDataSetChanged()
    }

    /**
     * Leaves the current rows in place and shows the red retry text over them. The next
     * renderStatus, triggered by setItems, setLoading, a search or a tab change, replaces it.
     */
    fun setError(message: String) {
        loadingState = false
        status.text = theme.string("加载失败：$message\n点此重试")
        status.setTextColor(theme.danger)
        status.isClickable = true
        status.isFocusable = true
        status.contentDescription = theme.string("${status.text}，按钮")
        status.visibility = VISIBLE
        loading.visibility = GONE
    }

    /**
     * Restyles every tab, giving the selected one the primary color, a bold face, an underline and
     * the selected state.
     */
    private fun renderTabs() {
        for (index in 0 until tabs.childCount) {
            val button = tabs.getChildAt(index) as Button
            button.setTextColor(if (index == selectedType) theme.primary else theme.secondary)
            // Derives the face from the button's current typeface, so only the weight changes.
            button.setTypeface(Typeface.create(button.typeface, if (index == selectedType) Typeface.BOLD else Typeface.NORMAL))
            button.background = TabUnderlineDrawable(
                color = if (index == selectedType) theme.primary else Color.TRANSPARENT,
                density = button.resources.displayMetrics.density,
            )
            button.isSelected = index == selectedType
        }
    }

    private fun renderRows() {
        // The query is trimmed and lowercased. For example, "  Foo " becomes "foo" and matches the
        // title "My FOO notes"; an empty query matches every item of the tab's type.
        val query = search.text?.toString()?.trim()?.lowercase().orEmpty()
        val filtered = items.filter {
            it.type == selectedType &&
                (query.isEmpty() || it.title.lowercase().contains(query) || it.metadata.lowercase().contains(query))
        }
        adapter.submit(filtered)
        renderStatus(filtered.isEmpty())
    }

    private fun renderStatus(empty: Boolean) {
        // The spinner checks the unfiltered list, so it shows only while loading with no items at
        // all; during later page loads the rows stay and the spinner stays hidden.
        loading.visibility = if (loadingState && items.isEmpty()) VISIBLE else GONE
        status.isClickable = false
        status.isFocusable = false
        status.contentDescription = null
        status.setTextColor(theme.secondary)
        // The text shows only when not loading and the filtered list is empty; its visibility
        // follows from whether the text is empty.
        status.text = if (loadingState || !empty) "" else "暂无收藏"
        status.visibility = if (status.text.isNotEmpty()) VISIBLE else GONE
    }

    private fun searchHint(label: String): CharSequence {
        val icon = PelroNixChromeIcon("search", theme.secondary, dp(15).toFloat()).apply {
            setBounds(0, 0, dp(15), dp(15))
        }
        // The ImageSpan covers only the first of the two leading spaces, replacing it with the
        // icon; the second space separates the icon from the label.
        return SpannableString("  $label").apply {
            setSpan(ImageSpan(icon, DynamicDrawableSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restores the loader after a detach and reattach, provided an SDK was given.
        if (mediaLoader == null) {
            mediaLoader = mediaSdk?.let { PelroNixMediaLoader(context, it, mediaAccountScope) }
        }
    }

    override fun onDetachedFromWindow() {
        // The loader is closed and cleared before onPageClosed runs.
        mediaLoader?.close()
        mediaLoader = null
        onPageClosed?.invoke()
        super.onDetachedFromWindow()
    }

    private inner class FavoriteAdapter : RecyclerView.Adapter<FavoriteHolder>() {
        private var rows = emptyList<PelroNixFavoriteItem>()
        /**
         * notifyDataSetChanged rebinds every visible row, and each bind closes that row's previous
         * image request.
         */
        fun submit(value: List<PelroNixFavoriteItem>) {
            rows = value
            notifyDataSetChanged()
        }

        /**
         * Looks the id up among the visible rows only; if it is absent, nothing changes and no
         * notification is sent.
         */
        fun remove(id: String) {
            val index = rows.indexOfFirst { it.id == id }
            if (index < 0) return
            rows = rows.toMutableList().apply { removeAt(index) }
            notifyItemRemoved(index)
        }

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteHolder {
            // Each item is a vertical line holding the content row and a 1dp divider. The row
            // holds a thumbnail frame, a voice pill and the title and metadata texts, and the
            // holder keeps direct references to all of them.
            val line = LinearLayout(parent.context).apply {
                orientation = VERTICAL
                minimumHeight = dp(80)
                setBackgroundColor(theme.surface)
                isClickable = true
                isFocusable = true
            }
            val row = LinearLayout(parent.context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
            }
            val thumbnail = FrameLayout(parent.context).apply {
                background = shape(theme.input, 6f)
                clipToOutline = true
                visibility = GONE
            }
            val image = ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = null
            }
            val play = TextView(parent.context).apply {
                text = "▶"
                gravity = Gravity.CENTER
                label(22f, Color.WHITE)
                setShadowLayer(3f, 0f, 1f, Color.DKGRAY)
                visibility = GONE
                contentDescription = null
            }
            val voice = TextView(parent.context).apply {
                gravity = Gravity.CENTER_VERTICAL
                label(14f, theme.text)
                setPadding(dp(12), 0, dp(12), 0)
                minWidth = dp(92)
                maxWidth = dp(150)
                visibility = GONE
            }
            thumbnail.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            thumbnail.addView(play, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val title = TextView(parent.context).apply {
                label(15f, theme.text)
                maxLines = 2
            }
            val meta = TextView(parent.context).apply {
                label(12f, theme.secondary)
                setPadding(0, dp(4), 0, 0)
            }
            val texts = LinearLayout(parent.context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                addView(title, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(meta, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            row.addView(thumbnail, LayoutParams(dp(72), dp(56)).apply { rightMargin = dp(12) })
            row.addView(voice, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply { rightMargin = dp(12) })
            row.addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Height 0 with weight 1 lets the row fill the line's 80dp minimum height above the
            // divider.
            line.addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            line.addView(View(parent.context).apply { setBackgroundColor(theme.divider) },
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { leftMargin = dp(16) })
            return FavoriteHolder(line, thumbnail, image, play, voice, title, meta)
        }

        override fun onBindViewHolder(holder: FavoriteHolder, position: Int) = holder.bind(rows[position])
    }

    private inner class FavoriteHolder(
        private val line: LinearLayout,
        private val preview: FrameLayout,
        private val thumbnail: ImageView,
        private val play: TextView,
        private val voice: TextView,
        private val title: TextView,
        private val metadata: TextView,
    ) : RecyclerView.ViewHolder(line) {
        /**
         * Handle to the pending image load, closed whenever this holder is rebound.
         */
        private var request: Closeable? = null
        /**
         * Id of the item currently shown, checked by load callbacks so late results are dropped.
         */
        private var boundId = ""

        fun bind(item: PelroNixFavoriteItem) {
            request?.close()
            request = null
            boundId = item.id
            // Only img, video and voice count as media; any other content type falls back to the
            // plain title row.
            val media: PelroNixMessage? = item.media?.takeIf { it.contentType in setOf("img", "video", "voice") }
            val isImage = media?.contentType == "img" || media?.contentType == "video"
            val isVoice = media?.contentType == "voice"
            preview.visibility = if (isImage) VISIBLE else GONE
            voice.visibility = if (isVoice) VISIBLE else GONE
            title.text = item.title
            // Media rows hide the title; their content description names the kind of media
            // instead.
            title.visibility = if (isImage || isVoice) GONE else VISIBLE
            metadata.text = item.metadata
            metadata.visibility = if (item.metadata.isBlank()) GONE else VISIBLE
            if (isImage && media != null) {
                // The placeholder is reset before each load because holders are reused and may
                // still show a previous bitmap.
                thumbnail.scaleType = ImageView.ScaleType.CENTER
                thumbnail.setImageDrawable(PelroNixChromeIcon("gallery", theme.secondary, dp(22).toFloat()))
                play.visibility = if (media.contentType == "video") VISIBLE else GONE
                val id = item.id
                // Video rows ask for a thumbnail, and the play glyph is drawn over it.
                request = mediaLoader?.image(media, thumbnail = media.contentType == "video") { bitmap ->
                    // Ignore results that arrive after the holder was rebound to another item.
                    if (boundId != id) return@image
                    thumbnail.scaleType = if (bitmap == null) ImageView.ScaleType.CENTER else ImageView.ScaleType.CENTER_CROP
                    thumbnail.setImageBitmap(bitmap)
                    if (bitmap == null) thumbnail.setImageDrawable(PelroNixChromeIcon("gallery", theme.secondary, dp(22).toFloat()))
                }
            }
            if (media != null && isVoice) {
                val active = media.clientMessageId == playingVoiceId
                // For example, the active message with 7 seconds remaining shows 7; an inactive
                // message whose duration is 0 shows 1 because of the clamp.
                val seconds = (if (active && voiceRemaining > 0) voiceRemaining else mediaDuration(media)).coerceAtLeast(1)
                voice.text = "${if (active && voicePlaying) "Ⅱ" else "▶"}  ${seconds}\""
                voice.background = shape(theme.primaryLight, 12f)
                voice.contentDescription = theme.string("语音收藏，${seconds}秒，轻点${if (active && voicePlaying) "暂停" else "播放"}")
            }
            // For voice rows this reuses the description set just above, so that block must run
            // first. Blank parts are dropped and the rest are joined with a full-width comma.
            line.contentDescription = listOf(
                when (media?.contentType) {
                    "img" -> "图片收藏"
                    "video" -> "视频收藏"
                    "voice" -> voice.contentDescription
                    else -> item.title
                },
                item.metadata,
            ).filter { it.isNotBlank() }.joinToString("，")
            line.setOnClickListener { onItemTap?.invoke(item) }
            line.setOnLongClickListener {
                onItemLongPress?.invoke(item)
                // The long press is consumed only when a handler is set, so without one the event
                // is left unhandled.
                onItemLongPress != null
            }
        }
    }
}
