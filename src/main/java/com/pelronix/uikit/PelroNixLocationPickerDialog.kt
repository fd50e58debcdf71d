/*
 * Shows a full-screen location picker: a map fills the top half of the screen, and a search field
 * and result list fill the rest. The send button passes the selected PelroNixLocation to
 * `selected` and closes the dialog. Each time the dialog is shown, it searches around the stored
 * coordinates and asks the optional provider for a position fix. Search results and location fixes
 * arrive through callbacks and are posted to the views. Two counters, lifecycleGeneration and
 * searchGeneration, let callbacks that are out of date be ignored. Tapping a result updates the
 * stored coordinates and recenters the map.
 */
package com.pelronix.uikit

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * When no searchLocations is passed, the search goes to theme.mapProvider if there is one. Without
 * a provider, a blank keyword returns one location at the given coordinates and any other keyword
 * returns an empty list.
 */
class PelroNixLocationPickerDialog(
    context: Context,
    private val token: String,
    private val provider: PelroNixCurrentLocationProvider?,
    private val theme: PelroNixTheme,
    private val searchLocations: (Context, String, Double, Double, String, (List<PelroNixLocation>) -> Unit) -> Unit = { c,t,lat,lng,q,cb ->
        val mapProvider = theme.mapProvider
        if (mapProvider != null) mapProvider.search(c,t,lat,lng,q,cb) else cb(if (q.isBlank()) listOf(PelroNixLocation(lat,lng,"当前位置")) else emptyList())
    },
    private val selected: (PelroNixLocation) -> Unit
) : Dialog(context) {
    private val map = PelroNixGeoVisMapView(context, theme)
    private val query = EditText(context)
    private val list = RecyclerView(context)
    private val spinner = ProgressBar(context)
    private val empty = TextView(context)
    private val send = Button(context)
    private val adapter = LocationAdapter()
    // These are the starting coordinates. They change only when a valid location fix is applied or
    // a result is tapped, and every search is centred on them.
    private var latitude = 39.919926
    private var longitude = 116.397245
    // Set by an explicit search, dragging the list, moving the map camera, or tapping a result.
    // Once set, a later location fix no longer moves the map and a background refresh is thrown
    // away.
    private var userInteracted = false
    // Bumped on show/dismiss and on each search so that stale async results are dropped.
    private var lifecycleGeneration = 0
    // Every new search increments this counter, and so do a list drag, an item tap and dismissal.
    // A search callback whose captured value no longer matches is ignored.
    private var searchGeneration = 0
    // When set, this text replaces the generic empty-list message, so the user learns why the
    // nearby list may be wrong.
    private var locationMessage: String? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.setBackgroundColor(theme.background)
        val mapPane = FrameLayout(context).also { it.addView(map, FrameLayout.LayoutParams(-1,-1)) }
        val mapTop = LinearLayout(context).apply { gravity=Gravity.CENTER_VERTICAL; setPadding(dp(10),dp(4),dp(10),0) }
        val back = Button(context).apply { defaultIcon("back","返回",theme, iconColor = theme.text); setOnClickListener { dismiss() } }
        mapTop.addView(back, LinearLayout.LayoutParams(48.dp(),48.dp()))
        mapTop.addView(View(context), LinearLayout.LayoutParams(0,48.dp(),1f))
        val sendHost = FrameLayout(context)
        send.apply { text="发送"; textSize=12f; isAllCaps=false; setTextColor(Color.WHITE)
            minWidth=0; minHeight=0
            // The button starts disabled and is enabled only once the adapter holds a current
            // item.
            background=shape(theme.primary,4f); setPadding(0,0,0,0); isEnabled=false; alpha=1f
        }
        // If the adapter has no current item, the tap does nothing and the dialog stays open.
        send.setOnClickListener { adapter.current()?.let { selected(it); dismiss() } }
        sendHost.addView(send, FrameLayout.LayoutParams(44.dp(),28.dp(),Gravity.CENTER))
        mapTop.addView(sendHost, LinearLayout.LayoutParams(60.dp(),48.dp()))
        mapPane.addView(mapTop, FrameLayout.LayoutParams(-1,56.dp(),Gravity.TOP))
        // The map pane is fixed at half the display height in pixels, and the list pane below
        // takes the remaining space through its weight.
        root.addView(mapPane, LinearLayout.LayoutParams(-1, context.resources.displayMetrics.heightPixels / 2))

        val listPane = LinearLayout(context).apply { orientation=LinearLayout.VERTICAL; setBackgroundColor(theme.background) }
        val search = LinearLayout(context).apply { gravity=Gravity.CENTER_VERTICAL; setPadding(dp(15),0,dp(4),0); background=shape(theme.surface,20f) }
            // Input is capped at 15 characters, and the IME search action runs the same explicit
            // search as the search button.
            query.hint = "搜索"; query.setTextColor(theme.text); query.setHintTextColor(theme.secondary); query.textSize=14f; query.isSingleLine=true; query.filters=arrayOf(InputFilter.LengthFilter(15)); query.imeOptions=EditorInfo.IME_ACTION_SEARCH; query.background=ColorDrawable(Color.TRANSPARENT); query.setPadding(0,0,0,0)
            query.setOnEditorActionListener { _,a,_ -> if (a==EditorInfo.IME_ACTION_SEARCH) { search(true); true } else false }
        search.addView(query, LinearLayout.LayoutParams(0,50.dp(),1f))
        val searchButton = Button(context).apply { defaultIcon("search","搜索地点",theme); setOnClickListener { search(true) } }
        search.addView(searchButton, LinearLayout.LayoutParams(44.dp(),44.dp()))
        listPane.addView(search, LinearLayout.LayoutParams(-1,50.dp()).apply { setMargins(10.dp(),10.dp(),10.dp(),10.dp()) })
        list.layoutManager=LinearLayoutManager(context); list.adapter=adapter; list.setPadding(10.dp(),10.dp(),10.dp(),10.dp()); list.clipToPadding=false; list.setBackgroundColor(theme.background)
        // A drag discards any pending search result, so the list does not reload under the user's
        // finger.
        list.addOnScrollListener(object: RecyclerView.OnScrollListener(){ override fun onScrollStateChanged(r: RecyclerView, s:Int){ if(s==RecyclerView.SCROLL_STATE_DRAGGING){userInteracted=true;searchGeneration++} } })
        val resultPane = FrameLayout(context)
        resultPane.addView(list, FrameLayout.LayoutParams(-1,-1))
        resultPane.addView(spinner, FrameLayout.LayoutParams(36.dp(),36.dp(),Gravity.CENTER))
        empty.label(13f,theme.secondary)
        empty.apply { gravity=Gravity.CENTER; setPadding(dp(24),dp(24),dp(24),dp(24)); visibility=View.GONE }
        resultPane.addView(empty, FrameLayout.LayoutParams(-1,-2,Gravity.CENTER))
        listPane.addView(resultPane, LinearLayout.LayoutParams(-1,0,1f))
        root.addView(listPane, LinearLayout.LayoutParams(-1,0,1f))

        // Moving the map counts as interaction, so a late location fix will not pull the camera
        // away from where the user moved it.
        map.onCameraInteraction = { userInteracted = true }
        setContentView(root)
        setOnShowListener {
            window?.setBackgroundDrawable(ColorDrawable(theme.background))
            window?.setLayout(-1,-1)
            // The new generation is captured before searching and locating. If the dialog is
            // dismissed and shown again, fixes requested during the earlier showing are ignored.
            val generation = ++lifecycleGeneration
            userInteracted = false; locationMessage = null
            search(false)
            locate(generation)
        }
        // Both counters are bumped on dismiss, so callbacks still in flight from locate and search
        // do nothing after the dialog closes.
        setOnDismissListener { ++lifecycleGeneration; ++searchGeneration }
        // The map starts at the stored default coordinates, and locate may recenter it later.
        map.configure(token, PelroNixLocation(latitude,longitude,"当前位置"), true)
    }

    // The result is truncated rather than rounded. For example, 48 at density 2.75 gives 132.
    private fun Int.dp(): Int = (this * context.resources.displayMetrics.density).toInt()

    private fun locate(generation: Int) {
        val resolver = provider
        // Without a provider, only the fallback message is recorded. The initial search has
        // already been started by the show listener.
        if (resolver == null) {
            locationMessage = "无法获取当前位置，已展示默认城市附近地点"
            return
        }
        resolver.requestLocation { lat, lng, address ->
            map.post {
                // NaN and infinite values fail these comparisons, so only finite coordinates
                // within the latitude and longitude ranges count as valid.
                val valid = kotlin.math.abs(lat) <= Double.MAX_VALUE && kotlin.math.abs(lng) <= Double.MAX_VALUE &&
                    lat in -90.0..90.0 && lng in -180.0..180.0
                if (generation != lifecycleGeneration || !isShowing) return@post
                // A valid fix is applied only if the user has neither interacted nor typed a
                // query. If results are already showing, the refresh runs in the background so the
                // list stays visible.
                if (valid && !userInteracted && query.text.isNullOrBlank()) {
                    latitude = lat; longitude = lng; locationMessage = null
                    map.recenter(PelroNixLocation(lat,lng,"当前位置"))
                    search(false, adapter.itemCount > 0)
                } else if (!valid) {
                    // The provider's address text is used as the message when it is not blank. It
                    // is shown right away only if the list is empty and no blocking search is
                    // running.
                    locationMessage = address.ifBlank { "无法获取当前位置，已展示默认城市附近地点" }
                    if (adapter.itemCount == 0 && spinner.visibility != View.VISIBLE) { empty.text = locationMessage; empty.visibility = View.VISIBLE }
                }
            }
        }
    }

    private fun search(explicit: Boolean, background: Boolean = false) {
        if (explicit) userInteracted = true
        val lifecycle = lifecycleGeneration
        // The keyword and both generations are captured now so the callback can tell whether it is
        // still current.
        val generation = ++searchGeneration
        val keyword = query.text.toString().trim()
        setBusy(true, background)
        searchLocations(context, token, latitude, longitude, keyword) { locations ->
            list.post {
                // A result is dropped if the dialog was dismissed or reshown, a newer search or
                // interaction happened, or the dialog is hidden. A background refresh is also
                // dropped if the user has interacted or the query text changed since it started.
                if (lifecycle != lifecycleGeneration ||
                    generation != searchGeneration ||
                    !isShowing ||
                    background && (userInteracted || query.text.toString().trim() != keyword)
                ) return@post
                adapter.replace(locations)
                // An empty result shows the stored location message if there is one, otherwise the
                // generic text.
                empty.text = if (locations.isEmpty()) locationMessage ?: "附近没有可用地点" else ""
                empty.visibility = if (locations.isEmpty()) View.VISIBLE else View.GONE
                setBusy(false)
            }
        }
    }

    private fun setBusy(busy: Boolean, background: Boolean = false) {
        // A background search hides nothing. For example, busy=true with background=true keeps the
        // list visible, hides the spinner, and leaves send enabled when a current item exists.
        val blocking = busy && !background
        spinner.visibility = if (blocking) View.VISIBLE else View.GONE
        list.visibility = if (blocking) View.INVISIBLE else View.VISIBLE
        if (blocking) empty.visibility = View.GONE
        // This recomputes the state that replace may have just set: send is disabled during a
        // blocking search or when no item is selected.
        send.isEnabled = !(busy && !background || adapter.current() == null)
    }

    private inner class LocationAdapter : RecyclerView.Adapter<LocationHolder>() {
        private var values = emptyList<PelroNixLocation>()
        private var selectedIndex = 0
        /**
         * This returns null when the list is empty, which keeps send disabled and makes its click
         * do nothing.
         */
        fun current() = values.getOrNull(selectedIndex)
        /**
         * Replacing the list always selects the first result but does not recenter the map on it.
         */
        fun replace(next: List<PelroNixLocation>) { values = next; selectedIndex = 0; notifyDataSetChanged(); send.isEnabled = values.isNotEmpty() }
        override fun getItemCount(): Int = values.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LocationHolder()
        override fun onBindViewHolder(holder: LocationHolder, position: Int) {
            val location = values[position]
            holder.bind(location, position == selectedIndex) {
                // Tapping counts as interaction and cancels any pending search, so the chosen row
                // is not replaced.
                userInteracted = true; searchGeneration++
                val old = selectedIndex
                // The holder's current position is read at click time rather than the bound
                // `position`, because rows can move after binding. A holder with no position is
                // ignored.
                holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { clicked ->
                    selectedIndex = clicked
                    // Both the old and new rows are rebound so the check mark moves from one to
                    // the other.
                    notifyItemChanged(old); notifyItemChanged(selectedIndex)
                    val chosen = values[selectedIndex]
                    latitude = chosen.latitude; longitude = chosen.longitude; map.recenter(chosen)
                }
            }
        }
    }

    private inner class LocationHolder : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val root = itemView as LinearLayout
        private val title = TextView(context)
        private val address = TextView(context)
        private val check = ImageView(context)
        init {
            root.layoutParams = RecyclerView.LayoutParams(-1,-2); root.gravity = Gravity.CENTER_VERTICAL; root.orientation=LinearLayout.HORIZONTAL
            root.setPadding(16.dp(),4.dp(),16.dp(),4.dp()); root.minimumHeight=72.dp(); root.isFocusable=true
            val text = LinearLayout(context).apply { orientation=LinearLayout.VERTICAL; addView(title); addView(address) }
            root.addView(text, LinearLayout.LayoutParams(0,-2,1f).apply { marginEnd=8.dp() })
            root.addView(check,LinearLayout.LayoutParams(32.dp(),44.dp()))
            title.label(14f,theme.text)
            title.apply { maxLines=1; ellipsize=TextUtils.TruncateAt.END }
            address.label(12f,theme.secondary)
            address.apply { maxLines=1; ellipsize=TextUtils.TruncateAt.END }
        }
        fun bind(location: PelroNixLocation, selected: Boolean, select: () -> Unit) {
            // The address line is hidden when it is null or blank, leaving the title alone in the
            // row.
            title.text = location.name; address.text=location.address.orEmpty(); address.visibility=if(location.address.isNullOrBlank()) View.GONE else View.VISIBLE
            check.visibility=if(selected) View.VISIBLE else View.INVISIBLE; check.setImageDrawable(PelroNixChromeIcon("check_circle",theme.primary,24.dp().toFloat()))
            // The accessibility label joins the name and address and adds a selected marker for
            // the chosen row.
            root.contentDescription = "${location.name}，${location.address.orEmpty()}${if (selected) "，已选择" else ""}"
            root.background = RippleDrawable(ColorStateList.valueOf(theme.primaryLight), ColorDrawable(Color.TRANSPARENT), ColorDrawable(Color.WHITE))
            root.setOnClickListener { select() }
        }
    }

}
