/*
 * Reads a page of messages and its paging flags from the JSON held in value.
 */
package com.pelronix.sdk

class PelroNixMessagePage(json: String) : PelroNixRecord(json) {
    /**
     * Re-parses the whole messages array on every read, and throws if the array is missing.
     */
    val messages: List<PelroNixMessage>
        get() = jsonList(value.getJSONArray("messages").toString(), ::messageFromJson)

    val nextCursorJson: String?
        get() = value.optJSONObject("nextCursor")?.toString()

    val hasMore: Boolean
        get() = value.optBoolean("hasMore")

    val complete: Boolean
        get() = value.optBoolean("complete")

    val repairedGap: Boolean
        get() = value.optBoolean("repairedGap")
}
