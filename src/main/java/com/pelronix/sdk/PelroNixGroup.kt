/*
 * Wraps group JSON as a record and reads each field under either of two keys, preferring the
 * first. groupId falls back to an empty string. fromJson parses its input first, so malformed JSON
 * throws there.
 */
package com.pelronix.sdk

import org.json.JSONObject

class PelroNixGroup internal constructor(json: String) : PelroNixRecord(json) {
  val groupId: String get() = string("groupId") ?: string("id").orEmpty()
  val name: String? get() = string("groupName") ?: string("name")
  val avatar: String? get() = string("avatar") ?: string("groupAvatar")

  companion object {
    @JvmStatic
    fun fromJson(json: String) = PelroNixGroup(JSONObject(json).toString())
  }
}
