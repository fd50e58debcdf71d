/*
 * Turns raw chat data into the rows, refresh decisions and display text a chat screen needs.
 * Message lists are merged by clientMessageId and kept ordered by sentAt. Old and new lists are
 * then compared row by row, so the caller can redraw only changed rows, or rebuild everything when
 * null comes back. Read acknowledgement takes a visible sequence and checks it against what was
 * already requested. Revoke notices and timestamps become Chinese display text, built from the
 * loaded roster, the current user id and a time zone.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONObject

private const val MILLIS_PER_DAY = 86_400_000L
/**
 * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1.
 */
private val PELRONIX_CHAT_WEEKDAYS = listOf(
    "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六",
)

/**
 * Applies each update in turn to a copy of current. A row with a matching clientMessageId is
 * replaced in place, except a failed row resent as sending with a new sentAt, which is removed and
 * reinserted by time. An unknown id is appended when arriving is true. Otherwise it goes before
 * the first row with a later sentAt, so with times [10, 20, 30] a new 25 gives [10, 20, 25, 30].
 */
internal fun pelroNixMergeChatMessages(
    current: List<PelroNixMessage>,
    updates: List<PelroNixMessage>,
    arriving: Boolean = false,
): List<PelroNixMessage> {
    val result = current.toMutableList()
    updates.forEach { update ->
        val index = result.indexOfFirst { it.clientMessageId == update.clientMessageId }
        if (index >= 0) {
            val previous = result[index]
            if (previous.status == "failed" &&
                update.status == "sending" &&
                previous.sentAt != update.sentAt
            ) {
                result.removeAt(index)
            } else {
                result[index] = update
                return@forEach
            }
        } else if (arriving) {
            result += update
            return@forEach
        }
        // Strict less-than places an update after existing rows with an equal sentAt.
        val insertIndex = result.indexOfFirst { update.sentAt < it.sentAt }
        if (insertIndex >= 0) result.add(insertIndex, update) else result += update
    }
    return result
}

/**
 * Returns the indexes of rows to redraw, ascending and without duplicates, or null when the size
 * or the clientMessageId order differs.
 */
internal fun pelroNixChangedChatRows(
    previous: List<PelroNixMessage>,
    current: List<PelroNixMessage>,
): List<Int>? {
    if (previous.size != current.size) return null
    if (previous.indices.any { index ->
        previous[index].clientMessageId != current[index].clientMessageId
    }) {
        return null
    }
    val changed = linkedSetOf<Int>()
    previous.indices.forEach { index ->
        if (previous[index] != current[index]) {
            changed += index
            // A changed send time also marks the following row as changed.
            if (previous[index].sentAt != current[index].sentAt && index + 1 < current.size) {
                changed += index + 1
            }
        }
    }
    return changed.toList()
}

/**
 * True only when the status alone differs. Changes to or from "revoked" are excluded because they
 * replace the row's content, and to or from "failed" because they change the row's upload
 * overlay and its menu (retry).
 */
internal fun pelroNixOnlyDeliveryStatusChanged(
    previous: PelroNixMessage,
    current: PelroNixMessage,
): Boolean =
    previous.status != current.status &&
        previous.status !in setOf("revoked", "failed") &&
        current.status !in setOf("revoked", "failed") &&
        previous.copy(status = current.status) == current

/**
 * Only the group flag, name and avatar of a conversation force chat payload
 * and decoration rebuilds.
 */
internal fun pelroNixConversationAffectsMessagePresentation(
    previous: PelroNixConversation,
    current: PelroNixConversation,
): Boolean =
    previous.isGroup != current.isGroup ||
        previous.name != current.name ||
        previous.avatar != current.avatar

/**
 * Highest sequence among the loaded messages; for readOnly conversations the
 * conversation's maxSeq is taken into account as well.
 */
internal fun pelroNixVisibleReadSequence(
    conversation: PelroNixConversation,
    messages: List<PelroNixMessage>,
): Long? {
    // Null when no loaded message carries a sequence.
    val visibleMax = messages.mapNotNull(PelroNixMessage::sequence).maxOrNull()
    return if (conversation.isReadOnly) {
        // A readOnly conversation with no sequenced messages still yields maxSeq, compared against
        // 0.
        maxOf(conversation.maxSeq, visibleMax ?: 0L)
    } else {
        visibleMax
    }
}

/**
 * Returns the sequence to acknowledge, or null when no read request is needed.
 * A pending group mention is acknowledged unless it was already requested at
 * the same sequence.
 */
internal fun pelroNixReadRequestSequence(
    visibleSequence: Long,
    requestedRead: Long,
    groupMentionType: Long,
    requestedMentionSequence: Long?,
): Long? {
    // With visible 12 and requested 10 this returns 12. With visible 8 and requested 10 the
    // effective value is 10, which is returned only for a pending mention not already requested at
    // 10.
    val effectiveRead = maxOf(visibleSequence, requestedRead)
    if (effectiveRead > requestedRead) return effectiveRead
    if (groupMentionType > 0 && (requestedMentionSequence == null || requestedMentionSequence != effectiveRead)) {
        return effectiveRead
    }
    return null
}

/**
 * Treats null, JSONObject.NULL, blank text and the word "null" in any case as absent, and
 * otherwise returns trimmed text.
 */
