package com.pelronix.uikit

import android.content.Context
import android.widget.LinearLayout

internal class PinnedDialogCard(context: Context) : LinearLayout(context) {
    /**
     * Int.MAX_VALUE means no cap beyond what the parent allows.
     */
    var maximumHeight = Int.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Cap the height at maximumHeight, falling back to it when the spec gives no size.
        val available = MeasureSpec.getSize(heightMeasureSpec).takeIf { it > 0 } ?: maximumHeight
        // AT_MOST lets content shorter than the cap wrap its own height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(minOf(available, maximumHeight), MeasureSpec.AT_MOST))
    }
}
