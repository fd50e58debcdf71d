/*
 * Builds an edit form with a single-line field limited to 10 characters of input and a multi-line
 * field limited to 500, plus an error line and a live counter for the second field. The public
 * navigationAction button is the save control; it is styled and given its click handler here but
 * is not added to this view's layout. A click disables it and hands both trimmed texts to onSave
 * with a completion callback. That callback posts back to the view to re-enable the button and
 * show the returned message, or clear it on null.
 */
package com.pelronix.uikit

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean

class PelroNixRemarkEditView @JvmOverloads constructor(
    context: Context,
    remark: String,
    description: String,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    private val onSave: (String, String, (String?) -> Unit) -> Unit
) : LinearLayout(context) {
    val navigationAction = Button(context)
    private val error = TextView(context)
    private val save: Button
        get() = navigationAction
    /**
     * Captured on each click; a completion applies only while this still equals the captured
     * value, so a later click or a detach discards it.
     */
    private var revision = 0

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        val layout = LinearLayout(context)
        layout.orientation = VERTICAL
        addView(ScrollView(context).apply { isFillViewport = true; addView(layout) }, LayoutParams(-1, -1))
        val remarkField = createField(layout, context, "备注名", remark, false)
        val descriptionField = createField(layout, context, "描述", description, true)
        error.label(13f, theme.danger); layout.addView(error)
        save.text = "保存"; save.isAllCaps = false; save.label(15f, theme.primary); save.minimumWidth = 0; save.minWidth = 0; save.minimumHeight = 0; save.minHeight = 0; save.setPadding(save.dp(4), 0, save.dp(4), 0); save.isSingleLine = true; save.background = save.shape(0)
        // Starts from the untrimmed initial description and is kept current by the watcher below;
        // for example, 12 typed characters show 12/500.
        val counter = TextView(context); counter.label(12f, theme.secondary); counter.gravity = android.view.Gravity.END; counter.setPadding(0, 0, counter.dp(28), 0); counter.text = "${description.length}/500"; layout.addView(counter)
        descriptionField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { counter.text = "${s?.length ?: 0}/500" }
            override fun afterTextChanged(s: Editable?) {}
        })
        save.setOnClickListener {
            // A pending save keeps the button disabled, so repeat clicks stop here until a
            // matching completion or a detach re-enables it.
            if (!save.isEnabled || !theme.featureEnabled("editFriendRemark")) return@setOnClickListener
            val item = ++revision; save.isEnabled = false
            val released = AtomicBoolean()
            // The result is applied once, and only if no newer save or detach happened meanwhile.
            onSave(remarkField.text.toString().trim(), descriptionField.text.toString().trim()) { value -> post {
                if (released.compareAndSet(false, true) && item == revision && isAttachedToWindow) { save.isEnabled = true; error.text = value ?: "" }
            } }
        }
    }

    /**
     * Adds a caption and then the field to layout in call order, so the first call's field sits
     * above the second's. multiline picks 5 minimum lines and a 500 limit; otherwise it picks one
     * line and 10.
     */
    private fun createField(layout: LinearLayout, context: Context, title: String, value: String, multiline: Boolean): EditText {
        TextView(context).apply { text = title; label(13f, theme.secondary); setPadding(dp(16), dp(16), dp(16), dp(8)); layout.addView(this) }
        return EditText(context).apply field@{
            setText(value); label(16f, theme.text); setPadding(dp(16), dp(12), dp(16), dp(12))
            background = shape(theme.input, 8f, theme.border); isSingleLine = !multiline; minLines = if (multiline) 5 else 1; gravity = android.view.Gravity.TOP
            filters = arrayOf(InputFilter.LengthFilter(if (multiline) 500 else 10)); hint = if (multiline) "添加描述" else "添加备注名"; setHintTextColor(theme.secondary)
            layout.addView(this, LayoutParams(-1, -2).apply { setMargins(this@field.dp(16), 0, this@field.dp(16), 0) })
        }
    }

    /**
     * Bumping revision turns any completion still in flight into a no-op, and the button is
     * re-enabled so the form can save again if it is attached again.
     */
    override fun onDetachedFromWindow() { revision += 1; save.isEnabled = true; super.onDetachedFromWindow() }
}
