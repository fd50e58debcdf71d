/*
 * Turns Chinese interface and chat strings into display text through two exact-match tables and an
 * ordered list of patterns. localize(context, value) answers only for keys of chineseToEnglish. It
 * reads the matching resource under a copy of the configuration forced to English, and otherwise
 * falls back to the table's English text. localize(context, message) removes a trailing clock
 * stamp from a message preview, localizes the whole preview and the part after a sender prefix,
 * and derives a preview category from the Chinese text. text(context, value) works in the caller's
 * own locale: it tries resourceIds, then the patterns in dynamic, which rebuild counts, names and
 * times from format resources, and otherwise returns the input. setLanguage records a normalized
 * tag in a volatile field, and the rest of the object is read-only maps and regexes.
 */
package com.pelronix.uikit

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Holds immutable lookup tables, two regexes kept in fields and one volatile language tag. As a
 * Kotlin object it is created once, on first use, and its property initializers run in source
 * order at that point, so the two large maps are built a single time per process. Both maps come
 * from mapOf, which keeps insertion order. When a key repeats, mapOf keeps the value of the last
 * pair with that key, while the entry stays at the position of its first occurrence.
 */
object PelroNixLocalization {
    /**
     * Gives English text for an exact Chinese key, whatever the device locale. The result comes
     * from one of three places: the input itself when no translation applies, the English value
     * stored in chineseToEnglish, or the string resource named in resourceIds, read under an
     * English configuration. A resource hit wins over the table's English text. For example,
     * "请等待图片上传完成" carries two different English values in chineseToEnglish, but resourceIds also
     * lists it, so callers get the resource string and neither table value.
     */
    @SuppressLint("DiscouragedApi")
    fun localize(context: Context?, value: String): String {
        // A null context cannot supply resources, so the value is returned as given. An empty
        // value also returns before any map lookup. Neither case throws, so callers can pass raw
        // text through without checking it first.
        if (context == null || value.isEmpty()) return value
        // Membership in chineseToEnglish is the gate, so a string known only to resourceIds is
        // returned untouched. For example, "账号" has an id in resourceIds but is not a key here, so
        // localize(context, "账号") returns "账号". "移出黑名单" is a key here but has no id, so it returns
        // "Remove from Blocklist" directly. Matching is exact: extra spaces, a trailing timestamp
        // or a sender prefix all make the lookup miss.
        val key = chineseToEnglish[value] ?: return value
        // Context.getApplicationContext can return null for some contexts, and in that case the
        // passed context is used instead. Only the resources of whichever context is chosen are
        // read.
        val safeContext = context.applicationContext ?: context
        // These resources are read only to copy their configuration. The strings themselves come
        // from the English context built a few lines below.
        val resources = safeContext.resources
        // The copy constructor gives a separate Configuration object. Setting the locale on it
        // below therefore leaves the configuration held by the shared Resources instance
        // unchanged, and no other screen sees the change.
        val configuration = Configuration(resources.configuration)
        // Locale.ENGLISH has the language "en" and no country. Resource lookup therefore uses
        // English-qualified values where they exist and the default values otherwise. Neither the
        // device locale nor selectedLanguage affects this result.
        configuration.setLocale(Locale.ENGLISH)
        // createConfigurationContext returns a new context whose resources resolve against the
        // English configuration, and the caller's context is left as it was. This context is built
        // for every input that passes the chineseToEnglish check, including inputs that then
        // return key below without reading any resource.
        val englishResources = safeContext.createConfigurationContext(configuration).resources
        // The lookup here uses the caller's original value, not the English text that
        // chineseToEnglish returned. When resourceIds has no entry for that value, the English text
        // itself is returned and no string resource is read. Only a hit in resourceIds reaches
        // getString below.
        val id = resourceIds[value] ?: return key
        // The id is read from the English-configured resources, so the text is English even where
        // text(context, value) would return the same id in the caller's locale. Example: "保存" is
        // in both maps, so localize returns the English pelronix_save string, and the table's
        // "Save" is used only if that lookup were skipped.
        return englishResources.getString(id)
    }

    /**
     * Localizes the preview of a MixinMessage into its content, lastMessage and previewType
     * fields. The same object is returned when neither derived string differs from preview.
     * Otherwise a copy is returned with those three fields replaced. Fields not named in copy keep
     * their values, and preview itself is never rewritten, so a later call starts again from the
     * original Chinese text.
     */
    fun localize(context: Context?, message: MixinMessage?): MixinMessage? {
        // Null input is handed back as it is: a null message stays null, and a message without a
        // context stays untranslated, timestamp included.
        if (context == null || message == null) return message
        // The trailing "[hh:mm:ss]" block is removed first because lastMessageRegex would
        // otherwise take one of its colons as the sender separator: "Hi[12:30:05]" would split
        // into "Hi[12" and "30:05]". The regex is anchored at the end, so a bracketed time earlier
        // in the text is kept. Only the last block is removed: "A[01:02:03][04:05:06]" keeps its
        // first block.
        val contentWithoutTimestamp = chatTimestampRegex.replace(message.preview, "")
        // The whole stripped preview must equal a chineseToEnglish key to change. "Alice: 图片消息"
        // stays as it is here, while "图片消息" on its own becomes the English pelronix_image_message
        // string.
        val content = localize(context, contentWithoutTimestamp)
        // The lazy first group makes lastMessageRegex split at the first ASCII colon, and a
        // full-width colon does not count. The part after the colon is localized on its own and
        // rejoined with exactly one space. Trace: "Alice:  图片消息" gives sender "Alice" and text
        // "图片消息", so summary becomes "Alice: " plus the English pelronix_image_message string.
        // Without a colon, or with a line break in the text, the match fails and summary falls
        // back to content.
        val summary = lastMessageRegex.matchEntire(contentWithoutTimestamp)
            ?.let { matched ->
                "${matched.groupValues[1]}: ${localize(context, matched.groupValues[2])}"
            }
            ?: content
        // Both derived strings are compared with the untouched preview. "Hi", with no timestamp,
        // colon or key, leaves content and summary equal to "Hi", so the original object returns.
        // "Bob:hi" keeps content "Bob:hi", but summary becomes "Bob: hi" because of the rejoin
        // spacing, so a copy is made. A preview that only had a timestamp also yields a copy.
        // previewType is derived from the stripped Chinese text, not from content, so the Chinese
        // labels still match.
        return if (content == message.preview && summary == message.preview) message
        else message.copy(
            content = content,
            lastMessage = summary,
            previewType = localizedPreviewType(context, contentWithoutTimestamp),
        )
    }

    /**
     * Group 1 is the shortest text before a colon and group 2 is the rest, which must be at least
     * one character. matchEntire is used and the dot excludes line terminators, so only
     * single-line previews split. "a:b:c" gives "a" and "b:c". "Note:" does not match, as nothing
     * follows the colon. ":x" does not match either, as nothing precedes it. "12:30 meeting"
     * splits into "12" and "30 meeting".
     */
    private val lastMessageRegex = Regex("""^(.+?):\s*(.+)$""")
    /**
     * Matches a bracketed time with three two-digit fields at the very end, such as "[09:05:00]".
     * A single-digit field, as in "[9:05:00]", does not match and stays in the text. The closing
     * bracket needs no escape because it is outside a character class.
     */
    private val chatTimestampRegex = Regex("""\[\d{2}:\d{2}:\d{2}]$""")

    /**
     * Chooses a MessagePreviewType from the exact text that remains after removing a timestamp, an
     * optional "最后一条：" prefix, surrounding whitespace, and one fixed quoted prefix and suffix. The
     * when compares whole strings, so text with anything around a label becomes Text. For example,
     * "Alice: [图片]" is Text, while "[图片]" is Image.
     */
    private fun localizedPreviewType(context: Context, content: String): MessagePreviewType {
        // For the one caller shown, the timestamp removal repeats work already done and changes
        // nothing. trim runs after removePrefix, so a space before "最后一条：" leaves the prefix in
        // place and the result is Text. Example: "最后一条：[视频] " loses its prefix, then its trailing
        // space, and compares as "[视频]", giving Video.
        val normalized = chatTimestampRegex.replace(content, "").removePrefix("最后一条：").trim()
        // removePrefix and removeSuffix compare plain characters, not regex syntax, and each
        // removes one occurrence only when the text starts or ends with it exactly. Several labels
        // share a type: "[收藏]", "[图片]" and "image" all give Image, both call labels give Call, and
        // both recording texts give Recording. Matching is case-sensitive, so "Image" or "VIDEO"
        // falls to Text.
        val category = when (normalized.removePrefix("[@在有](/mixin-im)：\\\"").removeSuffix("\\\"")) {
            "[图片]",
            "[收藏]",
            "image" -> MessagePreviewType.Image
            "[视频]",
            "video" -> MessagePreviewType.Video
            "[语音]",
            "audio" -> MessagePreviewType.Audio
            "[文件]",
            "file" -> MessagePreviewType.File
            "[名片]" -> MessagePreviewType.ContactCard
            "[链接]" -> MessagePreviewType.Link
            "[位置]" -> MessagePreviewType.Location
            "[语音通话]", "[视频通话]" -> MessagePreviewType.Call
            "[聊天记录]" -> MessagePreviewType.ChatRecord
            "录音中 0 秒", "[录音中]" -> MessagePreviewType.Recording
            else -> return MessagePreviewType.Text
        }
        // Reached only for the listed labels. Every other string has already left through the
        // early return with Text.
        return category
    }

