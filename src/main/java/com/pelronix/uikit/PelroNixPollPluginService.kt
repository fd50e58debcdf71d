/*
 * Poll plugin backend: creates group polls through a callback, sends typed content, opens polls by
 * id.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixConversation
import org.json.JSONObject

interface PelroNixPollPluginService {
    fun create(groupId: String, completion: (JSONObject?) -> Unit)
    fun send(conversation: PelroNixConversation, type: String, content: JSONObject)
    fun open(id: String)
}
