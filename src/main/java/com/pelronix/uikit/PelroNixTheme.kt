/*
 * Holds the UI kit's visual tokens and the host hooks that decide strings, previews and feature
 * gating, plus view drawing helpers and the text-preview pipeline for messages. The feature checks
 * take the local policy result first and then ask the host resolver once for each alias. Message
 * previews go through messagePreview, which normalises the type, lets a parsed group-operation
 * payload win for text-like types, and otherwise picks a bracketed label. Group-operation and
 * group-call payloads are found by a recursive search of nested JSON envelopes with a depth cap.
 * The top-level preview functions keep no state of their own.
 */
package com.pelronix.uikit

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixMessagePresentation
import com.pelronix.sdk.summaryText
import org.json.JSONArray
import org.json.JSONObject

/**
 * Visual token set. The default is a light theme; `system(context)` picks dark tokens when the
 * platform is in night mode. Every token is individually overridable for a custom skin.
 */
data class PelroNixTheme(
  val primary: Int = Color.rgb(0x16, 0x77, 0xFF),
  val background: Int = Color.WHITE,
  val chatBackground: Int = Color.rgb(0xF7, 0xF8, 0xFA),
  val surface: Int = Color.WHITE,
  val text: Int = Color.rgb(0x1F, 0x23, 0x29),
  val secondary: Int = Color.rgb(0x86, 0x90, 0x9C),
  val border: Int = Color.rgb(0xE5, 0xE6, 0xEB),
  val danger: Int = Color.rgb(0xF5, 0x3F, 0x3F),
  val pinned: Int = Color.rgb(0xE8, 0xF1, 0xFF),
  val bubbleRadius: Float = 12f,
  val fill: Int = Color.rgb(0xF5, 0xF6, 0xF7),
  val input: Int = Color.WHITE,
  val tertiary: Int = Color.rgb(0xC9, 0xCD, 0xD4),
  val divider: Int = Color.rgb(0xF0, 0xF0, 0xF0),
  val primaryLight: Int = Color.rgb(0xE8, 0xF1, 0xFF),
  val navHeight: Int = 44,
  val shortcutHeight: Int = 68,
  val buttonHeight: Int = 46,
  val inputHeight: Int = 44,
  val sentBubbleColor: Int = Color.rgb(0x16, 0x77, 0xFF),
  val receivedBubbleColor: Int = Color.WHITE,
  val receivedBubbleBorderColor: Int = Color.rgb(0xEF, 0xEF, 0xEF),
  // Friend-request states: stronger red for the accept action, neutral grey for processed
  // outcomes.
  val friendRequestAction: Int = Color.rgb(0xFF, 0x24, 0x42),
  val friendRequestNeutral: Int = Color.rgb(0xEA, 0xED, 0xF3),
  // Application-provided string table. An entry here takes precedence over `formatText`.
  val strings: Map<String, String> = emptyMap(),
  /** Host-provided preview for host-negotiated namespaces (`x.` types). A throwing
   *  provider never breaks preview composition. */
  val messagePreview: ((type: String, content: String?) -> String)? = null,
  /** Host key-based translation, consulted when [strings] has no entry. A null result or a
   *  throwing formatter keeps the raw key. */
  val formatText: ((formatterKey: String) -> String?)? = null,
  val features: Map<String, Boolean> = emptyMap(),
  /** Host entitlement decision for a concrete capability alias. A null result defers to the
   *  other aliases; a throwing resolver counts as ineligible. */
  val featureAvailabilityResolver: ((capabilityId: String) -> PelroNixFeatureAvailability?)? = null,
  /** Host-side projection for the group tags feature. */
  val groupTagProvider: ((PelroNixGroup) -> List<String>)? = null,
  /** Host page plugins for IM-native pages. */
  val pagePlugins: PelroNixPagePlugins? = null,
  /** Location exchange and message preview. Default is GeoVis. */
  val mapProvider: PelroNixMapProvider? = PelroNixGeoVisMapProvider,
  val featurePolicy: PelroNixFeaturePolicy = PelroNixFeaturePolicy()
) {
  /** Host directory provider. */
  var directoryProvider: PelroNixDirectoryProvider? = null

  /** Host-owned contact picker. */
  var contactPicker: PelroNixContactPicker? = null

  /** Render a message-shortcut / card `preview` for [type]: host-negotiated namespaces
   *  (`x.` types) delegate to the host provider; standard types and null/blank/failed results
   *  keep the static [fallback]. */
  fun preview(type: String, content: String?, fallback: () -> String): String {
    // Types without the `x.` prefix never reach the host provider, so standard types keep the
    // static fallback even when messagePreview is set.
    if (!type.startsWith("x.")) return fallback()
    // runCatching swallows provider exceptions, and takeIf turns a blank result into null, so a
    // provider that returns "  " still ends in fallback().
    return runCatching { messagePreview?.invoke(type, content)?.takeIf { it.isNotBlank() } }.getOrNull() ?: fallback()
  }

  /** Resolve an application-provided string by key, then through [formatText], falling back to
   *  the key itself. */
  fun string(value: String): String =
    strings[value] ?: runCatching { formatText?.invoke(value) }.getOrNull() ?: value

  /** Resolve one concrete IM capability against the configured policy and host resolver. */
  fun availability(key: String): PelroNixFeatureAvailability {
    // The local policy decides first; when it disables the key, the host resolver is never asked
    // and the policy's reason code is passed on.
    val local = featurePolicy.resolve(key, features)
    if (!local.enabled) return PelroNixFeatureAvailability(false, local.reasonCode)
    // Each alias from keys(key) is checked in order and the first explicit denial is returned. A
    // null decision is skipped, and a throwing resolver becomes a disabled "business_ineligible"
    // decision, which returns at once.
    for (alias in PelroNixFeaturePolicy.keys(key)) {
      val decision = runCatching { featureAvailabilityResolver?.invoke(alias) }
        .getOrElse { PelroNixFeatureAvailability(false, "business_ineligible") }
      if (decision != null && !decision.enabled) return decision
    }
    // Reached only when no alias was denied; an enabled decision does not stop the loop, so later
    // aliases can still deny.
    return PelroNixFeatureAvailability(true, "available")
  }

  /** Whether the capability's UI is shown: hidden when the policy hides it; a disabled
   *  capability stays visible when one of its aliases is forced visible or the denial is a
   *  permission decision. */
  fun featureVisible(key: String): Boolean {
    val local = featurePolicy.resolve(key, features)
    // A policy-hidden capability is never shown, whatever its availability.
    if (!local.visible) return false
    // featureEnabled runs availability again, so the host resolver may be called again below for
    // the same key.
    if (featureEnabled(key)) return true
    // An explicit true entry in the policy's visibility map for any alias keeps a disabled
    // capability on screen.
    if (PelroNixFeaturePolicy.keys(key).any { featurePolicy.visibility[it] == true }) return true
    // Among the remaining denials, only a "permission_denied" reason keeps the UI visible; any
    // other reason hides it.
    return availability(key).reason == "permission_denied"
  }

  fun featureEnabled(key: String): Boolean = availability(key).enabled

  companion object {
    /** A light/dark token set chosen from the platform night-mode flag. */
    @JvmStatic
    fun system(context: Context): PelroNixTheme {
      // The infix `and` binds tighter than `==`, so the comparison is made on the masked
      // night-mode bits of uiMode.
      val dark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
      return if (dark) {
        // The dark set overrides colour tokens only; the radius, heights, friend-request colours,
        // hooks and feature policy keep their constructor defaults.
        PelroNixTheme(
          primary = Color.rgb(0x3C, 0x8A, 0xFF),
          background = Color.rgb(0x17, 0x18, 0x1B),
          chatBackground = Color.rgb(0x17, 0x18, 0x1B),
          surface = Color.rgb(0x1F, 0x20, 0x25),
          text = Color.rgb(0xE8, 0xE9, 0xEC),
          secondary = Color.rgb(0x9A, 0xA0, 0xA8),
          border = Color.rgb(0x36, 0x38, 0x3E),
          danger = Color.rgb(0xF7, 0x69, 0x65),
          pinned = Color.rgb(0x29, 0x3C, 0x8A),
          fill = Color.rgb(0x26, 0x27, 0x2C),
          input = Color.rgb(0x26, 0x27, 0x2C),
          tertiary = Color.rgb(0x5A, 0x5E, 0x66),
          divider = Color.rgb(0x26, 0x27, 0x2C),
          primaryLight = Color.rgb(0x29, 0x3C, 0x8A),
          sentBubbleColor = Color.rgb(0x16, 0x77, 0xFF),
          receivedBubbleColor = Color.rgb(0x26, 0x27, 0x2C),
          receivedBubbleBorderColor = Color.rgb(0x26, 0x27, 0x2C)
        )
      } else {
        // The light theme is exactly the constructor defaults.
        PelroNixTheme()
      }
    }
  }
}

