/*
 * Drives a form of up to three steps for changing a phone number or a password: step 0 takes the
 * phone number, step 1 takes an SMS code with a request button and countdown, and step 2 takes the
 * new password. Each render rebuilds the children for the current step, and the typed phone, code
 * and password are kept in fields so they refill the inputs when the user moves between steps. The
 * view never changes step by itself: the primary buttons only raise callbacks, and the host must
 * call advanceTo, moveBack and startCodeCountdown in reply.
 */
package com.pelronix.uikit

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class PelroNixCredentialSettingsView @JvmOverloads constructor(
    context: Context,
    val kind: PelroNixCredentialKind,
    initialPhone: String = "",
    val phoneEnabled: Boolean = true,
    val theme: PelroNixTheme = PelroNixTheme.system(context),
    val strings: PelroNixSettingsStrings = PelroNixSettingsStrings(),
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Current step. Only advanceTo and moveBack change it, and both keep it within 0..2.
     */
    private var step = 0
    /**
     * Countdown seconds left. The code request button is enabled only while this is 0.
     */
    private var seconds = 0
    private var phone = initialPhone
    private var code = ""
    private var password = ""
    /**
     * The code step's request button. render clears it so that countdown ticks never update a
     * button from an earlier render, and only renderCodeStep sets it again.
     */
    private var codeRequest: Button? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each tick lowers seconds by one, never below 0, and refreshes the button. It reposts itself
     * only while time is left, so the chain stops on its own at 0.
     */
    private val countdown = object : Runnable {
        override fun run() {
            seconds = (seconds - 1).coerceAtLeast(0)
            updateCodeRequest()
            if (seconds > 0) handler.postDelayed(this, 1000)
        }
    }

    /**
     * Arguments are the phone number and a purpose string chosen by kind in renderCodeStep.
     */
    var onRequestCode: ((String, String) -> Unit)? = null
    var onCodeReady: ((String, String) -> Unit)? = null
    var onPhoneReady: ((String) -> Unit)? = null
    /**
     * Arguments are phone, code and password. The PHONE kind passes an empty password.
     */
    var onSubmit: ((String, String, String) -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.chatBackground)
        render()
    }

    /**
     * Out-of-range values are clamped, so advanceTo(5) shows step 2 and advanceTo(-1) shows step
     * 0. Any step past 0 asks render to keep the keyboard up.
     */
    fun advanceTo(value: Int) {
        step = value.coerceIn(0, 2)
        render(keepInputFocused = step > 0)
    }

    /**
     * Returns false at step 0 so the host can handle back itself. Otherwise it goes back one step
     * and re-renders.
     */
    fun moveBack(): Boolean {
        if (step == 0) return false
        step -= 1
        render(keepInputFocused = step > 0)
        return true
    }

    /**
     * Removing pending ticks first keeps at most one countdown chain running. Without it, a second
     * call would make the count drop two seconds per second.
     */
    fun startCodeCountdown() {
        handler.removeCallbacks(countdown)
        seconds = 60
        handler.postDelayed(countdown, 1000)
        updateCodeRequest()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts ticking only if a countdown was under way when the view was detached.
        if (seconds > 0) {
            handler.removeCallbacks(countdown)
            handler.postDelayed(countdown, 1000)
        }
    }

    override fun onDetachedFromWindow() {
        // Pending ticks stop on detach. Seconds keeps its value and the count resumes on reattach.
        handler.removeCallbacks(countdown)
        super.onDetachedFromWindow()
    }

    /**
     * Public entry point. It always takes the path that removes all children, unless the focus or
     * keyboard checks inside render still hold.
     */
    fun render() {
        render(keepInputFocused = false)
    }

    private fun render(keepInputFocused: Boolean) {
        // While an input is active past the first step, the old children are hidden instead of
        // removed so the keyboard stays open across the step change.
        val previousInput = !((!keepInputFocused && findFocus() !is EditText && !isKeyboardVisible()) || step <= 0)
        // A snapshot of the old children. Its size is later used as the index where the new
        // children begin.
        val previousInputIndex = if (previousInput) {
            (0 until childCount).map { index -> getChildAt(index) }
        } else {
            emptyList<View>()
        }
        if (previousInput) {
            previousInputIndex.forEach { child ->
                child.alpha = 0f
                val params = child.layoutParams
                // Zero height and margins, together with zero alpha, make the old children take no
                // space. They also make firstInput skip them. They stay as children until a render
                // takes the removal path.
                params.height = 0
                (params as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
                child.layoutParams = params
            }
        }
        if (!previousInput) {
            // Going back to the phone step closes the keyboard before the old views are dropped.
            if (step == 0) hideInputMethod()
            removeAllViews()
        }
        codeRequest = null
        // Only PHONE at step 0, PASSWORD at steps 0 and 1, and RESET at step 0 get a label. For
        // example, PHONE at step 1 gets an empty string, so no label is added.
        val description = when {
            kind == PelroNixCredentialKind.PHONE && step == 0 -> strings.phoneChangeDescription
            kind == PelroNixCredentialKind.PASSWORD && step == 0 -> strings.resetDescription
            kind == PelroNixCredentialKind.PASSWORD && step == 1 -> strings.passwordDescription
            kind == PelroNixCredentialKind.RESET && step == 0 -> strings.resetDescription
            else -> ""
        }
        if (description.isNotEmpty()) {
            val label = TextView(context)
            label.text = description
            label.formsLabel(13f, theme.secondary)
            label.setPadding(label.formsDp(32), label.formsDp(24), label.formsDp(32), label.formsDp(16))
            addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        when (step) {
            0 -> renderPhoneStep()
            1 -> renderCodeStep()
            else -> renderPasswordStep()
        }
        if (previousInput) {
            // Searches only the newly added children, starting after the hidden ones, and focuses
            // the new step's input.
            firstInput(previousInputIndex.size)?.let { input ->
                input.isFocusableInTouchMode = true
                input.requestFocus()
            }
            restoreInputFocus()
        }
    }

    private fun hideInputMethod() {
        val focused = findFocus()
        val token = focused?.windowToken ?: windowToken
        if (token != null) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(token, 0)
        }
        focused?.clearFocus()
        (context as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.ime())
        }
    }

    private fun restoreInputFocus() {
        // Each attempt bails out if the view is detached, back on step 0, or the input is not laid
        // out yet. This makes the later retries harmless once one of them has worked.
        val presentInput = object : Runnable {
            override fun run() {
                if (!isAttachedToWindow || step == 0) return
                val input = firstInput()
                if (input == null || !input.isShown || input.width == 0 || input.height == 0) return
                input.isFocusableInTouchMode = true
                input.showSoftInputOnFocus = true
                // Clearing focus first makes the following focus request a real change, so the
                // input method restarts on this field.
                input.clearFocus()
                if (!input.requestFocusFromTouch()) {
                    input.requestFocus()
                }
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { manager ->
                    manager.restartInput(input)
                    manager.showSoftInput(input, InputMethodManager.SHOW_FORCED)
                }
                (context as? Activity)?.window?.let { window ->
                    WindowCompat.getInsetsController(window, input).show(WindowInsetsCompat.Type.ime())
                }
            }
        }
        // The same attempt runs right away and then after 120, 320 and 650 ms, so one of them can
        // land after layout and the window focus settle.
        post(presentInput)
        postDelayed(presentInput, 120)
        postDelayed(presentInput, 320)
        postDelayed(presentInput, 650)
    }

    private fun isKeyboardVisible(): Boolean {
        val visibleFrame = Rect()
        rootView.getWindowVisibleDisplayFrame(visibleFrame)
        // Treats the keyboard as open when more than 160dp of the window's bottom is covered. For
        // example, with a root 2400px tall, a visible frame ending at 1500px and a density of 3,
        // 900px exceeds 480px, so the keyboard counts as open.
        return rootView.height - visibleFrame.bottom > formsDp(160)
    }

    private fun firstInput(startIndex: Int = 0): EditText? {
        for (index in startIndex until childCount) {
            val child = getChildAt(index)
            // Skipping alpha-zero children passes over the old step views that render hid.
            if (child.visibility != VISIBLE || child.alpha == 0f) continue
            when (child) {
                is EditText -> return child
                is ViewGroup -> findInput(child)?.let { return it }
            }
        }
        return null
    }

    /**
     * A depth-first search that uses the same visibility rules as firstInput, so inputs nested in
     * rows such as the code step's row are found.
     */
    private fun findInput(group: ViewGroup): EditText? {
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            if (child.visibility != VISIBLE || child.alpha == 0f) continue
            when (child) {
                is EditText -> return child
                is ViewGroup -> findInput(child)?.let { return it }
            }
        }
        return null
    }

    private fun renderPhoneStep() {
        // When phoneEnabled is false the field is disabled and cannot take focus, but its
        // prefilled text is still read on Next.
        val input = input(strings.phoneHint, phone, InputType.TYPE_CLASS_PHONE, readOnly = !phoneEnabled)
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, formsDp(theme.inputHeight)).apply {
            setMargins(formsDp(32), formsDp(8), formsDp(32), 0)
        })
        primary(strings.next) {
            phone = input.text.toString().trim()
            // The view does not advance here. The host must call advanceTo after onPhoneReady.
            if (phone.isEmpty()) toast("请输入手机号") else onPhoneReady?.invoke(phone)
        }
    }

    private fun renderCodeStep() {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val input = input(strings.codeHint, code, InputType.TYPE_CLASS_NUMBER, readOnly = false)
        row.addView(input, LayoutParams(0, formsDp(theme.inputHeight), 1f))
        val button = Button(context).apply {
            // Initial state must match what updateCodeRequest sets later, because a re-render in
            // the middle of a countdown builds a new button.
            text = if (seconds > 0) "${seconds}${strings.secondsSuffix}" else strings.getCode
            isAllCaps = false
            textSize = 13f
            setTextColor(if (seconds > 0) theme.secondary else theme.primary)
            background = ColorDrawable(Color.TRANSPARENT)
            minWidth = 0
            setPadding(formsDp(10), 0, formsDp(10), 0)
            isEnabled = seconds == 0
            contentDescription = strings.getCode
            setOnClickListener {
                phone = phone.trim()
                // Sends the stored phone, not a field on this step. The countdown starts only when
                // the host calls startCodeCountdown.
                onRequestCode?.invoke(
                    phone,
                    if (kind == PelroNixCredentialKind.PHONE) "tel_change"
                    else if (kind == PelroNixCredentialKind.RESET) "password_reset"
                    else "password_change",
                )
            }
        }
        codeRequest = button
        row.addView(button, LayoutParams(formsDp(138), formsDp(theme.inputHeight)))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, formsDp(theme.inputHeight)).apply {
            setMargins(formsDp(32), formsDp(8), formsDp(32), 0)
        })
        // Keeps code in step with each keystroke, so the value survives going back to the phone
        // step.
        input.addTextChangedListener(input.simpleWatcher { value -> code = value })
        // For PHONE the code step is the last one, so it submits directly. Other kinds hand the
        // code over and expect the host to advance to the password step.
        primary(if (kind == PelroNixCredentialKind.PHONE) strings.complete else strings.next) {
            code = input.text.toString().trim()
            if (code.isEmpty()) {
                toast("请输入短信验证码")
            } else if (kind == PelroNixCredentialKind.PHONE) {
                onSubmit?.invoke(phone, code, "")
            } else {
                onCodeReady?.invoke(phone, code)
            }
        }
    }

    private fun renderPasswordStep() {
        val input = input(strings.passwordHint, password, InputType.TYPE_CLASS_TEXT, readOnly = false)
        input.transformationMethod = PasswordTransformationMethod.getInstance()
        input.imeOptions = input.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        input.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0)
        // A tap on the trailing icon toggles password visibility.
        input.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && event.x > input.width - formsDp(48)) {
                input.transformationMethod =
                    if (input.transformationMethod == null) PasswordTransformationMethod.getInstance() else null
                // Changing the transformation resets the cursor, so it is moved back to the end of
                // the text.
                input.setSelection(input.text.length)
                true
            } else {
                false
            }
        }
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, formsDp(theme.inputHeight)).apply {
            setMargins(formsDp(32), formsDp(8), formsDp(32), 0)
        })
        primary(strings.complete) {
            // Unlike phone and code, the password is not trimmed, so spaces count. With no text
            // watcher here, it is stored only on submit.
            password = input.text.toString()
            if (password.isEmpty()) toast("请输入新密码") else onSubmit?.invoke(phone, code, password)
        }
    }

    private fun input(
        hint: String,
        value: String,
        type: Int,
        readOnly: Boolean,
    ): EditText = EditText(context).apply {
        this.hint = hint
        setText(value)
        setTextColor(theme.text)
        setHintTextColor(theme.tertiary)
        textSize = 16f
        inputType = type
        isSingleLine = true
        // Read-only inputs are both not focusable and disabled, so they can neither be typed into
        // nor be found as focus targets.
        isFocusable = !readOnly
        isEnabled = !readOnly
        setPadding(formsDp(16), 0, formsDp(16), 0)
        background = formsShape(theme.input, theme.buttonHeight / 5f, theme.border)
        contentDescription = hint
    }

    private fun primary(title: String, action: () -> Unit) {
        val button = Button(context).apply {
            text = title
            isAllCaps = false
            textSize = 16f
            setTextColor(Color.WHITE)
            // The button cannot take focus, so a tap leaves focus and the keyboard on the current
            // input.
            isFocusable = false
            isFocusableInTouchMode = false
            background = formsShape(theme.primary, 8f)
            setOnClickListener { action() }
        }
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, formsDp(theme.buttonHeight)).apply {
            setMargins(formsDp(32), formsDp(24), formsDp(32), 0)
        })
    }

    /**
     * Called on every countdown tick. It does nothing when the current step has no request button.
     */
    private fun updateCodeRequest() {
        codeRequest?.apply {
            text = if (seconds > 0) "${seconds}${strings.secondsSuffix}" else strings.getCode
            setTextColor(if (seconds > 0) theme.secondary else theme.primary)
            isEnabled = seconds == 0
        }
    }

    private fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
