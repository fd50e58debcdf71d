package com.pelronix.sdk

import org.json.JSONObject

/**
 * Malformed JSON is accepted here and throws only when a field is read.
 */
open class PelroNixRecord internal constructor(val json: String) {
    // Parsed anew from the stored JSON text on every access.
    internal val value: JSONObject get() = JSONObject(json)
    fun string(field: String) = value.nullableString(field)
    fun integer(field: String) = value.exactLong(field)
}
