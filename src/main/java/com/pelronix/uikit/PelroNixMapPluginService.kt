/*
 * Plugin hooks to open, pick and send map locations as JSON in conversations.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixConversation
import org.json.JSONObject

interface PelroNixMapPluginService {
    fun open(location: JSONObject)
    fun pick(completion: (JSONObject?) -> Unit)
    fun send(conversation: PelroNixConversation, type: String, content: JSONObject)
}