/**
 * Known content types; messagePreview maps any other type to "unknown" after applying its few
 * aliases.
 */
private val messageTypes = setOf(
    "txt", "img", "voice", "file", "video", "x.mixin.card", "x.mixin.agent", "loc", "forward", "call",
    "ntf.group", "ntf.system", "cmd.revoke", "cmd.delete", "unknown",
)

/**
 * Envelope fields searched in this order for nested payloads; the first field that yields a match
 * wins.
 */
private val groupOperationEnvelopeKeys = listOf("text", "content", "data", "body", "payload", "message", "d")

/**
 * The scaled value is truncated toward zero: 1dp at density 2.75 gives 2px.
 */
fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * radius is in dp and scaled by density; the optional stroke is always 1dp wide.
 */
fun View.shape(color: Int, radius: Float = 8f, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius * resources.displayMetrics.density
    stroke?.let { setStroke(dp(1), it) }
}

fun View.bubbleShape(
    color: Int,
    own: Boolean,
    theme: PelroNixTheme,
    stroke: Int? = null,
    radiusOverride: Float? = null,
    strokeWidthDp: Float = 1f,
): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    // Example: bubbleRadius 12 at density 2 gives 24px for the large corners, and small gives 6px.
    val big = (radiusOverride ?: theme.bubbleRadius) * resources.displayMetrics.density
    val small = 3f * resources.displayMetrics.density
    // cornerRadii holds x/y pairs for the top-left, top-right, bottom-right and bottom-left
    // corners, so an own bubble has a sharp top-right corner and a received bubble a sharp
    // top-left corner.
    cornerRadii = if (own) {
        floatArrayOf(big, big, small, small, big, big, big, big)
    } else {
        floatArrayOf(small, small, big, big, big, big, big, big)
    }
    // A zero or negative strokeWidthDp draws no stroke, even when a stroke colour is given.
    if (stroke != null && strokeWidthDp > 0f) {
        // coerceAtLeast keeps thin strokes visible: 0.3dp at density 2 truncates to 0px but is
        // drawn as 1px.
        setStroke((strokeWidthDp * resources.displayMetrics.density).toInt().coerceAtLeast(1), stroke)
    }
}

