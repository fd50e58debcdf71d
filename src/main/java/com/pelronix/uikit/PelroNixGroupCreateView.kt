/*
 * Shows a screen for choosing members and creating a group chat. reload fetches directory
 * candidates, drops blank, duplicate and self ids, and then either sends them all straight to
 * create (when theme.contactPicker is set) or shows a multi-select picker whose accept callback
 * calls create. create calls sdk.groups.create and, on success, hands the group to
 * onOpenConversation. The loading and busy flags, the account generation and requestSerial keep
 * async callbacks from acting after the account ended, after detach, or after a newer request
 * started. showStatus swaps the content area for a message panel and clears the picker.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixSdk

class PelroNixGroupCreateView @JvmOverloads constructor(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val onOpenConversation: ((PelroNixGroup) -> Unit)? = null,
    private val displayName: ((PelroNixRecord) -> String)? = null,
) : PelroNixBoundView(context, sdk, currentUserId) {
    /**
     * Called only by the header back button here; the host supplies the actual close behaviour.
     */
    var onClose: (() -> Unit)? = null

    /**
     * content holds either the status panel or the picker, and action holds the picker's submit
     * button in the header's right slot.
     */
    private val content = FrameLayout(context)
    private val action = FrameLayout(context)
    /**
     * Non-null only while a picker is on screen; create's failure path uses this to decide between
     * re-enabling the picker and showing a retry panel.
     */
    private var picker: PelroNixUserPickerView? = null
    private var loading = false
    private var busy = false
    /**
     * Each reload and create takes a new serial, and accountEnded and detach bump it, so only the
     * latest callback passes valid. For example, a reload with serial 3 is dropped once create has
     * taken serial 4.
     */
    private var requestSerial = 0

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)

        val header = FrameLayout(context).apply {
            setBackgroundColor(theme.surface)
            addView(
                TextView(context).apply {
                    text = "选择建群成员"
                    label(17f, theme.text)
                    setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER
                },
                FrameLayout.LayoutParams(MATCH_PARENT, dp(48)),
            )
            addView(
                Button(context).apply {
                    defaultIcon("back", "返回", theme)
                    foreground = PelroNixGroupIcon("back", theme.text, resources.displayMetrics.density)
                    setOnClickListener { onClose?.invoke() }
                },
                FrameLayout.LayoutParams(dp(56), dp(48), Gravity.LEFT),
            )
            addView(
                action,
                FrameLayout.LayoutParams(WRAP_CONTENT, dp(48), Gravity.RIGHT).apply { rightMargin = dp(8) },
            )
        }
        addView(header, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // The view starts in a spinner state, and a successful reload replaces it.
        showStatus("正在检查登录状态…", true)
    }

    override fun reload() {
        // A reload is refused while a fetch or a creation is in flight, so a retry tap or a
        // contactsChanged event cannot start a second request.
        if (!accountActive || !isAttachedToWindow || loading || busy) return
        val token = generation
        val serial = ++requestSerial
        loading = true
        showStatus("正在加载可选联系人…", true)
        loadHostDirectory(theme, PelroNixDirectoryRequest("createGroup", excludedUserIds = setOf(currentUserId)), { sdk.contacts.refresh(it) }) { candidates, error ->
            if (!valid(token, serial)) return@loadHostDirectory
            loading = false
            // loading is cleared before this point, so the retry button's reload is not blocked.
            if (error != null) return@loadHostDirectory showStatus("联系人加载失败，点击重试", false, true)
            // For example, ids ["a", "", "me", "a", "b"] with currentUserId "me" become ["a",
            // "b"], keeping the first record for each id.
            val visible = candidates.orEmpty()
                .filter { directoryUserId(it).isNotBlank() && directoryUserId(it) != currentUserId }
                .distinctBy { directoryUserId(it) }
            // With a theme contact picker there is no in-view selection, so every visible
            // candidate is treated as chosen and passed to create. An empty list gets a retry
            // button, but a disabled feature does not.
            if (theme.contactPicker != null) {
                val selected = visible.map { directoryUserId(it) }
                val names = visible.associate { directoryUserId(it) to name(it) }
                if (selected.isEmpty()) showStatus("未选择联系人", false, true)
                else if (!theme.featureEnabled("createGroup")) showStatus("当前不支持创建群聊", false)
                else create(selected, names)
                return@loadHostDirectory
            }
            if (visible.isEmpty()) return@loadHostDirectory showStatus("暂无可选择的联系人", false, true)
            val view = PelroNixUserPickerView(
                context,
                visible,
                theme,
                avatars,
                multiple = true,
                headerAction = true,
                submitLabel = "创建",
                accept = { selected -> create(selected.map { directoryUserId(it) }, selected.associate { directoryUserId(it) to name(it) }) },
            )
            picker = view
            content.removeAllViews()
            content.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            action.removeAllViews()
            action.addView(view.actionButton, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        }
    }

    override fun onImEvent(event: PelroNixEvent) {
        // Events are ignored while a request runs, so an in-flight fetch or creation is not
        // replaced.
        if (event.name == "contactsChanged" && !loading && !busy) reload()
    }

    override fun accountEnded() {
        // Invalidates any pending callback and clears both flags so a later reload is not blocked.
        requestSerial += 1
        loading = false
        busy = false
        showStatus("当前账号已退出，请重新打开页面", false)
    }

    override fun onDetachedFromWindow() {
        requestSerial += 1
        loading = false
        busy = false
        // Dropping the picker means a late create failure would show the retry panel instead of
        // touching a detached picker.
        picker = null
        super.onDetachedFromWindow()
    }

    private fun create(ids: List<String>, names: Map<String, String>) {
        // The feature flag is checked again here because the picker's accept callback reaches
        // create without passing through the contactPicker branch.
        if (!accountActive || busy || ids.isEmpty() || !theme.featureEnabled("createGroup")) return
        busy = true
        // On the contactPicker path picker is null, because showStatus cleared it, so this does
        // nothing.
        picker?.setSubmitting(true)
        val token = generation
        val serial = ++requestSerial
        sdk.groups.create(ids, names) { group, error ->
            if (!valid(token, serial)) return@create
            busy = false
            // A missing group or a blank groupId counts as a failure even when error is null. The
            // toast then uses its fallback text.
            if (error != null || group == null || group.groupId.isBlank()) {
                picker?.setSubmitting(false)
                // Without a picker the retry button calls reload, which on the contactPicker path
                // fetches the candidates again and retries the creation.
                if (picker == null) showStatus("创建失败，点击重试", false, true)
                Toast.makeText(context, error?.message ?: "创建响应缺少群资料，请重试", Toast.LENGTH_LONG).show()
                return@create
            }
            // On success the view is left as is; the host decides what happens next through
            // onOpenConversation.
            onOpenConversation?.invoke(group)
        }
    }

    // Drops results from a stale account generation or a superseded request.
    private fun valid(token: Int, serial: Int): Boolean = accountActive && isAttachedToWindow && generation == token && requestSerial == serial

    /**
     * A blank result from displayName falls back to directoryName, just as a null one does.
     */
    private fun name(record: PelroNixRecord): String = displayName?.invoke(record)?.takeIf(String::isNotBlank) ?: directoryName(record)

    private fun showStatus(message: String, indeterminate: Boolean, retry: Boolean = false) {
        // Any status message replaces the picker, so the header action button is removed with it.
        picker = null
        action.removeAllViews()
        content.removeAllViews()
        val panel = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            if (indeterminate) addView(ProgressBar(context).apply { contentDescription = message }, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(TextView(context).apply { text = message; label(14f, theme.secondary); gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0) })
            if (retry) addView(Button(context).apply {
                text = "重试"
                label(14f, theme.primary)
                setOnClickListener { reload() }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)).apply { topMargin = dp(8) })
        }
        content.addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}