    /**
     * Maps exact Chinese strings to fixed English text. Only localize(context, value) reads this
     * map, using it as both the gate and the fallback when resourceIds has no id, and
     * text(context, value) never reads it. Several keys repeat, such as "取消", "确定", "收藏" and
     * "当前账号信息不完整", and the last value for each is kept. Every repeated key whose values differ is
     * also in resourceIds, so neither English value is returned for it.
     */
    private val chineseToEnglish = mapOf(
        "消息" to "Messages",
        "通讯录" to "Contacts",
        "我的" to "Me",
        "返回" to "Back",
        "搜索" to "Search",
        "添加" to "Add",
        "添加朋友" to "Add Friend",
        "创建群聊" to "New Group",
        "扫一扫" to "Scan",
        "消息列表" to "Message List",
        "联系人列表" to "Contact List",
        "新的朋友" to "New Friends",
        "我的群聊" to "My Groups",
        "标星好友" to "Starred Contacts",
        "通讯录黑名单" to "Blocked Contacts",
        "联系人" to "Contacts",
        "群聊" to "Groups",
        "搜索联系人" to "Search Contacts",
        "搜索好友申请" to "Search friend requests",
        "全部" to "All",
        "图片/视频" to "Media",
        "暂无联系人" to "No contacts",
        "没有匹配的结果" to "No matching results",
        "没有匹配的联系人" to "No matching contacts",
        "暂无好友申请" to "No friend requests",
        "暂无标星好友" to "No starred contacts",
        "暂无会话" to "No conversations",
        "搜索到我" to "Find me",
        "添加我为好友" to "Add me as friend",
        "通过账号添加" to "Add by account",
        "通过手机号添加" to "Add by phone",
        "正在检查登录状态…" to "Checking login status…",
        "正在加载…" to "Loading…",
        "正在提交…" to "Submitting…",
        "当前账号已退出，请重新打开页面" to "Signed out. Reopen this page.",
        "申请人资料" to "Applicant profile",
        "同意" to "Accept",
        "拒绝" to "Decline",
        "已同意" to "Accepted",
        "已拒绝" to "Declined",
        "已过期" to "Expired",
        "待处理" to "Pending",
        "群组列表与管理" to "Groups & Management",
        "建群" to "New Group",
        "我管理的群" to "Groups I Manage",
        "我加入的群" to "Groups I Joined",
        "群成员" to "Members",
        "群资料" to "Group Info",
        "群二维码" to "Group QR",
        "群公告" to "Group Announcement",
        "群管理" to "Group Management",
        "设置管理员" to "Administrators",
        "群内禁言" to "Members' Messages",
        "移除群成员" to "Remove Members",
        "转让群主" to "Transfer Ownership",
        "设置成员禁言" to "Mute Members",
        "入群申请" to "Join Requests",
        "消息免打扰" to "Notifications",
        "置顶聊天" to "Pin Chat",
        "清空聊天记录" to "Clear Chat History",
        "更换聊天背景" to "Change Chat Background",
        "搜索聊天记录" to "Search Chat",
        "查找聊天内容" to "Find Message",
        "举报" to "Report",
        "退出群聊" to "Leave Group",
        "解散群聊" to "Disband Group",
        "编辑" to "Edit",
        "保存" to "Save",
        "完成" to "Done",
        "取消" to "Cancel",
        "确定" to "OK",
        "重试" to "Retry",
        "选择建群成员" to "Select Members",
        "邀请联系人" to "Invite Contacts",
        "搜索昵称或账号" to "Search nickname or account",
        "搜索成员" to "Search members",
        "暂无可选择的联系人" to "No selectable contacts",
        "暂无可选择的好友" to "No selectable friends",
        "请输入群公告" to "Enter announcement",
        "请输入邀请理由" to "Enter invitation reason",
        "请输入群昵称" to "Enter group nickname",
        "修改群昵称" to "Edit Group Nickname",
        "编辑群公告" to "Edit Group Announcement",
        "群公告模版" to "Announcement Template",
        "一键填写" to "Fill Template",
        "更换群头像" to "Change Group Photo",
        "群名称" to "Group Name",
        "群简介" to "Group Description",
        "备注名" to "Remark Name",
        "描述" to "Description",
        "添加备注名" to "Add remark",
        "修改昵称" to "Edit Nickname",
        "昵称" to "Nickname",
        "请输入昵称" to "Enter nickname",
        "昵称不能为空" to "Nickname is required",
        "个性签名" to "Bio",
        "性别" to "Gender",
        "出生日期" to "Birth Date",
        "个人资料" to "Profile",
        "我" to "Me",
        "头像" to "Avatar",
        "新头像" to "New Avatar",
        "收藏" to "Favorites",
        "搜索收藏" to "Search favorites",
        "全部" to "All",
        "文字" to "Text",
        "图片与视频" to "Photos & Videos",
        "文件" to "Files",
        "链接" to "Links",
        "其他" to "Other",
        "暂无收藏" to "No favorites",
        "注册于 2013 年 3 月 12 日" to "Since March 12, 2013",
        "上海市" to "Shanghai",
        "美容美发" to "Beauty & Salon",
        "陈小川" to "Chen Xiaochuan",
        "你好，这个字体大小看起来合适吗？" to "Hello, does this font size look comfortable?",
        "挺好的，很清晰。" to "Yes, it's clear.",
        "暂无群成员" to "No members",
        "暂无入群申请" to "No pending requests",
        "加载更多" to "Load More",
        "加载更多申请" to "Load More Requests",
        "正在加载申请…" to "Loading requests…",
        "正在加载可选联系人…" to "Loading contacts…",
        "正在创建群聊…" to "Creating group…",
        "群聊已创建" to "Group created",
        "当前没有可用的成员操作" to "No member actions available",
        "当前角色无法处理入群申请" to "Your role cannot process join requests",
        "宿主不允许处理此申请" to "The host does not allow this request",
        "邀请群成员" to "Invite Members",
        "邀请说明" to "Invitation Message",
        "请填写邀请理由" to "Enter invitation reason",
        "当前角色或宿主策略不允许此操作" to "Your role or host policy does not allow this action",
        "管理员最多支持 10 人" to "Up to 10 administrators",
        "暂无可选择成员" to "No selectable members",
        "设置禁言时长" to "Set Mute Duration",
        "10 分钟" to "10 minutes",
        "1 小时" to "1 hour",
        "12 小时" to "12 hours",
        "24 小时" to "24 hours",
        "30 天" to "30 days",
        "添加管理员" to "Add Administrator",
        "添加禁言成员" to "Add Muted Member",
        "设置禁言人员" to "Set Muted Members",
        "查看资料" to "View Profile",
        "移出群聊" to "Remove from Group",
        "取消管理员" to "Remove Administrator",
        "设为管理员" to "Make Administrator",
        "禁言 1 小时" to "Mute for 1 hour",
        "解除禁言" to "Unmute",
        "转让群主给" to "Transfer ownership to",
        "创建" to "Create",
        "邀请" to "Invite",
        "转让" to "Transfer",
        "确认操作" to "Confirm Action",
        "取消" to "Cancel",
        "清空群公告" to "Clear Group Announcement",
        "是否清空群公告" to "Clear the group announcement?",
        "清空" to "Clear",
        "确定" to "OK",
        "我在本群的昵称" to "My nickname in this group",
        "启用后，群成员邀请朋友进群需经群主或管理员确认。" to "Member invitations require owner or administrator approval.",
        "开启后，仅群主和管理员可发言。" to "Enabled, only owners and administrators can send messages.",
        "·群管理员可以修改群名称、头像和公告\n·可以添加与移除群成员、审批入群申请\n·群最多支持设置 10 名管理员" to
            "· Administrators can edit group name, photo, and announcement\n· Add or remove members and review join requests\n· Up to 10 administrators",
        "群主" to "Owner",
        "管理员" to "Admin",
        "已禁言" to "Muted",
        "解除" to "Unmute",
        "群名称为 1–20 字，群简介最多 200 字" to "Group name must be 1–20 characters, and the description can contain up to 200 characters.",
        "聊天记录" to "Chat History",
        "群聊的聊天记录" to "Group Chat History",
        "暂无可显示的聊天记录" to "No chat records available",
        "我" to "Me",
        "对方" to "Contact",
        "填写验证信息" to "Verification Message",
        "请输入验证信息" to "Enter verification message",
        "移出黑名单" to "Remove from Blocklist",
        "确认将该好友移出黑名单？" to "Remove this contact from the blocklist?",
        "确定" to "OK",
        "添加为好友" to "Add as Friend",
        "未找到相关成员" to "No matching members found",
        "搜索关键词" to "Search keyword",
        "搜索转发目标" to "Search forward target",
        "定位消息" to "Locate Message",
        "刷新会话" to "Refresh Chats",
        "同步中" to "Syncing",
        "开启通知" to "Enable Notifications",
        "隐藏会话" to "Hide Chat",
        "删除会话" to "Delete Chat",
        "删除会话及当前账号的本地聊天记录？" to "Delete this chat and the current account's local chat history?",
        "取消" to "Cancel",
        "删除" to "Delete",
        "发起群聊" to "Start Group Chat",
        "收取中..." to "Receiving...",
        "连接中..." to "Connecting...",
        "未连接" to "Offline",
        "插入表情" to "Insert emoji",
        "媒体无法显示" to "Media unavailable",
        "关闭媒体预览" to "Close preview",
        "保存当前媒体到相册" to "Save current media to gallery",
        "正在保存当前媒体" to "Saving media",
        "媒体保存失败" to "Failed to save media",
        "已保存到相册" to "Saved to gallery",
        "播放视频" to "Play video",
        "暂停视频" to "Pause video",
        "视频播放进度" to "Video progress",
        "播放语音" to "Play voice",
        "暂停语音" to "Pause voice",
        "重新播放" to "Replay",
        "语音无法解码" to "Voice cannot be decoded",
        "录音时间过短" to "Recording is too short",
        "视频无法读取，重试" to "Video unavailable, retry",
        "视频无法解码，重试" to "Video cannot be decoded, retry",
        "拍照或摄像" to "Take photo or video",
        "闪光灯开启" to "Flash on",
        "闪光灯关闭" to "Flash off",
        "置顶消息" to "Pinned Messages",
        "置顶消息摘要" to "Pinned Message",
        "查看全部置顶消息" to "View all pinned messages",
        "暂无置顶消息" to "No pinned messages",
        "查看" to "View",
        "位置地图" to "Location map",
        "附近没有可用地点" to "No nearby locations",
        "导航" to "Navigate",
        "相册" to "Gallery",
        "松开 取消" to "Release to cancel",
        "松开 发送" to "Release to send",
        "松开取消发送" to "Release to cancel",
        "手指上滑 取消发送" to "Slide up to cancel",
        "重新编辑" to "Edit Again",
        "选择消息" to "Select message",
        "加载更早消息" to "Load earlier messages",
        "返回最新消息" to "Back to latest messages",
        "加载中" to "Loading",
        "重试上传" to "Retry upload",
        "媒体无法显示\n点击重试" to "Media unavailable\nTap to retry",
        "消息输入框" to "Message input",
        "选择图片、视频或文件" to "Choose images, videos, or files",
        "取消引用" to "Cancel quote",
        "标准聊天设置" to "Standard Chat Settings",
        "选择提醒的人" to "Select member to mention",
        "选择名片" to "Choose contact card",
        "所选消息包含不能转发的内容，请取消勾选后重试" to "Some selected messages cannot be forwarded.",
        "请先选择消息" to "Please select messages",
        "删除当前账号选中的消息？" to "Delete selected messages from the current account?",
        "确定" to "OK",
        "已转发" to "Forwarded",
        "正在定位消息" to "Locating message",
        "已定位，正在显示附近消息" to "Located. Showing nearby messages",
        "这条消息尚未同步，无法定位历史" to "This message has not synced yet",
        "原消息已删除或不在可见历史范围" to "The original message is unavailable",
        "聊天记录无法读取" to "Chat history unavailable",
        "嵌套聊天记录过深" to "Chat history is nested too deeply",
        "当前页面无法打开相机" to "This screen cannot open the camera",
        "未找到可打开位置的地图应用" to "No map app available",
        "未找到可打开此文件的应用" to "No app available for this file",
        "本地媒体已不可用，无法重试" to "Local media unavailable",
        "附件上传结果不完整" to "Attachment result incomplete",
        "正在读取其他附件，请稍后重试" to "Reading other attachments",
        "位置信息不完整" to "Location is incomplete",
        "名片缺少用户信息" to "Contact card is incomplete",
        "待发消息可在最新消息中查看" to "Pending messages are shown in the latest messages",
        "生成已结束" to "Generation finished",
        "正在生成…" to "Generating…",
        "所有人" to "Everyone",
        "好友资料" to "Contact Info",
        "请求添加你为好友" to "Requesting you as a contact",
        "返回通讯录" to "Back to contacts",
        "跳转到" to "Jump to",
        "，按钮" to ", button",
        "[@消息]" to "[@消息]",
        "[@所有人]" to "[@所有人]",
        "[有人@你]" to "[有人@你]",
        "[入群申请]" to "[Join Request]",
        "已选择" to "Selected",
        "未选择" to "Not selected",
        "条未读" to " unread",
        "清空当前账号的聊天记录？" to "Clear this account's chat history?",
        "清空" to "Clear",
        "联系人加载失败，点击重试" to "Failed to load contacts. Tap to retry",
        "创建响应缺少群资料，请重试" to "Group response is incomplete. Retry",
        "内容不能为空" to "Message cannot be empty",
        "申请进群" to "Join Request",
        "进群" to "Join Group",
        "复制" to "Copy",
        "转发" to "Forward",
        "收藏" to "Favorite",
        "取消置顶" to "Unpin",
        "置顶" to "Pin",
        "双向删除" to "Delete for Everyone",
        "多选" to "Multi-select",
        "引用" to "Reply",
        "撤回" to "Recall",
        "选择聊天" to "Choose chat",
        "图片消息" to "Image",
        "视频消息" to "Video",
        "个人名片" to "Contact card",
        "位置" to "Location",
        "当前位置" to "Current location",
        "已选择图片" to "Image selected",
        "删除图片" to "Delete image",
        "正在播放，轻点暂停" to "Playing, tap to pause",
        "轻点播放" to "Tap to play",
        "置顶消息弹窗" to "Pinned messages dialog",
        "图片预览，可双指缩放、双击放大和拖动" to "Image preview. Pinch, double tap, and drag available",
        "加载或操作失败：" to "Action failed: ",
        "。点此重试" to ". Tap to retry",
        "。请点刷新重试" to ". Tap refresh to retry",
        "，轻点重试" to ", tap to retry",
        "对方正在输入…" to "Typing…",
        "聊天设置" to "Chat Settings",
        "继续发送" to "Send",
        "消息已撤回" to "Message recalled",
        "你撤回了一条消息" to "You recalled a message",
        "对方撤回了一条消息" to "They recalled a message",
        "撤回了一条消息" to "recalled a message",
        "星期日" to "Sunday",
        "星期一" to "Monday",
        "星期二" to "Tuesday",
        "星期三" to "Wednesday",
        "星期四" to "Thursday",
        "星期五" to "Friday",
        "星期六" to "Saturday",
        "群聊已创建，邀请朋友开始聊天吧" to "Group created. Invite friends to start chatting.",
        "有新成员加入了群聊" to "New members joined the group.",
        "你加入了群聊" to "You joined the group.",
        "全体禁言" to "Mute All",
        "解除全体禁言" to "Unmute All",
        "本群已解散" to "This group has been disbanded",
        "需要相机和麦克风权限才能拍摄" to "Camera and microphone permissions are required.",
        "拍摄失败，请稍后重试" to "Capture failed. Try again later.",
        "无法开始摄像" to "Unable to start video recording",
        "视频至少录制 1 秒" to "Videos must be at least 1 second long",
        "当前设备没有可用相机" to "No available camera on this device",
        "无法读取所选附件，请重新选择" to "Unable to read the selected attachment. Choose another one.",
        "暂未配置保存服务" to "Saving is not configured",
        "正在保存…" to "Saving…",
        "刷新" to "Refresh",
        "切换设置" to "Toggle Settings",
        "媒体地址无效或尚未上传" to "Media address is invalid or not uploaded",
        "没有可预览的媒体" to "No media to preview",
        "无法取得音频焦点" to "Audio focus unavailable",
        "正在清理聊天记录…" to "Clearing chat history…",
        "确定移除该标星好友？" to "Remove this starred contact?",
        "移除" to "Remove",
        "视频无法解码" to "Unable to decode video",
        "该语音无法播放" to "Unable to play voice",
        "，已选择" to ", selected",
        "正在录音" to "Recording",
        "停止录音" to "Stop recording",
        "无法启动录音，请检查麦克风或系统音频状态" to "Unable to start recording. Check the microphone or audio settings.",
        "录音未完成，请重试" to "Recording was not completed. Try again.",
        "请等待图片上传完成" to "Wait for the image upload to finish",
        "需要相机权限才能扫码" to "Camera permission is required to scan QR codes",
        "轻触拍照，长按摄像" to "Tap to take a photo, long press to record a video",
        "关闭拍摄" to "Close camera",
        "切换摄像头" to "Switch camera",
        "返回重拍" to "Retake",
        "播放或暂停视频" to "Play or pause video",
        "联系人加载失败：" to "Failed to load contacts: ",
        "加载失败：" to "Failed to load: ",
        "正在登录" to "Signing in",
        "回复了你" to "replied to you",
        "请等待图片上传完成" to "Please wait for the image to finish uploading.",
        "登录中..." to "Signing in...",
        "没有可用的相册" to "No available gallery",
        "图片读取失败" to "Image could not be read",
        "用户头像" to "User Avatar",
        "签名将展示在你的个人资料页。" to "Your signature will be shown on your personal profile page.",
        "打开" to "Open",
        "1.本群提倡友好理性交流，鼓励群友多发言，多互动2.禁止无意义刷屏、发送广告信息以及谩骂等不良消息 3.为了保证群活跃不经常发言的群友，可能会被定时清理出群" to
            "1. Be friendly and respectful.\n2. No spam, advertising, or abusive content.\n3. Inactive members may be removed periodically.",
        "当前账号信息不完整" to "The current account is incomplete",
        "发送失败" to "Send failed",
        "会话信息不完整，请重新打开页面" to "Conversation data is incomplete. Reopen this page.",
        "[消息]" to "[Message]",
        "点此重试" to "Tap to retry",
        "\n点此重试" to "\nTap to retry",
        "请稍后重试" to "Please try again later",
        "已播放" to "Played",
        "，总时长" to ", total duration",
        "视频预览，点击播放" to "Video preview. Tap to play",
        "图片预览，点击查看" to "Image preview. Tap to view",
        "发送失败" to "Send failed",
        "[消息]" to "[Message]",
        "媒体预览" to "Media Preview",
        "图片无法读取" to "Image unreadable",
        "图片上传失败" to "Image upload failed",
        "宿主需配置相册写入用途说明" to "Gallery write purpose is not configured",
        "图片无法解码" to "Image cannot be decoded",
        "未获得相册写入权限" to "Gallery write permission denied",
        "图片无法显示，重试" to "Image unavailable, retry",
        "视频封面无法显示，重试" to "Video thumbnail unavailable, retry",
        "语音无法读取" to "Voice unreadable",
        "Android 设备" to "Android device",
        "Apple 移动设备" to "Apple mobile device",
        "Web 浏览器" to "Web browser",
        "[收藏]" to "[Favorite]",
        "[消息已删除]" to "[Message deleted]",
        "[系统消息]" to "[System message]",
        "[通话]" to "[Call]",
        "《用户服务条款》" to "Terms of Service",
        "《隐私协议》" to "Privacy Policy",
        "上传失败" to "Upload failed",
        "下线其他设备？" to "Sign out other devices?",
        "下线后该设备需要重新登录。" to "Those devices will need to sign in again.",
        "下线此设备？" to "Sign out this device?",
        "不允许通过此方式添加好友" to "Adding friends through this entry is not allowed",
        "不同意" to "Disagree",
        "不支持此二维码" to "Unsupported QR code",
        "为了保护您的个人信息安全，使用登录功能需要先阅读并同意《用户服务条款》和《隐私协议》" to
            "To protect your personal information, please read and agree to the Terms of Service and Privacy Policy before signing in.",
        "二维码生成中…" to "Generating QR code…",
        "二维码生成失败，请稍后重试" to "Unable to generate QR code. Try again later.",
        "使用" to "Use",
        "保存图片失败" to "Failed to save image",
        "修改密码失败，请确认验证码和新密码后重试" to "Unable to change password. Verify the code and new password, then try again.",
        "入群申请已发送" to "Join request sent",
        "全部下线" to "Sign Out All",
        "其他登录设备" to "Other Devices",
        "删除后需要重新申请好友。" to "You will need to request friendship again.",
        "删除好友？" to "Delete Contact?",
        "加入群聊" to "Join Group",
        "发起通话" to "Start Call",
        "取消收藏？" to "Remove Favorite?",
        "名片信息不完整" to "Contact card is incomplete",
        "和" to "and",
        "图片格式不受支持" to "Image format is not supported",
        "图片解码失败" to "Unable to decode image",
        "图片请小于 12 MB" to "Select an image smaller than 12 MB",
        "头像上传结果不完整" to "Avatar upload result is incomplete",
        "头像处理失败" to "Avatar processing failed",
        "头像编码失败" to "Avatar encoding failed",
        "女" to "Female",
        "好友列表刷新失败" to "Failed to refresh contacts",
        "好友申请发送失败，请稍后重试" to "Failed to send friend request. Try again later.",
        "定位权限未开启，已展示默认城市附近地点" to "Location permission is off. Showing nearby places in the default city.",
        "定位请求已取消" to "Location request cancelled",
        "密码不能为空" to "Password is required",
        "密码登录" to "Password Login",
        "对方禁止通过此方式添加好友" to "That user does not allow adding friends through this entry.",
        "已切换账号" to "Account switched",
        "已完成" to "Completed",
        "已退出本机，服务端下线未确认" to "Signed out locally; server sign-out was not confirmed.",
        "已阅读并同意" to "Read and agreed",
        "当前正在通话，无法再次拨打" to "A call is already in progress",
        "当前账号已退出" to "The current account is signed out",
        "我是" to "I am",
        "我的收藏" to "My Favorites",
        "手机号不能为空" to "Phone number is required",
        "手机号格式不正确" to "Invalid phone number",
        "扫一扫 加好友" to "Scan to add friend",
        "扫一扫，进去群聊" to "Scan to join group",
        "拖动或双指缩放以裁剪头像" to "Drag or pinch to crop the avatar",
        "搜索手机号、账号" to "Search phone or account",
        "操作失败" to "Action failed",
        "操作成功" to "Action completed",
        "收藏成功" to "Favorited",
        "无法获取当前位置，已展示默认城市附近地点" to "Unable to get the current location. Showing nearby places in the default city.",
        "无法识别此二维码" to "Unable to recognize this QR code",
        "无法读取图片" to "Unable to read image",
        "时间未知" to "Unknown time",
        "显示密码" to "Show password",
        "暂时无法验证添加来源" to "Unable to verify how this contact was added",
        "暂时无法验证添加来源，请返回后重试" to "Unable to verify how this contact was added. Go back and try again.",
        "更换手机号失败，请确认新手机号和验证码后重试" to "Unable to change phone number. Verify the new number and code, then try again.",
        "服务返回的资料不完整" to "Profile response is incomplete",
        "未找到用户" to "User not found",
        "未找到群聊" to "Group not found",
        "未知位置" to "Unknown location",
        "正在加载用户资料…" to "Loading profile…",
        "正在验证好友来源" to "Verifying contact source",
        "用户资料响应不完整，请返回后重试" to "User profile response is incomplete. Go back and try again.",
        "用户资料缺少身份信息，请返回后重试" to "User profile is missing identity data. Go back and try again.",
        "用户资料解析失败" to "Failed to parse user profile",
        "由于对方的设置，你无法添加对方为好友" to "This user does not allow adding friends",
        "申请入群" to "Request to Join Group",
        "男" to "Male",
        "登 录" to "Log In",
        "登录失败，请稍后重试" to "Sign-in failed. Try again later.",
        "登录状态已失效，请重新登录" to "Sign-in session expired. Sign in again.",
        "登录设备管理" to "Device Management",
        "系统异常" to "System error",
        "群头像" to "Group Avatar",
        "聊天背景" to "Chat Background",
        "聊天背景已更新" to "Chat background updated",
        "聊天背景读取失败" to "Failed to read chat background",
        "裁剪头像" to "Crop Avatar",
        "设置加载失败" to "Failed to load settings",
        "该收藏缺少可转发的消息快照" to "This favorite does not include a forwardable message snapshot",
        "该收藏缺少媒体信息" to "This favorite does not include media data",
        "该收藏缺少文件信息" to "This favorite does not include file data",
        "该收藏缺少语音信息" to "This favorite does not include voice data",
        "请填写申请理由" to "Enter a request reason",
        "请填写问题描述" to "Describe the problem",
        "请输入密码" to "Enter password",
        "请输入账号或手机号" to "Enter account or phone number",
        "请输入验证码" to "Enter verification code",
        "请选择图片文件" to "Choose an image file",
        "账号：" to "Account: ",
        "进入群聊" to "Enter Group",
        "退出后可使用其他账号重新登录。" to "You can sign in with another account.",
        "退出登录？" to "Log Out?",
        "选择通话成员" to "Select Call Members",
        "通知权限未开启，消息提醒已关闭" to "Notifications are off. Message reminders are disabled.",
        "重置密码失败，请确认手机号和验证码后重试" to "Unable to reset password. Verify the phone number and code, then try again.",
        "阅读并同意" to "Read and Agree",
        "阅读并同意一下协议" to "Read and agree to the agreement",
        "隐藏密码" to "Hide password",
        "需要麦克风或相机权限才能通话" to "Microphone or camera permission is required to start calls.",
        "验证码不能为空" to "Code is required",
        "验证码已发送" to "Verification code sent",
        "验证码登录" to "Code Login",
        "密信" to "MixIn",
        "密码须为 8–64 个字符，UTF-8 不超过 72 字节" to
            "The password must be 8–64 characters, and the UTF-8 encoding cannot exceed 72 bytes.",
        "收到一条新消息" to "New message received",
        "无法安全保存登录状态" to "Unable to securely save login state",
        "无法安全切换账号" to "Unable to securely switch accounts",
        "登录凭据缺失" to "Login credentials are missing",
        "登录响应无效" to "Invalid login response",
        "登录设备或有效期不匹配，请重新登录" to "Device or expiry session mismatch. Sign in again.",
        "网络不可用，请检查网络连接" to "Network is unavailable. Check your connection.",
        "网络请求失败" to "Network request failed",
        "该账号登录状态已失效，请重新登录" to "This account's session expired. Sign in again.",
        "请填写有效手机号" to "Enter a valid phone number",
        "请重新登录" to "Sign in again",
        "账号登录状态已失效" to "Account session expired",
        "将二维码放入框内，即可自动扫描" to "Place the QR code inside the frame to scan.",
        "手电筒" to "Flashlight",
        "相机不可用，请检查权限后点击重试" to "Camera unavailable. Check permission and tap Retry.",
        "，点击重试" to ", tap to retry",
        "举报描述" to "Description",
        "举报理由" to "Reason",
        "垃圾营销" to "Spam",
        "色情低俗" to "Sexual content",
        "欺诈诈骗" to "Fraud",
        "谣言虚假信息" to "False information",
        "骚扰辱骂" to "Harassment",
        "侵权抄袭" to "Infringement",
        "赌博博彩" to "Gambling",
        "违法违禁品" to "Illegal goods",
        "冒充他人" to "Impersonation",
        "诱导分享关注" to "Induced sharing",
        "图片材料提交(最多4张)" to "Evidence images (up to 4)",
        "添加图片（最多 4 张）" to "Add images (up to 4)",
        "移除" to "Remove",
        "详细描述举报内容" to "Describe the report",
        "请尽可能得描述事情经过" to "Describe what happened",
        "请选择举报原因" to "Choose a report reason",
        "对话中可能含有针对他人进行谩骂攻击、恶意诽谤/揣度、侮辱讽刺，涉嫌侵犯他人隐私的网络行为。" to
            "The chat may contain attacks, insults, or content that violates another person's privacy.",
        "对话中可能含有展示或隐晦表达淫秽色情、诱惑诱导性交友、渲染低级味的内容。" to
            "The chat may contain pornographic or sexually suggestive content.",
        "对话中可能含有管制枪械、刀具、违禁品、毒品、以及赌博相关、野生动植物相关内容。" to
            "The chat may contain illegal goods, weapons, drugs, gambling, or wildlife-related content.",
        "对话中可能含有虚假信息，包含但不限于对社会新闻事件或专业领域知识的不实阐述、错误解读。" to
            "The chat may contain false information or misleading explanations.",
        "对话中可能含有通过推荐养老产品、虚假宣传、冒充身份、虚假感情、理财推荐等虚构事实或者隐瞒真相的形式诱导产生财产损失的内容。" to
            "The chat may contain content that uses false facts or recommendations to cause financial loss.",
        "对话中可能含有非权威媒体发布有关政治的争议，有关国防、外交政策等方面的重大分歧等相关内容。" to
            "The chat may contain controversial political content from non-authoritative media.",
        "可能含有虚假营销、夸张宣传、售卖假冒商品等有关售卖及违规广告的内容。" to
            "The chat may contain misleading marketing, exaggerated claims, or counterfeit product sales.",
        "对话中可能含有未成年抽烟、喝酒等不文明行为，侵害未成年身心健康以及未成年低俗相关内容。" to
            "The chat may contain harmful content involving minors.",
        "对话中可能含有宣扬展示自杀/自残场景、教唆他人自杀或其他容易造成人身伤害危险行为。" to
            "The chat may contain content involving self-harm or dangerous behavior.",
        "对话中，可能含有针对谩骂他人进行谩骂攻击、恶意诽谤/揣度、侮辱讽刺，涉嫌侵犯他人隐私的网暴行为" to
            "The chat may contain harassment, attacks, or privacy-related violations.",
        "最小化" to "Minimize",
        "邀请成员" to "Invite Member",
        "添加成员" to "Add Member",
        "摄像头" to "Camera",
        "视频来电" to "Incoming Video Call",
        "语音来电" to "Incoming Voice Call",
        "邀请你加入通话" to "Invites you to join",
        "等待对方接听…" to "Waiting for the peer to answer…",
        "正在发起音视频通话…" to "Starting call…",
        "正在呼叫…" to "Calling…",
        "通话中" to "Calling",
        "通话已结束" to "Call ended",
        "通话连接失败" to "Call connection failed",
        "暂无通话" to "No calls",
        "等待接听" to "Waiting for answer",
        "邀请失败" to "Invitation failed",
        "忙线中" to "Busy",
        "无应答" to "No answer",
        "已离开" to "Left",
        "已取消" to "Cancelled",
        "对方已取消" to "They cancelled",
        "对方正忙" to "They are busy",
        "忙线未接听" to "Missed; busy",
        "对方无应答" to "They did not answer",
        "未接听" to "Missed",
        "已在其他设备接听" to "Answered on another device",
        "通话失败" to "Call failed",
        "静音" to "Mute",
        "取消静音" to "Unmute",
        "正在结束通话…" to "Ending call…",
        "切换" to "Switch",
        "拒接" to "Decline",
        "接听" to "Accept",
        "麦克风" to "Microphone",
        "挂断" to "Hang up",
        "音频设备" to "Audio device",
        "扬声器" to "Speaker",
        "自动选择" to "Automatic",
        "群音视频通话" to "Group Call",
        "邀请你加入多人通话" to "Invites you to join",
        "参与通话的还有：" to "Others on the call: ",
        "通话人数已达上限" to "The call has reached its member limit",
        "暂无可邀请成员" to "No members available to invite",
        "听筒" to "Earpiece",
        "无法发起通话" to "Unable to start call",
        "由于对方的设置，你无法发起通话" to "This user does not allow calls",
        "正在连接…" to "Connecting…",
        "选择成员" to "Select Members",
        "搜索群成员" to "Search members",
        "，未选择" to ", not selected",
        "群成员：" to "Group members: ",
        "搜索地点" to "Search places",
        "查看引用消息" to "View reply",
        "查看更多联系人" to "View more contacts",
        "查看更多群组" to "View more groups",
        "查看更多聊天记录" to "View more chat history",
        "群组" to "Group",
        "入群审批" to "Group Join Approval",
        "移除管理员" to "Remove Administrator",
        "逐条分享" to "Forward Separately",
        "合并分享" to "Merge Forward",
        "名片" to "Contact Card",
        "宿主尚未接入名片聊天导航" to "The host has not opened this feature yet.",
        "目标会话已失效" to "Target conversation unavailable",
        "单聊目标信息不完整" to "Target conversation is incomplete",
        "群聊目标信息不完整" to "Target group is incomplete",
        "当前账号信息不完整" to "Current account is incomplete",
        "原消息已删除或不在本机缓存" to "The source message was deleted or is not cached locally.",
        "所选消息已失效或不支持转发" to "Selected messages are unavailable or cannot be forwarded.",
        "所选附件无法读取、格式不支持或超过 100 MiB" to
            "Some attachments cannot be read, are unsupported, or exceed 100 MiB.",
        "引用消息无法定位" to "The quoted message cannot be found",
        "引用消息尚未缓存或已删除" to "The quoted message is not cached or has been deleted",
        "已退出群聊，但聊天记录清空失败" to "You left the group, but the local chat history could not be cleared.",
        "申请缺少用户信息，请刷新重试" to "Request is missing user data. Refresh and try again.",
        "创建响应缺少群资料" to "The server did not return group information.",
        "缺少群资料" to "Missing group information",
        "GIF 帧数超过 500" to "This GIF has more than 500 frames.",
        "GIF 数据不完整" to "The GIF data is incomplete.",
        "GIF 无法解码" to "This GIF cannot be decoded.",
        "图片尺寸超出读取上限" to "Image dimensions exceed the reading limit.",
        "图片无法显示\n点击重试" to "Image unavailable\nTap to retry",
        "正在读取其他图片" to "Other images are being loaded",
        "此 GIF 超出当前设备的动画内存上限" to "This GIF exceeds the animation memory limit.",
        "页面图片解码内存已满，请关闭其他预览" to "Image decoding memory is full. Close other previews.",
        "无法保存本地媒体" to "Unable to save local media",
        "无法保存附件缓存" to "Unable to save the attachment cache.",
        "无法读取本地媒体" to "Unable to read local media",
        "无法读取本地媒体，请稍后重试" to "Unable to read local media. Try again later.",
        "无法读取附件，请稍后重试" to "Unable to read the attachment. Try again later.",
        "附件上传结果缺少对象 ID" to "Attachment result is missing an object ID.",
        "附件为空" to "Attachment is empty.",
        "附件为空或超过 100 MiB" to "Attachment is empty or exceeds 100 MiB.",
        "附件地址已过期或无权读取" to "Attachment link expired or is not readable.",
        "附件读取失败" to "Attachment read failed.",
        "附件超过读取上限" to "Attachment exceeds the read limit.",
        "宿主未授予麦克风权限或当前音频不可用" to "Microphone permission is missing or audio is unavailable.",
        "当前音频不可用" to "Current audio is unavailable.",
        "录音中 0 秒" to "Recording 0 seconds",
        "对方已拒绝" to "They declined",
        "部分媒体无法读取，已发送可用项目" to "Some media could not be read. Available items were sent.",
        "键盘" to "Keyboard",
        "您已被移出群聊" to "You were removed from this group",
        "您已被禁言" to "You are muted",
        "你已被禁言" to "You are muted",
        "已解除您的禁言" to "Your mute was removed",
        "您已成为新的群主" to "You are now the group owner",
        "您已被群主提升为群管理员" to "You were made an administrator",
        "您已被群主移除群管理员" to "Your administrator role was removed",
        "您已被群主转让为新的群主" to "You are now the group owner",
        "正在显示其他图片，请稍后重试" to "Another image is displaying. Try again later.",
        "附件地址无效或正在读取其他附件" to "Invalid attachment, or another attachment is loading.",
        "附件读取取消或超过 100 MiB" to "Attachment cancelled or exceeds 100 MiB.",
        "附件超过页面读取上限" to "Attachment exceeds the page reading limit.",
        "附件读取取消、超限或网络不可用" to "Attachment cancelled, over limit, or network unavailable.",
        "文件无法读取" to "Unable to read file",
        "此文件没有可用的预览器" to "No preview app for this file",
        "无法启动录音" to "Could not start recording",
        "服务地址无效" to "Invalid service address",
        "测试 Transport 地址无效" to "Invalid test transport address",
        "页面已关闭" to "Page closed",
        "二维码生成失败" to "QR code generation failed",
        "头像上传失败" to "Avatar upload failed",
        "字体大小已保存" to "Font size saved",
        "宿主尚未接入入群申请人资料导航" to "The host has not opened this feature yet.",
        "全员禁言中，仅群主和管理员可发言" to "All members are muted. Only owners and administrators can speak.",
        "群资料响应不完整，请刷新" to "Group data is incomplete. Refresh and try again.",
        "联系人缺少用户信息，请刷新" to "Contact data is incomplete. Refresh and try again.",
        "该位置缺少有效坐标" to "This location does not have valid coordinates.",
        "该名片缺少用户信息" to "This contact card does not include user data.",
        "请填写账号和登录凭据" to "Enter account and login credentials.",
        "请求失败" to "Request failed",
        "服务响应无效" to "Invalid server response",
        "无法创建兼容图片" to "Unable to create a compatible image",
        "无法转换所选图片" to "Unable to convert the selected image",
        "用户服务条款" to "Terms of Service",
        "收藏失败" to "Favorite failed",
        "你" to "You",
        "该成员" to "this member",
        "上午" to "AM",
        "下午" to "PM",
        "表情" to "Emoji",
        "爱心" to "Hearts",
        "最近" to "Recent",
        "手势" to "Gestures",
        "物品" to "Objects",
        "聊天" to "Chat",
        "录音" to "Recording",
        "确认" to "OK",
        "媒体" to "Media",
        "视频" to "Video",
        "语音" to "Voice",
        "通话" to "Call",
        "附件" to "Attachment",
        "登录" to "Login",
        "退出" to "Logout",
        "已连接" to "Connected",
        "已断开" to "Disconnected",
        "重连中" to "Reconnecting",
        "连接失败" to "Connection failed",
        "登录失败" to "Login failed",
        "初始化失败" to "Initialization failed",
        "暂无" to "No data",
        "语音无法播放" to "Voice cannot be played",
        "附件上传失败" to "Attachment upload failed",
        "需要相册写入权限" to "Photo library write permission is required",
        "退出后将不再接收本群消息，是否继续？" to "You will no longer receive messages after leaving. Continue?",
        "解散后群成员将无法继续使用本群，是否确认？" to "Members will no longer be able to use this group after disbanding. Confirm?",
        "公告" to "Announcement",
        "简介" to "Description",
        "忘记密码？" to "Forgot password?",
        "登录中" to "Signing in",
        "认证失效" to "Session expired",
        "昨天" to "Yesterday",
        "你已退出群聊" to "You left the group",
        "群聊已解散" to "Group disbanded",
        "通话操作未完成" to "Call action not completed",
        "通话邀请" to "Call invitation",
        "设备默认输出" to "Default output",
        "请填写内容" to "Enter content",
        "服务端未返回可读响应" to "The server response is unreadable",
        "切换账号失败" to "Unable to switch account",
        "名片解析失败" to "Unable to read contact card",
        "资料解析失败" to "Unable to read profile",
        "无法读取所选媒体" to "Unable to read selected media",
        "视频时长无效" to "The video duration is invalid",
        "手机号" to "Phone number",
        "新手机号" to "New phone number",
        "新密码" to "New password",
        "短信验证码" to "SMS code",
        "验证码格式不正确" to "Invalid verification code",
        "验证码将发送到你的手机" to "The code will be sent to your phone.",
        "隐私政策" to "Privacy Policy",
        "浅色" to "Light",
        "深色" to "Dark",
        "特大" to "Extra large",
        "添加好友需要验证" to "Verification required to add friends",
        "向好友显示手机号" to "Show phone number to friends",
        "问题描述" to "Describe the problem",
        "确认修改" to "Confirm changes",
        "需要重新验证身份" to "Re-authentication required",
        "请选择可识别的图片或视频" to "Choose a recognizable image or video.",
        "宿主需配置麦克风用途说明" to "Microphone purpose is not configured",
        "服务端返回 HTTP" to "Server returned HTTP",
        "SDK 已销毁" to "SDK destroyed",
        "SDK 参数不合法" to "Invalid SDK parameters",
        "登录续签超时" to "Session renewal timed out",
        "登录已切换" to "Login changed",
        "历史游标不合法" to "Invalid history cursor",
        "原生请求未入队" to "Native request was not queued",
        "消息字段不合法" to "Message fields are invalid",
        "信令必须是 JSON 对象" to "Signaling must be a JSON object",
        "扩展参数必须是 JSON 对象" to "Extension parameters must be a JSON object",
        "Typing 控制器已经释放" to "Typing controller disposed",
        "Typing 目标用户不合法" to "Typing target is invalid",
        "Typing 仅支持与目标匹配的单聊会话" to "Typing only supports matching direct conversations",
        "请先连接有效用户登录态" to "Connect a valid user session first",
        "你已被移出群聊" to "You were removed from this group",
        "该群聊已不可用" to "This group is unavailable",
        "服务响应格式不正确" to "Invalid service response",
        "Call SDK 已销毁" to "Call SDK destroyed",
        "没有活动媒体房间" to "No active media room",
        "麦克风权限未授予或音频不可用" to "Microphone permission is missing or audio is unavailable.",
        "附件地址无效或尚未上传" to "Attachment URL is invalid or not uploaded",
        "连接中" to "Connecting",
        "照片.jpg" to "Photo.jpg",
        "视频.mp4" to "Video.mp4",
        "消息通知（录音中静音）" to "Messages (muted while recording)",
        "，已开启" to ", enabled",
        "，已关闭" to ", disabled",
        "解散" to "Disband",
    )