fun TextView.label(size: Float, color: Int) {
    textSize = size
    setTextColor(color)
    includeFontPadding = false
}

/**
 * Maps null, JSONObject.NULL and any value whose text is literally "null" to "", so a string
 * "null" also reads as empty.
 */
private fun fieldText(value: Any?): String =
    value?.takeIf { it != JSONObject.NULL && it.toString() != "null" }?.toString() ?: ""

/**
 * Only JSON objects are accepted. Strings are parsed, a parse failure gives null, and arrays or
 * numbers give null.
 */
private fun mapValue(value: Any?): JSONObject? = when (value) {
    is JSONObject -> value
    is String -> runCatching { JSONObject(value) }.getOrNull()
    else -> null
}

/**
 * Absent keys and JSON nulls are treated the same, both giving null.
 */
private fun JSONObject.fieldValue(key: String): Any? =
    if (has(key) && !isNull(key)) opt(key) else null

/**
 * Depths 0 through 4 are searched, so a payload wrapped more than five levels deep is not found.
 */
private fun groupOperationBody(value: Any?, depth: Int = 0): JSONObject? {
    if (depth > 4) return null
    val body = mapValue(value) ?: return null
    // An object counts as an operation only with a numeric type plus at least one of the operator,
    // target or group fields.
    if (operationType(body.fieldValue("type")) != null &&
        listOf("oprUserUid", "oprUserNickname", "targetMembers", "groupId").any { body.fieldValue(it) != null }
    ) return body
    // Each envelope value may be a nested object or a JSON string. For example,
    // {"data":"{\"type\":6,\"groupId\":\"9\"}"} is found at depth 1.
    return groupOperationEnvelopeKeys.firstNotNullOfOrNull { groupOperationBody(body.fieldValue(it), depth + 1) }
}

/**
 * Raw strings are summarised as plain text; other values go through summaryText.
 */
private fun visibleMessageText(content: Any?): String =
    if (content is String) PelroNixMessagePresentation.summary("txt", content).text else summaryText(content)

