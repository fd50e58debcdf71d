/*
 * A feedback form view with a text box, up to four image thumbnails, a contact field and a submit
 * button, whose results go to host callbacks. render() clears the view tree and rebuilds it from
 * the held state: images, contentValue and contactValue. The typed text survives each rebuild
 * because the text watchers copy every edit into those fields. The view never changes its own
 * image list. The host adds or removes images after onAddImage or onRemoveImage fires, then passes
 * the new list to setImages, which calls render() again.
 */
package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class PelroNixFeedbackSettingsView @JvmOverloads constructor(
    context: Context,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Fired by the add tile. The host is expected to pick an image and then call setImages.
     */
    var onAddImage: (() -> Unit)? = null
    /**
     * Receives the index of the tapped thumbnail within the current list.
     */
    var onRemoveImage: ((Int) -> Unit)? = null
    /**
     * Receives the feedback text, the contact text cut to 20 characters, and a copy of the images.
     */
    var onSubmit: ((String, String, List<PelroNixFeedbackImage>) -> Unit)? = null
    private var images: List<PelroNixFeedbackImage> = emptyList()
    /**
     * Keeps the typed feedback text across render() rebuilds so the new EditText can be refilled.
     */
    private var contentValue = ""
    private var contactValue = ""
    init { orientation = VERTICAL; setBackgroundColor(theme.chatBackground); render() }
    // At most 4 images are kept.
    fun setImages(value: List<PelroNixFeedbackImage>) { images = value.take(4); render() }
    /**
     * Returns a new list, so callers cannot change the held list through it.
     */
    fun images() = images.toList()
    fun render() {
        // Every call rebuilds the whole tree, so no view reference outlives a render.
        removeAllViews()
        addView(makeSettingsRow(context, theme, strings.feedbackType, null, strings.featureSuggestion, null, false, false, false), LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val content = LinearLayout(context).apply {
            orientation = VERTICAL; setBackgroundColor(theme.surface); setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        // The watcher needs counter, but counter is created only after input. That works because
        // setText runs before the listener is attached, so counter is always set before the first
        // callback.
        lateinit var counter: TextView
        val input = EditText(context).apply {
            hint = strings.feedbackHint; setText(contentValue); setTextColor(theme.text); setHintTextColor(theme.tertiary); textSize = 16f
            gravity = android.view.Gravity.START or android.view.Gravity.TOP; minLines = 5; maxLines = 8
            // The 500-character cap matches the "n/500" counter text.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(500)); background = formsShape(theme.input, 8f, theme.border)
            setPadding(dp(16), dp(12), dp(16), dp(12)); contentDescription = strings.feedbackHint
            addTextChangedListener(simpleWatcher { contentValue = it; counter.text = "${it.length}/500" })
        }
        content.addView(input, LayoutParams(MATCH_PARENT, dp(140)))
        counter = TextView(context).apply { text = "${contentValue.length}/500"; formsLabel(13f, theme.secondary); gravity = android.view.Gravity.END; setPadding(0, dp(8), 0, 0) }
        content.addView(counter, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // There are four columns. For example, two images give two thumbnails and an add tile,
        // which is three cells in one row.
        val grid = GridLayout(context).apply { columnCount = 4; rowCount = 1; useDefaultMargins = false }
        images.forEachIndexed { index, value ->
            grid.addView(feedbackImage(value, index), GridLayout.LayoutParams().apply { width = dp(80); height = dp(80); setMargins(0, dp(16), dp(8), 0) })
        }
        // The add tile is hidden once four images are shown, matching the limit in setImages.
        if (images.size < 4) grid.addView(feedbackAdd(), GridLayout.LayoutParams().apply { width = dp(80); height = dp(80); setMargins(0, dp(16), dp(8), 0) })
        content.addView(grid, LayoutParams(MATCH_PARENT, dp(96)))
        addView(content, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val contact = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setBackgroundColor(theme.surface)
            setPadding(dp(16), 0, dp(16), 0)
        }
        contact.addView(TextView(context).apply { text = strings.contact; formsLabel(16f, theme.text); gravity = android.view.Gravity.CENTER_VERTICAL }, LayoutParams(WRAP_CONTENT, dp(56)))
        val contactInput = EditText(context).apply {
            hint = strings.contactHint; setText(contactValue); setTextColor(theme.text); setHintTextColor(theme.tertiary); textSize = 15f
            gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL; background = ColorDrawable(Color.TRANSPARENT); inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE; filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
            contentDescription = strings.contactHint
            // take(20) repeats the length filter on the value stored for the next render.
            addTextChangedListener(simpleWatcher { contactValue = it.take(20) })
        }
        // This is a local function, so the submit button's listener can use it on this render's
        // contactInput.
        fun hideKeyboard() {
            contactInput.clearFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(contactInput.windowToken, 0)
        }
        // The listener returns true, consuming the event, only for the Done action or an Enter
        // key-down. Other actions keep their default handling.
        contactInput.setOnEditorActionListener { _, actionId, event ->
            val enter = actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (enter) hideKeyboard()
            enter
        }
        // A width of 0 with weight 1 lets the field fill the space left beside the label.
        contact.addView(contactInput, LayoutParams(0, dp(56), 1f))
        addView(contact, LayoutParams(MATCH_PARENT, dp(56)).apply { topMargin = dp(12) })
        val submit = Button(context).apply {
            text = strings.submit; isAllCaps = false; textSize = 16f; setTextColor(Color.WHITE); background = formsShape(theme.primary, 8f)
            // The listener reads the current EditText contents rather than the stored fields.
            setOnClickListener { hideKeyboard(); onSubmit?.invoke(input.text.toString(), contactInput.text.toString().take(20), images()) }
        }
        addView(submit, LayoutParams(MATCH_PARENT, dp(theme.buttonHeight)).apply { setMargins(dp(16), dp(24), dp(16), 0) })
    }
    private fun feedbackAdd(): View = TextView(context).apply {
        text = "+\n${strings.addImage}"; formsLabel(12f, theme.tertiary); gravity = android.view.Gravity.CENTER
        background = formsShape(Color.TRANSPARENT, 8f, theme.tertiary); setOnClickListener { onAddImage?.invoke() }
        contentDescription = strings.addImage
    }
    private fun feedbackImage(image: PelroNixFeedbackImage, index: Int): View = FrameLayout(context).apply {
        // The spoken label is numbered from one. For example, index 0 reads as 1.
        addView(ImageView(context).apply { setImageBitmap(image.bitmap); scaleType = ImageView.ScaleType.CENTER_CROP; background = formsShape(theme.surface, 8f); contentDescription = "已选择图片 ${index + 1}" }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The remove badge sits in the top-end corner. It only reports its index and leaves
        // removal to the host.
        addView(TextView(context).apply { text = "×"; formsLabel(14f, Color.WHITE); gravity = android.view.Gravity.CENTER; background = formsShape(theme.danger, 4f); setOnClickListener { onRemoveImage?.invoke(index) }; contentDescription = "删除图片 ${index + 1}" }, FrameLayout.LayoutParams(dp(20), dp(20), android.view.Gravity.TOP or android.view.Gravity.END))
    }
}
