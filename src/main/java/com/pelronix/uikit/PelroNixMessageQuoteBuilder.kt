/*
 * Single-method interface that builds a view from a context, a message and quote JSON.
 */
package com.pelronix.uikit

import android.content.Context
import android.view.View

import com.pelronix.sdk.PelroNixMessage

import org.json.JSONObject

fun interface PelroNixMessageQuoteBuilder {
    fun build(context: Context, message: PelroNixMessage, quote: JSONObject): View
}
