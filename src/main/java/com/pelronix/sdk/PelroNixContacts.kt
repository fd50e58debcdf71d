/*
 * Exposes contact operations by pairing each public call with a named "contacts.*" operation, a
 * JSON parameter object and a callback, then passing them to the base manager's read or write.
 * Read calls also supply a parser that turns the raw string result into the callback's type. Write
 * calls pass their String? callback straight through.
 */
package com.pelronix.sdk

import org.json.JSONObject

class PelroNixContacts internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
  @JvmOverloads
  fun get(
    userId: String,
    callback: PelroNixCallback<PelroNixRecord>,
    source: Int? = null,
    conversationId: String? = null,
    cardClientMsgId: String? = null
  ) {
    read(
      "contacts.get",
      params(
        "userId" to userId,
        "source" to source,
        "conversationId" to conversationId,
        "cardClientMsgId" to cardClientMsgId
      ),
      callback,
    ) { PelroNixRecord(it) }
  }

  @JvmOverloads
  fun search(query: String, callback: PelroNixCallback<PelroNixRecord?>, source: Int = 0) {
    // A raw result of the literal text "null" means no match and yields a null record. Unlike get,
    // source defaults to 0 rather than null.
    read("contacts.search", params("query" to query, "source" to source), callback) {
      if (it == "null") null else PelroNixRecord(it)
    }
  }

  fun updateRemark(
    userId: String,
    remark: String,
    description: String,
    callback: PelroNixCallback<String?>
  ) {
    write(
      "contacts.updateRemark",
      params("userId" to userId, "remark" to remark, "description" to description),
      callback
    )
  }

  fun setStarred(userId: String, starred: Boolean, callback: PelroNixCallback<String?>) {
    write("contacts.setStarred", params("userId" to userId, "starred" to starred), callback)
  }

  /**
   * description and remark default to empty strings, not null, so the shorter Java overloads still
   * send string values.
   */
  @JvmOverloads
  fun requestFriend(
    userId: String,
    srcFrom: String,
    discoveryCapability: String,
    callback: PelroNixCallback<String?>,
    description: String = "",
    remark: String = ""
  ) {
    write(
      "contacts.requestFriend",
      params(
        "userId" to userId,
        "srcFrom" to srcFrom,
        "discoveryCapability" to discoveryCapability,
        "description" to description,
        "remark" to remark
      ),
      callback,
    )
  }

  fun remove(userId: String, callback: PelroNixCallback<String?>) {
    write("contacts.remove", params("userId" to userId), callback)
  }

  fun blacklist(callback: PelroNixCallback<List<PelroNixRecord>>) {
    // No parameters are needed, so an empty object is sent, and each element of the raw list
    // becomes a PelroNixRecord.
    read("contacts.blacklist", JSONObject(), callback) { raw -> jsonList(raw, ::PelroNixRecord) }
  }

  fun block(userId: String, callback: PelroNixCallback<String?>) {
    write("contacts.block", params("userId" to userId), callback)
  }

  fun unblock(userId: String, callback: PelroNixCallback<String?>) {
    write("contacts.unblock", params("userId" to userId), callback)
  }

  fun isBlocked(userId: String, callback: PelroNixCallback<Boolean>) {
    read("contacts.isBlocked", params("userId" to userId), callback) {
      // Only "true" or "1" count as blocked; any other text, such as "false", "0" or an empty
      // string, gives false.
      it == "true" || it == "1"
    }
  }

  fun requestCount(callback: PelroNixCallback<Long>) {
    // toLong throws NumberFormatException on text that is not a plain integer: "12" gives 12, but
    // "12.0" throws.
    read("contacts.requestCount", JSONObject(), callback) { it.toLong() }
  }

  fun refresh(callback: PelroNixCallback<List<PelroNixUser>>) {
    // Elements are built through PelroNixUser.fromContactJson rather than the record constructor
    // that blacklist and requests use.
    read("contacts.refresh", JSONObject(), callback) { raw ->
      jsonList(raw, PelroNixUser::fromContactJson)
    }
  }

  fun requests(callback: PelroNixCallback<List<PelroNixRecord>>) {
    read("contacts.requests", JSONObject(), callback) { raw -> jsonList(raw, ::PelroNixRecord) }
  }

  // Same endpoint as requests(), mapped to users instead of raw records.
  fun requestUsers(callback: PelroNixCallback<List<PelroNixUser>>) {
    read("contacts.requests", JSONObject(), callback) { raw ->
      jsonList(raw, PelroNixUser::fromContactJson)
    }
  }

  fun accept(
    userId: String,
    description: String?,
    requestId: String?,
    requestVersion: Long?,
    callback: PelroNixCallback<String?>
  ) = decision("accept", userId, description, requestId, requestVersion, callback)

  fun reject(
    userId: String,
    description: String?,
    requestId: String?,
    requestVersion: Long?,
    callback: PelroNixCallback<String?>
  ) = decision("reject", userId, description, requestId, requestVersion, callback)

  /**
   * accept and reject differ only in action, which becomes the operation name: "accept" becomes
   * "contacts.accept".
   */
  private fun decision(
    action: String,
    userId: String,
    description: String?,
    requestId: String?,
    requestVersion: Long?,
    callback: PelroNixCallback<String?>,
  ) {
    write(
      "contacts.$action",
      params(
        "userId" to userId,
        "description" to description,
        "requestId" to requestId,
        "requestVersion" to requestVersion
      ),
      callback,
    )
  }
}
