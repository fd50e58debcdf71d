/*
 * Binds one PelroNixRichMessageView, reused each time, to a message of each rich content type and
 * compares its visible non-editable texts, in depth-first order, with what that bubble should
 * show. Because every bind replaces the previous bubble's content, each assertion also shows that
 * nothing is left over from the type bound before it.
 */
package com.pelronix.uikit

import android.app.Application
import com.pelronix.sdk.PelroNixMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rich chat bubbles: card, file, merged record, voice, group notice and location. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RichMessageViewTest : RichMessageViewsHost() {
    @Test
    fun bubblesShowWhatEachMessageCarries() {
        val view = PelroNixRichMessageView(activity, theme)
        activity.setContentView(view)
        // Wraps the content's JSON text in a message of the given content type, binds it, lets the
        // main looper run and returns the texts. own and token are passed straight to bind.
        fun bind(type: String, content: Any, own: Boolean = false, token: String = ""): List<String> {
            view.bind(PelroNixMessage("si_1_2", "rich-$type", content.toString(), 1, "1", contentType = type), own, null, token)
            idle()
            return view.texts()
        }
        // The card shows the nickname's first letter as a placeholder, then the nickname and the
        // card label.
        assertEquals(listOf("A", "Alice", "个人名片"), bind("x.mixin.card", JSONObject().put("nickname", "Alice")))
        // The extension is shown upper-cased, and 1536 bytes give 1536 / 1024 = 1.50 KB with two
        // decimals.
        assertEquals(listOf("PDF", "季度报告.pdf", "1.50 KB"), bind("file", JSONObject().put("name", "季度报告.pdf").put("size", 1536)))

        // Five forwarded messages go in, but only the first four appear as "sender: text" lines,
        // between the title and the footer label.
        val lines = JSONArray((1..5).map { JSONObject(PelroNixMessage("si_1_2", "m$it", """{"text":"第${it}条"}""", 1, senderName = "Bob").toJson()) })
        assertEquals(
            listOf("群聊的聊天记录", "Bob: 第1条", "Bob: 第2条", "Bob: 第3条", "Bob: 第4条", "聊天记录"),
            bind("forward", JSONObject().put("title", "群聊的聊天记录").put("messages", lines)),
        )

        assertEquals(listOf("7\""), bind("voice", JSONObject().put("duration", 7), own = true))
        // Playback state changes the visible duration to the remaining seconds and rewrites the
        // content description without a rebind.
        view.playback(active = true, playing = true, remaining = 3)
        assertEquals(listOf("3\""), view.texts())
        assertEquals("语音消息，3秒，正在播放，轻点暂停", view.contentDescription)

        // The middle text of a group notice is empty in this content.
        assertEquals(listOf("群公告", "", "周五团建"), bind("ntf.group", JSONObject().put("text", "周五团建")))

        val place = PelroNixLocation(39.916345, 116.397155, "故宫博物院", "北京市东城区景山前街4号").toJson()
        assertEquals(listOf("故宫博物院", "北京市东城区景山前街4号"), bind("loc", place))
        // Without a token the location bubble shows only the name and address, and no map view.
        assertEquals(0, view.walk().filterIsInstance<PelroNixGeoVisMapView>().size)
        // Binding the same place with a non-empty token adds exactly one map view.
        bind("loc", place, token = "token")
        assertEquals(1, view.walk().filterIsInstance<PelroNixGeoVisMapView>().size)
    }
}
