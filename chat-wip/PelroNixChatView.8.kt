package com.pelronix.uikit

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class PelroNixChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : PelroNixBoundView(context, attrs) {

    private lateinit var conversation: PelroNixConversation
    private lateinit var geovisToken: String
    private var currentLocationProvider: PelroNixCurrentLocationProvider? = null
    private var onPickLocation: (((String?) -> Unit) -> Unit)? = null
    private var pagePresenter: PelroNixPagePresenter? = null
    internal lateinit var theme: PelroNixTheme
    private var attachmentPicker: PelroNixAttachmentPicker? = null
    private var mediaAccess: PelroNixMediaAccess? = null
    private var detailPage: PelroNixPagePresentation? = null
    private var media: PelroNixMediaLoader? = null
    private var onStartCall: ((Boolean) -> Unit)? = null
    private var composerActions = emptyList<PelroNixComposerAction>()
    private lateinit var list: RecyclerView
    private lateinit var layout: LinearLayoutManager
    private lateinit var input: EditText
    private lateinit var sendContainer: FrameLayout
    private lateinit var attach: Button
    private lateinit var attachmentPanel: LinearLayout
    private lateinit var emojiPanel: PelroNixEmojiPanel
    private lateinit var emoji: Button
    private lateinit var voice: Button
    private lateinit var hold: Button
    private lateinit var customComposerActions: LinearLayout
    private var uploadTag: String? = null
    private var voiceMode = false
    private var voiceRequest = 0
    private lateinit var mediaPresentation: PelroNixMediaPresentation

    fun refreshFeaturePolicy() {
        // When voice or the composer is disabled by policy, any in-progress hold is ended with
        // false and voice mode is left, so no recording continues under a disabled feature.
        if (!theme.featureEnabled("recordVoice") || !theme.featureEnabled("showComposer")) {
            mediaPresentation.finishHold(false)
            voiceMode = false
        }
        // The panel is closed but not rebuilt here. Its contents are rebuilt on the next open.
        if (!theme.featureVisible("showMore")) attachmentPanel.visibility = GONE
        renderConversation()
    }

    private fun renderComposerActions() {
        val desiredSend = !voiceMode && input.text.toString().isNotBlank()
        // A transition starts only when the send button's visibility is about to change, so
        // re-rendering the same state does not animate.
        if ((sendContainer.visibility == VISIBLE) != desiredSend) beginComposerTransition()
        val textMode = !voiceMode && input.text.toString().isNotBlank()
        sendContainer.visibility = if (textMode) VISIBLE else GONE
        attach.visibility = if (textMode) GONE else VISIBLE
        customComposerActions.removeAllViews()
        composerActions.forEach { action ->
            customComposerActions.addView(
                Button(context).apply {
                    defaultIcon(this, action.iconName ?: "forward", action.title.toString(), theme)
                    contentDescription = action.title
                    setOnClickListener {
                        // Policy and generation are checked again at click time, because these
                        // buttons stay on screen until the next render.
                        if (valid(generation) && (action.featureId == null || theme.featureEnabled(action.featureId))) {
                            action.onSelected()
                        }
                    }
                },
                LinearLayout.LayoutParams(dp(40), dp(48)),
            )
        }
        // The custom action row takes no space when the host supplied no actions.
        customComposerActions.visibility = if (composerActions.isEmpty()) GONE else VISIBLE
        renderVoiceToggle()
        renderEmojiToggle()
    }

    private fun composerInputUsesKeyboardToggle(): Boolean = voiceMode

    private fun renderVoiceToggle() {
        voice.visibility = if (theme.featureVisible("recordVoice")) VISIBLE else GONE
        defaultAsset(
            voice,
            when {
                voiceMode && defaultDark() -> R.drawable.chat_keyboard_dark
                voiceMode -> R.drawable.chat_keyboard
                defaultDark() -> R.drawable.chat_voice_dark
                else -> R.drawable.chat_voice
            },
            if (voiceMode) "键盘" else "录音",
        )
    }

    private fun renderEmojiToggle() {
        emoji.visibility = if (theme.featureVisible("emoji")) VISIBLE else GONE
        // While the emoji panel is open, the toggle shows a keyboard icon for switching back to
        // text input.
        val keyboard = emojiPanel.visibility == VISIBLE
        defaultAsset(
            emoji,
            when {
                keyboard && defaultDark() -> R.drawable.chat_keyboard_dark
                keyboard -> R.drawable.chat_keyboard
                defaultDark() -> R.drawable.chat_emoji_dark
                else -> R.drawable.chat_emoji
            },
            if (keyboard) "键盘" else "表情",
        )
    }

    private fun activateTextComposer() {
        setVoiceMode(false)
        input.requestFocus()
        // The keyboard request is posted so it runs after focus is applied. By then the view may
        // be detached or the input hidden by voice mode, so both are checked again.
        input.post {
            if (isAttachedToWindow && input.visibility == VISIBLE) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private fun setVoiceMode(enabled: Boolean) {
        beginComposerTransition(true)
        voiceRequest++
        mediaPresentation.close()
        voiceMode = enabled
        input.visibility = if (enabled) GONE else VISIBLE
        hold.visibility = if (enabled) VISIBLE else GONE
        // Switching modes always closes both the emoji and attachment panels.
        emojiPanel.visibility = GONE
        attachmentPanel.visibility = GONE
        renderEmojiToggle()
        renderVoiceToggle()
        // The soft keyboard is hidden only when entering voice mode. Leaving it does not show the
        // keyboard by itself.
        if (enabled) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(input.windowToken, 0)
        }
        renderComposerActions()
        syncTyping()
    }

    private fun recordVoice() {
        // Recording is refused while an upload is pending, when the account is inactive or the
        // conversation is read-only, or when there is no media access.
        if (!accountActive || conversation.isReadOnly || uploadTag != null || mediaAccess == null)
            return
        emojiPanel.visibility = GONE
        val generation = generation
        voiceRequest++
        mediaPresentation.record { file, duration ->
            if (!valid(generation)) {
                // A recording that finishes after the generation has changed is deleted instead of
                // uploaded, so the file is not left behind.
                file.delete()
            } else {
                uploadFile(
                    file,
                    file.name,
                    PelroNixMediaDraft("voice", "audio/aac", duration = duration),
                    generation,
                )
            }
        }
    }

    private fun attachmentActions() {
        if (!accountActive || conversation.isReadOnly) return
        beginComposerTransition(true)
        emojiPanel.visibility = GONE
        // A second tap on the attachment button closes the open panel.
        if (attachmentPanel.visibility == VISIBLE) {
            attachmentPanel.visibility = GONE
            renderEmojiToggle()
            renderVoiceToggle()
            return
        }
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
        // The panel is rebuilt on every open, so changes to the picker, camera, call or policy
        // state show up.
        attachmentPanel.removeAllViews()
        attachmentPanel.setPadding(dp(12), dp(24), dp(12), dp(12))
        attachmentPanel.visibility = VISIBLE
        renderEmojiToggle()
        renderVoiceToggle()
        val actions = mutableListOf<Triple<String, String, () -> Unit>>()
        if (attachmentPicker != null) {
            actions += Triple("相册", "gallery") { pickFile(true) }
            if (PelroNixNativeCameraCapture.isAvailable(context)) {
                actions += Triple("拍摄", "camera") { captureMedia() }
            }
            actions += Triple("文件", "file") { pickFile(false) }
        }
        actions += Triple("名片", "contact_card") { selectContactCard() }
        if (onPickLocation != null || geovisToken.isNotBlank()) {
            actions += Triple("位置", "location", ::pickChatLocation)
        }
        // A local copy is captured so the call actions use a non-null value.
        val onStartCall = onStartCall
        if (onStartCall != null) {
            actions += Triple("语音通话", "phone") {
                if (accountActive) {
                    stopMediaPlayback()
                    onStartCall(false)
                }
            }
            actions += Triple("视频通话", "video") {
                if (accountActive) {
                    stopMediaPlayback()
                    onStartCall(true)
                }
            }
        }
        // Action ids map to feature ids before checking the policy. For example, "gallery" is
        // gated by "media" and "phone" by "voiceCall". An id missing from the map is checked under
        // its own name.
        actions.removeAll { !theme.featureEnabled(mapOf("gallery" to "media","camera" to "camera","file" to "file","contact_card" to "sendContactCard","location" to "locationPicker","phone" to "voiceCall","video" to "videoCall")[it.second] ?: it.second) }
        actions.chunked(4).forEach { rowActions ->
            attachmentPanel.addView(
                LinearLayout(context).apply {
                    setPadding(0, 0, 0, dp(16))
                    rowActions.forEach { (title, iconName, action) ->
                        addView(
                            LinearLayout(context).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.CENTER
                                contentDescription = title
                                isFocusable = true
                                addView(
                                    ImageView(context).apply {
                                        setImageDrawable(
                                            PelroNixChromeIcon(
                                                iconName,
                                                theme.primary,
                                                dp(26),
                                            )
                                        )
                                        background =
                                            shape(theme.surface, radius = 12f).apply {
                                                setStroke(dp(1), theme.border)
                                            }
                                    },
                                    LinearLayout.LayoutParams(dp(58), dp(58)),
                                )
                                addView(
                                    TextView(context).apply {
                                        text = title
                                        label(12f, theme.text)
                                        gravity = Gravity.CENTER
                                        includeFontPadding = false
                                    },
                                    LinearLayout.LayoutParams(-1, dp(16)).apply {
                                        topMargin = dp(8)
                                    },
                                )
                                // The panel is hidden and the toggles refreshed before the action
                                // runs, since the action may open another page.
                                setOnClickListener {
                                    attachmentPanel.visibility = GONE
                                    renderEmojiToggle()
                                    renderVoiceToggle()
                                    action()
                                }
                            },
                            LinearLayout.LayoutParams(0, dp(90), 1f),
                        )
                    }
                    // The last row is padded with empty weighted views so every cell keeps a
                    // quarter of the width. Six actions give rows of 4 and 2, and the second row
                    // gets 2 spacers.
                    repeat(4 - rowActions.size) {
                        addView(View(context), LinearLayout.LayoutParams(0, dp(90), 1f))
                    }
                },
            )
        }
    }

    internal fun pickChatLocation() {
        val generation = generation
        onPickLocation?.let {
            val consumed = AtomicBoolean()
            it { location ->
                post {
                    // The host may deliver a location more than once or from any thread. The flag
                    // lets only the first delivery act, and the generation and read-only checks
                    // run on the main thread at delivery time, not when the picker opened.
                    if (!consumed.compareAndSet(false, true) || !valid(generation) || conversation.isReadOnly)
                        return@post
                    if (location == null) return@post
                    val value = PelroNixLocation.fromJson(location)
                    if (value == null) showToast("位置信息不完整") else sendBody("loc", value.toJson())
                }
            }
            // A host location callback takes precedence. The built-in dialog is used only when
            // there is no callback and the token is not blank.
            return
        }
        if (geovisToken.isBlank()) return
        // Any previous detail page is dismissed before the dialog replaces it.
        detailPage?.dismiss()
        val dialog = PelroNixLocationPickerDialog(context, geovisToken, currentLocationProvider, theme) { location ->
            if (valid(generation) && !conversation.isReadOnly) sendBody("loc", location.toJson())
        }
        dialog.show()
        detailPage = asPelroNixPagePresentation(dialog)
    }

    private fun selectContactCard() {
        val generation = generation
        loadHostDirectory(
            theme,
            PelroNixDirectoryRequest("contactCard", limit = 1, excludedUserIds = setOf(currentUserId)),
            { sdk.contacts.refresh(it) },
        ) { users, error ->
            if (!valid(generation) || conversation.isReadOnly) return@loadHostDirectory
            if (error != null) {
                showError(error)
                return@loadHostDirectory
            }
            // With a host contact picker, the first returned user is sent directly (the request
            // asks for one), and "sendContactCard" is checked again first. Otherwise the built-in
            // picker page is shown.
            if (theme.contactPicker != null) {
                users?.firstOrNull()?.let { user ->
                    if (theme.featureEnabled("sendContactCard")) sendBody(
                        "x.mixin.card",
                        JSONObject()
                            .put("userId", user.userId)
                            .put("name", directoryName(user))
                            .put("avatar", user.avatar ?: "")
                            .toString(),
                    )
                }
                return@loadHostDirectory
            }
            detailPage?.dismiss()
            detailPage =
                PelroNixUserPickerView(
                    context,
                    users.orEmpty(),
                    theme,
                    avatars,
                    false,
                    onContinue = continueSelection@{ selected ->
                        if (!valid(generation) || conversation.isReadOnly) return@continueSelection
                        val user = selected.firstOrNull() ?: return@continueSelection
                        detailPage?.dismiss()
                        sendBody(
                            "x.mixin.card",
                            JSONObject()
                                .put("userId", user.userId)
                                .put("name", directoryName(user))
                                .put("avatar", user.avatar ?: "")
                                .toString(),
                        )
                    },
                )
                    .let { picker ->
                        presentPelroNixDefaultPage(
                            context,
                            "选择名片",
                            picker,
                            theme,
                            pagePresenter = pagePresenter,
                        )
                    }
        }
    }

    private fun pickFile(asMedia: Boolean) {
        if (!accountActive || conversation.isReadOnly || uploadTag != null) return
        val generation = generation
        val picker = attachmentPicker ?: return
        if (asMedia) {
            // At most 9 items are requested, and the result is trimmed to 9 in case the picker
            // returns more.
            picker.pickMedia(9) { picked ->
                post { acceptPickedFiles(picked.take(9), true, generation, 0) }
            }
        } else picker.pick { file, name, mime ->
            post { acceptPickedFiles(listOfNotNull(file?.let { PelroNixPickedAttachment(it, name, mime) }), false, generation, 0) }
        }
    }

    private fun captureMedia() {
        if (!accountActive || conversation.isReadOnly || uploadTag != null) return
        val generation = generation
        // A false return means the camera could not be launched from this context.
        if (
            !PelroNixNativeCameraCapture.launch(context) { media ->
                post {
                    acceptPickedFiles(
                        listOfNotNull(
                            media?.let {
                                PelroNixPickedAttachment(
                                    file = it.file,
                                    fileName = it.fileName,
                                    mimeType = it.mimeType,
                                    onRelease = it.file::delete,
                                )
                            }
                        ),
                        true,
                        generation,
                        0,
                    )
                }
            }
        ) {
            showToast("当前页面无法打开相机")
        }
    }

}
