/*
 * Keeps in-memory state for streamed agent replies, keyed by stream id. apply checks each signal's
 * identity against stored state, merges or replaces chunks while a stream is STREAMING, freezes it
 * on finished, and reports whether state changed. reconcile drops a stream once its persisted
 * message arrives and remembers the id so later signals are ignored. messages renders a
 * conversation's streams.
 */
package com.pelronix.sdk

import org.json.JSONObject

internal class AgentStreamState {
  private data class State(
    val identity: List<String>, val startedAt: Long, val chunks: Map<Int, String> = emptyMap(),
    val status: String = "STREAMING", val finalText: String? = null, val failure: Map<String, Any> = emptyMap()
  )
  private val states = linkedMapOf<String, State>()
  private val completed = linkedSetOf<String>()
  /**
   * Returns true only if stream state existed; completed ids are also cleared but do not affect
   * the result.
   */
  fun reset(): Boolean { val had = states.isNotEmpty(); states.clear(); completed.clear(); return had }
  fun apply(signal: JSONObject): Boolean {
    val route = signal.optString("route").ifEmpty { signal.optJSONObject("d")?.optString("type") ?: "" }
    if (route !in setOf("sig.agent.stream.started", "sig.agent.stream.chunk", "sig.agent.stream.snapshot", "sig.agent.stream.finished")) return false
    val content = signal.optJSONObject("content") ?: signal.optJSONObject("d")?.optJSONObject("content") ?: error("invalid_agent_stream_identity")
    // Identity order is streamId, messageId, conversationId, uppercased conversationType,
    // agentUserId, agentId, agentName, then the signal's t, which later serves as receiver and
    // group id.
    val id = listOf("streamId", "messageId", "conversationId", "conversationType", "agentUserId", "agentId", "agentName").map { content.optString(it).trim().let { value -> if (it == "conversationType") value.uppercase() else value } } + signal.optString("t")
    // Each field must be non-empty and at most 512 chars, f must equal agentUserId, and tk must be
    // group for GROUP, otherwise user.
    require(id.all { it.isNotEmpty() && it.length <= 512 } && id[3] in setOf("PRIVATE", "GROUP") && signal.optString("f") == id[4] && signal.optString("tk") == if (id[3] == "GROUP") "group" else "user") { "invalid_agent_stream_identity" }
    // Signals for an already reconciled message are dropped so they cannot recreate its stream.
    val stream = id[0]; val message = id[1]; if (message in completed) return false
    val current = states[stream]
    require(current == null || current.identity == id) { "agent_stream_identity_conflict" }
    require(states.values.none { it.identity[1] == message && it.identity[0] != stream }) { "agent_stream_identity_conflict" }
    // New streams are refused once 64 are tracked, while existing ones still update.
    require(current != null || states.size < 64) { "agent_stream_limit" }
    var state = current ?: State(id, content.optLong("startedAt", System.currentTimeMillis()))
    when {
      // A repeated started only updates startedAt, and only when it parses as a non-negative long.
      route.endsWith(".started") -> { if (state.status != "STREAMING") return false; require(!content.has("status") || content.optString("status").uppercase() == "STREAMING") { "invalid_agent_stream_status" }; content.opt("startedAt")?.toString()?.toLongOrNull()?.takeIf { it >= 0 }?.let { state = state.copy(startedAt = it) } }
      // Snapshot rebuilds from an empty map, while chunk merges into the existing one. Resending a
      // sequence with identical text passes, but different text fails. Example: chunks 0 and 1,
      // then a snapshot with only 0, leaves just 0.
      route.endsWith(".chunk") || route.endsWith(".snapshot") -> { if (state.status != "STREAMING") return false; val array = content.optJSONArray("chunks") ?: error("invalid_agent_stream_chunk"); val chunks = if (route.endsWith(".snapshot")) mutableMapOf() else state.chunks.toMutableMap(); for (i in 0 until array.length()) { val item = array.getJSONObject(i); val seq = item.opt("sequence")?.toString()?.toIntOrNull() ?: -1; val text = item.opt("text"); require(seq >= 0 && seq < 8192 && text is String && text.toByteArray().size <= 16384) { "invalid_agent_stream_chunk" }; require(chunks[seq] == null || chunks[seq] == text) { "agent_stream_chunk_conflict" }; chunks[seq] = text }; require(chunks.values.sumOf { it.toByteArray().size } <= 128 * 1024) { "agent_stream_total_too_large" }; state = state.copy(chunks = chunks) }
      // Without explicit text, the final text is the contiguous chunk prefix. Failure code and
      // message are trimmed and capped at 512 and 4096 chars.
      route.endsWith(".finished") -> { if (state.status != "STREAMING") return false; val status = content.optString("status").uppercase(); val final = if (content.has("text")) content.getString("text") else contiguous(state); require(status in setOf("COMPLETED", "STOPPED", "FAILED") && final.toByteArray().size <= 128 * 1024) { "invalid_agent_stream_status" }; state = state.copy(status = status, finalText = final, failure = buildMap { content.optString("failureCode").trim().takeIf { it.isNotEmpty() }?.let { put("code", it.take(512)) }; content.optString("failureMessage").trim().takeIf { it.isNotEmpty() }?.let { put("message", it.take(4096)) }; (content.opt("retryable") as? Boolean)?.let { put("retryable", it) } }); states[stream] = state; return current != state }
    }
    states[stream] = state
    // Data-class equality means an identical resend reports no change, and a new stream always
    // reports true.
    return current != state
  }
  /**
   * Stops at the first missing sequence: chunks 0, 1 and 3 yield only 0 then 1.
   */
  private fun contiguous(state: State) = buildString { var i = 0; while (state.chunks.containsKey(i)) { append(state.chunks[i]); i++ } }
  /**
   * An unfinished stream shows its contiguous prefix as text, and status and failure pass through
   * into the content JSON.
   */
  fun messages(id: String) = states.values.filter { it.identity[2] == id }.map { s -> PelroNixMessage.fromJson(JSONObject().put("conversationId", id).put("clientMsgId", s.identity[1]).put("senderId", s.identity[4]).put("receiverId", s.identity[7]).put("groupId", if (s.identity[3] == "GROUP") s.identity[7] else JSONObject.NULL).put("sendTime", s.startedAt.toString()).put("contentType", "x.mixin.agent").put("content", JSONObject().put("streamId", s.identity[0]).put("messageId", s.identity[1]).put("agentId", s.identity[5]).put("name", s.identity[6]).put("temporary", true).put("status", s.status).put("text", s.finalText ?: contiguous(s)).also { content -> if (s.failure.isNotEmpty()) content.put("failure", JSONObject(s.failure)) }.put("messageKind", "agent_message").put("senderType", "agent").toString()).put("sdkStatus", "sent").put("senderName", s.identity[6]).toString()) }
  fun reconcile(message: PelroNixMessage): Boolean {
    if (message.contentType != "x.mixin.agent") return false
    // Only a non-temporary message whose content messageId equals its clientMessageId and carries
    // a streamId is considered.
    val content = runCatching { JSONObject(message.content) }.getOrNull() ?: return false; if (content.optBoolean("temporary") || content.optString("messageId") != message.clientMessageId || content.optString("streamId").isEmpty()) return false
    val current = states[content.optString("streamId")]; if (current != null && (current.identity[1] != message.clientMessageId || current.identity[2] != message.conversationId || current.identity[4] != message.senderId)) return false
    // The id is remembered even when no state existed; the result is true only when a stream was
    // removed.
    completed += message.clientMessageId; if (completed.size > 512) completed -= completed.first(); return states.remove(content.optString("streamId")) != null
  }
}
