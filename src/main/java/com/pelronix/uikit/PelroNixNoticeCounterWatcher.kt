/*
 * Keeps a counter label showing the current text length over 200 after each edit, showing 0 when
 * the text is null.
 */
package com.pelronix.uikit

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

internal class PelroNixNoticeCounterWatcher(private val counter: TextView) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { counter.text = "${text?.length ?: 0}/200" }
    override fun afterTextChanged(text: Editable?) = Unit
}
