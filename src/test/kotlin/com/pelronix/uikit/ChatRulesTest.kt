/*
 * Checks the chat's pure rules under a Robolectric runner with a bare Application and no chat
 * view: how a time is labelled against a fixed now, how incoming messages merge into a list, when
 * only the delivery tick needs rebinding, and which sequence, if any, a read request carries.
 */
package com.pelronix.uikit

import com.pelronix.sdk.PelroNixMessage
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat's rules that do not need a view: time labels, merging live batches, read requests. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatRulesTest {
    /**
     * A fixed zone makes every label independent of the machine's own zone, since both the times
     * and now are built in it.
     */
    private val zone = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * clear() zeroes every field first, so seconds and milliseconds are 0 and each time lands
     * exactly on the minute asked for; all days fall in one fixed month.
     */
    private fun at(day: Int, hour: Int, minute: Int): Long = Calendar.getInstance(zone).apply {
        clear(); set(2026, Calendar.MARCH, day, hour, minute)
    }.timeInMillis

    private fun message(id: String, sentAt: Long, status: String = "sent", content: String = "{\"text\":\"$id\"}") =
        PelroNixMessage("c1", id, content, sentAt, senderId = "u1", status = status)

    @Test
    fun timeLabelsFollowTheDistanceToNow() {
        val now = at(18, 15, 0) // a Wednesday
        fun label(time: Long, use24Hour: Boolean = true) = pelroNixChatDate(time, now, zone, use24Hour)
        // The same day as now gives only hours and minutes, in 24-hour form by default.
        assertEquals("09:05", label(at(18, 9, 5)))
        // With use24Hour false, 15:00 becomes 03:00 with a prefix for the afternoon.
        assertEquals("下午03:00", label(at(18, 15, 0), use24Hour = false))
        // Day 17 is the day before now, so the label gets a yesterday prefix followed by the time.
        assertEquals("昨天 23:10", label(at(17, 23, 10)))
        // Day 15 is three days back and gets a weekday name with the time.
        assertEquals("星期日 08:00", label(at(15, 8, 0)))
        // Day 8 is ten days back and gets a full date with no time.
        assertEquals("2026年03月08日", label(at(8, 8, 0)))
        // A zero time yields an empty label, not a date.
        assertEquals("", label(0L))
    }

    @Test
    fun historyIsMergedByTimeAndLiveBatchesByArrival() {
        val a = message("a", 1_000)
        val b = message("b", 3_000)
        val late = message("c", 2_000)
        // Without arriving, rows are ordered by sentAt: a at 1000, c at 2000, b at 3000.
        assertEquals(listOf("a", "c", "b"), pelroNixMergeChatMessages(listOf(a, b), listOf(late)).map { it.clientMessageId })
        // With arriving, the batch is appended after the existing rows whatever its sentAt.
        assertEquals(listOf("a", "b", "c"), pelroNixMergeChatMessages(listOf(a, b), listOf(late), arriving = true).map { it.clientMessageId })
        // An update keeps the row's place; a failed message resent later moves to its new time.
        val read = pelroNixMergeChatMessages(listOf(a, b), listOf(a.copy(status = "read")))
        // The copy shares a's clientMessageId, so it replaces a in place and keeps b after it.
        assertEquals(listOf("a" to "read", "b" to "sent"), read.map { it.clientMessageId to it.status })
        val failed = a.copy(status = "failed")
        // The resent copy's sentAt of 4000 is later than b's 3000, so the merge moves it after b.
        val resent = pelroNixMergeChatMessages(listOf(failed, b), listOf(failed.copy(status = "sending", sentAt = 4_000)))
        assertEquals(listOf("b", "a"), resent.map { it.clientMessageId })
        // Only a pure status change rebinds the delivery tick alone.
        assertTrue(pelroNixOnlyDeliveryStatusChanged(a, a.copy(status = "read")))
        assertFalse(pelroNixOnlyDeliveryStatusChanged(a, a.copy(status = "read", content = "{}")))
        assertFalse(pelroNixOnlyDeliveryStatusChanged(a, a.copy(status = "revoked")))
        assertFalse(pelroNixOnlyDeliveryStatusChanged(a.copy(status = "sending"), a.copy(status = "failed")))
    }

    @Test
    fun readRequestsAdvanceOnceAndRepeatOnlyForMentions() {
        // The first argument is past the second, so the first is returned.
        assertEquals(12L, pelroNixReadRequestSequence(12, 10, 0, null))
        // When the first is not past the second and the third is 0, no request is made.
        assertNull(pelroNixReadRequestSequence(8, 10, 0, null))
        // A non-zero third argument makes the second value come back as the request.
        assertEquals(10L, pelroNixReadRequestSequence(8, 10, 1, null))
        // A fourth argument equal to that value means it was already requested, so nothing
        // repeats.
        assertNull(pelroNixReadRequestSequence(10, 10, 1, 10))
    }
}
