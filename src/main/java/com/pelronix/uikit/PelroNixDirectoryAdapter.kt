/*
 * Renders a list of directory rows in a RecyclerView, where each row can be a built-in contact or
 * settings line, a request line with two stacked buttons, or a view supplied by an optional
 * builder. Rows are replaced in bulk through submit, and each holder builds all three layouts once
 * and shows one of them per bind. Bind resets the holder's shared views before choosing a layout.
 * Recycle clears the avatar decorations and avatars so nothing from an earlier row stays on
 * screen. The theme, avatar loader and decoration resolver are read on every bind.
 */
package com.pelronix.uikit

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Both avatars and userDecorationResolver are suppliers rather than values, so each bind uses
 * whatever loader or resolver they return at that moment. Either may return null.
 */
internal class PelroNixDirectoryAdapter(
    private val theme: PelroNixTheme,
    private val avatars: () -> PelroNixMediaLoader?,
    private val userDecorationResolver: () -> PelroNixUserDecorationResolver? = { null },
    private val itemBuilder: ((PelroNixDirectoryRow) -> View?)? = null
) : RecyclerView.Adapter<PelroNixDirectoryAdapter.Row>() {
    // Holds the list as given, with no copy, so later changes to the caller's list show up only
    // after the next submit or rebind.
    private var rows: List<PelroNixDirectoryRow> = emptyList()

    // Replaces the whole list and redraws every item, with no diffing; submitting an empty list
    // clears the view.
    fun submit(value: List<PelroNixDirectoryRow>) {
        rows = value
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    // Every holder gets the same root; the padding and minimum height set here are placeholders
    // that bind overwrites for each row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val root = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            minimumHeight = dp(68)
        }
        return Row(root)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.bind(rows[position])
    }

    override fun onViewRecycled(holder: Row) {
        holder.recycle()
        super.onViewRecycled(holder)
    }

    // Holds three sibling containers under root (defaultRow, requestRow, customContent), and bind
    // leaves exactly one of them visible. Child views are created once per holder and reused
    // across rows.
    inner class Row(private val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        private val avatar = PelroNixAvatarView(root.context, theme)
        private val requestAvatar = PelroNixAvatarView(root.context, theme)
        private val toggle = Switch(root.context)
        private val title = TextView(root.context)
        private val subtitle = TextView(root.context)
        private val requestNameLabel = TextView(root.context)
        private val requestDescriptionLabel = TextView(root.context)
        private val accept = Button(root.context)
        private val reject = Button(root.context)
        private val requestAccept = Button(root.context)
        private val requestReject = Button(root.context)
        /**
         * Hosts a view produced by a user decoration's trailingBuilder, and it is emptied and
         * hidden at the start of every bind.
         */
        private val decorationTrailing = FrameLayout(root.context)
        private val defaultRow = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        private val requestActions = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        private val requestRow = LinearLayout(root.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        private val customContent = FrameLayout(root.context)

        init {
            root.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            title.label(15f, theme.text)
            subtitle.label(13f, theme.secondary)
            defaultRow.addView(avatar, LinearLayout.LayoutParams(root.dp(40), root.dp(40)).apply {
                marginEnd = root.dp(12)
            })
            defaultRow.addView(LinearLayout(root.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(subtitle)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            defaultRow.addView(decorationTrailing, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = root.dp(8)
            })
            toggle.showText = false
            toggle.contentDescription = theme.string("切换设置")
            defaultRow.addView(toggle)
            // The state list is matched in order, so the checked entry must come first; the empty
            // state set matches anything, giving theme.border whenever the switch is unchecked.
            toggle.thumbTintList = ColorStateList.valueOf(Color.WHITE)
            toggle.trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(theme.primary, theme.border)
            )
            requestNameLabel.label(16f, theme.text)
            requestNameLabel.setTypeface(requestNameLabel.typeface, Typeface.BOLD)
            requestNameLabel.isSingleLine = true
            requestNameLabel.ellipsize = TextUtils.TruncateAt.END
            requestDescriptionLabel.label(14f, theme.text)
            requestDescriptionLabel.isSingleLine = false
            val requestTextColumn = LinearLayout(root.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(requestNameLabel)
                addView(requestDescriptionLabel)
            }
            // The request buttons are stacked vertically at a fixed 50x27 dp, with 8 dp between
            // them, inside a 50 dp wide column.
            requestActions.addView(requestAccept, LinearLayout.LayoutParams(root.dp(50), root.dp(27)))
            requestActions.addView(requestReject, LinearLayout.LayoutParams(root.dp(50), root.dp(27)).apply {
                topMargin = root.dp(8)
            })
            requestRow.addView(requestAvatar, LinearLayout.LayoutParams(root.dp(50), root.dp(50)).apply {
                marginEnd = root.dp(12)
            })
            requestRow.addView(requestTextColumn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            requestRow.addView(requestActions, LinearLayout.LayoutParams(root.dp(50), ViewGroup.LayoutParams.WRAP_CONTENT))
            root.addView(defaultRow, LinearLayout.LayoutParams(-1, -2))
            root.addView(requestRow, LinearLayout.LayoutParams(-1, -2))
            root.addView(customContent, LinearLayout.LayoutParams(-1, -2))
            // The default row starts visible and the other two start hidden, matching the state
            // that recycle and bind restore.
            requestRow.visibility = View.GONE
            customContent.visibility = View.GONE
        }

        /**
         * Applying a null decoration for the CONTACT scene and then clearing each avatar keeps a
         * decoration or image from a previous user out of the next binding.
         */
        fun recycle() {
            decorationTrailing.removeAllViews()
            decorationTrailing.visibility = View.GONE
            customContent.removeAllViews()
            customContent.visibility = View.GONE
            defaultRow.visibility = View.VISIBLE
            requestRow.visibility = View.GONE
            avatar.applyDecoration(PelroNixUserDecorationTarget(PelroNixUserDecorationScene.CONTACT), null)
            avatar.clear()
            requestAvatar.applyDecoration(PelroNixUserDecorationTarget(PelroNixUserDecorationScene.CONTACT), null)
            requestAvatar.clear()
        }

        /**
         * The reset steps repeat recycle's container resets because a holder can be rebound
         * without being recycled first.
         */
        fun bind(row: PelroNixDirectoryRow) {
            decorationTrailing.removeAllViews()
            decorationTrailing.visibility = View.GONE
            customContent.removeAllViews()
            customContent.visibility = View.GONE
            defaultRow.visibility = View.VISIBLE
            requestRow.visibility = View.GONE
            // sectionHeader wins over requestStyle, so a header always gets a 30 dp minimum, a
            // request row gets 74 dp and any other row 68 dp.
            root.minimumHeight = root.dp(
                when {
                    row.sectionHeader -> 30
                    row.requestStyle -> 74
                    else -> 68
                }
            )
            // The padding is left, top, right, bottom in dp. A request row gets 10,10,10,10, a
            // section header gets 16,12,16,4 and a plain row 16,10,16,14. A row that is both a
            // header and a request gets 10,12,10,4.
            root.setPadding(
                root.dp(if (row.requestStyle) 10 else 16),
                root.dp(if (row.sectionHeader) 12 else 10),
                root.dp(if (row.requestStyle) 10 else 16),
                root.dp(if (row.sectionHeader) 4 else if (row.requestStyle) 10 else 14)
            )

            // When itemBuilder returns a view, it replaces the built-in layouts and bind returns
            // early. When the builder is null or returns null, the request or default path is used
            // instead.
            itemBuilder?.invoke(row)?.let { view ->
                defaultRow.visibility = View.GONE
                customContent.visibility = View.VISIBLE
                customContent.addView(view, FrameLayout.LayoutParams(-1, -2))
                root.isEnabled = row.enabled
                root.alpha = if (row.enabled) 1f else 0.5f
                root.foreground = null
                root.setBackgroundColor(if (row.sectionHeader) theme.chatBackground else theme.surface)
                root.isFocusable = !row.sectionHeader
                root.contentDescription = row.title
                // A listener is installed only when the row has an action. The enabled flag is
                // checked again at click time, so a disabled row does nothing even though the
                // listener is set.
                root.setOnClickListener(row.action?.let {
                    View.OnClickListener {
                        if (row.enabled) row.action.invoke()
                    }
                })
                root.setOnLongClickListener(null)
                return
            }

            // In the request path, the root itself has no click or long-click handler, and the
            // actions are reached only through the two request buttons.
            if (row.requestStyle) {
                root.removeView(accept)
                root.removeView(reject)
                defaultRow.visibility = View.GONE
                requestRow.visibility = View.VISIBLE
                requestNameLabel.text = row.title
                requestDescriptionLabel.text = row.subtitle
                val decorationTarget = PelroNixUserDecorationTarget(
                    scene = PelroNixUserDecorationScene.CONTACT,
                    userId = row.userId,
                    displayName = row.title,
                    avatarUrl = row.avatarUrl
                )
                // Decoration is resolved only for rows with a userId. The target is still passed
                // to applyDecoration, so a null decoration clears any earlier one.
                val decoration = row.userId?.let { userDecorationResolver()?.resolve(decorationTarget) }
                // The avatar is hidden when there is no URL, but bind still runs so its content is
                // reset for this row.
                requestAvatar.visibility = if (row.avatarUrl == null) View.GONE else View.VISIBLE
                requestAvatar.bind(avatars(), row.avatarUrl, row.title)
                requestAvatar.applyDecoration(decorationTarget, decoration)
                requestButton(
                    requestAccept,
                    "同意",
                    theme.friendRequestAction,
                    Color.WHITE,
                    row.acceptAction,
                    row.title,
                    row.enabled
                )
                requestButton(
                    requestReject,
                    "拒绝",
                    theme.friendRequestNeutral,
                    Color.BLACK,
                    row.rejectAction,
                    row.title,
                    row.enabled
                )
                root.isEnabled = row.enabled
                root.alpha = if (row.enabled) 1f else 0.5f
                root.foreground = contactDivider(theme.divider)
                root.setBackgroundColor(theme.surface)
                root.isFocusable = true
                // Blank parts are dropped before joining. For example, a title "A" with a blank
                // subtitle gives "A", and a title "A" with subtitle "B" gives "A，B".
                root.contentDescription = listOf(row.title, row.subtitle)
                    .filter { it.isNotBlank() }
                    .joinToString("，")
                root.setOnClickListener(null)
                root.setOnLongClickListener(null)
                return
            }

            title.textSize = when {
                row.sectionHeader -> 12f
                row.requestStyle -> 16f
                else -> 15f
            }
            // Only contact rows get a single-line title. The ellipsis setting takes effect only
            // when the title is limited to one line.
            title.isSingleLine = row.contactStyle
            title.ellipsize = TextUtils.TruncateAt.END
            // The cast holds because init added avatar to defaultRow with LinearLayout params.
            // This resets the size to 40x40 dp on every bind.
            avatar.layoutParams = (avatar.layoutParams as LinearLayout.LayoutParams).apply {
                width = root.dp(40)
                height = width
            }

            // The buttons are added to defaultRow on the first default bind, after the toggle, and
            // stay attached afterwards; the parent check prevents adding them twice. Index 0 is
            // the reject button and index 1 the accept button.
            listOf(reject, accept).forEachIndexed { index, button ->
                if (button.parent == null) {
                    defaultRow.addView(button, LinearLayout.LayoutParams(root.dp(52), root.dp(30)).apply {
                        marginStart = root.dp(8)
                    })
                }
                // requestStyle is always false at this point, so only the reject button can show,
                // and only when singleActionLabel is set. The accept button stays hidden on this
                // path.
                button.visibility = if (row.requestStyle || (index == 0 && row.singleActionLabel != null)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // When singleActionLabel is set, it labels both buttons; otherwise each button
                // keeps its own default label.
                button.text = row.singleActionLabel ?: if (index == 0) "拒绝" else "同意"
                button.contentDescription = "${button.text} ${row.title}"
                button.isAllCaps = false
                button.textSize = 13f
                // The Button's default minimum sizes and padding are zeroed so that the 52x30 dp
                // layout params decide the size.
                button.setPadding(0, 0, 0, 0)
                button.minimumHeight = 0
                button.minHeight = 0
                button.minimumWidth = 0
                button.minWidth = 0
                button.setTextColor(if (index == 0) theme.text else Color.WHITE)
                button.background = button.shape(
                    if (index == 0) theme.chatBackground else theme.primary,
                    8f
                )
                button.isEnabled = row.enabled
                button.setOnClickListener {
                    // The single visible button calls rejectAction, because it is index 0.
                    if (row.enabled) (if (index == 0) row.rejectAction else row.acceptAction)?.invoke()
                }
            }
            // A null toggleValue hides the switch, and any non-true value shows it unchecked.
            toggle.visibility = if (row.toggleValue == null) View.GONE else View.VISIBLE
            toggle.isChecked = row.toggleValue == true
            toggle.isEnabled = row.enabled
            toggle.contentDescription = row.title
            // The switch is set back to row.toggleValue before the action runs, so a tap never
            // flips it by itself. The displayed state changes only when new rows are submitted and
            // rebound.
            toggle.setOnClickListener {
                toggle.isChecked = row.toggleValue == true
                if (row.enabled) row.action?.invoke()
            }
            val decorationTarget = PelroNixUserDecorationTarget(
                scene = PelroNixUserDecorationScene.CONTACT,
                userId = row.userId,
                displayName = row.title,
                avatarUrl = row.avatarUrl
            )
            // Section headers and rows without a userId are never passed to the resolver.
            val userDecoration = if (row.sectionHeader || row.userId == null) {
                null
            } else {
                userDecorationResolver()?.resolve(decorationTarget)
            }
            avatar.visibility = if (row.avatarUrl == null) View.GONE else View.VISIBLE
            avatar.bind(avatars(), row.avatarUrl, row.title)
            avatar.applyDecoration(decorationTarget, userDecoration)
            title.text = row.title
            // A section header takes the secondary color even when the row is also marked danger.
            title.setTextColor(
                when {
                    row.sectionHeader -> theme.secondary
                    row.danger -> theme.danger
                    else -> theme.text
                }
            )
            applyUserDecoration(title, userDecoration)
            subtitle.text = row.subtitle
            // A blank subtitle collapses entirely instead of leaving an empty line.
            subtitle.visibility = if (row.subtitle.isBlank()) View.GONE else View.VISIBLE
            root.isEnabled = row.enabled
            root.alpha = if (row.enabled) 1f else 0.5f
            root.foreground = if (row.contactStyle) contactDivider(theme.divider) else null
            root.setBackgroundColor(if (row.sectionHeader) theme.chatBackground else theme.surface)
            root.isFocusable = !row.sectionHeader
            root.contentDescription = listOf(row.title, row.subtitle)
                .filter { it.isNotBlank() }
                .joinToString("，")
            root.setOnClickListener(row.action?.let {
                View.OnClickListener {
                    if (row.enabled) row.action.invoke()
                }
            })
            // Returning true consumes the long press, so it does not also fire the click action.
            root.setOnLongClickListener(row.secondaryAction?.let {
                View.OnLongClickListener {
                    if (row.enabled) row.secondaryAction.invoke()
                    true
                }
            })
            // The trailing view is added only when the decoration supplies a builder and that
            // builder returns a view; otherwise the container stays hidden from the reset at the
            // top of bind.
            userDecoration?.trailingBuilder?.invoke(root.context, decorationTarget)?.let { custom ->
                decorationTrailing.addView(custom, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                decorationTrailing.visibility = View.VISIBLE
            }
        }

        /**
         * Styles one request button and wires it to the given action. The enabled value is
         * captured when bound, so the click checks that value and not the view's current state.
         */
        private fun requestButton(
            button: Button,
            label: String,
            fill: Int,
            foreground: Int,
            action: (() -> Unit)?,
            title: String,
            enabled: Boolean
        ) {
            button.text = label
            button.contentDescription = "$label $title"
            button.isAllCaps = false
            button.gravity = Gravity.CENTER
            // label runs after the padding and min-size resets are listed here, but it comes
            // before them in the code, so those resets override anything label sets for those
            // properties. The text size is 12 and the color is the given foreground.
            button.label(12f, foreground)
            button.setPadding(0, 0, 0, 0)
            button.minimumHeight = 0
            button.minHeight = 0
            button.minimumWidth = 0
            button.minWidth = 0
            // Removing the state-list animator and zeroing elevation and translationZ keeps the
            // button flat, with no raised shadow when pressed.
            button.stateListAnimator = null
            button.elevation = 0f
            button.translationZ = 0f
            button.background = button.shape(fill, 5f)
            button.isEnabled = enabled
            button.setOnClickListener {
                if (enabled) action?.invoke()
            }
        }
    }
}
