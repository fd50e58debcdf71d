/*
 * Decides which call signals and actions may be pushed or replayed to a user. replay keeps entries
 * stored for that user within the window of current and records, per call, the highest version
 * whose signal ends ringing. It then drops invites that are ended, expired or not newer than that
 * version, and drops actions ended the same way. Missing keys read as empty or zero through opt
 * accessors instead of throwing.
 */
package com.pelronix.call

import org.json.JSONArray
import org.json.JSONObject

object CallPushPolicy {
  /**
   * A blank target or the literal text "null" falls back, so a JSON null target uses the fallback
   * recipient.
   */
  fun recipient(content: JSONObject, fallback: String): String {
    val target = content.optString("targetUserId")
    return if (target.isBlank() || target == "null") fallback else target
  }

  fun inviteCurrent(content: JSONObject, recipient: String, now: Long): Boolean {
    if (recipient.isBlank() || !current(content.optLong("occurredAt"), now)) return false
    val array = content.optJSONArray("participants") ?: return false
    val participant =
      (0 until array.length()).mapNotNull(array::optJSONObject).firstOrNull {
        it.optString("userId") == recipient
      } ?: return false
    if (participant.has("inviteExpiresAt") &&
      participant.optLong("inviteExpiresAt", now + 1) <= now
    ) {
      return false
    }
    return participant.optString("status") !in
      setOf("left", "rejected", "busy", "timeout")
  }

  fun endsRinging(route: String, content: JSONObject, recipient: String): Boolean {
    if (route !in
      setOf("sig.call.accepted", "sig.call.abort", "sig.call.busy", "sig.call.end")
    ) {
      return false
    }
    // One-to-one calls, and group rooms that ended, stop ringing on any of these routes; otherwise
    // the decision depends on the recipient's own role.
    if (content.optString("scope") != "group" || content.optString("reason") == "room_ended") return true
    val actor = content.optString("actorUserId")
    val participant = content.optJSONArray("participants")?.let { array ->
      (0 until array.length()).mapNotNull(array::optJSONObject).firstOrNull {
        it.optString("userId") == recipient
      }
    } ?: JSONObject()
    val status = participant.optString("status")
    return when (route) {
      "sig.call.accepted" -> actor == recipient
      "sig.call.busy" -> status == "busy"
      "sig.call.abort" -> actor == recipient || status in setOf("left", "rejected", "busy", "timeout") ||
        actor == participant.optString("inviterUserId")
      else -> actor == recipient || status == "left"
    }
  }

  private fun replayBound(user: String, now: Long, array: JSONArray): List<JSONObject> =
    (0 until array.length()).mapNotNull(array::optJSONObject).filter {
      it.optString("recipientUserId") == user && current(it.optLong("storedAt"), now)
    }

  private fun replayEnded(bindings: JSONObject, user: String, callId: String): Boolean =
    bindings.optJSONObject(callId)?.let {
      it.optString("recipientUserId") == user &&
        (it.optBoolean("ringingEnded") || it.optBoolean("closed"))
    } == true

  fun replay(
    signals: JSONArray,
    actions: JSONArray,
    user: String,
    now: Long,
    bindings: JSONObject = JSONObject(),
  ): Pair<List<JSONObject>, List<JSONObject>> {
    val boundSignals = replayBound(user, now, signals)
    val ended = mutableMapOf<String, Long>()
    boundSignals.forEach { entry ->
      val signal = entry.optJSONObject("signal") ?: return@forEach
      val content = signal.optJSONObject("content") ?: return@forEach
      val route = signal.optString("route")
      // Keeps the highest ending version per callId; for example, end versions 3 then 5 leave 5.
      if (endsRinging(route, content, user)) ended.merge(content.optString("callId"), content.optLong("version"), ::maxOf)
    }
    val deliverable = boundSignals.filter { entry ->
      val signal = entry.optJSONObject("signal") ?: return@filter false
      val content = signal.optJSONObject("content") ?: return@filter false
      if (signal.optString("route") != "sig.call.invite") return@filter true
      val callId = content.optString("callId")
      !replayEnded(bindings, user, callId) && inviteCurrent(content, user, now) &&
        (ended[content.optString("callId")] ?: -1L) < content.optLong("version")
    }
    val deliverableActions = replayBound(user, now, actions).filter {
      val callId = it.optString("callId")
      !replayEnded(bindings, user, callId) &&
        (ended[it.optString("callId")] ?: -1L) < it.optLong("version", 0)
    }
    return deliverable to deliverableActions
  }

  // Accepts timestamps at most 5 s ahead of now and less than 60 s old.
  fun current(time: Long, now: Long): Boolean =
    time > 0L && time <= now + 5_000L && now - time < 60_000L
}
