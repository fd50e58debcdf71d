/*
 * Shows, in a vertical strip, the buttons that plugin extensions contribute for one page point,
 * and stays hidden when there are none. Each attach or refresh derives an identity from the
 * session key, the point and the entity's id. A matching identity with a live scope only
 * re-renders. Otherwise the old scope is closed, and a posted callback opens a new scope and
 * renders it, unless the epoch shows a newer refresh or a detach came first.
 */
package com.pelronix.uikit

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import com.pelronix.sdk.PelroNixPluginScope
import org.json.JSONObject

internal class PelroNixPagePluginView(
    context: Context,
    private val theme: PelroNixTheme,
    private val point: String,
    private val entity: () -> JSONObject,
) : LinearLayout(context) {
    private var scope: PelroNixPluginScope<PelroNixUIKitExtension>? = null
    /**
     * Scope whose close is still in progress, kept so a detach or a later refresh still has a
     * handle to it.
     */
    private var closing: PelroNixPluginScope<PelroNixUIKitExtension>? = null
    private var identity: String? = null
    private var epoch = 0

    init {
        orientation = VERTICAL
        visibility = GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refresh()
    }

    override fun onDetachedFromWindow() {
        // Bumping the epoch first turns any pending completion into a no-op, so no scope is
        // reopened after detach.
        epoch++
        (scope ?: closing)?.close()
        scope = null
        closing = null
        identity = null
        super.onDetachedFromWindow()
    }

    fun refresh() {
        if (!isAttachedToWindow) return
        val pages = theme.pagePlugins
        val key = pages?.sessionKey?.invoke()
        val data = entity()
        // Example: key "s1", point "chat" and entity {"userId":"u9"} give "s1:chat:u9"; groupId
        // beats userId, which beats conversationId, and "page" is the last resort.
        val identity = "$key:$point:${
            data.optString("groupId", data.optString("userId", data.optString("conversationId", "page")))
        }"
        if (this.identity == identity && scope?.active == true) {
            render(pages, key, data)
            return
        }
        val old = scope ?: closing
        scope = null
        this.identity = identity
        // The captured value lets the completion tell whether it still belongs to the latest
        // refresh.
        val expected = ++epoch
        removeAllViews()
        visibility = GONE
        // Ignored when a newer refresh or a detach has bumped the epoch in the meantime.
        val complete: () -> Unit = {
            post {
                if (this.epoch == expected && isAttachedToWindow && pages?.sessionKey?.invoke() == key) {
                    closing = null
                    // With no plugins or a blank key no scope is opened, so render just clears and
                    // hides the strip.
                    if (pages != null && !key.isNullOrBlank()) {
                        scope = pages.registry.openScope("page", identity, key)
                    }
                    render(pages, key, data)
                }
            }
        }
        if (old == null) {
            complete()
        } else {
            closing = old
            old.close(complete)
        }
    }

    private fun render(pages: PelroNixPagePlugins?, key: String?, data: JSONObject) {
        removeAllViews()
        val active = scope
        if (active != null && active.active) {
            // Each extension receives its own copy of the entity, so changes one makes are not
            // seen by the others or by this view.
            active.contributions.forEach { extension ->
                extension.buildPageActions(context, point, JSONObject(data.toString()), theme)
                    .filter { action -> action.featureId?.let(theme::featureVisible) ?: true }
                    .forEach { action ->
                        addView(
                            Button(context).apply {
                                text = action.title
                                setTextColor(theme.primary)
                                setOnClickListener {
                                    // The click re-checks the scope and session key, since either
                                    // may have changed after the button was built.
                                    if (active.active && pages?.sessionKey?.invoke() == key &&
                                        action.featureId?.let(theme::featureEnabled) ?: true
                                    ) {
                                        action.onSelected()
                                    }
                                }
                            },
                        )
                    }
            }
        }
        visibility = if (childCount == 0) GONE else VISIBLE
    }
}