private fun pelroNixRevokeTextPresent(value: Any?): String? =
    value?.takeIf { it !== JSONObject.NULL }?.toString()?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

/** Builds system text with the currently loaded group roster and own-user identity. */
internal fun pelroNixRevokeText(
    message: PelroNixMessage,
    conversation: PelroNixConversation,
    currentUserId: String,
    members: Map<String, PelroNixUser> = emptyMap(),
): String {
    // Malformed revokeInfoJson gives null info instead of throwing, leaving senderId as the only
    // source for the actor.
    val info = message.revokeInfoJson?.let { runCatching { JSONObject(it) }.getOrNull() }
    val operatorId = info.revokeTextInfoValue("operatorId", "userId")
    val senderId = pelroNixRevokeTextPresent(message.senderId)
    // The payload's operator takes precedence over senderId, and with neither the generic notice
    // is returned.
    val actorId = operatorId ?: senderId
        ?: return "消息已撤回"
    if (actorId == pelroNixRevokeTextPresent(currentUserId)) return "你撤回了一条消息"
    if (!conversation.isGroup) return "对方撤回了一条消息"

    val actor = members.revokeTextMemberFor(actorId)
    // A payload name equal to the operator id is dropped, so an id is never shown as a name.
    val payloadName = info.revokeTextInfoValue("operatorName", "nickname")
        ?.takeIf { it != operatorId }
    // The message's sender name is used only when the sender is the actor.
    val senderName = senderId?.takeIf { actorId == it }
        ?.let { message.senderName.revokeTextName(it) }
    // Name precedence is group nickname, then user nickname, payload name, sender name, then the
    // generic member label; values equal to actorId are skipped.
    val name = actor?.nicknameInGroup.revokeTextName(actorId)
        ?: actor?.nickname.revokeTextName(actorId)
        ?: payloadName
        ?: senderName
        ?: "群成员"
    return "${name}撤回了一条消息"
}

/**
 * The first key with a present value wins, so "operatorId" beats "userId". A null receiver yields
 * null.
 */
private fun JSONObject?.revokeTextInfoValue(vararg keys: String): String? =
    keys.asSequence()
        .mapNotNull { key -> this?.opt(key)?.let { pelroNixRevokeTextPresent(it) } }
        .firstOrNull()

/**
 * Tries an exact key lookup first, then scans for a key that matches once trimmed.
 */
private fun Map<String, PelroNixUser>.revokeTextMemberFor(actorId: String): PelroNixUser? =
    pelroNixRevokeTextPresent(actorId)?.let { id ->
        get(id) ?: entries.firstOrNull { pelroNixRevokeTextPresent(it.key) == id }?.value
    }

private fun Any?.revokeTextName(actorId: String): String? =
    pelroNixRevokeTextPresent(this)?.takeIf { it != actorId }

internal fun pelroNixChatDate(
    milliseconds: Long,
    nowMilliseconds: Long = System.currentTimeMillis(),
    timeZone: TimeZone = TimeZone.getDefault(),
    use24Hour: Boolean = true,
): String {
    // Timestamps of zero or below produce an empty string.
    if (milliseconds <= 0L) return ""
    // Integer division of the absolute gap, so only a gap of eight whole days or more, past or
    // future, gives the full date. For example, 8.5 days gives 8.
    if (abs(nowMilliseconds - milliseconds) / MILLIS_PER_DAY > 7L) {
        return chatDateFormat(milliseconds, timeZone, "yyyy年MM月dd日")
    }
    val date = Calendar.getInstance(timeZone, Locale.CHINA).apply { timeInMillis = milliseconds }
    val now = Calendar.getInstance(timeZone, Locale.CHINA).apply { timeInMillis = nowMilliseconds }
    val clock = pelroNixClock(date, use24Hour)
    return when {
        date.sameDay(now) -> clock
        // Yesterday is decided by calendar day, not by a 24-hour window.
        date.startOfDay().sameDay(now.startOfDay().also { it.add(Calendar.DAY_OF_YEAR, -1) }) -> "昨天 $clock"
        // Days two to seven before today show the weekday. Anything else within the window, such
        // as a future day or a time just over seven days back, falls through to month and day.
        !date.startOfDay().before(now.startOfDay().also { it.add(Calendar.DAY_OF_YEAR, -7) }) &&
            date.startOfDay().before(now.startOfDay().also { it.add(Calendar.DAY_OF_YEAR, -1) }) -> {
            "${PELRONIX_CHAT_WEEKDAYS[date.get(Calendar.DAY_OF_WEEK) - 1]} $clock"
        }
        else -> "${chatDateFormat(milliseconds, timeZone, "M月dd日")} $clock"
    }
}

/**
 * Builds a new formatter on each call and sets its zone, so the output agrees with the Calendar
 * checks.
 */
private fun chatDateFormat(milliseconds: Long, zone: TimeZone, pattern: String): String =
    SimpleDateFormat(pattern, Locale.CHINA).also { it.timeZone = zone }
        .format(Date(milliseconds))

private fun Calendar.sameDay(other: Calendar): Boolean =
    get(Calendar.ERA) == other.get(Calendar.ERA) &&
        get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
        get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

/**
 * Works on a clone, so the add calls above change only the copy and never date or now.
 */
private fun Calendar.startOfDay(): Calendar = (clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}
