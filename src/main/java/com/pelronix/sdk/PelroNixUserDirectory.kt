/*
 * Sends user lookups through the shared read call: each method names a remote method, packs its
 * arguments with params and passes a decoder that turns the JSON reply into what the callback
 * receives.
 */
package com.pelronix.sdk

import org.json.JSONArray

/** 用户名片、搜索和在线状态。 */
class PelroNixUserDirectory internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {

    /** 按来源查询单个用户资料。 */
    @JvmOverloads
    fun get(
        userId: String,
        callback: PelroNixCallback<PelroNixRecord>,
        source: Int? = null,
        conversationId: String? = null,
        cardClientMsgId: String? = null,
    ) {
        // Optional arguments that are not given are passed on as null values.
        read(
            method = "userDirectory.get",
            params = params(
                "userId" to userId,
                "source" to source,
                "conversationId" to conversationId,
                "cardClientMsgId" to cardClientMsgId,
            ),
            callback = callback,
            decode = ::PelroNixRecord,
        )
    }

    /** 搜索用户。 */
    @JvmOverloads
    fun search(
        query: String,
        callback: PelroNixCallback<PelroNixRecord?>,
        source: Int = 0,
    ) {
        // A reply whose text is the JSON literal null decodes to a null record, so the callback
        // must accept null.
        read(
            method = "userDirectory.search",
            params = params("query" to query, "source" to source),
            callback = callback,
        ) { json -> if (json == "null") null else PelroNixRecord(json) }
    }

    /** 批量查询用户在线状态。 */
    fun online(
        userIds: List<String>,
        callback: PelroNixCallback<List<PelroNixRecord>>,
    ) {
        // The ids are sent as one JSON array, and the reply is decoded item by item into records.
        read(
            method = "userDirectory.online",
            params = params("userIds" to JSONArray(userIds)),
            callback = callback,
        ) { json -> jsonList(json, ::PelroNixRecord) }
    }
}