private fun operationType(value: Any?): Int? {
    val text = fieldText(value).trim()
    // " 6 " and "6.0" both give 6, "6.9" truncates to 6, and non-numeric text gives null.
    return text.toIntOrNull() ?: text.toDoubleOrNull()?.toInt()
}

private fun protocolId(value: Any?): String =
    fieldText(value).trim().replace(Regex("^([+-]?\\d+)\\.0+$"), "$1")

private fun operationMembers(value: Any?, currentUserId: String): List<OperationMember> {
    // A non-array value gives no members, and rows that are not objects are skipped.
    val array = value as? JSONArray ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val row = array.optJSONObject(index) ?: return@mapNotNull null
        val userId = protocolId(row.fieldValue("userId"))
        // The name is taken from nicknameInGroup, then nickname, then name, trimmed.
        val rawName = (row.fieldValue("nicknameInGroup") ?: row.fieldValue("nickname") ?: row.fieldValue("name")).let(::fieldText).trim()
        // The current user gets the second-person label; otherwise the raw name is used, then the
        // id, then the generic member label.
        val name = if (currentUserId.isNotEmpty() && userId == currentUserId) "你"
        else rawName.ifEmpty { userId.ifEmpty { "群成员" } }
        OperationMember(userId, name)
    }
}

private fun quotedMemberNames(members: List<OperationMember>): String {
    val names = members.map {
        // A member with neither an id nor a real name gets a different placeholder. Each name is
        // quoted and joined with the list separator, and an empty list still yields one quoted
        // placeholder.
        if (it.userId.isEmpty() && it.name == "群成员") "该成员"
        else it.name.trim()
    }.filter { it.isNotEmpty() }
    return names.joinToString("、") { "\"$it\"" }.ifEmpty { "\"该成员\"" }
}

private fun groupOperationPreview(initial: JSONObject, currentUserId: String): String? {
    val body = initial
    val type = operationType(body.fieldValue("type")) ?: return null
    // Rejects bodies that have none of the four identifying fields, matching the test in
    // groupOperationBody.
    if (listOf("oprUserUid", "oprUserNickname", "targetMembers", "groupId").all {
            body.fieldValue(it) == null
        }
    ) return null
    // The current id is normalised the same way as payload ids, so "123.0" and "123" match.
    val current = protocolId(currentUserId)
    val operatorId = protocolId(body.fieldValue("oprUserUid"))
    val rawOperator = (body.fieldValue("oprUserNickname") ?: body.fieldValue("oprUsername"))
        .let(::fieldText).trim()
    val isOperator = current.isNotEmpty() && operatorId == current
    // An operator counts as present if either the id or the nickname exists; this selects the
    // passive wording below.
    val hasOperator = operatorId.isNotEmpty() || rawOperator.isNotEmpty()
    // The operator label is the second-person label for the current user, otherwise the nickname,
    // then the id, then the generic member label.
    val operator = if (isOperator) "你" else rawOperator.ifEmpty { operatorId.ifEmpty { "群成员" } }
    val targets = operationMembers(body.fieldValue("targetMembers"), current)
    // The unquoted names are used for invite and join wording; the quoted form is used for
    // removal, mute and admin wording.
    val targetNames = targets.joinToString("、") { it.name }
    val quotedTargetNames = quotedMemberNames(targets)
    // An empty current id never matches, so without a user id no target wording is used.
    val isTarget = current.isNotEmpty() && targets.any { it.userId == current }
    val value = fieldText(body.fieldValue("value")).trim()

    // Without an operator, types 6, 7, 8, 12, 13 and 14 get passive wording; any other type falls
    // through with the generic operator label.
    if (!hasOperator) {
        when (type) {
            6 -> return if (isTarget) "您已被移出群聊" else "${quotedTargetNames}已被移出群聊"
            7 -> return if (isTarget) "您已被禁言" else "${quotedTargetNames}已被禁言"
            8 -> return if (isTarget) "已解除您的禁言" else "已解除${quotedTargetNames}禁言"
            12 -> return if (isTarget) "您已成为新的群主" else "群主身份已转让给$quotedTargetNames"
            13 -> return if (isTarget) "您已被群主提升为群管理员" else "群主已将${quotedTargetNames}提升为群管理员"
            14 -> return if (isTarget) "您已被群主移除群管理员" else "群主已将${quotedTargetNames}移除群管理员"
        }
    }

    // In each branch the operator check comes before the target check, so a user who is both sees
    // the operator wording.
    return when (type) {
        0 -> if (targets.isEmpty()) { if (isOperator) "群聊已创建，邀请朋友开始聊天吧" else "${operator}创建了群聊" }
            else "${operator}邀请了${targetNames}加入群聊"
        // The if expression extends to the end of the line, so the value is appended only when it
        // is non-empty.
        1 -> "${operator}修改了群聊名称" + if (value.isEmpty()) "" else "为 $value"
        2 -> "${operator}修改了群头像"
        3 -> "${operator}修改了群公告"
        4 -> when {
            // With no operator, type 4 chooses between an anonymous join, the current user
            // joining, or the named targets joining.
            !hasOperator -> if (targets.isEmpty()) "有新成员加入了群聊" else if (isTarget) "你加入了群聊" else "${targetNames}加入了群聊"
            targets.isEmpty() -> "${operator}加入了群聊"
            else -> "${operator}邀请了${targetNames}加入群聊"
        }
        5 -> "${operator}退出了群聊"
        6 -> if (isOperator) "您已将${quotedTargetNames}移出群聊" else if (isTarget) "您已被${operator}移出群聊" else "${quotedTargetNames}已被${operator}移出群聊"
        7 -> if (isOperator) "您已禁言${quotedTargetNames}" else if (isTarget) "您已被${operator}禁言" else "${quotedTargetNames}已被${operator}禁言"
        8 -> if (isOperator) "已解除${quotedTargetNames}禁言" else if (isTarget) "${operator}已解除您的禁言" else "${operator}已解除${quotedTargetNames}禁言"
        9 -> "全体禁言"
        10 -> "解除全体禁言"
        11 -> "本群已解散"
        12 -> if (isOperator) "您已成功将群主身份转让给$quotedTargetNames" else if (isTarget) "您已被群主转让为新的群主" else "${operator}已将群主身份转让给$quotedTargetNames"
        13 -> if (isOperator) "您已成功将${quotedTargetNames}设置为管理员" else if (isTarget) "您已被群主提升为群管理员" else "群主已将${quotedTargetNames}提升为群管理员"
        14 -> if (isOperator) "您已将${quotedTargetNames}移除群管理员" else if (isTarget) "您已被群主移除群管理员" else "群主已将${quotedTargetNames}移除群管理员"
        15 -> "${operator}申请加入群聊"
        // Unlisted types give null, so callers fall back to other preview rules.
        16 -> "消息已撤回"
        else -> null
    }
}

