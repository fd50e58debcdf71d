/*
 * Turns each message query or change into a named operation with a parameter object, which goes to
 * the inherited read or write helper along with the caller's callback. Every read also passes a
 * parser that turns the returned text into model objects, usually a JSON list mapped through
 * messageFromJson. Writes pass only the callback and report a String result. Sending skips both
 * helpers and goes straight to the sdk. List arguments are wrapped in JSONArray before they are
 * placed in the parameters.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class PelroNixMessages internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    /**
     * Only keyword and callback are required. The other filters default to null or to empty lists,
     * and the empty lists are still sent as empty JSON arrays. Paging defaults to limit 50 at
     * offset 0.
     */
    @JvmOverloads
    fun search(
        keyword: String,
        callback: PelroNixCallback<List<PelroNixMessage>>,
        conversationId: String? = null,
        contentTypes: List<String> = emptyList(),
        excludedContentTypes: List<String> = emptyList(),
        sentAfter: Long? = null,
        sentBefore: Long? = null,
        limit: Int = 50,
        offset: Int = 0,
    ) {
        read(
            "messages.search",
            params(
                "keyword" to keyword,
                "conversationId" to conversationId,
                "contentTypes" to JSONArray(contentTypes),
                "excludedContentTypes" to JSONArray(excludedContentTypes),
                "sentAfter" to sentAfter,
                "sentBefore" to sentBefore,
                "limit" to limit,
                "offset" to offset,
            ),
            callback,
        ) { jsonList(it, ::messageFromJson) }
    }

    /**
     * Takes the same keyword, exclusion and paging parameters as search, but each list entry is
     * parsed by the PelroNixConversationSearchResult constructor.
     */
    @JvmOverloads
    fun searchConversations(
        keyword: String,
        callback: PelroNixCallback<List<PelroNixConversationSearchResult>>,
        excludedContentTypes: List<String> = emptyList(),
        limit: Int = 50,
        offset: Int = 0,
    ) {
        read(
            "messages.searchConversations",
            params("keyword" to keyword, "excludedContentTypes" to JSONArray(excludedContentTypes), "limit" to limit, "offset" to offset),
            callback,
        ) { jsonList(it, ::PelroNixConversationSearchResult) }
    }

    /**
     * The given sequence is the anchor of the window, which spans 20 messages before it and 20
     * after by default. The PelroNixMessagePage constructor builds the reply straight from the raw
     * text.
     */
    @JvmOverloads
    fun loadAround(
        conversationId: String,
        sequence: Long,
        callback: PelroNixCallback<PelroNixMessagePage>,
        before: Int = 20,
        after: Int = 20,
    ) {
        read("messages.loadAround", params("conversationId" to conversationId, "sequence" to sequence, "before" to before, "after" to after), callback, ::PelroNixMessagePage)
    }

    fun getMany(clientMessageIds: List<String>, callback: PelroNixCallback<List<PelroNixMessage>>) {
        read("messages.getMany", params("clientMessageIds" to JSONArray(clientMessageIds)), callback) { jsonList(it, ::messageFromJson) }
    }

    @JvmOverloads
    fun load(
        conversationId: String,
        callback: PelroNixCallback<PelroNixMessagePage>,
        limit: Int = 50,
        cursorJson: String? = null,
    ) {
        // A malformed cursor is reported to the callback on the main thread instead of being sent.
        val cursor = try {
            // A null cursorJson leaves cursor null without any parsing, so only non-null text can
            // reach the catch below.
            cursorJson?.let(::JSONObject)
        } catch (_: Exception) {
            Handler(Looper.getMainLooper()).post { callback.complete(null, PelroNixError("invalid_history_cursor", "历史游标不合法")) }
            // Returning here means read is never called, so no request goes out for a bad cursor.
            return
        }
        read(
            "messages.load",
            params("conversationId" to conversationId, "limit" to limit, "cursor" to cursor),
            callback,
            ::PelroNixMessagePage,
        )
    }

    /**
     * Returns a plain list rather than a page object. A null beforeSequence is passed through as
     * null in the parameters.
     */
    @JvmOverloads
    fun cachedPage(
        conversationId: String,
        callback: PelroNixCallback<List<PelroNixMessage>>,
        limit: Int = 50,
        beforeSequence: Long? = null,
    ) {
        read(
            "messages.cachedPage",
            params("conversationId" to conversationId, "limit" to limit, "beforeSequence" to beforeSequence),
            callback,
        ) { jsonList(it, ::messageFromJson) }
    }

    fun get(clientMessageId: String, callback: PelroNixCallback<PelroNixMessage?>) {
        // This operation name has no messages. prefix, unlike the others. The literal text null
        // maps to a null message, and any other text is parsed by messageFromJson.
        read("loadMessage", params("clientMessageId" to clientMessageId), callback) {
            if (it == "null") null else messageFromJson(it)
        }
    }

    fun send(message: PelroNixMessage, callback: PelroNixCallback<String>) {
        // This is the only method that uses neither read nor write. It hands the whole message
        // object to the sdk.
        sdk.sendMessage(message, callback)
    }

    fun retry(clientMessageId: String, callback: PelroNixCallback<String>) {
        write("messages.retry", params("clientMessageId" to clientMessageId), callback)
    }

    fun revoke(clientMessageId: String, callback: PelroNixCallback<String>) {
        write("messages.revoke", params("clientMessageId" to clientMessageId), callback)
    }

    fun deleteForCurrentUser(
        conversationId: String,
        clientMessageIds: List<String>,
        callback: PelroNixCallback<String>,
    ) {
        write(
            "messages.deleteForCurrentUser",
            params("conversationId" to conversationId, "clientMessageIds" to JSONArray(clientMessageIds)),
            callback,
        )
    }

    /**
     * Sends exactly the same parameters as deleteForCurrentUser. Only the operation name differs.
     */
    fun deleteForAll(
        conversationId: String,
        clientMessageIds: List<String>,
        callback: PelroNixCallback<String>,
    ) {
        write(
            "messages.deleteForAll",
            params("conversationId" to conversationId, "clientMessageIds" to JSONArray(clientMessageIds)),
            callback,
        )
    }

    fun clear(conversationId: String, callback: PelroNixCallback<String>) {
        write("messages.clear", params("conversationId" to conversationId), callback)
    }
}
