package com.pelronix.uikit

import android.content.Context
import kotlin.text.Regex

object PelroNixLocalization {

    // Matches a display string against a set of patterns and returns the
    // matching localized text, or null when no pattern matches.
    private fun dynamic(context: Context, value: String): String? {
        // Patterns are tried top to bottom and the first full match wins, so a broad pattern
        // placed above a narrower one would shadow it. Each string must match from start to end,
        // including its spacing. Example: "共 12 人" gives getString(pelronix_members_count, 12).
        Regex("^共 ([0-9]+) 人$").matchEntire(value)?.let {
            // A digit run beyond Int range makes toInt throw NumberFormatException instead of
            // falling through to null.
            return context.getString(R.string.pelronix_members_count, it.groupValues[1].toInt())
        }
        Regex("^账号：(.*)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_account_format, it.groupValues[1])
        }
        Regex("^服务端返回 HTTP ([0-9]+)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_server_http, it.groupValues[1].toInt())
        }
        Regex("^用户资料刷新失败：(.*)，已显示消息中的资料$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_profile_refresh_failed, it.groupValues[1])
        }
        Regex("^无法加载用户资料：(.*)，请返回后重试$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_profile_load_failed, it.groupValues[1])
        }
        // Example: "已显示 20 / 45" passes 20 and 45, in that order.
        Regex("^已显示 ([0-9]+) / ([0-9]+)$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_shown_count,
                it.groupValues[1].toInt(),
                it.groupValues[2].toInt(),
            )
        }
        Regex("^下线其他设备（([0-9]+)）$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_sign_out_others_count, it.groupValues[1].toInt())
        }
        Regex("^待处理好友申请 ([0-9]+) 条$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_pending_requests_count, it.groupValues[1].toInt())
        }
        // The space before the parenthesis must match exactly: "群成员 (3)" matches here, while
        // "确定(3)" needs the next pattern without the space.
        Regex("^群成员 \\(([0-9]+)\\)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_members_count, it.groupValues[1].toInt())
        }
        Regex("^最多选择 ([0-9]+) 人$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_select_max_members, it.groupValues[1].toInt())
        }
        Regex("^确定\\(([0-9]+)\\)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_confirm_count, it.groupValues[1].toInt())
        }
        Regex("^完成 \\(([0-9]+)\\)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_done_count, it.groupValues[1].toInt())
        }
        // This cannot match "共 5 人" or "最多选择 5 人" because the anchor requires the string to start
        // with the digits.
        Regex("^([0-9]+) 人$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_people_count, it.groupValues[1].toInt())
        }
        // Exactly two spaces separate the count from the trailing text. The trailing text may be
        // empty.
        Regex("^([0-9]+) 条相关记录  (.*)$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_related_records,
                it.groupValues[1].toInt(),
                it.groupValues[2],
            )
        }
        Regex("^([0-9]+) 条未读$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_unread_count, it.groupValues[1].toInt())
        }
        Regex("^发送中… ([0-9]+)/([0-9]+)$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_sending_progress,
                it.groupValues[1].toInt(),
                it.groupValues[2].toInt(),
            )
        }
        Regex("^已转发 ([0-9]+) 条消息$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_forwarded_messages_count, it.groupValues[1].toInt())
        }
        // Three groups: accepted count, total count, then the free text between the comma and the
        // fixed ending.
        Regex("^已接受 ([0-9]+)/([0-9]+) 条，(.*)。继续发送会保留消息标识$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_partial_forwarded,
                it.groupValues[1].toInt(),
                it.groupValues[2].toInt(),
                it.groupValues[3],
            )
        }
        Regex("^删除当前账号选中的 ([0-9]+) 条消息？$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_delete_selected_messages, it.groupValues[1].toInt())
        }
        Regex("^共 ([0-9]+) 条消息$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_message_count, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+) 秒$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_seconds_value, it.groupValues[1].toInt())
        }
        Regex("^录音中 ([0-9]+) 秒$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_recording_seconds, it.groupValues[1].toInt())
        }
        Regex("^已录制 ([0-9]+) 秒$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_recorded_seconds, it.groupValues[1].toInt())
        }
        // This needs the digits first. The "有 N 条…" form is only caught further down because this
        // anchor rejects the leading character. Both forms end in two spaces and "›".
        Regex("^([0-9]+) 条入群申请待处理  ›$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_applications_badge, it.groupValues[1].toInt())
        }
        Regex("^群成员：([0-9]+)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_group_member_count_colon, it.groupValues[1].toInt())
        }
        Regex("^共 ([0-9]+) 台设备将退出登录。$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_device_logout_count, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+)s后重发$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_resend_seconds, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+)秒后重新获取$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_resend_seconds_long, it.groupValues[1].toInt())
        }
        Regex("^最多 ([0-9]+) 个字符$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_max_characters, it.groupValues[1].toInt())
        }
        Regex("^最多输入 ([0-9]+) 个字符$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_demo_max_input_characters, it.groupValues[1].toInt())
        }
        Regex("^最多再邀请 ([0-9]+) 人$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_call_max_invites, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+) 人正在等待接听$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_call_waiting_count, it.groupValues[1].toInt())
        }
        Regex("^聊天时长：(.*)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_call_duration, it.groupValues[1])
        }
        // Any string ending in this suffix is taken here before the group-event patterns below are
        // tried.
        Regex("^(.+)的聊天记录$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_forward_history, it.groupValues[1])
        }
        Regex("^有 ([0-9]+) 条入群申请待处理  ›$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_pending_group_applications, it.groupValues[1].toInt())
        }
        Regex("^(.+)撤回了一条消息$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_recalled_by, it.groupValues[1])
        }
        Regex("^\\[暂不支持的消息：(.*)\\]$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_unsupported_message_type, it.groupValues[1])
        }
        // The escaped quotes in the pattern are literal quotation marks, so the name is the text
        // between them.
        Regex("^\\\"(.+)\\\"已被移出群聊$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_removed_member_generic, dynamicName(context, it.groupValues[1]))
        }
        Regex("^\\\"(.+)\\\"已被禁言$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_muted_member_generic, dynamicName(context, it.groupValues[1]))
        }
        Regex("^已解除\\\"(.+)\\\"禁言$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_unmuted_member_generic, dynamicName(context, it.groupValues[1]))
        }
        Regex("^群主身份已转让给\\\"(.+)\\\"$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_ownership_transferred_to, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已成功将群主身份转让给\\\"(.+)\\\"$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_ownership_transferred_by_you, dynamicName(context, it.groupValues[1]))
        }
        // Greedy matching takes the longest first name. If a name contains "已将群主身份转让给", the split
        // happens at its last occurrence.
        Regex("^(.+)已将群主身份转让给\\\"(.+)\\\"$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_group_ownership_transferred_by,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^群主已将\\\"(.+)\\\"提升为群管理员$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_admin_promoted, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已成功将\\\"(.+)\\\"设置为管理员$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_admin_promoted_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^群主已将\\\"(.+)\\\"移除群管理员$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_admin_removed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已将\\\"(.+)\\\"移除群管理员$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_admin_removed_by_you, dynamicName(context, it.groupValues[1]))
        }
        // The first group can only be one of the six listed phrases, so text() receives just those
        // fixed action labels here.
        Regex("^(移出群聊|取消管理员|设为管理员|禁言 1 小时|解除禁言|转让群主) \"(.+)\"？$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_member_action_confirm,
                text(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^(.+)创建了群聊$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_created_by, dynamicName(context, it.groupValues[1]))
        }
        // The first group is greedy, so the split happens at the last "邀请了" in the string.
        Regex("^(.+)邀请了(.+)加入群聊$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_group_invited,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        // The new group name is passed through unchanged. Only the actor goes through dynamicName.
        Regex("^(.+)修改了群聊名称为 (.+)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_name_changed_to, dynamicName(context, it.groupValues[1]), it.groupValues[2])
        }
        Regex("^(.+)修改了群聊名称$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_name_changed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)修改了群头像$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_avatar_changed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)修改了群公告$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_announcement_changed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)加入了群聊$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_member_joined, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)退出了群聊$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_member_left, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已将\"(.+)\"移出群聊$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_removed_member_by_you, dynamicName(context, it.groupValues[1]))
        }
        // This has to sit above the quoted "\"X\"已被Y移出群聊" form. That form needs a leading quote,
        // so the two do not overlap.
        Regex("^您已被(.+)移出群聊$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_removed_you_by, dynamicName(context, it.groupValues[1]))
        }
        Regex("^\"(.+)\"已被(.+)移出群聊$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_removed_member_by,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^您已禁言\"(.+)\"$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_muted_member_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已被(.+)禁言$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_muted_you_by, dynamicName(context, it.groupValues[1]))
        }
        // At least one character must sit between "已被" and "禁言". Because of that, "\"X\"已被禁言"
        // falls to the earlier pattern and not here.
        Regex("^\"(.+)\"已被(.+)禁言$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_muted_member_by,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^已解除\"(.+)\"禁言$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_unmuted_member_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)已解除您的禁言$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_unmuted_you_by, dynamicName(context, it.groupValues[1]))
        }
        // The leading (.+) needs at least one character, so "已解除\"X\"禁言" with nothing before it
        // does not match this pattern.
        Regex("^(.+)已解除\"(.+)\"禁言$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_unmuted_member_by,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^(.+)申请加入群聊$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_group_join_requested, dynamicName(context, it.groupValues[1]))
        }
        // The percentage is not range-checked. Any digit run that fits in an Int is passed on.
        Regex("^媒体上传进度 ([0-9]+)%$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_media_upload_progress, it.groupValues[1].toInt())
        }
        // Hours and minutes must each be two digits, so "上午9:05" returns null from this method.
        Regex("^上午([0-9]{2}:[0-9]{2})$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_morning_time, it.groupValues[1])
        }
        Regex("^下午([0-9]{2}:[0-9]{2})$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_afternoon_time, it.groupValues[1])
        }
        // The remainder may be empty and is passed through text() rather than inserted as is.
        Regex("^昨天 (.*)$").matchEntire(value)?.let {
            return context.getString(R.string.pelronix_yesterday_time, text(context, it.groupValues[1]))
        }
        // Only the seven listed weekday characters match. The time part after the space goes
        // through text() separately.
        Regex("^(星期[日一二三四五六]) (.*)$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_weekday_time,
                text(context, it.groupValues[1]),
                text(context, it.groupValues[2]),
            )
        }
        // The parts are passed as strings, not numbers, so a zero-padded month or day keeps its
        // leading zero.
        Regex("^([0-9]{4})年([0-9]{2})月([0-9]{2})日$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_full_date,
                it.groupValues[1],
                it.groupValues[2],
                it.groupValues[3],
            )
        }
        // The month allows one or two digits, but the day must have two. Groups 3 and 4 are joined
        // back, for example "下午03:15", and translated as one piece by text().
        Regex("^([0-9]{1,2})月([0-9]{2})日 (上午|下午)([0-9]{2}:[0-9]{2})$").matchEntire(value)?.let {
            return context.getString(
                R.string.pelronix_month_day_time,
                it.groupValues[1],
                it.groupValues[2],
                text(context, "${it.groupValues[3]}${it.groupValues[4]}"),
            )
        }
        // null tells the caller that none of the patterns matched the whole string.
        return null
    }
}