    /**
     * Maps strings to generated R.string ids. Because the ids come from the R class, renaming or
     * removing a string resource breaks compilation here rather than failing at runtime. Several
     * keys share one id. "消息" and "消息列表" both give pelronix_messages. "通讯录", "联系人" and "联系人列表" all
     * give pelronix_contacts. "搜索到我" and "找到我的方式" both give pelronix_find_me. Changing one shared
     * resource therefore changes every key that points to it. Adding an entry here alone does not
     * make localize(context, value) translate a string. For example, "[图片]" appears only in this
     * map, so localize(context, "[图片]") returns "[图片]" unchanged.
     */
    private val resourceIds = mapOf(
        "消息" to R.string.pelronix_messages,
        "通讯录" to R.string.pelronix_contacts,
        "我的" to R.string.pelronix_me,
        "返回" to R.string.pelronix_back,
        "搜索" to R.string.pelronix_search,
        "添加" to R.string.pelronix_add,
        "添加朋友" to R.string.pelronix_add_friend,
        "创建群聊" to R.string.pelronix_new_group,
        "扫一扫" to R.string.pelronix_scan,
        "消息列表" to R.string.pelronix_messages,
        "联系人列表" to R.string.pelronix_contacts,
        "新的朋友" to R.string.pelronix_new_friends,
        "我的群聊" to R.string.pelronix_my_groups,
        "标星好友" to R.string.pelronix_starred_contacts,
        "通讯录黑名单" to R.string.pelronix_blocked_contacts,
        "联系人" to R.string.pelronix_contacts,
        "群聊" to R.string.pelronix_group_chats,
        "搜索联系人" to R.string.pelronix_search_contacts,
        "搜索好友申请" to R.string.pelronix_search_friend_requests,
        "全部" to R.string.pelronix_all,
        "图片/视频" to R.string.pelronix_photos_videos_filter,
        "暂无联系人" to R.string.pelronix_no_contacts,
        "没有匹配的结果" to R.string.pelronix_no_matching_results,
        "没有匹配的联系人" to R.string.pelronix_no_matching_contacts,
        "暂无好友申请" to R.string.pelronix_no_friend_requests,
        "暂无标星好友" to R.string.pelronix_no_starred_contacts,
        "暂无会话" to R.string.pelronix_no_conversations,
        "搜索到我" to R.string.pelronix_find_me,
        "添加我为好友" to R.string.pelronix_add_me,
        "通过账号添加" to R.string.pelronix_add_by_account,
        "通过手机号添加" to R.string.pelronix_add_by_phone,
        "正在检查登录状态…" to R.string.pelronix_checking_login,
        "正在加载…" to R.string.pelronix_loading,
        "正在提交…" to R.string.pelronix_submitting,
        "当前账号已退出，请重新打开页面" to R.string.pelronix_signed_out,
        "申请人资料" to R.string.pelronix_applicant_profile,
        "同意" to R.string.pelronix_accept,
        "拒绝" to R.string.pelronix_decline,
        "已同意" to R.string.pelronix_accepted,
        "已拒绝" to R.string.pelronix_declined,
        "已过期" to R.string.pelronix_expired,
        "待处理" to R.string.pelronix_pending,
        "群组列表与管理" to R.string.pelronix_groups_management,
        "建群" to R.string.pelronix_new_group_short,
        "我管理的群" to R.string.pelronix_managed_groups,
        "我加入的群" to R.string.pelronix_joined_groups,
        "群成员" to R.string.pelronix_group_members,
        "群资料" to R.string.pelronix_group_info,
        "群二维码" to R.string.pelronix_group_qr,
        "群公告" to R.string.pelronix_group_announcement,
        "群管理" to R.string.pelronix_group_management,
        "设置管理员" to R.string.pelronix_set_admins,
        "群内禁言" to R.string.pelronix_group_mute,
        "移除群成员" to R.string.pelronix_remove_members,
        "转让群主" to R.string.pelronix_transfer_ownership,
        "设置成员禁言" to R.string.pelronix_mute_members,
        "入群申请" to R.string.pelronix_join_requests,
        "消息免打扰" to R.string.pelronix_mute_notifications,
        "置顶聊天" to R.string.pelronix_pin_chat,
        "清空聊天记录" to R.string.pelronix_clear_chat_history,
        "更换聊天背景" to R.string.pelronix_change_chat_background,
        "搜索聊天记录" to R.string.pelronix_search_chat_history,
        "查找聊天内容" to R.string.pelronix_search_chat_content,
        "举报" to R.string.pelronix_report,
        "退出群聊" to R.string.pelronix_leave_group,
        "解散群聊" to R.string.pelronix_disband_group,
        "编辑" to R.string.pelronix_edit,
        "保存" to R.string.pelronix_save,
        "完成" to R.string.pelronix_done,
        "取消" to R.string.pelronix_cancel,
        "确定" to R.string.pelronix_confirm,
        "重试" to R.string.pelronix_retry,
        "选择建群成员" to R.string.pelronix_select_group_members,
        "邀请联系人" to R.string.pelronix_invite_contacts,
        "搜索昵称或账号" to R.string.pelronix_search_nickname_account,
        "搜索成员" to R.string.pelronix_search_members,
        "暂无可选择的联系人" to R.string.pelronix_no_selectable_contacts,
        "暂无可选择的好友" to R.string.pelronix_no_selectable_friends,
        "请输入群公告" to R.string.pelronix_enter_group_announcement,
        "请输入邀请理由" to R.string.pelronix_enter_invitation_reason,
        "请输入群昵称" to R.string.pelronix_enter_group_nickname,
        "修改群昵称" to R.string.pelronix_edit_group_nickname,
        "编辑群公告" to R.string.pelronix_edit_group_announcement,
        "群公告模版" to R.string.pelronix_announcement_template,
        "一键填写" to R.string.pelronix_fill_template,
        "更换群头像" to R.string.pelronix_change_group_photo,
        "群名称" to R.string.pelronix_group_name,
        "群简介" to R.string.pelronix_group_description,
        "账号" to R.string.pelronix_account,
        "设置备注描述" to R.string.pelronix_remark_description,
        "资料设置" to R.string.pelronix_profile_settings,
        "发消息" to R.string.pelronix_message,
        "语音通话" to R.string.pelronix_voice_call,
        "视频通话" to R.string.pelronix_video_call,
        "设为标星用户" to R.string.pelronix_star_contact,
        "加入黑名单" to R.string.pelronix_block_contact,
        "删除" to R.string.pelronix_delete,
        "备注名" to R.string.pelronix_remark,
        "描述" to R.string.pelronix_description,
        "添加备注名" to R.string.pelronix_enter_remark,
        "昵称" to R.string.pelronix_nickname,
        "修改昵称" to R.string.pelronix_edit_nickname,
        "请输入个性签名" to R.string.pelronix_enter_bio,
        "请输入昵称" to R.string.pelronix_enter_nickname,
        "昵称不能为空" to R.string.pelronix_nickname_empty,
        "性别" to R.string.pelronix_gender,
        "出生日期" to R.string.pelronix_birth_date,
        "个性签名" to R.string.pelronix_bio,
        "头像" to R.string.pelronix_avatar,
        "修改头像" to R.string.pelronix_change_avatar,
        "新头像" to R.string.pelronix_new_avatar,
        "搜索收藏" to R.string.pelronix_search_favorites,
        "文字" to R.string.pelronix_text,
        "图片与视频" to R.string.pelronix_photos_videos,
        "文件" to R.string.pelronix_files,
        "链接" to R.string.pelronix_links,
        "其他" to R.string.pelronix_other,
        "暂无收藏" to R.string.pelronix_no_favorites,
        "图片收藏" to R.string.pelronix_saved_image,
        "视频收藏" to R.string.pelronix_saved_video,
        "语音收藏" to R.string.pelronix_saved_voice,
        "暂停" to R.string.pelronix_pause,
        "播放" to R.string.pelronix_play,
        "我的二维码" to R.string.pelronix_my_qr,
        "我的好友二维码" to R.string.pelronix_my_friend_qr,
        "个人资料" to R.string.pelronix_profile,
        "找回密码" to R.string.pelronix_reset_password,
        "扫一扫，加我为好友" to R.string.pelronix_scan_add_friend,
        "当前账号尚未连接" to R.string.pelronix_not_connected,
        "打开好友资料" to R.string.pelronix_open_profile,
        "设置" to R.string.pelronix_settings,
        "账号与安全" to R.string.pelronix_account_security,
        "字体大小" to R.string.pelronix_font_size,
        "语言设置" to R.string.pelronix_language,
        "简体中文" to R.string.pelronix_simplified_chinese,
        "繁体中文" to R.string.pelronix_traditional_chinese,
        "深色模式" to R.string.pelronix_dark_mode,
        "跟随系统" to R.string.pelronix_follow_system,
        "消息通知" to R.string.pelronix_notifications,
        "隐私设置" to R.string.pelronix_privacy,
        "意见反馈" to R.string.pelronix_feedback,
        "关于我们" to R.string.pelronix_about,
        "切换账号" to R.string.pelronix_switch_account,
        "退出登录" to R.string.pelronix_logout,
        "登录设备" to R.string.pelronix_login_devices,
        "登录密码" to R.string.pelronix_login_password,
        "手机" to R.string.pelronix_phone,
        "修改" to R.string.pelronix_modify,
        "标准" to R.string.pelronix_standard,
        "你好，这个字体大小看起来合适吗？" to R.string.pelronix_preview_question,
        "挺好的，很清晰。" to R.string.pelronix_preview_answer,
        "修改密码" to R.string.pelronix_change_password,
        "更换手机号" to R.string.pelronix_change_phone,
        "停用账号" to R.string.pelronix_deactivate_account,
        "添加账号" to R.string.pelronix_add_account,
        "已开启" to R.string.pelronix_on,
        "已关闭" to R.string.pelronix_off,
        "以下设备当前可访问你的密信账号。如发现陌生设备，请立即下线并重新登录。" to
            R.string.pelronix_devices_description,
        "安全操作需要近期登录验证；超时后会要求重新登录。" to R.string.pelronix_security_description,
        "下线" to R.string.pelronix_sign_out,
        "下线其他设备" to R.string.pelronix_sign_out_others,
        "当前设备" to R.string.pelronix_current_device,
        "请输入手机号" to R.string.pelronix_enter_phone,
        "请输入短信验证码" to R.string.pelronix_enter_code,
        "请输入新密码" to R.string.pelronix_enter_new_password,
        "获取验证码" to R.string.pelronix_get_code,
        "下一步" to R.string.pelronix_next,
        "请输入问题描述" to R.string.pelronix_describe_problem,
        "图片上传中，请稍候" to R.string.pelronix_upload_images,
        "提交" to R.string.pelronix_submit,
        "提交成功" to R.string.pelronix_submitted,
        "添加图片" to R.string.pelronix_add_image,
        "联系方式" to R.string.pelronix_contact,
        "选填，便于我们联系您" to R.string.pelronix_contact_hint,
        "用户协议" to R.string.pelronix_terms,
        "隐私协议" to R.string.pelronix_privacy_agreement,
        "当前版本" to R.string.pelronix_current_version,
        "密信品牌图标" to R.string.pelronix_brand_icon,
        "密信IM开发版" to R.string.pelronix_app_name,
        "安全 · 高效 · 简洁" to R.string.pelronix_app_slogan,
        "拍摄" to R.string.pelronix_take_photo,
        "从相册选择" to R.string.pelronix_choose_photos,
        "语音消息" to R.string.pelronix_voice_message,
        "停止" to R.string.pelronix_stop,
        "发送" to R.string.pelronix_send,
        "录音中" to R.string.pelronix_recording,
        "已录制" to R.string.pelronix_recorded,
        "说话时间太短" to R.string.pelronix_recording_too_short,
        "当前操作只会停用账号并退出所有设备，历史数据不会立即永久删除；数据删除将在独立擦除流程完成后生效。" to
            R.string.pelronix_deactivate_warning,
        "账号处于安全状态，无未完成的交易或纠纷" to R.string.pelronix_safe_account,
        "已备份聊天记录、收藏及重要文件" to R.string.pelronix_backup_complete,
        "已阅读并同意《账号停用说明》" to R.string.pelronix_deactivate_agreement,
        "请输入登录密码确认身份" to R.string.pelronix_password_confirmation,
        "调整字体大小将改变聊天、通讯录等页面的文字显示效果。" to R.string.pelronix_font_size_hint,
        "开启「跟随系统」后，将随系统外观自动切换浅色/深色模式；关闭后可手动选择深色模式。" to
            R.string.pelronix_dark_mode_hint,
        "反馈类型" to R.string.pelronix_feedback_type,
        "功能建议" to R.string.pelronix_feature_suggestion,
        "请描述您遇到的问题或建议…" to R.string.pelronix_feedback_hint,
        "密信IM 版权所有 © 2026" to R.string.pelronix_copyright,
        "秒后重新获取" to R.string.pelronix_seconds_suffix,
        "请输入注册时使用的手机号，我们将向该手机号发送验证码，验证通过后即可设置新密码。" to
            R.string.pelronix_reset_description,
        "请输入新的绑定手机号，我们将向该手机号发送验证码。" to R.string.pelronix_phone_change_description,
        "验证码将发送到你的手机，验证通过后即可设置新密码。" to R.string.pelronix_password_description,
        "系统消息" to R.string.pelronix_system_message,
        "群通话已开始" to R.string.pelronix_group_call_started,
        "群通话已结束" to R.string.pelronix_group_call_ended,
        "[@消息" to R.string.pelronix_at_message_prefix,
        "[图片]" to R.string.pelronix_image_placeholder,
        "[语音]" to R.string.pelronix_voice_placeholder,
        "[视频]" to R.string.pelronix_video_placeholder,
        "[文件]" to R.string.pelronix_file_placeholder,
        "[名片]" to R.string.pelronix_card_placeholder,
        "[位置]" to R.string.pelronix_location_placeholder,
        "[聊天记录]" to R.string.pelronix_chat_history_placeholder,
        "[音视频通话]" to R.string.pelronix_call_placeholder,
        "[语音通话]" to R.string.pelronix_voice_call_placeholder,
        "[视频通话]" to R.string.pelronix_video_call_placeholder,
        "[群公告]" to R.string.pelronix_group_announcement_placeholder,
        "[消息已撤回]" to R.string.pelronix_message_recalled,
        "[暂不支持的消息]" to R.string.pelronix_unsupported_message,
        "输入消息" to R.string.pelronix_input_message,
        "按住 说话" to R.string.pelronix_hold_to_talk,
        "当前群聊已禁言" to R.string.pelronix_group_muted,
        "最近聊天" to R.string.pelronix_recent_chats,
        "移出" to R.string.pelronix_remove,
        "添加描述" to R.string.pelronix_add_description,
        "未绑定" to R.string.pelronix_unbound,
        "关于密信" to R.string.pelronix_about_mixin,
        "登录其他账号" to R.string.pelronix_sign_in_other_account,
        "消息震动" to R.string.pelronix_message_vibration,
        "应用内通知声音" to R.string.pelronix_in_app_notification_sound,
        "通话邀请通知" to R.string.pelronix_call_notification,
        "找到我的方式" to R.string.pelronix_find_me,
        "添加我的方式" to R.string.pelronix_add_me,
        "允许通过账号搜索我" to R.string.pelronix_allow_account_search,
        "允许通过手机号搜索我" to R.string.pelronix_allow_phone_search,
        "允许通过群聊添加" to R.string.pelronix_allow_group_add,
        "允许通过名片添加" to R.string.pelronix_allow_card_add,
        "允许通过二维码添加" to R.string.pelronix_allow_qr_add,
        "关闭" to R.string.pelronix_close,
        "关闭消息通知？" to R.string.pelronix_disable_notifications_title,
        "关闭后将不会在本机显示新的消息提醒。" to R.string.pelronix_disable_notifications_message,
        "标星好友列表" to R.string.pelronix_starred_contacts_list,
        "编辑群资料" to R.string.pelronix_edit_group_info,
        "群聊天信息" to R.string.pelronix_group_chat_info,
        "暂无群成员" to R.string.pelronix_no_group_members,
        "暂无入群申请" to R.string.pelronix_no_join_requests,
        "加载更多" to R.string.pelronix_load_more,
        "加载更多申请" to R.string.pelronix_load_more_requests,
        "正在加载申请…" to R.string.pelronix_loading_requests,
        "正在加载可选联系人…" to R.string.pelronix_loading_selectable_contacts,
        "正在创建群聊…" to R.string.pelronix_creating_group,
        "群聊已创建" to R.string.pelronix_group_created,
        "当前没有可用的成员操作" to R.string.pelronix_no_member_actions,
        "当前角色无法处理入群申请" to R.string.pelronix_join_request_not_allowed,
        "宿主不允许处理此申请" to R.string.pelronix_host_request_not_allowed,
        "邀请群成员" to R.string.pelronix_invite_group_members,
        "邀请说明" to R.string.pelronix_invitation_description,
        "请填写邀请理由" to R.string.pelronix_enter_invitation_reason,
        "当前角色或宿主策略不允许此操作" to R.string.pelronix_action_not_allowed,
        "管理员最多支持 10 人" to R.string.pelronix_admin_limit,
        "暂无可选择成员" to R.string.pelronix_no_selectable_members,
        "设置禁言时长" to R.string.pelronix_set_mute_duration,
        "10 分钟" to R.string.pelronix_ten_minutes,
        "1 小时" to R.string.pelronix_one_hour,
        "12 小时" to R.string.pelronix_twelve_hours,
        "24 小时" to R.string.pelronix_twenty_four_hours,
        "30 天" to R.string.pelronix_thirty_days,
        "添加管理员" to R.string.pelronix_add_admin,
        "添加禁言成员" to R.string.pelronix_add_muted_member,
        "设置禁言人员" to R.string.pelronix_set_muted_members,
        "查看资料" to R.string.pelronix_view_profile,
        "移出群聊" to R.string.pelronix_remove_from_group,
        "取消管理员" to R.string.pelronix_remove_admin,
        "设为管理员" to R.string.pelronix_make_admin,
        "禁言 1 小时" to R.string.pelronix_mute_one_hour,
        "解除禁言" to R.string.pelronix_unmute,
        "转让群主给" to R.string.pelronix_transfer_owner_to,
        "创建" to R.string.pelronix_create,
        "邀请" to R.string.pelronix_invite,
        "转让" to R.string.pelronix_transfer,
        "确认操作" to R.string.pelronix_confirm_action,
        "清空群公告" to R.string.pelronix_clear_group_announcement,
        "是否清空群公告" to R.string.pelronix_clear_group_announcement_message,
        "我在本群的昵称" to R.string.pelronix_my_group_nickname,
        "启用后，群成员邀请朋友进群需经群主或管理员确认。" to R.string.pelronix_group_approval_description,
        "开启后，仅群主和管理员可发言。" to R.string.pelronix_group_mute_description,
        "·群管理员可以修改群名称、头像和公告\n·可以添加与移除群成员、审批入群申请\n·群最多支持设置 10 名管理员" to
            R.string.pelronix_admin_description,
        "群主" to R.string.pelronix_group_owner,
        "管理员" to R.string.pelronix_administrator,
        "已禁言" to R.string.pelronix_muted,
        "解除" to R.string.pelronix_unmute,
        "群名称为 1–20 字，群简介最多 200 字" to R.string.pelronix_group_info_length_error,
        "聊天记录" to R.string.pelronix_chat_history,
        "群聊的聊天记录" to R.string.pelronix_group_chat_history,
        "暂无可显示的聊天记录" to R.string.pelronix_no_forward_history,
        "我" to R.string.pelronix_self,
        "对方" to R.string.pelronix_peer,
        "填写验证信息" to R.string.pelronix_fill_verification_info,
        "请输入验证信息" to R.string.pelronix_enter_verification_info,
        "确认将该好友移出黑名单？" to R.string.pelronix_remove_blocked_contact_confirm,
        "添加为好友" to R.string.pelronix_add_as_friend,
        "未找到相关成员" to R.string.pelronix_no_matching_members,
        "搜索关键词" to R.string.pelronix_search_keyword,
        "搜索转发目标" to R.string.pelronix_search_forward_target,
        "定位消息" to R.string.pelronix_locate_message,
        "刷新会话" to R.string.pelronix_refresh_conversations,
        "同步中" to R.string.pelronix_syncing,
        "开启通知" to R.string.pelronix_enable_notifications,
        "隐藏会话" to R.string.pelronix_hide_conversation,
        "删除会话" to R.string.pelronix_delete_conversation,
        "删除会话及当前账号的本地聊天记录？" to R.string.pelronix_delete_conversation_confirm,
        "发起群聊" to R.string.pelronix_start_group_chat,
        "收取中..." to R.string.pelronix_receiving,
        "连接中..." to R.string.pelronix_connecting,
        "未连接" to R.string.pelronix_disconnected,
        "插入表情" to R.string.pelronix_insert_emoji,
        "媒体无法显示" to R.string.pelronix_media_unavailable,
        "关闭媒体预览" to R.string.pelronix_close_media_preview,
        "保存当前媒体到相册" to R.string.pelronix_save_media,
        "正在保存当前媒体" to R.string.pelronix_saving_media,
        "媒体保存失败" to R.string.pelronix_media_save_failed,
        "已保存到相册" to R.string.pelronix_saved_to_album,
        "播放视频" to R.string.pelronix_play_video,
        "暂停视频" to R.string.pelronix_pause_video,
        "视频播放进度" to R.string.pelronix_video_progress,
        "播放语音" to R.string.pelronix_play_voice,
        "暂停语音" to R.string.pelronix_pause_voice,
        "重新播放" to R.string.pelronix_replay,
        "语音无法解码" to R.string.pelronix_voice_decode_failed,
        "录音时间过短" to R.string.pelronix_recording_too_short,
        "视频无法读取，重试" to R.string.pelronix_video_read_failed,
        "视频无法解码，重试" to R.string.pelronix_video_decode_failed,
        "拍照或摄像" to R.string.pelronix_capture_media,
        "闪光灯开启" to R.string.pelronix_flash_on,
        "闪光灯关闭" to R.string.pelronix_flash_off,
        "置顶消息" to R.string.pelronix_pinned_messages,
        "置顶消息摘要" to R.string.pelronix_pinned_message_summary,
        "查看全部置顶消息" to R.string.pelronix_view_all_pinned_messages,
        "暂无置顶消息" to R.string.pelronix_no_pinned_messages,
        "查看" to R.string.pelronix_view,
        "位置地图" to R.string.pelronix_location_map,
        "附近没有可用地点" to R.string.pelronix_no_nearby_places,
        "导航" to R.string.pelronix_navigate,
        "相册" to R.string.pelronix_gallery,
        "松开 取消" to R.string.pelronix_release_cancel,
        "松开 发送" to R.string.pelronix_release_send,
        "松开取消发送" to R.string.pelronix_release_to_cancel,
        "手指上滑 取消发送" to R.string.pelronix_slide_up_to_cancel,
        "重新编辑" to R.string.pelronix_edit_again,
        "选择消息" to R.string.pelronix_select_message,
        "选择消息，已选择" to R.string.pelronix_message_selected,
        "选择消息，未选择" to R.string.pelronix_message_unselected,
        "加载更早消息" to R.string.pelronix_load_earlier_messages,
        "返回最新消息" to R.string.pelronix_return_latest_messages,
        "返回最新消息（有新消息）" to R.string.pelronix_return_latest_with_new,
        "加载中" to R.string.pelronix_loading_short,
        "重试上传" to R.string.pelronix_retry_upload,
        "媒体预览，点击查看" to R.string.pelronix_media_preview,
        "媒体无法显示\n点击重试" to R.string.pelronix_media_unavailable_retry,
        "消息输入框" to R.string.pelronix_message_input,
        "选择图片、视频或文件" to R.string.pelronix_choose_media,
        "取消引用" to R.string.pelronix_cancel_quote,
        "标准聊天设置" to R.string.pelronix_standard_chat_settings,
        "选择提醒的人" to R.string.pelronix_select_mention_member,
        "选择名片" to R.string.pelronix_select_contact_card,
        "所选消息包含不能转发的内容，请取消勾选后重试" to R.string.pelronix_forward_selection_invalid,
        "请先选择消息" to R.string.pelronix_select_message_first,
        "删除当前账号选中的消息？" to R.string.pelronix_delete_selected_messages,
        "已转发" to R.string.pelronix_forwarded,
        "正在定位消息" to R.string.pelronix_locating_message,
        "已定位，正在显示附近消息" to R.string.pelronix_located_messages,
        "这条消息尚未同步，无法定位历史" to R.string.pelronix_message_not_synced,
        "原消息已删除或不在可见历史范围" to R.string.pelronix_message_out_of_history,
        "聊天记录无法读取" to R.string.pelronix_chat_history_unreadable,
        "嵌套聊天记录过深" to R.string.pelronix_forward_nesting_too_deep,
        "当前页面无法打开相机" to R.string.pelronix_camera_unavailable,
        "未找到可打开位置的地图应用" to R.string.pelronix_no_map_app,
        "未找到可打开此文件的应用" to R.string.pelronix_no_file_app,
        "本地媒体已不可用，无法重试" to R.string.pelronix_local_media_unavailable,
        "附件上传结果不完整" to R.string.pelronix_attachment_result_incomplete,
        "正在读取其他附件，请稍后重试" to R.string.pelronix_reading_other_attachments,
        "位置信息不完整" to R.string.pelronix_location_incomplete,
        "名片缺少用户信息" to R.string.pelronix_contact_card_incomplete,
        "待发消息可在最新消息中查看" to R.string.pelronix_pending_messages_latest,
        "生成已结束" to R.string.pelronix_generation_finished,
        "正在生成…" to R.string.pelronix_generating,
        "所有人" to R.string.pelronix_everyone,
        "好友资料" to R.string.pelronix_friend_profile,
        "请求添加你为好友" to R.string.pelronix_request_add_friend,
        "返回通讯录" to R.string.pelronix_back_contacts,
        "跳转到" to R.string.pelronix_jump_to,
        "，按钮" to R.string.pelronix_button_suffix,
        "[@消息]" to R.string.pelronix_at_message,
        "[@所有人]" to R.string.pelronix_at_everyone,
        "[有人@你]" to R.string.pelronix_mentioned_you,
        "[入群申请]" to R.string.pelronix_join_request_badge,
        "已选择" to R.string.pelronix_selected,
        "未选择" to R.string.pelronix_unselected,
        "条未读" to R.string.pelronix_unread_suffix,
        "清空当前账号的聊天记录？" to R.string.pelronix_clear_chat_confirm,
        "清空" to R.string.pelronix_clear,
        "联系人加载失败，点击重试" to R.string.pelronix_contacts_load_failed,
        "创建响应缺少群资料，请重试" to R.string.pelronix_group_response_incomplete,
        "内容不能为空" to R.string.pelronix_content_required,
        "申请进群" to R.string.pelronix_requested_to_join,
        "进群" to R.string.pelronix_joined_group,
        "复制" to R.string.pelronix_copy,
        "转发" to R.string.pelronix_forward,
        "收藏" to R.string.pelronix_favorite,
        "取消置顶" to R.string.pelronix_unpin,
        "置顶" to R.string.pelronix_pin,
        "双向删除" to R.string.pelronix_delete_for_both,
        "多选" to R.string.pelronix_multi_select,
        "引用" to R.string.pelronix_quote,
        "撤回" to R.string.pelronix_recall,
        "选择聊天" to R.string.pelronix_select_chat,
        "图片消息" to R.string.pelronix_image_message,
        "视频消息" to R.string.pelronix_video_message,
        "个人名片" to R.string.pelronix_contact_card,
        "位置" to R.string.pelronix_location,
        "当前位置" to R.string.pelronix_current_location,
        "已选择图片" to R.string.pelronix_selected_image,
        "删除图片" to R.string.pelronix_delete_image,
        "正在播放，轻点暂停" to R.string.pelronix_playing_pause_hint,
        "轻点播放" to R.string.pelronix_tap_to_play,
        "置顶消息弹窗" to R.string.pelronix_pinned_messages_dialog,
        "图片预览，可双指缩放、双击放大和拖动" to R.string.pelronix_image_zoom_hint,
        "加载或操作失败：" to R.string.pelronix_load_or_action_failed,
        "。点此重试" to R.string.pelronix_tap_to_retry,
        "。请点刷新重试" to R.string.pelronix_refresh_to_retry,
        "，轻点重试" to R.string.pelronix_tap_to_retry_suffix,
        "对方正在输入…" to R.string.pelronix_peer_typing,
        "聊天设置" to R.string.pelronix_chat_settings,
        "继续发送" to R.string.pelronix_continue_sending,
        "消息已撤回" to R.string.pelronix_message_recalled,
        "你撤回了一条消息" to R.string.pelronix_self_recalled_message,
        "对方撤回了一条消息" to R.string.pelronix_peer_recalled_message,
        "撤回了一条消息" to R.string.pelronix_recalled_message_suffix,
        "星期日" to R.string.pelronix_sunday,
        "星期一" to R.string.pelronix_monday,
        "星期二" to R.string.pelronix_tuesday,
        "星期三" to R.string.pelronix_wednesday,
        "星期四" to R.string.pelronix_thursday,
        "星期五" to R.string.pelronix_friday,
        "星期六" to R.string.pelronix_saturday,
        "群聊已创建，邀请朋友开始聊天吧" to R.string.pelronix_group_created_invite,
        "有新成员加入了群聊" to R.string.pelronix_new_members_joined,
        "你加入了群聊" to R.string.pelronix_you_joined_group,
        "全体禁言" to R.string.pelronix_mute_all,
        "解除全体禁言" to R.string.pelronix_unmute_all,
        "本群已解散" to R.string.pelronix_group_disbanded,
        "需要相机和麦克风权限才能拍摄" to R.string.pelronix_camera_mic_permission,
        "拍摄失败，请稍后重试" to R.string.pelronix_capture_failed_retry,
        "无法开始摄像" to R.string.pelronix_start_video_failed,
        "视频至少录制 1 秒" to R.string.pelronix_video_min_duration,
        "当前设备没有可用相机" to R.string.pelronix_no_camera_available,
        "无法读取所选附件，请重新选择" to R.string.pelronix_attachment_read_failed,
        "暂未配置保存服务" to R.string.pelronix_save_service_unconfigured,
        "正在保存…" to R.string.pelronix_saving,
        "刷新" to R.string.pelronix_refresh_menu,
        "切换设置" to R.string.pelronix_toggle_settings,
        "媒体地址无效或尚未上传" to R.string.pelronix_media_address_invalid,
        "没有可预览的媒体" to R.string.pelronix_no_media_preview,
        "无法取得音频焦点" to R.string.pelronix_audio_focus_failed,
        "正在清理聊天记录…" to R.string.pelronix_clearing_chat_history,
        "确定移除该标星好友？" to R.string.pelronix_remove_starred_contact_confirm,
        "视频无法解码" to R.string.pelronix_video_decode_failed_short,
        "该语音无法播放" to R.string.pelronix_voice_play_failed,
        "，已选择" to R.string.pelronix_selected_suffix,
        "正在录音" to R.string.pelronix_recording_now,
        "停止录音" to R.string.pelronix_stop_recording,
        "无法启动录音，请检查麦克风或系统音频状态" to R.string.pelronix_start_recording_failed,
        "录音未完成，请重试" to R.string.pelronix_recording_incomplete,
        "请等待图片上传完成" to R.string.pelronix_wait_upload_complete,
        "需要相机权限才能扫码" to R.string.pelronix_camera_permission_scan,
        "轻触拍照，长按摄像" to R.string.pelronix_camera_instruction,
        "关闭拍摄" to R.string.pelronix_close_camera,
        "切换摄像头" to R.string.pelronix_switch_camera,
        "返回重拍" to R.string.pelronix_retake,
        "播放或暂停视频" to R.string.pelronix_play_pause_video,
        "联系人加载失败：" to R.string.pelronix_contacts_load_failed_colon,
        "加载失败：" to R.string.pelronix_load_failed_colon,
        "正在登录" to R.string.pelronix_logging_in,
        "登录中..." to R.string.pelronix_login_in_progress,
        "没有可用的相册" to R.string.pelronix_no_gallery,
        "图片读取失败" to R.string.pelronix_image_read_error,
        "用户头像" to R.string.pelronix_user_avatar,
        "签名将展示在你的个人资料页。" to R.string.pelronix_signature_placeholder,
        "打开" to R.string.pelronix_open,
        "1.本群提倡友好理性交流，鼓励群友多发言，多互动2.禁止无意义刷屏、发送广告信息以及谩骂等不良消息 3.为了保证群活跃不经常发言的群友，可能会被定时清理出群" to
            R.string.pelronix_group_notice_template,
        "点此重试" to R.string.pelronix_tap_retry,
        "\n点此重试" to R.string.pelronix_newline_tap_retry,
        "请稍后重试" to R.string.pelronix_retry_later,
        "已播放" to R.string.pelronix_played,
        "，总时长" to R.string.pelronix_total_duration,
        "视频预览，点击播放" to R.string.pelronix_video_preview_play,
        "图片预览，点击查看" to R.string.pelronix_image_preview_view,
        "发送失败" to R.string.pelronix_send_failed,
        "[消息]" to R.string.pelronix_message_placeholder,
        "媒体预览" to R.string.pelronix_media_preview_title,
        "图片无法读取" to R.string.pelronix_image_read_failed,
        "图片上传失败" to R.string.pelronix_image_upload_failed,
        "宿主需配置相册写入用途说明" to R.string.pelronix_gallery_write_purpose,
        "图片无法解码" to R.string.pelronix_image_decode_failed,
        "未获得相册写入权限" to R.string.pelronix_gallery_write_permission,
        "图片无法显示，重试" to R.string.pelronix_image_display_retry,
        "视频封面无法显示，重试" to R.string.pelronix_video_cover_display_retry,
        "语音无法读取" to R.string.pelronix_voice_read_failed,
        "Android 设备" to R.string.pelronix_demo_android_device,
        "Apple 移动设备" to R.string.pelronix_demo_apple_mobile_device,
        "Web 浏览器" to R.string.pelronix_demo_web_browser,
        "[收藏]" to R.string.pelronix_demo_saved_placeholder,
        "[消息已删除]" to R.string.pelronix_demo_deleted_message_placeholder,
        "[系统消息]" to R.string.pelronix_demo_system_message_placeholder,
        "[通话]" to R.string.pelronix_demo_call_placeholder,
        "《用户服务条款》" to R.string.pelronix_demo_user_terms_link,
        "《隐私协议》" to R.string.pelronix_demo_privacy_link,
        "上传失败" to R.string.pelronix_demo_upload_failed,
        "下线其他设备？" to R.string.pelronix_demo_sign_out_others_title,
        "下线后该设备需要重新登录。" to R.string.pelronix_demo_sign_out_device_message,
        "下线此设备？" to R.string.pelronix_demo_sign_out_device_title,
        "不允许通过此方式添加好友" to R.string.pelronix_demo_denied_add_method,
        "不同意" to R.string.pelronix_demo_agreement_disagree,
        "不支持此二维码" to R.string.pelronix_demo_unsupported_qr,
        "为了保护您的个人信息安全，使用登录功能需要先阅读并同意《用户服务条款》和《隐私协议》" to
            R.string.pelronix_demo_agreement_message,
        "二维码生成中…" to R.string.pelronix_demo_qr_generating,
        "二维码生成失败，请稍后重试" to R.string.pelronix_demo_qr_generation_failed_retry,
        "使用" to R.string.pelronix_demo_use,
        "保存图片失败" to R.string.pelronix_demo_save_image_failed,
        "修改密码失败，请确认验证码和新密码后重试" to R.string.pelronix_demo_change_password_failed,
        "入群申请已发送" to R.string.pelronix_demo_join_request_sent,
        "全部下线" to R.string.pelronix_demo_sign_out_all,
        "其他登录设备" to R.string.pelronix_demo_other_login_devices,
        "删除后需要重新申请好友。" to R.string.pelronix_demo_delete_friend_message,
        "删除好友？" to R.string.pelronix_demo_delete_friend_title,
        "加入群聊" to R.string.pelronix_demo_join_group,
        "发起通话" to R.string.pelronix_demo_start_call,
        "取消收藏？" to R.string.pelronix_demo_remove_favorite_title,
        "名片信息不完整" to R.string.pelronix_demo_incomplete_card,
        "和" to R.string.pelronix_demo_and,
        "图片格式不受支持" to R.string.pelronix_demo_image_format_unsupported,
        "图片解码失败" to R.string.pelronix_demo_image_decode_failed,
        "图片请小于 12 MB" to R.string.pelronix_demo_image_size_limit,
        "头像上传结果不完整" to R.string.pelronix_demo_avatar_upload_incomplete,
        "头像处理失败" to R.string.pelronix_demo_avatar_processing_failed,
        "头像编码失败" to R.string.pelronix_demo_avatar_encoding_failed,
        "女" to R.string.pelronix_demo_female,
        "好友列表刷新失败" to R.string.pelronix_demo_contacts_refresh_failed,
        "好友申请发送失败，请稍后重试" to R.string.pelronix_demo_friend_request_failed,
        "定位权限未开启，已展示默认城市附近地点" to R.string.pelronix_demo_location_permission_message,
        "定位请求已取消" to R.string.pelronix_demo_location_cancelled,
        "密码不能为空" to R.string.pelronix_demo_password_empty,
        "密码登录" to R.string.pelronix_demo_password_login,
        "对方禁止通过此方式添加好友" to R.string.pelronix_demo_peer_add_denied,
        "已切换账号" to R.string.pelronix_demo_switched_account,
        "已完成" to R.string.pelronix_demo_completed,
        "已退出本机，服务端下线未确认" to R.string.pelronix_demo_signed_out_local,
        "已阅读并同意" to R.string.pelronix_demo_agreement_accepted,
        "当前正在通话，无法再次拨打" to R.string.pelronix_demo_call_active,
        "当前账号已退出" to R.string.pelronix_demo_account_signed_out,
        "我是" to R.string.pelronix_demo_i_am_prefix,
        "我的收藏" to R.string.pelronix_demo_my_favorites,
        "手机号不能为空" to R.string.pelronix_demo_phone_empty,
        "手机号格式不正确" to R.string.pelronix_demo_phone_invalid,
        "扫一扫 加好友" to R.string.pelronix_demo_scan_add_friend,
        "扫一扫，进去群聊" to R.string.pelronix_demo_scan_join_group,
        "拖动或双指缩放以裁剪头像" to R.string.pelronix_demo_crop_avatar_hint,
        "搜索手机号、账号" to R.string.pelronix_demo_search_phone_account,
        "操作失败" to R.string.pelronix_demo_operation_failed,
        "操作成功" to R.string.pelronix_demo_operation_success,
        "收藏成功" to R.string.pelronix_demo_favorite_success,
        "无法获取当前位置，已展示默认城市附近地点" to R.string.pelronix_demo_location_unavailable_message,
        "无法识别此二维码" to R.string.pelronix_demo_qr_unrecognized,
        "无法读取图片" to R.string.pelronix_demo_image_unreadable,
        "时间未知" to R.string.pelronix_demo_unknown_time,
        "显示密码" to R.string.pelronix_demo_show_password,
        "暂时无法验证添加来源" to R.string.pelronix_demo_source_unavailable,
        "暂时无法验证添加来源，请返回后重试" to R.string.pelronix_demo_source_unavailable_retry,
        "更换手机号失败，请确认新手机号和验证码后重试" to R.string.pelronix_demo_phone_change_failed,
        "服务返回的资料不完整" to R.string.pelronix_demo_service_profile_incomplete,
        "未找到用户" to R.string.pelronix_demo_user_not_found,
        "未找到群聊" to R.string.pelronix_demo_group_not_found,
        "未知位置" to R.string.pelronix_demo_unknown_location,
        "正在加载用户资料…" to R.string.pelronix_demo_loading_user_profile,
        "正在验证好友来源" to R.string.pelronix_demo_verifying_friend_source,
        "用户资料响应不完整，请返回后重试" to R.string.pelronix_demo_profile_response_incomplete,
        "用户资料缺少身份信息，请返回后重试" to R.string.pelronix_demo_profile_identity_missing,
        "用户资料解析失败" to R.string.pelronix_demo_profile_parse_failed,
        "由于对方的设置，你无法添加对方为好友" to R.string.pelronix_demo_friend_request_denied,
        "申请入群" to R.string.pelronix_demo_apply_join_group,
        "男" to R.string.pelronix_demo_male,
        "登 录" to R.string.pelronix_demo_login,
        "登录失败，请稍后重试" to R.string.pelronix_demo_login_failed,
        "登录状态已失效，请重新登录" to R.string.pelronix_demo_login_expired,
        "登录设备管理" to R.string.pelronix_demo_login_devices_management,
        "系统异常" to R.string.pelronix_demo_system_error,
        "群头像" to R.string.pelronix_demo_group_avatar,
        "聊天背景" to R.string.pelronix_demo_chat_background,
        "聊天背景已更新" to R.string.pelronix_demo_chat_background_updated,
        "聊天背景读取失败" to R.string.pelronix_demo_chat_background_read_failed,
        "裁剪头像" to R.string.pelronix_demo_crop_avatar,
        "设置加载失败" to R.string.pelronix_demo_settings_load_failed,
        "该收藏缺少可转发的消息快照" to R.string.pelronix_demo_favorite_forward_snapshot_missing,
        "该收藏缺少媒体信息" to R.string.pelronix_demo_favorite_media_missing,
        "该收藏缺少文件信息" to R.string.pelronix_demo_favorite_file_missing,
        "该收藏缺少语音信息" to R.string.pelronix_demo_favorite_voice_missing,
        "请填写申请理由" to R.string.pelronix_demo_enter_join_reason,
        "请填写问题描述" to R.string.pelronix_demo_describe_problem,
        "请输入密码" to R.string.pelronix_demo_enter_password,
        "请输入账号或手机号" to R.string.pelronix_demo_enter_account_or_phone,
        "请输入验证码" to R.string.pelronix_demo_enter_verification_code,
        "请选择图片文件" to R.string.pelronix_demo_choose_image_file,
        "账号：" to R.string.pelronix_demo_account_colon,
        "进入群聊" to R.string.pelronix_demo_enter_group,
        "退出后可使用其他账号重新登录。" to R.string.pelronix_demo_logout_message,
        "退出登录？" to R.string.pelronix_demo_logout_title,
        "选择通话成员" to R.string.pelronix_demo_select_call_members,
        "通知权限未开启，消息提醒已关闭" to R.string.pelronix_demo_notification_permission_disabled,
        "重置密码失败，请确认手机号和验证码后重试" to R.string.pelronix_demo_reset_password_failed,
        "阅读并同意" to R.string.pelronix_demo_agreement_label,
        "阅读并同意一下协议" to R.string.pelronix_demo_agreement_title,
        "隐藏密码" to R.string.pelronix_demo_hide_password,
        "需要麦克风或相机权限才能通话" to R.string.pelronix_demo_call_permission,
        "验证码不能为空" to R.string.pelronix_demo_code_empty,
        "验证码已发送" to R.string.pelronix_demo_code_sent,
        "验证码登录" to R.string.pelronix_demo_code_login,
        "密信" to R.string.pelronix_demo_brand,
        "密码须为 8–64 个字符，UTF-8 不超过 72 字节" to R.string.pelronix_demo_password_rule,
        "收到一条新消息" to R.string.pelronix_demo_new_message,
        "无法安全保存登录状态" to R.string.pelronix_demo_save_login_failed,
        "无法安全切换账号" to R.string.pelronix_demo_switch_account_failed,
        "登录凭据缺失" to R.string.pelronix_demo_login_credentials_missing,
        "登录响应无效" to R.string.pelronix_demo_login_response_invalid,
        "登录设备或有效期不匹配，请重新登录" to R.string.pelronix_demo_login_device_mismatch,
        "网络不可用，请检查网络连接" to R.string.pelronix_demo_network_unavailable,
        "网络请求失败" to R.string.pelronix_demo_network_request_failed,
        "该账号登录状态已失效，请重新登录" to R.string.pelronix_demo_account_session_expired,
        "请填写有效手机号" to R.string.pelronix_demo_valid_phone_required,
        "请重新登录" to R.string.pelronix_demo_please_sign_in_again,
        "账号登录状态已失效" to R.string.pelronix_demo_account_session_expired_short,
        "将二维码放入框内，即可自动扫描" to R.string.pelronix_demo_scan_instruction,
        "手电筒" to R.string.pelronix_demo_flashlight,
        "相机不可用，请检查权限后点击重试" to R.string.pelronix_demo_camera_unavailable_retry,
        "，点击重试" to R.string.pelronix_demo_retry_suffix,
        "举报描述" to R.string.pelronix_demo_report_description,
        "举报理由" to R.string.pelronix_demo_report_reason,
        "垃圾营销" to R.string.pelronix_demo_report_spam,
        "色情低俗" to R.string.pelronix_demo_report_sexual,
        "欺诈诈骗" to R.string.pelronix_demo_report_fraud,
        "谣言虚假信息" to R.string.pelronix_demo_report_rumor,
        "骚扰辱骂" to R.string.pelronix_demo_report_harassment,
        "侵权抄袭" to R.string.pelronix_demo_report_infringement,
        "赌博博彩" to R.string.pelronix_demo_report_gambling,
        "违法违禁品" to R.string.pelronix_demo_report_illegal_goods,
        "冒充他人" to R.string.pelronix_demo_report_impersonation,
        "诱导分享关注" to R.string.pelronix_demo_report_induced_sharing,
        "图片材料提交(最多4张)" to R.string.pelronix_demo_report_images,
        "添加图片（最多 4 张）" to R.string.pelronix_demo_report_add_image,
        "移除" to R.string.pelronix_demo_report_remove,
        "详细描述举报内容" to R.string.pelronix_demo_report_details_hint,
        "请尽可能得描述事情经过" to R.string.pelronix_demo_report_description_hint,
        "请选择举报原因" to R.string.pelronix_demo_report_choose_reason,
        "对话中可能含有针对他人进行谩骂攻击、恶意诽谤/揣度、侮辱讽刺，涉嫌侵犯他人隐私的网络行为。" to
            R.string.pelronix_demo_report_desc_privacy,
        "对话中可能含有展示或隐晦表达淫秽色情、诱惑诱导性交友、渲染低级味的内容。" to R.string.pelronix_demo_report_desc_sexual,
        "对话中可能含有管制枪械、刀具、违禁品、毒品、以及赌博相关、野生动植物相关内容。" to
            R.string.pelronix_demo_report_desc_illegal,
        "对话中可能含有虚假信息，包含但不限于对社会新闻事件或专业领域知识的不实阐述、错误解读。" to
            R.string.pelronix_demo_report_desc_rumor,
        "对话中可能含有通过推荐养老产品、虚假宣传、冒充身份、虚假感情、理财推荐等虚构事实或者隐瞒真相的形式诱导产生财产损失的内容。" to
            R.string.pelronix_demo_report_desc_fraud,
        "对话中可能含有非权威媒体发布有关政治的争议，有关国防、外交政策等方面的重大分歧等相关内容。" to
            R.string.pelronix_demo_report_desc_politics,
        "可能含有虚假营销、夸张宣传、售卖假冒商品等有关售卖及违规广告的内容。" to R.string.pelronix_demo_report_desc_spam,
        "对话中可能含有未成年抽烟、喝酒等不文明行为，侵害未成年身心健康以及未成年低俗相关内容。" to
            R.string.pelronix_demo_report_desc_minors,
        "对话中可能含有宣扬展示自杀/自残场景、教唆他人自杀或其他容易造成人身伤害危险行为。" to
            R.string.pelronix_demo_report_desc_self_harm,
        "对话中，可能含有针对谩骂他人进行谩骂攻击、恶意诽谤/揣度、侮辱讽刺，涉嫌侵犯他人隐私的网暴行为" to
            R.string.pelronix_demo_report_desc_other,
        "最小化" to R.string.pelronix_call_minimize,
        "邀请成员" to R.string.pelronix_call_invite_member,
        "添加成员" to R.string.pelronix_call_add_member,
        "摄像头" to R.string.pelronix_call_camera,
        "视频来电" to R.string.pelronix_call_video_incoming,
        "语音来电" to R.string.pelronix_call_voice_incoming,
        "邀请你加入通话" to R.string.pelronix_call_invite_you,
        "等待对方接听…" to R.string.pelronix_call_waiting_peer,
        "正在发起音视频通话…" to R.string.pelronix_call_starting,
        "正在呼叫…" to R.string.pelronix_call_calling,
        "通话中" to R.string.pelronix_call_in_progress,
        "通话已结束" to R.string.pelronix_call_ended,
        "通话连接失败" to R.string.pelronix_call_connection_failed,
        "暂无通话" to R.string.pelronix_call_none,
        "等待接听" to R.string.pelronix_call_waiting_answer,
        "邀请失败" to R.string.pelronix_call_invite_failed,
        "忙线中" to R.string.pelronix_call_busy,
        "无应答" to R.string.pelronix_call_no_answer,
        "已离开" to R.string.pelronix_call_left,
        "已取消" to R.string.pelronix_call_cancelled,
        "对方已取消" to R.string.pelronix_call_peer_cancelled,
        "对方正忙" to R.string.pelronix_call_peer_busy,
        "忙线未接听" to R.string.pelronix_call_busy_unanswered,
        "对方无应答" to R.string.pelronix_call_peer_no_answer,
        "未接听" to R.string.pelronix_call_unanswered,
        "已在其他设备接听" to R.string.pelronix_call_answered_elsewhere,
        "通话失败" to R.string.pelronix_call_failed,
        "静音" to R.string.pelronix_call_mute,
        "取消静音" to R.string.pelronix_call_unmute,
        "正在结束通话…" to R.string.pelronix_call_ending,
        "切换" to R.string.pelronix_call_switch,
        "拒接" to R.string.pelronix_call_reject,
        "接听" to R.string.pelronix_call_answer,
        "麦克风" to R.string.pelronix_call_microphone,
        "挂断" to R.string.pelronix_call_hang_up,
        "音频设备" to R.string.pelronix_call_audio_device,
        "扬声器" to R.string.pelronix_call_speaker,
        "自动选择" to R.string.pelronix_call_auto_select,
        "群音视频通话" to R.string.pelronix_call_group_title,
        "邀请你加入多人通话" to R.string.pelronix_call_group_invite_you,
        "参与通话的还有：" to R.string.pelronix_call_group_others,
        "通话人数已达上限" to R.string.pelronix_call_member_limit,
        "暂无可邀请成员" to R.string.pelronix_call_no_invitable_members,
        "听筒" to R.string.pelronix_call_receiver,
        "无法发起通话" to R.string.pelronix_call_start_failed,
        "由于对方的设置，你无法发起通话" to R.string.pelronix_call_peer_blocked,
        "正在连接…" to R.string.pelronix_call_connecting,
        "选择成员" to R.string.pelronix_call_select_member,
        "搜索群成员" to R.string.pelronix_call_search_members,
        "，未选择" to R.string.pelronix_call_unselected_suffix,
        "群成员：" to R.string.pelronix_demo_group_member_count_colon,
        "搜索地点" to R.string.pelronix_search_places,
        "查看引用消息" to R.string.pelronix_view_quoted_message,
        "查看更多联系人" to R.string.pelronix_more_contacts,
        "查看更多群组" to R.string.pelronix_more_groups,
        "查看更多聊天记录" to R.string.pelronix_more_chat_history,
        "群组" to R.string.pelronix_group_label,
        "入群审批" to R.string.pelronix_join_approval,
        "移除管理员" to R.string.pelronix_remove_administrator,
        "逐条分享" to R.string.pelronix_forward_separately,
        "合并分享" to R.string.pelronix_forward_as_one,
        "名片" to R.string.pelronix_contact_card_short,
        "宿主尚未接入名片聊天导航" to R.string.pelronix_host_card_chat_navigation_missing,
        "目标会话已失效" to R.string.pelronix_target_conversation_invalid,
        "单聊目标信息不完整" to R.string.pelronix_single_chat_target_incomplete,
        "群聊目标信息不完整" to R.string.pelronix_group_chat_target_incomplete,
        "当前账号信息不完整" to R.string.pelronix_current_account_incomplete,
        "原消息已删除或不在本机缓存" to R.string.pelronix_original_message_missing,
        "所选消息已失效或不支持转发" to R.string.pelronix_selected_message_invalid,
        "所选附件无法读取、格式不支持或超过 100 MiB" to R.string.pelronix_selected_attachment_invalid,
        "引用消息无法定位" to R.string.pelronix_quote_not_found,
        "引用消息尚未缓存或已删除" to R.string.pelronix_quote_missing,
        "已退出群聊，但聊天记录清空失败" to R.string.pelronix_left_history_clear_failed,
        "申请缺少用户信息，请刷新重试" to R.string.pelronix_join_request_user_missing,
        "创建响应缺少群资料" to R.string.pelronix_group_response_missing,
        "缺少群资料" to R.string.pelronix_missing_group_info,
        "GIF 帧数超过 500" to R.string.pelronix_gif_frame_limit,
        "GIF 数据不完整" to R.string.pelronix_gif_data_incomplete,
        "GIF 无法解码" to R.string.pelronix_gif_decode_failed,
        "图片尺寸超出读取上限" to R.string.pelronix_image_dimension_limit,
        "图片无法显示\n点击重试" to R.string.pelronix_image_display_retry_multiline,
        "正在读取其他图片" to R.string.pelronix_reading_more_images,
        "此 GIF 超出当前设备的动画内存上限" to R.string.pelronix_gif_animation_memory_limit,
        "页面图片解码内存已满，请关闭其他预览" to R.string.pelronix_image_decode_memory_full,
        "无法保存本地媒体" to R.string.pelronix_local_media_save_failed,
        "无法保存附件缓存" to R.string.pelronix_attachment_cache_save_failed,
        "无法读取本地媒体" to R.string.pelronix_local_media_read_failed,
        "无法读取本地媒体，请稍后重试" to R.string.pelronix_local_media_retry,
        "无法读取附件，请稍后重试" to R.string.pelronix_attachment_retry,
        "附件上传结果缺少对象 ID" to R.string.pelronix_attachment_result_missing_id,
        "附件为空" to R.string.pelronix_attachment_empty,
        "附件为空或超过 100 MiB" to R.string.pelronix_attachment_empty_or_too_large,
        "附件地址已过期或无权读取" to R.string.pelronix_attachment_expired,
        "附件读取失败" to R.string.pelronix_attachment_download_failed,
        "附件超过读取上限" to R.string.pelronix_attachment_read_limit,
        "宿主未授予麦克风权限或当前音频不可用" to R.string.pelronix_host_audio_unavailable,
        "当前音频不可用" to R.string.pelronix_audio_unavailable,
        "录音中 0 秒" to R.string.pelronix_recording_zero_seconds,
        "对方已拒绝" to R.string.pelronix_peer_declined,
        "部分媒体无法读取，已发送可用项目" to R.string.pelronix_partial_media_sent,
        "键盘" to R.string.pelronix_keyboard,
        "您已被移出群聊" to R.string.pelronix_you_removed_from_group,
        "您已被禁言" to R.string.pelronix_you_muted,
        "你已被禁言" to R.string.pelronix_you_muted_casual,
        "已解除您的禁言" to R.string.pelronix_you_unmuted,
        "您已成为新的群主" to R.string.pelronix_you_became_owner,
        "您已被群主提升为群管理员" to R.string.pelronix_you_promoted_admin,
        "您已被群主移除群管理员" to R.string.pelronix_you_removed_admin,
        "您已被群主转让为新的群主" to R.string.pelronix_you_received_ownership,
        "正在显示其他图片，请稍后重试" to R.string.pelronix_media_busy_retry,
        "附件地址无效或正在读取其他附件" to R.string.pelronix_attachment_url_busy,
        "附件读取取消或超过 100 MiB" to R.string.pelronix_attachment_cancelled_limit,
        "附件超过页面读取上限" to R.string.pelronix_attachment_page_limit,
        "附件读取取消、超限或网络不可用" to R.string.pelronix_attachment_cancelled_network,
        "文件无法读取" to R.string.pelronix_file_read_failed,
        "此文件没有可用的预览器" to R.string.pelronix_file_preview_unavailable,
        "无法启动录音" to R.string.pelronix_recording_start_failed_short,
        "服务地址无效" to R.string.pelronix_service_url_invalid,
        "测试 Transport 地址无效" to R.string.pelronix_test_transport_url_invalid,
        "页面已关闭" to R.string.pelronix_page_closed,
        "二维码生成失败" to R.string.pelronix_qr_generation_failed,
        "头像上传失败" to R.string.pelronix_avatar_upload_failed,
        "字体大小已保存" to R.string.pelronix_font_size_saved,
        "宿主尚未接入入群申请人资料导航" to R.string.pelronix_host_applicant_navigation_missing,
        "全员禁言中，仅群主和管理员可发言" to R.string.pelronix_all_muted_notice,
        "群资料响应不完整，请刷新" to R.string.pelronix_group_profile_refresh,
        "联系人缺少用户信息，请刷新" to R.string.pelronix_contact_profile_refresh,
        "该位置缺少有效坐标" to R.string.pelronix_location_coordinate_invalid,
        "该名片缺少用户信息" to R.string.pelronix_card_user_missing,
        "请填写账号和登录凭据" to R.string.pelronix_enter_credentials,
        "请求失败" to R.string.pelronix_request_failed,
        "服务响应无效" to R.string.pelronix_service_response_invalid,
        "无法创建兼容图片" to R.string.pelronix_create_compatible_image_failed,
        "无法转换所选图片" to R.string.pelronix_convert_image_failed,
        "用户服务条款" to R.string.pelronix_user_terms_plain,
        "收藏失败" to R.string.pelronix_favorite_failed,
        "你" to R.string.pelronix_you,
        "该成员" to R.string.pelronix_unknown_member,
        "上午" to R.string.pelronix_morning_label,
        "下午" to R.string.pelronix_afternoon_label,
        "表情" to R.string.pelronix_emoji,
        "爱心" to R.string.pelronix_emoji_love,
        "最近" to R.string.pelronix_emoji_recent,
        "手势" to R.string.pelronix_emoji_gesture,
        "物品" to R.string.pelronix_emoji_objects,
        "聊天" to R.string.pelronix_chat_short,
        "录音" to R.string.pelronix_recording_label,
        "确认" to R.string.pelronix_confirm_plain,
        "媒体" to R.string.pelronix_media_short,
        "视频" to R.string.pelronix_video_short,
        "语音" to R.string.pelronix_voice_short,
        "通话" to R.string.pelronix_call_short,
        "附件" to R.string.pelronix_attachment_short,
        "登录" to R.string.pelronix_login_short,
        "退出" to R.string.pelronix_logout_short,
        "已连接" to R.string.pelronix_connected_short,
        "已断开" to R.string.pelronix_disconnected_short,
        "重连中" to R.string.pelronix_reconnecting_short,
        "连接失败" to R.string.pelronix_connection_failed_short,
        "登录失败" to R.string.pelronix_login_failed_short,
        "初始化失败" to R.string.pelronix_initialization_failed,
        "暂无" to R.string.pelronix_no_data,
        "语音无法播放" to R.string.pelronix_voice_playback_failed,
        "附件上传失败" to R.string.pelronix_attachment_upload_failed,
        "需要相册写入权限" to R.string.pelronix_photo_library_write_permission,
        "退出后将不再接收本群消息，是否继续？" to R.string.pelronix_leave_group_confirm_short,
        "解散后群成员将无法继续使用本群，是否确认？" to R.string.pelronix_disband_group_confirm,
        "公告" to R.string.pelronix_announcement_short,
        "简介" to R.string.pelronix_description_short,
        "忘记密码？" to R.string.pelronix_demo_forgot_password,
        "登录中" to R.string.pelronix_logging_in_short,
        "认证失效" to R.string.pelronix_auth_expired_short,
        "昨天" to R.string.pelronix_yesterday_label,
        "你已退出群聊" to R.string.pelronix_you_left_group,
        "群聊已解散" to R.string.pelronix_group_disbanded_short,
        "通话操作未完成" to R.string.pelronix_call_action_incomplete,
        "通话邀请" to R.string.pelronix_call_invitation,
        "设备默认输出" to R.string.pelronix_default_audio_output,
        "请填写内容" to R.string.pelronix_enter_content,
        "服务端未返回可读响应" to R.string.pelronix_demo_server_response_unreadable,
        "切换账号失败" to R.string.pelronix_account_switch_failed,
        "名片解析失败" to R.string.pelronix_contact_card_parse_failed,
        "资料解析失败" to R.string.pelronix_profile_parse_failed_short,
        "无法读取所选媒体" to R.string.pelronix_selected_media_read_failed,
        "视频时长无效" to R.string.pelronix_video_duration_invalid,
        "手机号" to R.string.pelronix_phone_number,
        "新手机号" to R.string.pelronix_new_phone_number,
        "新密码" to R.string.pelronix_new_password,
        "短信验证码" to R.string.pelronix_sms_code,
        "验证码格式不正确" to R.string.pelronix_code_invalid,
        "验证码将发送到你的手机" to R.string.pelronix_code_sent_to_phone,
        "隐私政策" to R.string.pelronix_privacy_policy,
        "浅色" to R.string.pelronix_light_mode,
        "深色" to R.string.pelronix_dark_mode_short,
        "特大" to R.string.pelronix_extra_large,
        "添加好友需要验证" to R.string.pelronix_friend_request_verification,
        "向好友显示手机号" to R.string.pelronix_display_phone_to_friends,
        "问题描述" to R.string.pelronix_problem_description,
        "确认修改" to R.string.pelronix_confirm_changes,
        "需要重新验证身份" to R.string.pelronix_reauthentication_required,
        "登录状态恢复失败" to R.string.pelronix_demo_session_restore_failed,
        "请选择可识别的图片或视频" to R.string.pelronix_select_valid_image_video,
        "宿主需配置麦克风用途说明" to R.string.pelronix_host_microphone_purpose_required,
        "服务端返回 HTTP" to R.string.pelronix_demo_server_http_prefix,
        "SDK 已销毁" to R.string.pelronix_sdk_destroyed,
        "SDK 参数不合法" to R.string.pelronix_sdk_invalid_parameters,
        "登录续签超时" to R.string.pelronix_session_renewal_timeout,
        "登录已切换" to R.string.pelronix_login_switched,
        "历史游标不合法" to R.string.pelronix_invalid_history_cursor,
        "原生请求未入队" to R.string.pelronix_native_request_not_queued,
        "消息字段不合法" to R.string.pelronix_invalid_message_fields,
        "信令必须是 JSON 对象" to R.string.pelronix_signal_object_required,
        "扩展参数必须是 JSON 对象" to R.string.pelronix_extension_object_required,
        "Typing 控制器已经释放" to R.string.pelronix_typing_disposed,
        "Typing 目标用户不合法" to R.string.pelronix_typing_target_invalid,
        "Typing 仅支持与目标匹配的单聊会话" to R.string.pelronix_typing_target_mismatch,
        "请先连接有效用户登录态" to R.string.pelronix_valid_session_required,
        "你已被移出群聊" to R.string.pelronix_removed_from_group_short,
        "该群聊已不可用" to R.string.pelronix_group_unavailable,
        "服务响应格式不正确" to R.string.pelronix_invalid_server_response,
        "Call SDK 已销毁" to R.string.pelronix_call_sdk_destroyed,
        "没有活动媒体房间" to R.string.pelronix_no_active_media_room,
        "麦克风权限未授予或音频不可用" to R.string.pelronix_microphone_unavailable,
        "附件地址无效或尚未上传" to R.string.pelronix_attachment_url_invalid,
        "连接中" to R.string.pelronix_connecting_short_label,
        "照片.jpg" to R.string.pelronix_photo_filename,
        "视频.mp4" to R.string.pelronix_video_filename,
        "消息通知（录音中静音）" to R.string.pelronix_recording_silent_notification,
        "，已开启" to R.string.pelronix_accessibility_on_suffix,
        "，已关闭" to R.string.pelronix_accessibility_off_suffix,
        "解散" to R.string.pelronix_disband_short,
    )

