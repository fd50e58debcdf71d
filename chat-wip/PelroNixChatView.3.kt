package com.pelronix.uikit

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPluginScope
import com.pelronix.sdk.PelroNixSdk
import com.pelronix.sdk.PelroNixUser
import java.io.File
import org.json.JSONObject

class PelroNixChatView(
    context: Context,
    sdk: PelroNixSdk,
    userId: String,
    private var conversation: PelroNixConversation,
    private val theme: PelroNixTheme = PelroNixTheme.system(context),
    attachmentPicker: PelroNixAttachmentPicker? = null,
    onBack: (() -> Unit)? = null,
    mediaAccess: PelroNixMediaAccess? = null,
    title: String? = null,
    subtitle: String? = null,
    onClose: (() -> Unit)? = null,
) : PelroNixBoundView(context, sdk) {
    var pluginScope: PelroNixPluginScope<PelroNixUIKitExtension>? = null
        set(value) {
            // Assigning the same scope again returns here, so it is neither closed nor wrapped a
            // second time.
            if (field === value) return
            // The previous scope is closed before it is replaced; setting null closes it and
            // leaves the extension list empty.
            field?.close()
            field = value
            extensions = value?.contributions?.map { ScopedPluginExtension(value, it) }.orEmpty()
        }
    var extensions: List<PelroNixUIKitExtension> = emptyList()
    var composerActions: List<PelroNixComposerAction> = emptyList()
    var messageBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    var messageContentBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    var messageStyleResolver: PelroNixMessageStyleResolver? = null
    var messageActionsBuilder: PelroNixMessageActionsBuilder? = null
    var messageQuoteBuilder: PelroNixMessageQuoteBuilder? = null
    var topViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var navigationViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var composerViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var backgroundViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    var pagePresenter: PelroNixPagePresenter? = null
    var onPickLocation: (((String) -> Unit) -> Unit)? = null
    var currentLocationProvider: PelroNixCurrentLocationProvider? = null
    var groupSettingsConfigurator: ((PelroNixGroupsView) -> Unit)? = null
    var userDecorationResolver: PelroNixUserDecorationResolver? = null
    var onOpenUserConversation: ((PelroNixUser) -> Unit)? = null
    var onMessageTap: ((PelroNixMessage) -> Boolean)? = null
    var geovisToken: String = ""
        set(value) {
            // The token is trimmed, and visible rows are redrawn only while attached.
            field = value.trim()
            if (isAttachedToWindow) refreshVisibleRows()
        }
    var onOpenLocation: ((PelroNixLocation) -> Unit)? = null
    var onReportMessage: ((PelroNixMessage) -> Unit)? = null
    var onCollectMessage: ((PelroNixMessage) -> Unit)? = null
    var onPickBackground: ((PelroNixConversation) -> Unit)? = null
    var onOpenProfile: ((PelroNixUser) -> Unit)? = null
    var onOpenGroupProfile: ((PelroNixUser) -> Unit)? = null
    var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    var onOpenContactCardProfile: ((PelroNixUser, PelroNixMessage) -> Unit)? = null
    var onStartCall: ((Boolean) -> Unit)? = null

    private var holdActive: Boolean = false
    private var holdCancel: Boolean = false
    private var holdHint: PelroNixVoiceRecordingOverlay? = null
    private var holdOverlay: PopupWindow? = null
    private var locatedWindow: Boolean = false
    private var replyingTo: PelroNixMessage? = null
    private val rows: MessageAdapter
    private val hold: Button

    /**
     * A background luminance below 0.5 counts as dark.
     */
    private fun defaultDark(): Boolean = Color.luminance(theme.background) < 0.5f

    // Merges the live agent-stream previews that are not already shown as regular rows,
    // replacing the temporary agent rows currently in the list.
    private fun syncAgentPreviews() {
        // Agent rows whose content fails to parse as JSON count as not temporary and stay in the
        // list as ordinary rows.
        val persisted = rows.items.filter {
            it.contentType == "x.mixin.agent" && runCatching { JSONObject(it.content).optBoolean("temporary") }.getOrDefault(false)
        }
        val temporaryIds = persisted.map { it.clientMessageId }.toSet()
        val ordinary = rows.items.filterNot { it.clientMessageId in temporaryIds }
        val ordinaryIds = ordinary.map { it.clientMessageId }.toSet()
        // Previews whose id already appears among the ordinary rows are dropped, so a stored
        // message is never shown twice.
        val previews = sdk.agentStreams.messagesForConversation(conversation.conversationId)
            .filterNot { it.clientMessageId in ordinaryIds }
        // Auto-scroll only when no specific message is being located and the list is already near
        // the bottom.
        merge(previews, !locatedWindow && nearBottom(), temporaryIds)
    }

    private val clockObserver: PelroNixSystemClockObserver

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) clockObserver.refresh()
    }

    // Walks the view tree and updates the playback state of every rich message view tagged with a message id.
    private fun updatePlayback(messageId: String?, playing: Boolean, progress: Int, view: View) {
        if (view is PelroNixRichMessageView && view.tag is String) {
            // Only the view tagged with messageId gets active and playing state; every other view
            // is reset, and a null messageId resets all of them.
            view.playback(view.tag == messageId, view.tag == messageId && playing, progress)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                updatePlayback(messageId, playing, progress, view.getChildAt(index))
            }
        }
    }

    private fun openConversationActions() {
        // Read-only conversations never open the actions menu.
        if (!conversation.isReadOnly) showConversationActions()
    }

    private fun alignLatest(revision: Int) {
        performLatestAlignment(revision)
    }

    private fun clearReply() {
        replyingTo = null
        renderConversation()
    }

    private fun applyHoldState(context: Context, active: Boolean, level: Int) {
        holdActive = active
        hold.text = when {
            !holdActive -> "按住 说话"
            holdCancel -> "松开 取消"
            else -> "松开 发送"
        }
        // The popup is shown only while attached, because showAtLocation needs this view's window.
        if (holdActive && isAttachedToWindow) {
            if (holdOverlay == null) {
                val hint = PelroNixVoiceRecordingOverlay(context)
                holdHint = hint
                holdOverlay = PopupWindow(hint, dp(220), dp(208), false).apply {
                    // The overlay ignores touches, so the gesture keeps reaching the hold button.
                    isTouchable = false
                    showAtLocation(this@PelroNixChatView, Gravity.CENTER, 0, 0)
                }
            }
            holdHint?.update(level, holdCancel)
        } else {
            // References are dropped so the next hold builds a new overlay.
            holdOverlay?.dismiss()
            holdOverlay = null
            holdHint = null
        }
    }

    // Uploads a finished voice recording, or discards it when the recording token is no longer valid.
    private fun onVoiceRecorded(token: Int, file: File, duration: Int) {
        // A stale token means the recording is no longer wanted, so the file is deleted rather
        // than left on disk.
        if (!valid(token)) {
            file.delete()
        } else {
            uploadFile(file, file.name, PelroNixMediaDraft("voice", "audio/aac", durationMs = duration), token)
        }
    }

    private fun onSelectionAction(index: Int) {
        when (index) {
            // Indices 0 to 2 map to the selection menu entries; any other index cancels the
            // selection.
            0 -> forwardSelection(false)
            1 -> forwardSelection(true)
            2 -> deleteSelection()
            else -> cancelSelection()
        }
    }
}