/**
 * Null when no operation body is found or its type has no wording.
 */
fun pelroNixGroupOperationPreview(content: String?, currentUserId: String): String? =
    groupOperationBody(content)?.let { groupOperationPreview(it, currentUserId) }

fun pelroNixGroupOperationType(content: String?): Int? =
    groupOperationBody(content)?.fieldValue("type")?.let(::operationType)

/**
 * The group id is normalised, and a blank id becomes null.
 */
fun pelroNixGroupOperationGroupId(content: String?): String? =
    groupOperationBody(content)?.let { protocolId(it.fieldValue("groupId")).trim().ifEmpty { null } }

fun pelroNixGroupOperationTypeRequiresRefresh(type: Int?): Boolean =
    type in 4..14

fun pelroNixGroupOperationRequiresRefresh(content: String?): Boolean =
    pelroNixGroupOperationTypeRequiresRefresh(pelroNixGroupOperationType(content))

/**
 * Uses the same depth-limited envelope search as groupOperationBody and matches "started" or
 * "ended" regardless of case.
 */
private fun groupCallEvent(value: Any?, depth: Int = 0): String? {
    if (depth > 4) return null
    val body = mapValue(value) ?: return null
    val event = fieldText(body.fieldValue("groupCallEvent")).trim().lowercase()
    if (event == "started" || event == "ended") return event
    return groupOperationEnvelopeKeys
        .firstNotNullOfOrNull { groupCallEvent(body.fieldValue(it), depth + 1) }
}

/**
 * Order: a group-operation text, then a call event, then the visible text, then a generic system
 * label when that text is blank.
 */
private fun systemNotificationPreview(content: String?, currentUserId: String): String =
    pelroNixGroupOperationPreview(content, currentUserId)
        ?: when (groupCallEvent(content)) {
            "started" -> "群通话已开始"
            "ended" -> "群通话已结束"
            else -> visibleMessageText(content).trim().ifEmpty { "系统消息" }
        }

