/*
 * Builds forward drafts from selected messages and shows a conversation picker that sends them.
 * The view lists conversations through the conversation manager, and a tap passes the chosen one
 * to forwardDrafts. forwardDrafts checks each message with canForward, turns call records into
 * text with forwardSource, and can wrap all sources in one "forward" record. It then gives every
 * draft a group or single-chat conversation id from forwardTargetRoute. The drafts are sent side
 * by side; a shared counter and the generation snapshot decide when the last callback re-enables
 * tapping and reports either an error or success.
 */
package com.pelronix.uikit

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixSdk
import java.math.BigInteger
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The "选择聊天" page of a forward: the account's conversations, one row each. Tapping one sends it
 * the drafts of [forwardDrafts] (one merged record, or each message) and, once the core has taken
 * them all, calls onForwarded; a refused target or a failed send shows its reason above the list.
 */
class PelroNixForwardTargetView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private val messages: List<PelroNixMessage>,
    private val title: String,
    private val merged: Boolean,
    private val theme: PelroNixTheme,
    private val onForwarded: () -> Unit,
) : PelroNixBoundView(context, sdk, currentUserId) {
    /**
     * Hidden until showStatus runs; it carries both list-loading and sending errors in the danger
     * colour.
     */
    private val status = TextView(context)
    private val rows = LinearLayout(context)
    /**
     * Blocks a second tap from starting another batch while callbacks of the current one are still
     * due.
     */
    private var sending = false

    init {
        orientation = VERTICAL
        setBackgroundColor(theme.background)
        status.label(13f, theme.danger)
        status.setPadding(dp(16), dp(8), dp(16), dp(8))
        status.visibility = GONE
        addView(status, LayoutParams(-1, -2))
        rows.orientation = VERTICAL
        // The scroll area has height 0 and weight 1, so it fills whatever space the status line
        // leaves.
        addView(ScrollView(context).apply { addView(rows, LayoutParams(-1, -2)) }, LayoutParams(-1, 0, 1f))
    }

    override fun reload() {
        // A callback whose snapshot no longer matches generation, or that arrives after the
        // account ended, is dropped.
        val snapshot = generation
        sdk.conversationManager.list { conversations, error ->
            if (snapshot != generation || !accountActive) return@list
            // Rows are cleared before the error check, so a failed load leaves an empty list with
            // only the message shown.
            rows.removeAllViews()
            error?.let { showStatus(it.message); return@list }
            conversations.orEmpty().forEach(::addRow)
        }
    }

    private fun addRow(target: PelroNixConversation) {
        // A missing or blank name falls back to targetId, e.g. name "  " shows the target id.
        val name = target.name?.trim()?.takeIf(String::isNotEmpty) ?: target.targetId
        rows.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            contentDescription = name
            addView(PelroNixAvatarView(context, theme).apply { bind(avatars, target.avatar, name) }, LayoutParams(dp(40), dp(40)))
            addView(TextView(context).apply { text = name; label(16f, theme.text); maxLines = 1 }, LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
            setOnClickListener { forward(target) }
        }, LayoutParams(-1, dp(56)))
    }

    private fun forward(target: PelroNixConversation) {
        if (sending || !accountActive) return
        // forwardDrafts reports bad messages, read-only targets and incomplete ids as
        // IllegalArgumentException; the message is shown, nothing is sent and sending stays false.
        val drafts = try {
            forwardDrafts(messages, listOf(target), currentUserId, title, merged)
        } catch (failure: IllegalArgumentException) {
            showStatus(failure.message.orEmpty())
            return
        }
        sending = true
        val snapshot = generation
        // Counts down once per callback; with three drafts only the callback that takes it from 1
        // to 0 finishes the batch.
        var pending = drafts.size
        var failure: String? = null
        drafts.forEach { draft ->
            sdk.messageManager.send(draft) { _, error ->
                if (snapshot != generation) return@send
                // Each error overwrites the previous one, so only the latest reported reason is
                // shown.
                if (error != null) failure = error.message
                if (--pending > 0) return@send
                sending = false
                // onForwarded runs only when no draft in the batch reported an error.
                failure?.let(::showStatus) ?: onForwarded()
            }
        }
    }

    private fun showStatus(text: String) {
        status.text = text
        status.visibility = VISIBLE
    }

    /**
     * Events are ignored; the list changes only through reload.
     */
    override fun onImEvent(event: PelroNixEvent) = Unit

    override fun accountEnded() {
        // Only the rows are cleared; a status line already shown stays visible.
        rows.removeAllViews()
    }
}

