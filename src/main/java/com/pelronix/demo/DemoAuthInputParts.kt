/*
 * Holds an auth input's container, its EditText and an optional action view.
 */
package com.pelronix.demo

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

internal data class DemoAuthInputParts(
    val container: FrameLayout,
    val field: EditText,
    val action: View?,
)
