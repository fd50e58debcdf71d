/*
 * Shows a searchable list of users and reports a chosen group through the accept callback. Typing
 * in the search field filters users into visible. Each time that list or the selection changes,
 * refresh() updates the confirm button, the selected-names line and the adapter, which draws its
 * rows from visible. A row tap either accepts one user at once or toggles that user's id in
 * selected. The confirm button passes on every selected user. setSubmitting sets a shared flag
 * that makes both click paths do nothing until it is cleared.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.pelronix.sdk.PelroNixUser

/**
 * multiple and headerAction choose the mode. In plain single mode a tap accepts the user at once.
 * In every other mode taps toggle a selection. maximum only limits multiple mode.
 */
internal class PelroNixUserPickerView(
    context: Context,
    private val users: List<PelroNixUser>,
    private val theme: PelroNixTheme,
    private val loader: PelroNixMediaLoader?,
    private val multiple: Boolean = true,
    private val maximum: Int = Int.MAX_VALUE,
    private val headerAction: Boolean = false,
    private val submitLabel: String = "确定",
    private val accept: (List<PelroNixUser>) -> Unit,
) : LinearLayout(context) {
    /**
     * Holds userIds, not users. A search that hides a row therefore keeps that row's selection,
     * and users that share an id are selected together.
     */
    private val selected = linkedSetOf<String>()
    /**
     * Holds the currently filtered subset of users. The adapter and row clicks both index into it,
     * so every change to it must be followed by refresh(), which notifies the adapter.
     */
    private var visible = users
    private var submitting = false
    /**
     * Exposed publicly. In headerAction mode the button is styled but never added to this layout.
     */
    val actionButton = Button(context)
    private val confirm: Button get() = actionButton
    private val selectedNames = TextView(context)

    /**
     * While value is true, row taps and confirm clicks are ignored, and refresh() disables the
     * confirm button.
     */
    fun setSubmitting(value: Boolean) {
        submitting = value
        refresh()
    }
    private val adapter = object : BaseAdapter() {
        override fun getCount() = visible.size
        override fun getItem(position: Int) = visible[position]
        override fun getItemId(position: Int) = position.toLong()
        // Builds a new row on every call and never reuses convertView. The checked look is
        // therefore always read from selected at bind time.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val user = visible[position]
            return LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(15), 0, dp(15), 0)
                setBackgroundColor(theme.surface)
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(if (headerAction) 75 else 68))
                addView(
                    PelroNixAvatarView(
                        context = context,
                        theme = if (headerAction) theme.copy(primary = theme.text, surface = theme.chatBackground) else theme,
                    ).also { it.bind(loader, user.avatar, directoryName(user)) },
                    LinearLayout.LayoutParams(
                        dp(if (headerAction) 50 else 48),
                        dp(if (headerAction) 50 else 48),
                    ),
                )
                addView(
                    TextView(context).apply {
                        text = directoryName(user)
                        label(16f, theme.text)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = dp(12) },
                )
                // Header mode draws a round tick badge, filled with theme.primary when the user is
                // selected. Multiple mode without header shows a checkbox instead.
                if (headerAction) {
                    addView(
                        TextView(context).apply {
                            text = if (user.userId in selected) "✓" else ""
                            label(14f, Color.WHITE)
                            gravity = Gravity.CENTER
                            background = shape(
                                if (user.userId in selected) theme.primary else Color.TRANSPARENT,
                                10f,
                                if (user.userId in selected) theme.primary else theme.secondary,
                            )
                        },
                        LinearLayout.LayoutParams(dp(20), dp(20)),
                    )
                } else if (multiple) {
                    addView(CheckBox(context).apply {
                        isChecked = user.userId in selected
                        // The checkbox is not clickable or focusable, so the tap reaches the
                        // ListView item listener, which holds the toggle logic.
                        isClickable = false
                        isFocusable = false
                        buttonTintList = ColorStateList.valueOf(theme.primary)
                    })
                }
            }
        }
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(if (headerAction) theme.chatBackground else theme.background)
        val search = EditText(context).apply {
            hint = if (headerAction) "搜索昵称或账号" else "搜索成员"
            label(15f, theme.text)
            setHintTextColor(theme.secondary)
            setSingleLine()
            background = shape(if (headerAction) theme.surface else theme.chatBackground, 10f)
            setPadding(dp(12), 0, dp(12), 0)
            if (headerAction) {
                setCompoundDrawables(PelroNixChromeIcon("search", 0xFF9E9E9E.toInt(), this@PelroNixUserPickerView.dp(24).toFloat()).apply { setBounds(0, 0, this@PelroNixUserPickerView.dp(24), this@PelroNixUserPickerView.dp(24)) }, null, null, null)
                compoundDrawablePadding = this@PelroNixUserPickerView.dp(12)
            }
        }
        addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)).apply { setMargins(this@PelroNixUserPickerView.dp(15), this@PelroNixUserPickerView.dp(10), this@PelroNixUserPickerView.dp(15), this@PelroNixUserPickerView.dp(10)) })
        selectedNames.apply { label(13f, theme.secondary); setPadding(this@PelroNixUserPickerView.dp(16), this@PelroNixUserPickerView.dp(8), this@PelroNixUserPickerView.dp(16), this@PelroNixUserPickerView.dp(8)) }
        addView(selectedNames)
        val list = ListView(context).apply {
            this.adapter = this@PelroNixUserPickerView.adapter
            divider = ColorDrawable(theme.divider)
            // Keeps the divider at least one pixel. For example, density 1.5 gives 0.75, which
            // truncates to 0 and is raised to 1.
            dividerHeight = (resources.displayMetrics.density * 0.5f).toInt().coerceAtLeast(1)
        }
        addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        list.setOnItemClickListener { _, _, position, _ ->
            if (submitting) return@setOnItemClickListener
            // visible is read at tap time, so position matches the rows currently drawn.
            val item = visible[position]
            // Plain single mode has no confirm button, so the tapped user is accepted immediately.
            if (!multiple && !headerAction) {
                accept(listOf(item))
                return@setOnItemClickListener
            }
            // A selected id is removed. In single header mode the new id replaces any earlier one.
            // In multiple mode with maximum 3 and three already chosen, a fourth tap only shows a
            // toast and leaves selected unchanged.
            if (item.userId in selected) {
                selected.remove(item.userId)
            } else if (!multiple) {
                selected.clear()
                selected += item.userId
            } else if (selected.size >= maximum) {
                Toast.makeText(context, "最多选择 $maximum 人", Toast.LENGTH_SHORT).show()
            } else {
                selected += item.userId
            }
            refresh()
        }
        confirm.apply {
            // refresh() at the end of init replaces this text with submitLabel.
            text = "确定"
            label(16f, Color.WHITE)
            background = shape(theme.primary, 8f)
            isEnabled = false
            setOnClickListener {
                if (submitting) return@setOnClickListener
                // The result is built by filtering users, so its order follows the users list
                // rather than the order of taps.
                if (selected.isNotEmpty()) accept(users.filter { it.userId in selected })
            }
        }
        if (headerAction) {
            confirm.label(14f, theme.primary)
            confirm.background = shape(Color.TRANSPARENT)
            confirm.isAllCaps = false
        } else {
            addView(confirm, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)).apply { setMargins(this@PelroNixUserPickerView.dp(16), this@PelroNixUserPickerView.dp(8), this@PelroNixUserPickerView.dp(16), this@PelroNixUserPickerView.dp(16)) })
        }
        // Hidden only in plain single mode, where taps accept directly.
        confirm.visibility = if (multiple || headerAction) VISIBLE else GONE
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().trim()
                // Matching ignores case and checks display name, username or userId. An empty
                // query matches every user because contains("") is true. A missing username counts
                // as empty.
                visible = users.filter {
                    directoryName(it).contains(query, true) || (it.string("username").orEmpty().contains(query, true)) || it.userId.contains(query, true)
                }
                refresh()
            }
        })
        // This first pass sets the button text and enabled state before any interaction.
        refresh()
    }

    private fun refresh() {
        confirm.isEnabled = !submitting && selected.isNotEmpty()
        // With headerAction the count always shows, for example label(0). Otherwise it appears
        // only once something is selected, for example label(2).
        confirm.text = if (headerAction) "$submitLabel(${selected.size})" else if (selected.isEmpty()) submitLabel else "$submitLabel(${selected.size})"
        // When the filter finds no one, a not-found message replaces the names. Otherwise the
        // names of all selected users are joined, including any the filter currently hides.
        selectedNames.text = if (visible.isEmpty()) "未找到相关成员" else users.filter { it.userId in selected }.joinToString("、") { directoryName(it) }
        // The line is hidden in header mode and whenever its text is empty.
        selectedNames.visibility = if (headerAction || selectedNames.text.isEmpty()) GONE else VISIBLE
        adapter.notifyDataSetChanged()
    }
}
