/*
 * Shows a full-screen picker for choosing call members from a candidate list, with at most
 * `maximum` of them selected. Candidates are cleaned once. The search box narrows them into
 * `visible`, which the list adapter reads. The chosen userIds live in `selected`. Taps on list
 * rows and on tray avatars both go through toggle, which changes `selected` and then calls refresh
 * to redraw the confirm button, the tray of chosen members and the list's check icons. Confirm
 * passes the chosen participants to submit, and the back button calls cancel.
 */
package com.pelronix.call.uikit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.pelronix.call.PelroNixCallParticipant

internal class PelroNixCallMemberPicker(
    context: Context,
    choices: List<PelroNixCallParticipant>,
    private val maximum: Int,
    private val cancel: () -> Unit,
    private val submit: (List<PelroNixCallParticipant>) -> Unit,
) : LinearLayout(context) {

    /**
     * Drops blank userIds and keeps only the first participant for each userId. For example, [a,
     * blank, a again] becomes [a]. Every lookup after this keys on userId.
     */
    private val candidates = choices.filter { it.userId.isNotBlank() }.distinctBy { it.userId }
    /**
     * Holds userIds rather than participants, so a selection survives any search filter, including
     * one that hides the selected row.
     */
    private val selected = linkedSetOf<String>()
    private val confirm = Button(context)
    private val tray = LinearLayout(context)
    private val selectedScroll = HorizontalScrollView(context)
    private val list = ListView(context)
    /**
     * Starts as the full candidate list. The search listener replaces it with a new list and never
     * edits it in place, and the adapter reads it on every call.
     */
    private var visible = candidates
    private val adapter = object : BaseAdapter() {
        override fun getCount() = visible.size
        override fun getItem(position: Int) = visible[position]
        override fun getItemId(position: Int) = position.toLong()
        // Ignores convertView and builds a new row each time. The check icon and description come
        // from `selected`, so notifyDataSetChanged is enough to show a toggle.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = visible[position]
            return LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(10))
                addView(
                    PelroNixCallAvatar(context, item.displayName, item.avatar.orEmpty(), 24f),
                    LayoutParams(dp(52), dp(52)),
                )
                addView(
                    TextView(context).apply {
                        text = item.displayName.ifBlank { item.userId }
                        textSize = 16f
                        setTextColor(Color.WHITE)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(14) },
                )
                addView(
                    ImageView(context).apply {
                        setImageResource(
                            if (selected.contains(item.userId)) R.drawable.call_group_selected
                            else R.drawable.call_group_unselected,
                        )
                    },
                    LayoutParams(dp(28), dp(28)),
                )
                // Combines the name with the selected or unselected state for accessibility,
                // because the state is otherwise shown only by the icon.
                contentDescription = (item.displayName.ifBlank { item.userId }) +
                    if (selected.contains(item.userId)) "，已选择" else "，未选择"
            }
        }
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(16, 26, 43))

        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    Button(context).apply {
                        text = "返回"
                        isAllCaps = false
                        minWidth = 0
                        minimumWidth = 0
                        minHeight = 0
                        minimumHeight = 0
                        setPadding(0, 0, 0, 0)
                        setTextColor(Color.WHITE)
                        setBackgroundColor(Color.TRANSPARENT)
                        setOnClickListener { cancel() }
                    },
                    LayoutParams(dp(68), dp(56)),
                )
                addView(
                    TextView(context).apply {
                        text = "选择成员"
                        textSize = 18f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                    },
                    LayoutParams(0, dp(56), 1f),
                )
                confirm.setTextColor(Color.WHITE)
                confirm.textSize = 14f
                confirm.minWidth = 0
                confirm.minimumWidth = 0
                confirm.minHeight = 0
                confirm.minimumHeight = 0
                confirm.setPadding(0, 0, 0, 0)
                confirm.isAllCaps = false
                // Submits in candidate-list order rather than tap order. The empty check repeats
                // what the isEnabled setting in refresh already enforces.
                confirm.setOnClickListener {
                    if (selected.isNotEmpty()) {
                        submit(candidates.filter { selected.contains(it.userId) })
                    }
                }
                addView(
                    confirm,
                    LayoutParams(dp(86), dp(44)).apply { marginEnd = dp(12) },
                )
            },
        )

        tray.gravity = Gravity.CENTER_VERTICAL
        tray.setPadding(dp(14), 0, dp(14), 0)
        selectedScroll.addView(tray)
        // -1 is MATCH_PARENT. The tray scrolls sideways when the chosen avatars overflow the
        // width.
        addView(selectedScroll, LayoutParams(-1, dp(82)))

        val searchBox = EditText(context).apply {
            val icon = context.getDrawable(R.drawable.call_group_search)
            icon?.setBounds(0, 0, dp(20), dp(20))
            setCompoundDrawables(icon, null, null, null)
            compoundDrawablePadding = dp(10)
            hint = "搜索群成员"
            textSize = 16f
            setSingleLine()
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            setPadding(dp(12), 0, dp(12), 0)
            background = surface()
        }
        addView(searchBox, LayoutParams(-1, dp(44)).apply { setMargins(dp(14), dp(8), dp(14), dp(10)) })

        val empty = TextView(context).apply {
            text = "未找到相关成员"
            textSize = 14f
            setTextColor(Color.LTGRAY)
            gravity = Gravity.CENTER
        }
        // The empty label and the list both take weight 1. The ListView emptyView mechanism hides
        // one of them, so only one fills the space.
        addView(empty, LayoutParams(-1, 0, 1f))
        addView(list, LayoutParams(-1, 0, 1f))
        list.emptyView = empty
        list.adapter = adapter
        list.dividerHeight = dp(1)
        // Position indexes into the filtered `visible` list, so a tap still resolves to the right
        // userId while a search is active.
        list.setOnItemClickListener { _, _, position, _ -> toggle(visible[position].userId) }

        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Matches the trimmed query against displayName or userId, ignoring case. An empty
            // query keeps every candidate because contains("") is true. Filtering leaves
            // `selected` untouched.
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                val query = value.toString().trim()
                visible = candidates.filter {
                    it.displayName.contains(query, true) || it.userId.contains(query, true)
                }
                adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // Sets up the disabled confirm button and the hidden tray before any selection exists.
        refresh()
    }

    /**
     * Removing is always allowed. Adding stops once the set holds `maximum` entries: a toast
     * appears and the method returns before refresh. For example, with maximum 3 and three
     * selected, a fourth row only shows the toast, while tapping a selected row removes it. If
     * maximum is 0 or less, nothing can be added.
     */
    private fun toggle(userId: String) {
        if (selected.contains(userId)) {
            selected.remove(userId)
        } else if (selected.size >= maximum) {
            Toast.makeText(context, "最多再邀请 $maximum 人", Toast.LENGTH_SHORT).show()
            return
        } else {
            selected += userId
        }
        refresh()
    }

    private fun refresh() {
        // Shows the selection count in the label. For example, with two chosen the label reads
        // 确定(2).
        confirm.text = if (selected.isEmpty()) "确定" else "确定(${selected.size})"
        confirm.isEnabled = selected.isNotEmpty()
        // Clears any theme tint so that the GradientDrawable color shows unaltered.
        confirm.backgroundTintList = null
        confirm.background = GradientDrawable().apply {
            setColor(if (selected.isEmpty()) Color.rgb(39, 51, 70) else Color.rgb(71, 124, 226))
            cornerRadius = dp(8).toFloat()
        }
        // Rebuilds the tray from scratch on each refresh, in candidate order, and collapses it
        // while nothing is selected.
        tray.removeAllViews()
        selectedScroll.visibility = if (selected.isEmpty()) GONE else VISIBLE
        candidates.filter { selected.contains(it.userId) }.forEach { item ->
            tray.addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER
                    contentDescription = "移除 ${item.displayName}"
                    // Every tray item belongs to a selected member, so this toggle always removes
                    // that member.
                    setOnClickListener { toggle(item.userId) }
                    addView(
                        PelroNixCallAvatar(context, item.displayName, item.avatar.orEmpty(), 18f),
                        LayoutParams(dp(44), dp(44)),
                    )
                    addView(
                        TextView(context).apply {
                            text = item.displayName.ifBlank { item.userId }
                            textSize = 11f
                            setTextColor(Color.WHITE)
                            maxLines = 1
                            gravity = Gravity.CENTER
                        },
                        LayoutParams(dp(56), dp(24)),
                    )
                },
                LayoutParams(dp(56), LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(12) },
            )
        }
        // Redraws the list rows so their check icons match the new selection.
        adapter.notifyDataSetChanged()
    }

    private fun surface() = GradientDrawable().apply {
        setColor(Color.rgb(28, 42, 63))
        cornerRadius = dp(8).toFloat()
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, 14 dp becomes 38.5 and
     * then 38 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