/**
 * Types that canForward refuses even when canSelect passes; they are compared after trimming.
 */
private val nonForwardableTypes = setOf(
    "revoked",
    "deleted",
    "cmd.revoke",
    "cmd.delete",
    "evt.legacy.100",
)

// Temporary agent messages and media that still carry a local path can't be selected.
fun PelroNixMessage.canSelect(): Boolean {
    val type = contentType.trim()
    // Content that is not a JSON object becomes an empty payload, so both checks below pass and
    // the message stays selectable.
    val payload = try {
        JSONObject(content)
    } catch (e: Exception) {
        JSONObject()
    }
    // For example "img" with a non-blank localPath gives false, while "agent" without temporary
    // set to true gives true.
    return !(type in setOf("agent", "x.mixin.agent") && payload.optBoolean("temporary")) &&
        !(
            type in listOf("img", "video", "file") &&
                payload.optString("localPath").isNotBlank()
            )
}

/**
 * A message whose status is "revoked" is refused whatever its content type.
 */
fun PelroNixMessage.canForward(): Boolean = canSelect() && status != "revoked" && contentType.trim() !in nonForwardableTypes

fun PelroNixMessage.canDirectForward(): Boolean = canForward()

// Call records are forwarded as a plain text placeholder.
private fun PelroNixMessage.forwardSource(): PelroNixMessage {
    // Matched exactly, without the trimming that canForward applies.
    if (contentType != "call") return this
    val payload = runCatching { JSONObject(content) }.getOrDefault(JSONObject())
    // Uses the first key present among mediaType, mode and callType, so mediaType "1" wins over
    // mode "video"; numeric 2 or " VIDEO " gives the video text, and anything else, including
    // none, gives the voice text.
    val text = when (
        (payload.opt("mediaType") ?: payload.opt("mode") ?: payload.opt("callType"))
            ?.toString()
            ?.trim()
            ?.lowercase()
    ) {
        "2", "video" -> "[视频通话]"
        else -> "[语音通话]"
    }
    // Extra and quote data are dropped so the placeholder keeps none of the call's metadata.
    return copy(
        contentType = "txt",
        content = JSONObject().put("text", text).toString(),
        extraJson = null,
        quoteJson = null,
    )
}

private fun PelroNixMessage.forwardContent(): String {
    // Only media types get source markers; other types, including the merged "forward" record, and
    // payloads that fail to parse pass through unchanged.
    if (contentType !in setOf("img", "voice", "video", "file")) return content
    val payload = runCatching { JSONObject(content) }.getOrNull() ?: return content
    // put replaces any existing keys of the same name with this message's own ids.
    return payload
        .put("forwardSourceConversationId", conversationId)
        .put("forwardSourceClientMsgId", clientMessageId)
        .toString()
}