    @Volatile
    private var selectedLanguage: String = "zh"

    // Maps a language tag to one of the supported locales, falling back to "zh".
    @JvmStatic
    fun setLanguage(value: String?) {
        // The input is trimmed, then compared exactly and case-sensitively. " en " gives "en".
        // "zh-Hant", "zh-HK" and "zh_TW" all give "zh_TW". Null and any unlisted tag, such as "EN"
        // or "en-US", give "zh". The stored form uses an underscore even when the input was
        // hyphenated. A second call simply replaces the earlier value.
        selectedLanguage = when (value?.trim()) {
            "en" -> "en"
            "zh-Hant", "zh-HK", "zh_TW" -> "zh_TW"
            else -> "zh"
        }
    }

    @JvmStatic
    fun text(context: Context, value: CharSequence?): String {
        // A null value gives an empty string. A non-null CharSequence is turned into a plain
        // String before lookup, so any spans on a Spanned input are dropped.
        val text = value?.toString() ?: return ""
        // The steps run in a fixed order: an exact resourceIds hit, then the patterns in dynamic,
        // then the input itself. The exact hit wins even when a pattern would also match. "录音中 0
        // 秒" is read from pelronix_recording_zero_seconds and never reaches the recording-seconds
        // pattern, while "录音中 5 秒" goes to pelronix_recording_seconds with 5. Text that matches
        // neither, like "你好", is returned as given.
        return resourceIds[text]?.let(context::getString)
            ?: dynamic(context, text)
            ?: text
    }

