/*
 * Builds a horizontal row for a call-record message, with a call icon and a text label both
 * derived from the message's JSON content. The companion's isVideo and label each parse that
 * content on their own. Content that fails to parse becomes an empty object, which gives the voice
 * icon and the fallback label. Own messages place the label before the icon, and other messages
 * place the icon first.
 */
package com.pelronix.call.uikit

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelronix.sdk.PelroNixMessage
import org.json.JSONObject
import java.util.Locale

internal class PelroNixCallRecordView(
    context: Context,
    message: PelroNixMessage,
    own: Boolean,
    textColor: Int = if (own) Color.WHITE else Color.rgb(31, 35, 41)
) : LinearLayout(context) {
    init {
        gravity = Gravity.CENTER_VERTICAL
        val video = isVideo(message.content)
        val icon = ImageView(context).apply {
            setImageResource(
                if (video) {
                    if (own) R.drawable.chat_call_video_right else R.drawable.chat_call_video_left
                } else {
                    if (own) R.drawable.chat_call_voice_right else R.drawable.chat_call_voice_left
                }
            )
        }
        val labelView = TextView(context).apply {
            text = label(message.content, own)
            textSize = 15f
            setTextColor(textColor)
        }
        // The video icon is 17x14 dp and the voice icon is 20x10 dp.
        val iconParams = LayoutParams(
            dp(if (video) 17 else 20),
            dp(if (video) 14 else 10)
        )
        // The 5 dp margin always sits on the icon's side facing the label.
        if (own) {
            addView(labelView)
            iconParams.marginStart = dp(5)
            addView(icon, iconParams)
        } else {
            iconParams.marginEnd = dp(5)
            addView(icon, iconParams)
            addView(labelView)
        }
    }

    /**
     * Truncates toward zero, so 17 at density 2.75 gives 46.75, which becomes 46 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        @JvmStatic
        fun isVideo(content: String): Boolean {
            val json = runCatching { JSONObject(content) }.getOrDefault(JSONObject())
            // The first key present wins, in the order mediaType, mode, callType. A number 2 or
            // the text "Video" both match once converted to string and lowercased.
            val value = json.opt("mediaType") ?: json.opt("mode") ?: json.opt("callType")
            return value?.toString()?.trim()?.lowercase(Locale.ROOT) in setOf("2", "video")
        }

        @JvmStatic
        fun label(content: String, own: Boolean): String {
            val json = runCatching { JSONObject(content) }.getOrDefault(JSONObject())
            // optString gives an empty string for a missing key, so mode then matches no branch
            // below.
            val mode = json.optString("result").trim().lowercase(Locale.ROOT)
            if (mode == "self_busy") return if (own) "当前账号忙线中" else "对方忙线中"
            // The numeric type codes are checked before duration and mode. Type 4 reads its
            // duration from "time" rather than "duration".
            if (json.optInt("type") == 1) return if (own) "已取消" else "对方已取消"
            if (json.optInt("type") == 2) return if (own) "已拒绝" else "对方已拒绝"
            if (json.optInt("type") == 3) return if (own) "对方正忙" else "对方已取消"
            if (json.optInt("type") == 4) return "聊天时长：" + labelDuration(json.opt("time"))
            val duration = json.optDouble("duration", 0.0)
            // An ending mode shows a duration even when duration is absent, which then formats as
            // 00:00.
            if (duration > 0 || mode in setOf("hangup", "ended", "end", "room_ended")) {
                return "聊天时长：" + labelDuration(json.opt("duration"))
            }
            return when (mode) {
                "peer_busy", "device_busy", "busy" -> if (own) "对方忙线中" else "忙线未接听"
                "timeout" -> if (own) "对方无应答" else "未接听"
                "failed", "start_failed", "media_failed" -> "通话失败"
                "aborted", "invite_rollback", "canceled", "cancelled" -> if (own) "已取消" else "对方已取消"
                "rejected", "system_rejected" -> if (own) "已拒绝" else "对方已拒绝"
                "answered_elsewhere" -> "已在其他设备接听"
                else -> "[通话]"
            }
        }

        private fun labelDuration(value: Any?): String {
            val raw = (value?.toString().orEmpty()).trim()
            // Text that already contains a colon is treated as preformatted and returned
            // unchanged.
            if (raw.contains(':')) return raw
            // Non-numeric, negative, NaN or infinite values become 0, and fractions are truncated.
            // For example, 3725 gives 01:02:05 and 125 gives 02:05.
            val total = raw.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }?.toLong() ?: 0L
            return if (total >= 3600) {
                String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
            } else {
                String.format(Locale.ROOT, "%02d:%02d", total / 60, total % 60)
            }
        }
    }
}
