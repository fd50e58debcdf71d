/*
 * Exposes conversation operations through the inherited read and write helpers, each naming an
 * operation string such as conversations.markRead and passing a JSON parameter object. Only list
 * maps its result into typed objects; every other method hands its callback a String.
 */
package com.pelronix.sdk

import org.json.JSONObject

class PelroNixConversations internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
  /**
   * Sends an empty parameter object and maps each element of the result through
   * PelroNixConversation.fromJson.
   */
  fun list(callback: PelroNixCallback<List<PelroNixConversation>>) =
    read("conversations.list", JSONObject(), callback) { value ->
      jsonList(value, PelroNixConversation::fromJson)
    }

  fun markRead(
    conversationId: String,
    readSequence: Long,
    callback: PelroNixCallback<String>,
  ) = write("conversations.markRead", params(
    "conversationId" to conversationId,
    "readSequence" to readSequence,
  ), callback)

  /**
   * Same operation as the overload above, but it also sends sendReadReceipt. The shorter form
   * leaves that key out of the parameters.
   */
  fun markRead(
    conversationId: String,
    readSequence: Long,
    sendReadReceipt: Boolean,
    callback: PelroNixCallback<String>,
  ) = write("conversations.markRead", params(
    "conversationId" to conversationId,
    "readSequence" to readSequence,
    "sendReadReceipt" to sendReadReceipt,
  ), callback)

  /**
   * pinned and muted are nullable, and both go into params as given.
   */
  fun update(
    conversationId: String,
    pinned: Boolean?,
    muted: Boolean?,
    callback: PelroNixCallback<String>,
  ) = write("conversations.update", params(
    "conversationId" to conversationId,
    "pinned" to pinned,
    "muted" to muted,
  ), callback)

  fun refresh(callback: PelroNixCallback<String>) =
    write("conversations.refresh", JSONObject(), callback)

  fun hide(conversationId: String, callback: PelroNixCallback<String>) =
    write("conversations.hide", params("conversationId" to conversationId), callback)

  fun delete(conversationId: String, callback: PelroNixCallback<String>) =
    write("conversations.delete", params("conversationId" to conversationId), callback)
}
