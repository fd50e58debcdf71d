/*
 * Builds a scrollable settings screen for one conversation, with a header for the peer, switch
 * rows for mute and pin, optional action rows and a status line for errors. Every asynchronous SDK
 * call captures the current generation, and its callback is dropped unless valid() still holds.
 * The working flag blocks further input while a call is pending, and render() copies conversation
 * and targetProfile state back into the widgets.
 */
package com.pelronix.uikit

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixEvent
import com.pelronix.sdk.PelroNixRecord
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import org.json.JSONArray
import org.json.JSONObject

class PelroNixChatSettingsView(
  context: Context,
  sdk: PelroNixSdk,
  currentUserId: String,
  private var conversation: PelroNixConversation,
  private val theme: PelroNixTheme,
  private val onSearch: () -> Unit,
  private val onCleared: () -> Unit,
  private val onPickBackground: (() -> Unit)? = null,
  private val onOpenProfile: ((PelroNixUser) -> Unit)? = null
) : PelroNixBoundView(context, sdk, currentUserId) {
  private val avatar = PelroNixAvatarView(context, theme)
  private val name = TextView(context)
  private val account = TextView(context)
  private val status = TextView(context)
  private val muted = Switch(context)
  private val pinned = Switch(context)
  /**
   * True while a clear or update call is pending; taps are ignored and both switches are disabled
   * until the callback resets it.
   */
  private var working = false
  /**
   * Set only while render() writes isChecked, so the switch listeners skip programmatic changes
   * instead of starting another update.
   */
  private var rendering = false
  /**
   * Kept so the clear-history dialog can be dismissed when the account ends or the view leaves the
   * window.
   */
  private var confirmation: AlertDialog? = null
  /**
   * Contact record of a one-to-one peer; null for groups, for a blank target id, and until a
   * lookup or event supplies a record whose userId matches.
   */
  private var targetProfile: PelroNixUser? = null

  init {
    fun chevron(context: Context, description: String? = null): ImageView = ImageView(context).apply {
      setImageDrawable(PelroNixChromeIcon("chevron", theme.tertiary, dp(18).toFloat()))
      contentDescription = description
    }

    fun LinearLayout.row(
      context: Context,
      key: String,
      title: String,
      control: View? = null,
      danger: Boolean = false,
      onClick: (() -> Unit)? = null
    ) {
      // Invisible features add no row at all, while the click handler re-checks featureEnabled at
      // tap time.
      if (!theme.featureVisible(key)) return
      val item = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(16), 0)
        setBackgroundColor(theme.surface)
        minimumHeight = dp(56)
      }
      val titleView = TextView(context)
      titleView.text = title
      titleView.label(15f, if (danger) theme.danger else theme.text)
      item.addView(titleView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
      if (control != null) {
        item.addView(control, LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)))
      } else {
        item.addView(chevron(context), LinearLayout.LayoutParams(dp(24), dp(40)))
      }
      if (onClick != null) {
        item.isFocusable = true
        item.setOnClickListener {
          if (accountActive && !working && theme.featureEnabled(key)) onClick()
        }
      }
      // The pin row sits directly under the mute row; other rows are separated by a gap.
      addView(item, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        topMargin = dp(if (control != pinned) 12 else 1)
      })
    }

    orientation = VERTICAL
    setBackgroundColor(theme.chatBackground)
    val scroll = ScrollView(context)
    val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    scroll.addView(body)
    addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    body.addView(LinearLayout(context).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(16), dp(16), dp(16), dp(16))
      setBackgroundColor(theme.surface)
      addView(avatar, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(16) })
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        name.label(17f, theme.text)
        addView(name, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        account.label(13f, theme.secondary)
        addView(account, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
          topMargin = dp(4)
        })
      }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
      addView(chevron(context, "打开好友资料"), LinearLayout.LayoutParams(dp(24), dp(24)).apply {
        marginStart = dp(8)
      })
      isClickable = true
      isFocusable = true
      setOnClickListener {
        // profileForOpening falls back to a profile built from the conversation when no contact
        // record is loaded.
        if (!accountActive || working || !theme.featureEnabled("userProfile") ||
          conversation.targetId.isBlank()
        ) return@setOnClickListener
        onOpenProfile?.invoke(profileForOpening())
      }
    })
    body.row(context, "showSearch", "查找聊天内容", onClick = onSearch)
    listOf(muted, pinned).forEach {
      it.showText = false
      it.thumbTintList = ColorStateList.valueOf(Color.WHITE)
      it.trackTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(theme.primary, theme.border)
      )
    }
    muted.contentDescription = "消息免打扰"
    pinned.contentDescription = "置顶聊天"
    body.row(context, "muteConversation", "消息免打扰", muted)
    body.row(context, "pinConversation", "置顶聊天", pinned)
    onPickBackground?.let { body.row(context, "showBackgroundPicker", "更换聊天背景", onClick = it) }
    body.row(context, "clearHistory", "清空聊天记录", danger = true) {
      // The generation is taken when the row is tapped, so confirming after the account has
      // changed does nothing.
      val token = generation
      confirmation = AlertDialog.Builder(context)
        .setMessage("清空当前账号的聊天记录？")
        .setNegativeButton("取消", null)
        .setPositiveButton("清空") { _, _ ->
          if (!valid(token) || !theme.featureEnabled("clearHistory")) return@setPositiveButton
          working = true
          render()
          // working is rendered before the call so the switches are disabled while clearing;
          // onCleared runs only when no error is reported.
          sdk.messageManager.clear(conversation.conversationId) { _, error ->
            if (!valid(token)) return@clear
            working = false
            status.text = error?.message.orEmpty()
            render()
            if (error == null) onCleared()
          }
        }
        .show()
    }
    status.label(13f, theme.danger)
    status.setPadding(dp(16), dp(12), dp(16), dp(12))
    body.addView(status)
    // Each switch sends only its own field and passes null for the other, which update() treats as
    // unchanged.
    muted.setOnCheckedChangeListener { _, value -> if (!rendering) update(null, value) }
    pinned.setOnCheckedChangeListener { _, value -> if (!rendering) update(value, null) }
    render()
  }

  /**
   * A callback result applies only if the generation is unchanged since the token was taken, the
   * account is active and the view is attached.
   */
  private fun valid(token: Int): Boolean = token == generation && accountActive && isAttachedToWindow

  private fun render() {
    rendering = true
    muted.isChecked = conversation.muted
    pinned.isChecked = conversation.pinned
    muted.isEnabled = accountActive && !working
    pinned.isEnabled = accountActive && !working
    rendering = false
    name.text = targetDisplayName()
    account.text = "账号：${targetProfile?.let { directoryAccount(it) }.orEmpty().ifBlank { "暂无" }}"
    avatar.bind(avatars, targetProfile?.avatar ?: conversation.avatar, name.text.toString())
  }

  private fun update(pin: Boolean?, mute: Boolean?) {
    // A rejected change still calls render(), which flips the switch back to the stored value that
    // the user's tap had already changed.
    if (!accountActive || working || !theme.featureEnabled(if (pin != null) "pinConversation" else "muteConversation")) return render()
    val token = generation
    working = true
    status.text = ""
    render()
    sdk.conversationManager.update(conversation.conversationId, pin, mute) { _, error ->
      if (!valid(token)) return@update
      working = false
      if (error != null) {
        status.text = error.message
        render()
      } else {
        // On success the state is re-read through reload() instead of trusting the requested
        // values.
        reload()
      }
    }
  }

  override fun reload() {
    val token = generation
    refreshContactProfile(token)
    sdk.conversationManager.list { values, error ->
      if (!valid(token)) return@list
      // Only an entry with the same conversationId replaces the held conversation; a null list or
      // missing entry keeps the old copy.
      values?.firstOrNull { it.conversationId == conversation.conversationId }?.let { conversation = it }
      if (error != null) status.text = error.message
      render()
    }
  }

  /**
   * Takes the first non-blank trimmed value of remark, conversation name, nickname, username; a
   * blank remark and a name of " Ann " yields "Ann". With none, it shows the conversationId, or
   * the targetId when that is blank.
   */
  private fun targetDisplayName(): String =
    listOf(
      targetProfile?.string("remark"),
      conversation.name,
      targetProfile?.nickname,
      targetProfile?.string("username")
    ).mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }.firstOrNull()
      ?: conversation.conversationId.ifBlank { conversation.targetId }

  private fun fallbackProfile(): PelroNixUser {
    val json = JSONObject().put("userId", conversation.targetId)
    conversation.name?.trim()?.takeIf(String::isNotEmpty)?.let { json.put("nickname", it) }
    conversation.avatar?.trim()?.takeIf(String::isNotEmpty)?.let { json.put("avatar", it) }
    return PelroNixUser.fromGroupMemberJson(json.toString())
  }

  private fun profileForOpening(): PelroNixUser {
    val current = targetProfile ?: return fallbackProfile()
    // A non-blank conversation name overrides the nickname only in the copy passed to
    // onOpenProfile; targetProfile is unchanged.
    val json = JSONObject(current.json)
    conversation.name?.trim()?.takeIf(String::isNotEmpty)?.let { json.put("nickname", it) }
    return PelroNixUser.fromContactJson(json.toString())
  }

  private fun refreshContactProfile(token: Int) {
    // Groups and conversations without a target have no contact profile, so any previous one is
    // cleared.
    if (conversation.isGroup || conversation.targetId.isBlank()) {
      targetProfile = null
      render()
      return
    }
    sdk.contacts.get(conversation.targetId, PelroNixCallback<PelroNixRecord> { record, _ ->
      if (valid(token)) {
        val contact = record?.let { runCatching { PelroNixUser.fromContactJson(it.json) }.getOrNull() }
        // A record that fails to parse or belongs to another user leaves the previous
        // targetProfile in place; render runs either way.
        if (contact?.userId == conversation.targetId) targetProfile = contact
        render()
      }
    })
  }

  /**
   * Resets per-account state and dismisses any open confirmation so no stale dialog stays on
   * screen.
   */
  override fun accountEnded() {
    working = false
    confirmation?.dismiss()
    confirmation = null
    targetProfile = null
    avatar.clear()
    status.text = "当前账号尚未连接"
    render()
  }

  override fun onDetachedFromWindow() {
    confirmation?.dismiss()
    confirmation = null
    super.onDetachedFromWindow()
  }

  override fun onImEvent(event: PelroNixEvent) {
    // Conversation changes are ignored while a call is pending.
    if (event.name == "conversationsChanged" && !working) reload()
    if (event.name == "contactsChanged") runCatching {
      val items = JSONArray(event.json)
      // When no contact in the payload matches the target, the profile becomes null; a parse
      // failure is swallowed by runCatching and leaves profile and widgets unchanged.
      targetProfile = (0 until items.length()).map { index ->
        PelroNixUser.fromContactJson(items.getJSONObject(index).toString())
      }.firstOrNull { it.userId == conversation.targetId }
      render()
    }
  }
}