    /**
     * Formats both coordinates through the pelronix_location_coordinates resource, latitude first.
     * getString(id, args) formats with the locale of the context's configuration, so the digit
     * count and decimal separator depend on that format string and locale.
     */
    @JvmStatic
    fun locationCoordinates(context: Context, latitude: Double, longitude: Double): String {
        // The Doubles are passed unrounded, and any rounding comes only from the resource's format
        // specifiers.
        return context.getString(R.string.pelronix_location_coordinates, latitude, longitude)
    }

    /**
     * Like locationCoordinates, but the place name comes first. The name is inserted exactly as
     * given and is not localized, so a Chinese place name stays Chinese in every locale.
     */
    @JvmStatic
    fun locationMapDescription(
        context: Context,
        name: String,
        latitude: Double,
        longitude: Double,
    ): String {
        // The four arguments are passed in the order name, latitude, longitude. The format string
        // of pelronix_location_map_coordinates has to take them in that order, or positional
        // specifiers have to reorder them.
        return context.getString(R.string.pelronix_location_map_coordinates, name, latitude, longitude)
    }

    /**
     * This overload, which takes no context, does no table lookup and no pattern matching. It only
     * turns null into an empty string and a CharSequence into a String, so spans are lost and
     * Chinese text stays Chinese.
     */
    @JvmStatic
    fun text(value: CharSequence?): String = value?.toString().orEmpty()

