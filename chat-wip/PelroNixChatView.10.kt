package com.pelronix.uikit

import android.content.ActivityNotFoundException
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixCallback
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixError
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPinnedMessage
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.io.File
import org.json.JSONObject

// This part of the chat view handles tapping and opening messages (media, voice, locations,
// contact cards), plus the pinned message list and its updates.
// Members used here and declared elsewhere in this class:
//   private fun valid(token: Int): Boolean
//   private fun currentGroupRole(): Int?
//   private fun dismissInputPanels()
//   internal fun showPinnedMessages()
//   private fun openGroupApplicationProfile(user: PelroNixUser)
//   private fun toggleSelection(message: PelroNixMessage)
//   private fun openForwardDetail(message: PelroNixMessage, i: Int = ...)
//   fun locateMessage(clientMessageId: String, sequence: Long)
//   inner class MessageAdapter : RecyclerView.Adapter<MessageRow>
//   private class ResolvedPinnedMessage
class PelroNixChatView(
    context: Context,
    sdk: PelroNixSdk,
    currentUserId: String,
    private var conversation: PelroNixConversation,
    internal val theme: PelroNixTheme,
    private var extensions: List<PelroNixUIKitExtension> = emptyList(),
) : PelroNixBoundView(context, sdk, currentUserId) {
    private lateinit var rows: MessageAdapter
    private lateinit var list: RecyclerView
  private var onOpenProfile: ((PelroNixUser) -> Unit)? = null
  private var onOpenUserConversation: ((PelroNixUser) -> Unit)? = null
  private var onMessageTap: ((PelroNixMessage) -> Boolean)? = null
  private var onOpenLocation: ((PelroNixLocation) -> Unit)? = null
  private var onOpenContactCardProfile: ((PelroNixUser, PelroNixMessage) -> Unit)? = null
  private var geovisToken = ""
  private var media: PelroNixMediaLoader? = null
  private var transientToast: Toast? = null
  private var detailPage: PelroNixPagePresentation? = null
  private var voiceRequest = 0
  private var selecting = false
  private lateinit var mediaPresentation: PelroNixMediaPresentation
  private lateinit var pinnedBar: PelroNixPinnedMessageBar
  private lateinit var pagePresenter: PelroNixPagePresenter
  private var pinnedDialog: PelroNixPinnedMessageDialog? = null
  private var pinnedDialogAdapter: MessageAdapter? = null
  private var pinnedRevision = 0
  private lateinit var pinnedMessages: List<PelroNixPinnedMessage>
  private val pinnedMutations = mutableSetOf<String>()

    private fun openMedia(message: PelroNixMessage, sourceItems: List<PelroNixMessage> = rows.items) {
        if (selecting) {
            toggleSelection(message)
            return
        }
        // Order matters: selection mode takes the tap first, revoked messages open nothing, then
        // extensions, the host hook and group applications may consume it before any built-in
        // handling.
        if (message.status == "revoked") return
        dismissInputPanels()
        if (extensions.any { it.handleMessageTap(message, conversation) }) return
        if (onMessageTap?.invoke(message) == true) return
        groupApplicationApplicant(message, conversation.groupId, currentUserId)?.let {
            openGroupApplicationProfile(it)
            return
        }
        when (message.contentType) {
            "forward" -> {
                openForwardDetail(message)
                return
            }
            "loc" -> {
                openLocation(message)
                return
            }
            "x.mixin.card" -> {
                openContactCard(message)
                return
            }
        }
        if (!setOf("img", "video", "file", "voice").contains(message.contentType)) return
        // Every media tap bumps this counter. A voice download that finishes after a newer tap
        // sees a different value, and its file is released instead of played.
        val request = ++voiceRequest
        // A tap on the voice message that is already playing just toggles playback.
        if (message.contentType == "voice" && mediaPresentation.toggleVoice(message.clientMessageId)) return
        mediaPresentation.close()
        val loader = media ?: run {
            // The loader is created lazily, and only while the account is active and the view is
            // attached. Otherwise the tap is dropped silently.
            if (!accountActive || !isAttachedToWindow) return
            PelroNixMediaLoader(context, sdk, currentUserId).also { media = it }
        }
        // The generation is captured so a download that completes after the view is rebound is
        // ignored.
        val revision = generation
        when (message.contentType) {
            "img", "video" -> {
                if (!mediaCanOpen(message)) {
                    showToast("媒体地址无效或尚未上传")
                    return
                }
                mediaPresentation.showGallery(
                    sourceItems,
                    message,
                    loader,
                    if (message.contentType == "img") findViewWithTag<View>("media-${message.clientMessageId}") else null,
                )
            }
            "file" -> mediaPresentation.showFile(message, loader, theme)
            "voice" -> loader.download(message) { file: File?, error: PelroNixError? ->
                if (valid(revision) && request == voiceRequest) {
                    if (error != null) {
                        showError(error)
                    } else if (file != null) {
                        // The played file is handed back to the loader through the playback
                        // callback, not here.
                        mediaPresentation.playVoice(message.clientMessageId, file) { loader.release(file) }
                    }
                } else if (file != null) {
                    // A stale or superseded download still returns its file to the loader.
                    loader.release(file)
                }
            }
        }
    }

    private fun openLocation(message: PelroNixMessage) {
        val location = PelroNixLocation.fromJson(message.content) ?: run {
          showToast("位置信息不完整")
          return
        }
    onOpenLocation?.let {
      it(location)
      return
    }
        // Without a token there is no in-app preview, so the system map chooser is used. Having no
        // map app is reported by toast, not thrown.
        if (geovisToken.isBlank()) {
            try {
                context.startActivity(pelroNixMapChooserIntent(context, location))
            } catch (e: ActivityNotFoundException) {
                showToast("未找到可打开位置的地图应用")
            }
            return
        }
        detailPage?.dismiss()
    val dialog = PelroNixLocationPreviewDialog(context, geovisToken, location, theme) {
      showToast("未找到可打开位置的地图应用")
    }
    dialog.show()
    detailPage = dialog.asPelroNixPagePresentation()
    }

    private fun openContactCard(message: PelroNixMessage) {
        val card = runCatching { JSONObject(message.content) }.getOrNull() ?: return
        // optString turns a missing key into "" and a JSON null into the text "null", so both
        // count as no user.
        if (card.optString("userId").trim().isEmpty() || card.optString("userId").trim() == "null") { showToast("名片缺少用户信息"); return }
        val user = PelroNixUser.fromGroupMemberJson(card.toString())
    // The pinned list is closed before any profile opens over it.
    pinnedDialog?.dismiss()
    onOpenContactCardProfile?.let { open -> open(user, message); return }
    val profile = onOpenProfile
    if (profile != null) {
      profile(user); return
    }
        val revision = generation
        val panel = PelroNixContactProfileView(context, sdk, currentUserId, user, theme) {
            if (valid(revision)) {
                // The action runs only if the view has not been rebound since the panel opened.
                // Without a host conversation handler, it shows a toast instead.
                onOpenUserConversation?.let { open -> detailPage?.dismiss(); open(user) } ?: showToast("宿主尚未接入名片聊天导航")
            }
        }
    detailPage?.dismiss()
    detailPage = presentPelroNixDefaultPage(context, "好友资料", panel, theme, pagePresenter = pagePresenter)
    }

  private fun showToast(text: String?) {
        // Only one toast is kept visible, so rapid messages replace each other instead of
        // queueing.
        transientToast?.cancel()
        val toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT)
    toast.show()
        transientToast = toast
    }

  private fun showError(error: PelroNixError) {
        val message = error.serverMessage ?: error.message
        showToast(
            if (error.recoverable) {
        "$message，请稍后重试"
      } else {
        message
      }
        )
    }

  private fun isPinned(clientMessageId: String) = pinnedMessages.any { it.clientMessageId == clientMessageId }

  private fun canPinMessage(message: PelroNixMessage): Boolean {
        // Media that still carries a local path is treated as not yet uploaded and cannot be
        // pinned.
        val hasLocalMedia = setOf("img", "video", "file").contains(message.contentType) && runCatching { JSONObject(message.content).optString("localPath").isNotBlank() }.getOrDefault(false)
        // At most 10 pins. An already pinned message can always be unpinned, even at the limit. In
        // groups only roles 1 and 2 may pin.
        return accountActive &&
            !conversation.isReadOnly &&
            (!conversation.isGroup || currentGroupRole() in 1..2) &&
            message.clientMessageId.isNotBlank() &&
            !pinnedMutations.contains(message.clientMessageId) &&
            !hasLocalMedia &&
            message.contentType != "call" &&
            !isSystemNotificationType(message.contentType) &&
            !setOf("cmd.revoke", "cmd.delete").contains(message.contentType) &&
            message.status != "revoked" &&
            (isPinned(message.clientMessageId) || pinnedMessages.size < 10)
    }

  private fun togglePinnedMessage(message: PelroNixMessage) {
    if (!theme.featureEnabled("pinManage") || !canPinMessage(message)) return
        val clientMessageId = message.clientMessageId
        val pinned = isPinned(clientMessageId)
        val revision = generation
        // Marks the message as in flight, so canPinMessage refuses a second toggle until the
        // callback runs.
        pinnedMutations += clientMessageId
    val callback = PelroNixCallback<String> { _, error ->
      if (!valid(revision)) return@PelroNixCallback
      pinnedMutations -= clientMessageId
      if (error != null) {
        showError(error)
        return@PelroNixCallback
      }
      // An unpin is applied locally at once, then the full list is reloaded from the server.
      if (pinned) removePinnedMessage(clientMessageId)
      loadPinnedMessages()
    }
        if (pinned) sdk.pinnedMessages.cancel(conversation.conversationId, clientMessageId, callback)
        else sdk.pinnedMessages.pin(conversation.conversationId, clientMessageId, callback)
    }

  private fun replacePinnedMessages(next: List<PelroNixPinnedMessage>) {
        // Entries for another conversation or with a blank id are dropped, so every bar and dialog
        // entry can be matched by client message id.
        pinnedMessages = next.filter { it.conversationId == conversation.conversationId && it.clientMessageId.isNotBlank() }
        pinnedBar.update(pinnedMessages)
        pinnedDialogAdapter?.run {
        val resolved = pinnedMessages.map(::resolvePinnedMessage)
        setAuthoritativeLifecycle(resolved.associate { it.message.clientMessageId to it.authoritative })
        replace(resolved.map { it.message })
        }
        pinnedDialog?.setEmpty(pinnedMessages.isEmpty())
    }

    private fun removePinnedMessage(clientMessageId: String) {
        // Bumping the revision discards any list request still in flight, so it cannot bring back
        // the removed pin.
        pinnedRevision++
        if (pinnedMessages.none { it.clientMessageId == clientMessageId }) return
        replacePinnedMessages(pinnedMessages.filterNot { it.clientMessageId == clientMessageId })
    }

  private fun loadPinnedMessages() {
        val revision = ++pinnedRevision
        if (!accountActive || conversation.isReadOnly) {
      replacePinnedMessages(emptyList())
            return
    }
        val revisionAtRequest = generation
        val conversationId = conversation.conversationId
        sdk.pinnedMessages.list(conversationId) { pinned, error ->
      if (!valid(revisionAtRequest) ||
        revision != pinnedRevision ||
        conversation.conversationId != conversationId
      ) {
        return@list
      }
      if (error != null) {
        // A recoverable error keeps the current pins on screen. Any other error clears them.
        if (!error.recoverable) replacePinnedMessages(emptyList())
        showError(error)
      } else {
        replacePinnedMessages(pinned.orEmpty())
      }
    }
    }

  /**
   * Preference order is the loaded row, then the server's source message. Both count as
   * authoritative. Otherwise a placeholder is built with sentAtMillis 0 and marked
   * non-authoritative.
   */
  private fun resolvePinnedMessage(item: PelroNixPinnedMessage): ResolvedPinnedMessage {
        rows.items.firstOrNull { it.clientMessageId == item.clientMessageId }?.let { return ResolvedPinnedMessage(it, true) }
        item.sourceMessage?.let { return ResolvedPinnedMessage(it, true) }
        return ResolvedPinnedMessage(
            PelroNixMessage(
                conversationId = conversation.conversationId,
                clientMessageId = item.clientMessageId,
                content = item.content,
                sentAtMillis = 0L,
                senderUserId = item.senderId,
                groupId = conversation.groupId.takeIf { conversation.isGroup },
                contentType = item.contentType,
                sequence = item.sequence,
                status = "sent",
                senderName = item.senderName,
            ),
            false,
        )
    }

    internal fun openPinnedSummary(item: PelroNixPinnedMessage) {
    // Only a positive sequence can be located in the list. Otherwise the full pinned list is
    // shown.
    item.sequence?.takeIf { it > 0 }
      ?.let { sequence -> locateMessage(item.clientMessageId, sequence) }
      ?: showPinnedMessages()
    }
}