private fun callPreview(content: String?, isGroup: Boolean): String {
    val body = mapValue(content)
    // A call counts as individual only when the caller's group flag is off, scope is not "group",
    // and neither groupId nor gid is set. Unparseable content passes all three tests because
    // fieldText(null) is "".
    val individualCallMedia = !isGroup &&
        fieldText(body?.fieldValue("scope")).trim() != "group" &&
        fieldText(body?.fieldValue("groupId") ?: body?.fieldValue("gid")).trim().isEmpty()
    if (!individualCallMedia) return "[音视频通话]"
    // mediaType decides first; the numeric mode is used only when mediaType is missing or unknown.
    // For example, {"mode":2} in a direct chat gives the video label.
    return when (fieldText(body?.fieldValue("mediaType")).trim().lowercase()) {
        "video" -> "[视频通话]"
        "voice", "audio" -> "[语音通话]"
        else -> when (operationType(body?.fieldValue("mode"))) {
            1 -> "[语音通话]"
            2 -> "[视频通话]"
            else -> "[音视频通话]"
        }
    }
}

private fun messagePreview(
    type: String?,
    content: String?,
    isGroup: Boolean = false,
    currentUserId: String? = null,
    isConversation: Boolean = false,
): String? {
    // A null or empty type is treated as "txt".
    val requestedType = fieldText(type).ifEmpty { "txt" }
    // Maps three aliases onto known types before the membership check.
    val itemType = when (requestedType) {
        "evt.legacy.100" -> "cmd.revoke"
        "system", "15" -> "ntf.system"
        else -> if (requestedType in messageTypes) requestedType else "unknown"
    }
    // Computed for every type but used only for the text-like types checked below.
    val operationPreview = pelroNixGroupOperationPreview(content, currentUserId.orEmpty())
    // visibleText is used only by the else branch, which covers txt, ntf.system and x.mixin.agent.
    val visibleText = if (itemType == "ntf.system")
        systemNotificationPreview(content, currentUserId.orEmpty())
    else visibleMessageText(content)
    // For these types a parsed group-operation text overrides every other preview.
    if (operationPreview != null && itemType in setOf(
            "txt",
            "ntf.group",
            "ntf.system",
            "unknown",
        )
    ) return operationPreview
    return when (itemType) {
        "img" -> "[图片]"
        "voice" -> "[语音]"
        "file" -> "[文件]"
        "video" -> "[视频]"
        "x.mixin.card" -> "[名片]"
        "loc" -> "[位置]"
        "ntf.group" -> "[群公告]"
        "forward" -> "[聊天记录]"
        "call" -> callPreview(content, isGroup)
        "unknown" -> if (!isConversation && type?.isNotEmpty() == true && requestedType != "unknown") {
            "[暂不支持的消息：${requestedType}]"
        } else "[暂不支持的消息]"
        "cmd.revoke" -> "[消息已撤回]"
        "cmd.delete" -> ""
        else -> visibleText
    }
}

fun conversationPreview(
    type: String?,
    content: String?,
    isGroup: Boolean,
    currentUserId: String,
): String? = messagePreview(type, content, isGroup, currentUserId, isConversation = true)

/**
 * With no group flag and no user id, no second-person wording appears and call previews follow the
 * individual-call rules.
 */
fun preview(type: String, content: String?): String? =
    messagePreview(type, content, isConversation = true)

fun PelroNixMessage.preview(): String? {
    // A revoked status overrides the stored content type.
    val itemType = if (status == "revoked") "cmd.revoke" else contentType
    return messagePreview(
        itemType,
        content,
        isGroup = groupId != null || conversationId.startsWith("g_"),
        currentUserId = null,
        isConversation = false,
    )
}

fun PelroNixMessage.notificationPreview(currentUserId: String? = null): String? {
    val userId = currentUserId.orEmpty()
    val itemType = if (status == "revoked") "cmd.revoke" else contentType
    // Unlike messagePreview, a group notice without an operation shows its own visible text and
    // uses the bracketed label only when that text is blank.
    if (itemType == "ntf.group") {
        pelroNixGroupOperationPreview(content, userId)?.let { return it }
        return visibleMessageText(content).trim().ifEmpty { "[群公告]" }
    }
    return messagePreview(
        itemType,
        content,
        isGroup = groupId != null || conversationId.startsWith("g_"),
        currentUserId = userId,
        isConversation = false,
    )
}