private fun forwardTargetRoute(
    target: PelroNixConversation,
    userId: String,
): ForwardTargetRoute {
    // A target counts as a group if it is flagged so or its conversation id has the "g_" prefix.
    if (target.isGroup || target.conversationId.startsWith("g_")) {
        // Takes the first non-empty of trimmed groupId, trimmed targetId and the conversation id
        // without its prefix, e.g. null, " " and "g_42" give "42" and route "g_42".
        val groupId = target.groupId?.trim()?.ifEmpty { null }
            ?: target.targetId.trim().ifEmpty { null }
            ?: target.conversationId.removePrefix("g_").ifEmpty { null }
        if (groupId.isNullOrBlank()) throw IllegalArgumentException("群聊目标信息不完整")
        return ForwardTargetRoute("g_${groupId}", null, groupId)
    }
    val receiverId = target.targetId.trim()
    // Like the group case, require throws IllegalArgumentException, which forward shows as status.
    require(receiverId.isNotEmpty()) { "单聊目标信息不完整" }
    // Single chat ids put the smaller user id first, numerically when both ids are numbers.
    val currentUserId = runCatching { BigInteger(userId) }.getOrNull()
    val targetUserId = runCatching { BigInteger(receiverId) }.getOrNull()
    // With "9" and "10" the numeric order gives "si_9_10", where string order would have put "10"
    // first; if either id is not a number, e.g. "alice", string order is used.
    val low = if (currentUserId != null && targetUserId != null) {
        currentUserId <= targetUserId
    } else {
        userId <= receiverId
    }
    // Equal ids count as low and give the same id either way.
    val conversationId = if (low) "si_${userId}_$receiverId" else "si_${receiverId}_$userId"
    return ForwardTargetRoute(conversationId, receiverId, null)
}

fun forwardDrafts(
    messages: List<PelroNixMessage>,
    targets: List<PelroNixConversation>,
    userId: String,
    title: String,
    merged: Boolean,
): List<PelroNixMessage> {
    val currentUserId = userId.trim()
    // The trimmed id is used as sender and for the route.
    require(currentUserId.isNotEmpty()) { "当前账号信息不完整" }
    // One bad message rejects the whole batch, and an empty selection is rejected too.
    require(messages.isNotEmpty() && messages.all { it.canForward() }) { "所选消息已失效或不支持转发" }
    val sources = messages.map { it.forwardSource() }
    // The merged record holds the title and each source's toJson; its conversation, id and time
    // are replaced per target below.
    val payloads = if (merged) {
        val payload = JSONObject()
            .put("title", "${title}的聊天记录")
            .put("messages", JSONArray(sources.map { JSONObject(it.toJson()) }))
            .toString()
        listOf(
            PelroNixMessage(
                messages.first().conversationId,
                UUID.randomUUID().toString(),
                payload,
                System.currentTimeMillis(),
                currentUserId,
                contentType = "forward",
            ),
        )
    } else {
        // Unmerged, each source becomes its own payload in selection order.
        sources
    }
    // Builds one draft per payload per target, e.g. 3 messages to 2 targets give 6 drafts, or 2
    // when merged; a read-only target throws with its lifecycleText before anything is returned.
    return targets.flatMap { target ->
        if (target.isReadOnly) throw IllegalArgumentException(target.lifecycleText.toString())
        val route = forwardTargetRoute(target, currentUserId)
        // Every draft gets a fresh client id and the current time, with media content carrying its
        // source markers.
        payloads.map { source ->
            PelroNixMessage(
                conversationId = route.conversationId,
                clientMessageId = UUID.randomUUID().toString(),
                content = source.forwardContent(),
                sentAt = System.currentTimeMillis(),
                senderId = currentUserId,
                receiverId = route.receiverId,
                groupId = route.groupId,
                contentType = source.contentType,
                extraJson = source.extraJson,
                quoteJson = source.quoteJson,
            )
        }
    }
}

/**
 * True only when the flag is set and at least one message lies outside a "favorite_" conversation;
 * an empty list gives false.
 */
fun shouldReadForwardSourcesFromLocalCache(
    messages: List<PelroNixMessage>,
    sourceMessagesAreLocal: Boolean,
): Boolean = sourceMessagesAreLocal && messages.any { !it.conversationId.startsWith("favorite_") }
