package com.pelronix.uikit

import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixUser
import org.json.JSONArray
import org.json.JSONObject

private val groupApplicationEnvelopeKeys = listOf("text", "content", "data", "body", "payload", "message")

private fun groupApplicationObject(value: Any?): JSONObject? = when (value) {
    is JSONObject -> value
    is String -> runCatching { JSONObject(value) }.getOrNull()
    else -> null
}

private fun groupApplicationBodies(value: Any?, depth: Int = 0): List<JSONObject> {
    // Recursion stops past depth 4, so at most five nested levels are read, which bounds work on
    // deeply or repeatedly wrapped payloads.
    if (depth > 4) return emptyList()
    val object_ = groupApplicationObject(value) ?: return emptyList()
    return buildList {
        // The outer object comes before its nested bodies, so callers using firstOrNull prefer the
        // outermost match.
        add(object_)
        groupApplicationEnvelopeKeys.forEach { key ->
            if (!object_.isNull(key)) addAll(groupApplicationBodies(object_.opt(key), depth + 1))
        }
    }
}

fun groupApplicationApplicant(message: PelroNixMessage, expectedGroupId: String?, currentUserId: String? = null): PelroNixUser? {
    // Parsing through Double accepts 15, "15" and "15.0"; toInt also truncates 15.7 to 15.
    val body = groupApplicationBodies(message.content).firstOrNull { it.opt("type")?.toString()?.toDoubleOrNull()?.toInt() == 15 } ?: return null
    val application = listOf("application", "apply").firstNotNullOfOrNull { groupApplicationObject(body.opt(it)) }
    val groupId = listOf(application?.optString("groupId"), body.optString("groupId")).firstNotNullOfOrNull {
        it?.trim()?.takeIf(String::isNotEmpty)
    }.orEmpty()
    val expected = expectedGroupId?.trim().orEmpty()
    // A mismatch rejects only when both ids are non-empty; a missing id on either side passes.
    if (expected.isNotEmpty() && groupId.isNotEmpty() && groupId != expected) return null
    val applicant = listOfNotNull(application, body).firstOrNull { it.applicantFirst("applicantUid", "applicantUserId").isNotEmpty() }
    // targetMembers may be an array or a JSON string, and is used only when it holds exactly one
    // entry.
    val member = (body.opt("targetMembers") as? JSONArray ?: (body.opt("targetMembers") as? String)?.let { runCatching { JSONArray(it) }.getOrNull() })
        ?.takeIf { it.length() == 1 }?.optJSONObject(0)
    val detail = applicant ?: member ?: body
    val userId = when {
        applicant != null -> applicant.applicantFirst("applicantUid", "applicantUserId")
        member != null -> member.applicantFirst("userId", "userUid", "uid", "id")
        else -> body.applicantFirst("oprUserUid")
    }
    // An application made by the current user yields no applicant.
    if (userId.isEmpty() || userId == currentUserId?.trim()) return null
    val nickname = detail.applicantFirst("applicantUserNickname", "applicantName", "userNickname", "nicknameInGroup", "nickname", "oprUserNickname")
        .ifEmpty { body.applicantFirst("oprUserNickname") }
    val avatar = detail.applicantFirst("applicantUserAvatar", "applicantAvatar", "avatar", "oprUserAvatar")
        .ifEmpty { body.applicantFirst("oprUserAvatar") }
    return PelroNixUser.fromGroupMemberJson(JSONObject().put("userId", userId).put("nickname", nickname).put("avatar", avatar).toString())
}

/**
 * Literal "null" text counts as absent, like blank values.
 */
private fun JSONObject?.applicantFirst(vararg keys: String) =
    keys.firstNotNullOfOrNull { key -> this?.optString(key)?.trim()?.takeIf { it.isNotEmpty() && it != "null" } }.orEmpty()

internal fun isSystemNotificationType(contentType: String) = contentType.trim().lowercase() in setOf("ntf.system", "system", "15")

fun messagePresentation(message: PelroNixMessage, conversation: PelroNixConversation, currentUserId: String, member: PelroNixUser?, currentUserAvatar: String? = null): Pair<String, String?> {
    val present = { value: String? -> value?.trim()?.takeIf(String::isNotEmpty) }
    // Always false in groups, so a group sender never takes the conversation's name or avatar.
    val isIncoming = message.senderId != currentUserId && !conversation.isGroup
    val name = (if (conversation.isGroup) present(member?.nicknameInGroup) ?: present(member?.string("nickname")) ?: present(member?.string("nickName")) else null)
        ?: present(message.senderName)
        ?: (if (isIncoming) present(conversation.name) else null)
        ?: ""
    val avatar = (if (isIncoming) present(conversation.avatar) else if (conversation.isGroup) present(member?.avatar) else null)
        ?: present(message.senderAvatar)
        ?: if (message.senderId == currentUserId) present(currentUserAvatar) else null
    return name to avatar
}

fun quoteSenderName(reference: JSONObject, conversation: PelroNixConversation, currentUserId: String, member: PelroNixUser? = null): String {
    val fallbackSenderId = listOf("senderId", "userId", "senderUid", "authorId")
        .firstNotNullOfOrNull { key -> reference.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" } }.orEmpty()
    // A name equal to the sender id is rejected so the id is never shown as a name.
    fun String?.candidate() = this?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it != fallbackSenderId }
    return listOf(
        reference.optString("senderName"),
        reference.optString("replyName"),
        reference.optString("nicknameInGroup"),
        reference.optString("nickname"),
        reference.optString("nickName"),
        reference.optString("userName"),
        member?.nicknameInGroup,
        member?.nickname,
    ).firstNotNullOfOrNull { it.candidate() }
        ?: when {
            fallbackSenderId.isNotEmpty() && fallbackSenderId == currentUserId.trim() -> "我"
            !conversation.isGroup -> conversation.name?.trim()?.takeIf { it.isNotEmpty() && it != fallbackSenderId }
            else -> null
        }
        ?: "对方"
}

fun messageSenderDisplayName(message: PelroNixMessage, conversation: PelroNixConversation, currentUserId: String, member: PelroNixUser? = null): String {
    val name = messagePresentation(message, conversation, currentUserId, member).first.trim()
    val senderId = message.senderId?.trim().orEmpty()
    // Same fallback order as quoteSenderName: real name, "我" for self, peer conversation name,
    // then "对方".
    name.takeIf { it.isNotEmpty() && it != senderId }?.let { return it }
    if (senderId == currentUserId.trim()) return "我"
    if (!conversation.isGroup) conversation.name?.trim()?.takeIf { it.isNotEmpty() && it != senderId }?.let { return it }
    return "对方"
}

fun defaultMessageBody(message: PelroNixMessage): Pair<String, Boolean> {
    // Unparseable content becomes an empty object, so temporary and active are false.
    val object_ = runCatching { JSONObject(message.content) }.getOrDefault(JSONObject())
    val temporary = message.contentType == "x.mixin.agent" && object_.optBoolean("temporary")
    val active = temporary && object_.optString("status").equals("STREAMING", ignoreCase = true)
    val text = when {
        message.contentType == "call" -> "[暂不支持的消息：call]"
        temporary -> object_.optString("text").ifBlank { if (active) "正在生成…" else "生成已结束" }
        else -> message.preview()
    }
    return text to active
}