    // Only the known participant names are localized; anything else is returned unchanged.
    private fun dynamicName(context: Context, value: String): String {
        // Each of the five escaped names goes through text(context, value): a resourceIds hit
        // returns its resource, otherwise the dynamic patterns run on it, and otherwise it comes
        // back unchanged. Any other name, for example "Alice", is returned exactly as captured,
        // including spaces. The match is exact, so a captured name with extra characters around
        // one of the five is not localized.
        return when (value) {
            "\u4f60", "\u6211", "\u5bf9\u65b9", "\u7fa4\u6210\u5458", "\u8be5\u6210\u5458" -> text(context, value)
            else -> value
        }
    }

    // Matches a display string against a set of patterns and returns the
    // matching localized text, or null when no pattern matches.
    private fun dynamic(context: Context, value: String): String? {
        // Patterns are tried top to bottom and the first full match wins, so a broad pattern
        // placed above a narrower one would shadow it. Each string must match from start to end,
        // including its spacing. Example: "共 12 人" gives getString(pelronix_members_count, 12).
        Regex("^共 ([0-9]+) 人$").matchEntire(value)?.let {
            // groupValues[0] holds the whole match and groupValues[1] the first capture. [0-9]+
            // limits the capture to ASCII digits but not its length. A run above Int.MAX_VALUE
            // makes toInt throw NumberFormatException, which propagates out of text(), and every
            // toInt call below behaves the same way. Each Regex in this method is compiled anew on
            // every call that reaches it.
            return context.getString(R.string.pelronix_members_count, it.groupValues[1].toInt())
        }
        Regex("^账号：(.*)$").matchEntire(value)?.let {
            // "账号：abc" passes "abc" to pelronix_account_format. The bare "账号：" never reaches this
            // method because text() resolves it from resourceIds first, so in practice the capture
            // is never empty.
            return context.getString(R.string.pelronix_account_format, it.groupValues[1])
        }
        Regex("^服务端返回 HTTP ([0-9]+)$").matchEntire(value)?.let {
            // "服务端返回 HTTP 503" passes 503 as an Int to pelronix_demo_server_http. Exactly one
            // space must separate HTTP from the code. The bare prefix without a number is a
            // resourceIds key and is resolved before this method runs.
            return context.getString(R.string.pelronix_demo_server_http, it.groupValues[1].toInt())
        }
        Regex("^用户资料刷新失败：(.*)，已显示消息中的资料$").matchEntire(value)?.let {
            // The reason between the full-width colon and the fixed tail is passed through raw,
            // without localization. Because (.*) allows zero characters, an empty reason still
            // matches and is formatted as an empty argument.
            return context.getString(R.string.pelronix_demo_profile_refresh_failed, it.groupValues[1])
        }
        Regex("^无法加载用户资料：(.*)，请返回后重试$").matchEntire(value)?.let {
            // Same shape as the previous pattern, with a different prefix and tail.
            // "无法加载用户资料：timeout，请返回后重试" passes "timeout" unchanged to
            // pelronix_demo_profile_load_failed.
            return context.getString(R.string.pelronix_demo_profile_load_failed, it.groupValues[1])
        }
        Regex("^已显示 ([0-9]+) / ([0-9]+)$").matchEntire(value)?.let {
            // "已显示 20 / 50" passes 20 and 50 to pelronix_shown_count. The spaces around the slash
            // are required: "已显示 20/50" matches no pattern and is returned as given. No check
            // keeps the first number at or below the second.
            return context.getString(
                R.string.pelronix_shown_count,
                it.groupValues[1].toInt(),
                it.groupValues[2].toInt(),
            )
        }
        Regex("^下线其他设备（([0-9]+)）$").matchEntire(value)?.let {
            // The parentheses are full-width: "下线其他设备（3）" gives 3, while ASCII "(3)" does not
            // match. The bare label without a count is a resourceIds key.
            return context.getString(R.string.pelronix_sign_out_others_count, it.groupValues[1].toInt())
        }
        Regex("^待处理好友申请 ([0-9]+) 条$").matchEntire(value)?.let {
            // "待处理好友申请 4 条" passes 4 to pelronix_pending_requests_count. A single space is
            // required on each side of the number.
            return context.getString(R.string.pelronix_pending_requests_count, it.groupValues[1].toInt())
        }
        Regex("^群成员 \\(([0-9]+)\\)$").matchEntire(value)?.let {
            // ASCII parentheses after one space: "群成员 (12)" gives 12. "群成员（12）" with full-width
            // parentheses does not match here, and "群成员：12" is handled further down by a different
            // resource.
            return context.getString(R.string.pelronix_group_members_count, it.groupValues[1].toInt())
        }
        Regex("^最多选择 ([0-9]+) 人$").matchEntire(value)?.let {
            // "最多选择 9 人" passes 9 to pelronix_select_max_members. It needs the single spaces on
            // both sides of the number.
            return context.getString(R.string.pelronix_select_max_members, it.groupValues[1].toInt())
        }
        Regex("^确定\\(([0-9]+)\\)$").matchEntire(value)?.let {
            // There is no space before the parenthesis here, unlike the 完成 pattern below. "确定(3)"
            // matches, while "确定 (3)" matches nothing and is returned as given. The bare "确定" is a
            // resourceIds key.
            return context.getString(R.string.pelronix_confirm_count, it.groupValues[1].toInt())
        }
        Regex("^完成 \\(([0-9]+)\\)$").matchEntire(value)?.let {
            // Here the space before the parenthesis is required: "完成 (2)" gives 2, while "完成(2)"
            // matches nothing and comes back unchanged.
            return context.getString(R.string.pelronix_done_count, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+) 人$").matchEntire(value)?.let {
            // "8 人" passes 8 to pelronix_people_count. This pattern cannot take "共 8 人", which
            // starts with a non-digit and is handled at the top. It also cannot take "8 人正在等待接听",
            // since matchEntire needs 人 to be the last character.
            return context.getString(R.string.pelronix_people_count, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+) 条相关记录  (.*)$").matchEntire(value)?.let {
            // Two spaces separate the record count from the trailing text, which is passed raw and
            // may be empty. "5 条相关记录  hello" gives 5 and "hello". With a single space the text
            // matches nothing.
            return context.getString(
                R.string.pelronix_related_records,
                it.groupValues[1].toInt(),
                it.groupValues[2],
            )
        }
        Regex("^([0-9]+) 条未读$").matchEntire(value)?.let {
            // "3 条未读" passes 3 to pelronix_unread_count, while the bare "条未读" is a resourceIds
            // key. A zero count is formatted like any other, so "0 条未读" still produces a string.
            return context.getString(R.string.pelronix_unread_count, it.groupValues[1].toInt())
        }
        Regex("^发送中… ([0-9]+)/([0-9]+)$").matchEntire(value)?.let {
            // The ellipsis is the single character "…", not three dots. "发送中… 2/5" gives 2 and 5,
            // while "发送中... 2/5" is returned as given. No check keeps the first number at or below
            // the second.
            return context.getString(
                R.string.pelronix_sending_progress,
                it.groupValues[1].toInt(),
                it.groupValues[2].toInt(),
            )
        }
        Regex("^已转发 ([0-9]+) 条消息$").matchEntire(value)?.let {
            // "已转发 3 条消息" passes 3 to pelronix_forwarded_messages_count. The bare "已转发" is a
            // resourceIds key with its own id.
            return context.getString(R.string.pelronix_forwarded_messages_count, it.groupValues[1].toInt())
        }
        Regex("^已接受 ([0-9]+)/([0-9]+) 条，(.*)。继续发送会保留消息标识$").matchEntire(value)?.let {
            // There are three captures: the accepted count, the total, and a free-text reason
            // between the full-width comma and "。继续发送", which is passed raw. The fixed tail must
            // reach the end of the string, so the reason ends exactly where that tail begins.
            return context.getString(
                R.string.pelronix_partial_forwarded,
                it.groupValues[1].toInt(),
                it.groupValues[2].toInt(),
                it.groupValues[3],
            )
        }
        Regex("^删除当前账号选中的 ([0-9]+) 条消息？$").matchEntire(value)?.let {
            // "删除当前账号选中的 4 条消息？" passes 4 to pelronix_delete_selected_messages. Without a count,
            // "删除当前账号选中的消息？" is a resourceIds key that resolves to the same id, and there it is
            // read by getString(id) with no arguments.
            return context.getString(R.string.pelronix_delete_selected_messages, it.groupValues[1].toInt())
        }
        Regex("^共 ([0-9]+) 条消息$").matchEntire(value)?.let {
            // "共 30 条消息" passes 30 to pelronix_message_count. It cannot collide with the "共 N 人"
            // pattern at the top because the fixed tails differ.
            return context.getString(R.string.pelronix_message_count, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+) 秒$").matchEntire(value)?.let {
            // "15 秒" passes 15 to pelronix_seconds_value. The digits must open the string, so "录音中
            // 15 秒" and "已录制 15 秒" do not match here and reach their own patterns below.
            return context.getString(R.string.pelronix_seconds_value, it.groupValues[1].toInt())
        }
        Regex("^录音中 ([0-9]+) 秒$").matchEntire(value)?.let {
            // "录音中 5 秒" passes 5 to pelronix_recording_seconds. The exact text "录音中 0 秒" never
            // gets here because it is a resourceIds key, but "录音中 00 秒" is not that key, so it
            // reaches this pattern and passes 0.
            return context.getString(R.string.pelronix_recording_seconds, it.groupValues[1].toInt())
        }
        Regex("^已录制 ([0-9]+) 秒$").matchEntire(value)?.let {
            // "已录制 12 秒" passes 12 to pelronix_recorded_seconds. The bare "已录制" is a resourceIds
            // key.
            return context.getString(R.string.pelronix_recorded_seconds, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+) 条入群申请待处理  ›$").matchEntire(value)?.let {
            // The fixed tail is two spaces followed by "›": "3 条入群申请待处理  ›" gives 3. The variant
            // that starts with "有 " is a separate pattern further down with its own resource.
            return context.getString(R.string.pelronix_group_applications_badge, it.groupValues[1].toInt())
        }
        Regex("^群成员：([0-9]+)$").matchEntire(value)?.let {
            // "群成员：12" passes 12 to pelronix_demo_group_member_count_colon. The bare "群成员：" reads
            // the same id through resourceIds with no arguments. A space after the colon, as in
            // "群成员： 12", prevents the match.
            return context.getString(R.string.pelronix_demo_group_member_count_colon, it.groupValues[1].toInt())
        }
        Regex("^共 ([0-9]+) 台设备将退出登录。$").matchEntire(value)?.let {
            // The sentence ends with the full-width "。": "共 2 台设备将退出登录。" gives 2, and an ASCII
            // period does not match.
            return context.getString(R.string.pelronix_demo_device_logout_count, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+)s后重发$").matchEntire(value)?.let {
            // There is no space between the number and "s": "60s后重发" gives 60, while "60 s后重发" is
            // returned as given.
            return context.getString(R.string.pelronix_demo_resend_seconds, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+)秒后重新获取$").matchEntire(value)?.let {
            // "59秒后重新获取" passes 59 to pelronix_demo_resend_seconds_long. The bare "秒后重新获取" without
            // a number is a resourceIds key with a different id.
            return context.getString(R.string.pelronix_demo_resend_seconds_long, it.groupValues[1].toInt())
        }
        Regex("^最多 ([0-9]+) 个字符$").matchEntire(value)?.let {
            // "最多 20 个字符" passes 20 to pelronix_demo_max_characters. The next pattern inserts 输入
            // before the number, so neither pattern can match the other's text.
            return context.getString(R.string.pelronix_demo_max_characters, it.groupValues[1].toInt())
        }
        Regex("^最多输入 ([0-9]+) 个字符$").matchEntire(value)?.let {
            // "最多输入 50 个字符" passes 50 to its own resource, pelronix_demo_max_input_characters.
            return context.getString(R.string.pelronix_demo_max_input_characters, it.groupValues[1].toInt())
        }
        Regex("^最多再邀请 ([0-9]+) 人$").matchEntire(value)?.let {
            // "最多再邀请 3 人" passes 3 to pelronix_call_max_invites. The single spaces around the
            // number are required.
            return context.getString(R.string.pelronix_call_max_invites, it.groupValues[1].toInt())
        }
        Regex("^([0-9]+) 人正在等待接听$").matchEntire(value)?.let {
            // "2 人正在等待接听" passes 2 to pelronix_call_waiting_count. The earlier plain "N 人" pattern
            // cannot take this text because it requires 人 at the very end.
            return context.getString(R.string.pelronix_call_waiting_count, it.groupValues[1].toInt())
        }
        Regex("^聊天时长：(.*)$").matchEntire(value)?.let {
            // The duration after the full-width colon is passed raw and may be empty. "聊天时长：05:12"
            // passes "05:12" unchanged.
            return context.getString(R.string.pelronix_call_duration, it.groupValues[1])
        }
        Regex("^(.+)的聊天记录$").matchEntire(value)?.let {
            // Any non-empty prefix before 的聊天记录 is passed raw, without dynamicName. "群聊的聊天记录"
            // never arrives because it is an exact resourceIds key, so only other prefixes are
            // formatted here.
            return context.getString(R.string.pelronix_forward_history, it.groupValues[1])
        }
        Regex("^有 ([0-9]+) 条入群申请待处理  ›$").matchEntire(value)?.let {
            // Same as the earlier join-request badge pattern but with a leading "有 ". "有 3
            // 条入群申请待处理  ›" passes 3 to pelronix_pending_group_applications.
            return context.getString(R.string.pelronix_pending_group_applications, it.groupValues[1].toInt())
        }
        Regex("^(.+)撤回了一条消息$").matchEntire(value)?.let {
            // A non-empty actor before 撤回了一条消息 is passed raw to pelronix_recalled_by, without
            // dynamicName. "Alice撤回了一条消息" passes "Alice". "你撤回了一条消息", "对方撤回了一条消息" and the bare
            // suffix are resourceIds keys, so they resolve before reaching here.
            return context.getString(R.string.pelronix_recalled_by, it.groupValues[1])
        }
        Regex("^\\[暂不支持的消息：(.*)\\]$").matchEntire(value)?.let {
            // The brackets are escaped so they match literally. "[暂不支持的消息：sticker]" passes
            // "sticker" raw. The bare "[暂不支持的消息]" without a colon is a resourceIds key.
            return context.getString(R.string.pelronix_unsupported_message_type, it.groupValues[1])
        }
        Regex("^\\\"(.+)\\\"已被移出群聊$").matchEntire(value)?.let {
            // The quotes are ASCII double quotes, and the backslashes only escape them for Kotlin
            // and the regex. "Alice" in quotes followed by 已被移出群聊 passes Alice through
            // dynamicName. The greedy capture with a fixed tail keeps a name that itself contains
            // quotes whole.
            return context.getString(R.string.pelronix_removed_member_generic, dynamicName(context, it.groupValues[1]))
        }
        Regex("^\\\"(.+)\\\"已被禁言$").matchEntire(value)?.let {
            // Same shape, with 已被禁言 as the tail. A quoted name followed by 已被Bob禁言 does not match
            // here, because only 已被 may sit between the closing quote and 禁言. That text reaches
            // the actor pattern further down.
            return context.getString(R.string.pelronix_muted_member_generic, dynamicName(context, it.groupValues[1]))
        }
        Regex("^已解除\\\"(.+)\\\"禁言$").matchEntire(value)?.let {
            // Matches 已解除, a quoted name and 禁言 with nothing before 已解除. The name goes through
            // dynamicName into pelronix_unmuted_member_generic.
            return context.getString(R.string.pelronix_unmuted_member_generic, dynamicName(context, it.groupValues[1]))
        }
        Regex("^群主身份已转让给\\\"(.+)\\\"$").matchEntire(value)?.let {
            // Text after 群主身份已转让给 must be one quoted name. Variants that begin with 您已成功将, or with
            // an actor and 已将, fail here because this pattern anchors 群主身份 at the start.
            return context.getString(R.string.pelronix_group_ownership_transferred_to, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已成功将群主身份转让给\\\"(.+)\\\"$").matchEntire(value)?.let {
            // Only the new owner is captured, because the fixed 您已成功将 prefix already identifies
            // who acted. One argument is formatted.
            return context.getString(R.string.pelronix_group_ownership_transferred_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)已将群主身份转让给\\\"(.+)\\\"$").matchEntire(value)?.let {
            // Two names are captured, actor then new owner, and both go through dynamicName. So an
            // actor equal to one of the five escaped names is localized the same way as the new
            // owner.
            return context.getString(
                R.string.pelronix_group_ownership_transferred_by,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^群主已将\\\"(.+)\\\"提升为群管理员$").matchEntire(value)?.let {
            // 群主已将 plus a quoted name and 提升为群管理员 gives the owner-initiated promotion. The next
            // pattern uses a different prefix and verb, so the order between the two does not
            // matter.
            return context.getString(R.string.pelronix_group_admin_promoted, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已成功将\\\"(.+)\\\"设置为管理员$").matchEntire(value)?.let {
            // 您已成功将 plus a quoted name and 设置为管理员 gives the self-initiated promotion resource,
            // with the name through dynamicName.
            return context.getString(R.string.pelronix_group_admin_promoted_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^群主已将\\\"(.+)\\\"移除群管理员$").matchEntire(value)?.let {
            // This removal variant starts with 群主已将, and the next one starts with 您已将. Both end
            // with 移除群管理员. The exact key 您已被群主移除群管理员 contains no quotes and is resolved by
            // resourceIds before this method.
            return context.getString(R.string.pelronix_group_admin_removed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已将\\\"(.+)\\\"移除群管理员$").matchEntire(value)?.let {
            // Self-initiated removal of an administrator. The quoted name is the only capture and
            // goes through dynamicName.
            return context.getString(R.string.pelronix_group_admin_removed_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(移出群聊|取消管理员|设为管理员|禁言 1 小时|解除禁言|转让群主) \"(.+)\"？$").matchEntire(value)?.let {
            // The first capture must be one of six action labels. Each is a resourceIds key, so
            // text(context, ...) always returns its resource string. The name follows one space in
            // ASCII quotes, and the sentence ends with the full-width "？". Example: 移出群聊 "Alice"？
            // passes the pelronix_remove_from_group string and Alice to
            // pelronix_member_action_confirm. An ASCII "?" at the end does not match.
            return context.getString(
                R.string.pelronix_member_action_confirm,
                text(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^(.+)创建了群聊$").matchEntire(value)?.let {
            // Any non-empty creator before 创建了群聊 goes through dynamicName. The exact key 群聊已创建
            // uses a different word order and is not matched here.
            return context.getString(R.string.pelronix_group_created_by, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)邀请了(.+)加入群聊$").matchEntire(value)?.let {
            // With a single 邀请了 in the text, the inviter is everything before it and the invitee
            // list is everything after it, up to 加入群聊. The list is one string, so several names
            // are passed to dynamicName together and stay as written unless the list equals one of
            // the five names. Text ending 加入了群聊 does not match here.
            return context.getString(
                R.string.pelronix_group_invited,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^(.+)修改了群聊名称为 (.+)$").matchEntire(value)?.let {
            // The new name follows 为 and one space, and it is passed raw, not through dynamicName.
            // "Bob修改了群聊名称为 Team" gives Bob and Team. Without that space the text matches neither
            // this pattern nor the shorter one, which requires 名称 at the very end.
            return context.getString(R.string.pelronix_group_name_changed_to, dynamicName(context, it.groupValues[1]), it.groupValues[2])
        }
        Regex("^(.+)修改了群聊名称$").matchEntire(value)?.let {
            // Actor-only name change: "Bob修改了群聊名称" gives Bob. It cannot take text that carries a
            // new name, since that text ends with the name rather than 名称.
            return context.getString(R.string.pelronix_group_name_changed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)修改了群头像$").matchEntire(value)?.let {
            // Avatar change notice. The actor is the only capture and goes through dynamicName.
            return context.getString(R.string.pelronix_group_avatar_changed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)修改了群公告$").matchEntire(value)?.let {
            // Announcement change notice. Like the avatar pattern, it has one capture passed
            // through dynamicName.
            return context.getString(R.string.pelronix_group_announcement_changed, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)加入了群聊$").matchEntire(value)?.let {
            // "Bob加入了群聊" passes Bob through dynamicName. The exact keys 你加入了群聊 and 有新成员加入了群聊 are
            // resolved by resourceIds before this method, so they never reach this pattern.
            return context.getString(R.string.pelronix_group_member_joined, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)退出了群聊$").matchEntire(value)?.let {
            // Actor before 退出了群聊. The exact key 你已退出群聊 has no 了, so it is not matched here.
            return context.getString(R.string.pelronix_group_member_left, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已将\"(.+)\"移出群聊$").matchEntire(value)?.let {
            // 您已将, a quoted name and 移出群聊 select the self-initiated removal resource. The earlier
            // quoted-name form that opens with the quote itself has a different text and resource.
            return context.getString(R.string.pelronix_removed_member_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已被(.+)移出群聊$").matchEntire(value)?.let {
            // 您已被, a non-empty actor and 移出群聊. The exact key 您已被移出群聊 names no actor, so (.+) could
            // not match it even if resourceIds had not resolved it first.
            return context.getString(R.string.pelronix_removed_you_by, dynamicName(context, it.groupValues[1]))
        }
        Regex("^\"(.+)\"已被(.+)移出群聊$").matchEntire(value)?.let {
            // A quoted member, then an actor, both through dynamicName. The member capture is
            // greedy, so it ends at the last quote followed by 已被 that still leaves at least one
            // character of actor before 移出群聊.
            return context.getString(
                R.string.pelronix_removed_member_by,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^您已禁言\"(.+)\"$").matchEntire(value)?.let {
            // Self-initiated mute: 您已禁言 followed directly by a quoted name, which goes through
            // dynamicName.
            return context.getString(R.string.pelronix_muted_member_by_you, dynamicName(context, it.groupValues[1]))
        }
        Regex("^您已被(.+)禁言$").matchEntire(value)?.let {
            // 您已被, an actor and 禁言, as in 您已被Bob禁言, which gives Bob. The exact key 您已被禁言 names no
            // actor and is resolved by resourceIds.
            return context.getString(R.string.pelronix_muted_you_by, dynamicName(context, it.groupValues[1]))
        }
        Regex("^\"(.+)\"已被(.+)禁言$").matchEntire(value)?.let {
            // The mute counterpart of the quoted-member removal pattern: the member is in quotes,
            // the actor comes after 已被, and both go through dynamicName.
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
            // Actor before 已解除您的禁言. The sentence without an actor is a resourceIds key and
            // resolves there.
            return context.getString(R.string.pelronix_unmuted_you_by, dynamicName(context, it.groupValues[1]))
        }
        Regex("^(.+)已解除\"(.+)\"禁言$").matchEntire(value)?.let {
            // Actor, then quoted member, both through dynamicName. The (.+) before 已解除 needs at
            // least one character, so text that starts directly with 已解除 never matches this
            // pattern.
            return context.getString(
                R.string.pelronix_unmuted_member_by,
                dynamicName(context, it.groupValues[1]),
                dynamicName(context, it.groupValues[2]),
            )
        }
        Regex("^(.+)申请加入群聊$").matchEntire(value)?.let {
            // The applicant name before 申请加入群聊 goes through dynamicName. The exact keys 申请入群 and
            // 申请进群 use different wording and never reach here.
            return context.getString(R.string.pelronix_group_join_requested, dynamicName(context, it.groupValues[1]))
        }
        Regex("^媒体上传进度 ([0-9]+)%$").matchEntire(value)?.let {
            // The percent sign is the ASCII "%" right after the digits. The number is not
            // range-checked, so "媒体上传进度 150%" passes 150 as given.
            return context.getString(R.string.pelronix_media_upload_progress, it.groupValues[1].toInt())
        }
        Regex("^上午([0-9]{2}:[0-9]{2})$").matchEntire(value)?.let {
            // A two-digit hour and minute are required. 上午09:05 passes the string "09:05" to
            // pelronix_morning_time, while 上午9:05 matches nothing and is returned as given. The
            // bare 上午 is a resourceIds key.
            return context.getString(R.string.pelronix_morning_time, it.groupValues[1])
        }
        Regex("^下午([0-9]{2}:[0-9]{2})$").matchEntire(value)?.let {
            // The afternoon counterpart. These two patterns are also reached from the 昨天, weekday
            // and month-day patterns below, through text(context, ...).
            return context.getString(R.string.pelronix_afternoon_time, it.groupValues[1])
        }
        Regex("^昨天 (.*)$").matchEntire(value)?.let {
            // The rest after 昨天 and one space is localized again by text(), so it can hit
            // resourceIds or any pattern. Trace: 昨天 下午03:15 calls text on 下午03:15, which misses
            // resourceIds, matches the afternoon pattern and returns pelronix_afternoon_time with
            // 03:15. That string then fills pelronix_yesterday_time. An empty rest matches no
            // pattern and is passed on empty.
            return context.getString(R.string.pelronix_yesterday_time, text(context, it.groupValues[1]))
        }
        Regex("^(星期[日一二三四五六]) (.*)$").matchEntire(value)?.let {
            // The weekday capture allows only 星期日 through 星期六, and all seven are resourceIds keys,
            // so the first argument is always a resource string. The time after one space is
            // localized recursively, as in the 昨天 case. 星期一 上午10:00 gives the pelronix_monday
            // string and pelronix_morning_time with 10:00.
            return context.getString(
                R.string.pelronix_weekday_time,
                text(context, it.groupValues[1]),
                text(context, it.groupValues[2]),
            )
        }
        Regex("^([0-9]{4})年([0-9]{2})月([0-9]{2})日$").matchEntire(value)?.let {
            // Matches four digits, 年, two digits, 月, two digits and 日. The three captures are
            // passed as strings, so leading zeros stay. A one-digit month or day fails this
            // pattern and the text is returned unchanged. No check keeps the numbers within
            // calendar ranges.
            return context.getString(
                R.string.pelronix_full_date,
                it.groupValues[1],
                it.groupValues[2],
                it.groupValues[3],
            )
        }
        Regex("^([0-9]{1,2})月([0-9]{2})日 (上午|下午)([0-9]{2}:[0-9]{2})$").matchEntire(value)?.let {
            // The month may have one or two digits, but the day must have two. The AM/PM word and
            // the clock are joined back into one string and passed to text(), which sends it to
            // the morning or afternoon pattern above. With a one-digit month, a two-digit day and
            // 下午02:30, the call gets those two digit strings plus the pelronix_afternoon_time
            // string for 02:30.
            return context.getString(
                R.string.pelronix_month_day_time,
                it.groupValues[1],
                it.groupValues[2],
                text(context, "${it.groupValues[3]}${it.groupValues[4]}"),
            )
        }
        // Null is the only way dynamic reports a miss, and text() then falls back to the input
        // itself. dynamic never returns the input, so every non-null result comes from a format
        // resource.
        return null
    }
}
