/*
 * Pairs a preview bitmap of a report image with its URL.
 */
package com.pelronix.demo

import android.graphics.Bitmap

data class DemoReportImage(val preview: Bitmap, val url: String)
