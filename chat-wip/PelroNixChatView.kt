package com.pelronix.uikit

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixGroup
import com.pelronix.sdk.PelroNixMessage
import com.pelronix.sdk.PelroNixPinnedMessage
import com.pelronix.sdk.PelroNixPluginScope
import com.pelronix.sdk.PelroNixUser
import java.io.Closeable
import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Many fields below are lateinit. Reading one before it is assigned throws
 * UninitializedPropertyAccessException, so each must be set before any code reads it.
 */
class PelroNixChatView : PelroNixBoundView() {
    private var conversation: PelroNixConversation? = null
    private lateinit var onBack: () -> Unit
    private var onOpenProfile: ((PelroNixUser) -> Unit)? = null
    private var onOpenLocation: ((PelroNixLocation) -> Unit)? = null
    private var onCollectMessage: ((PelroNixMessage) -> Unit)? = null
    private var onReportMessage: ((PelroNixMessage) -> Unit)? = null
    private var onOpenGroupProfile: ((PelroNixUser) -> Unit)? = null
    private var onOpenContactCardProfile: ((PelroNixUser, PelroNixMessage) -> Unit)? = null
    private var onOpenUserConversation: ((PelroNixUser) -> Unit)? = null
    private var onStartCall: ((Boolean) -> Unit)? = null
    private var composerViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    private var customComposerView: View? = null
    private var customBarView: View? = null
    private var navigationViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    private var messageActionsBuilder: PelroNixMessageActionsBuilder? = null
    private var topViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    private var customTopView: View? = null
    private var backgroundViewBuilder: ((Context, PelroNixConversation) -> View)? = null
    private var customBackgroundView: View? = null
    private var messageContentBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    private var messageBuilder: ((PelroNixMessage, Boolean) -> View)? = null
    private var messageStyleResolver: PelroNixMessageStyleResolver? = null
    private var messageQuoteBuilder: PelroNixMessageQuoteBuilder? = null
    private var userDecorationResolver: PelroNixUserDecorationResolver? = null
    private var onOpenGroupApplicationProfile: ((PelroNixUser) -> Unit)? = null
    private var onPickBackground: ((PelroNixConversation) -> Unit)? = null
    private var onPickLocation: (((String) -> Unit) -> Unit)? = null
    private var onMessageTap: ((PelroNixMessage) -> Boolean)? = null
    private var extensions: List<PelroNixUIKitExtension>? = null
    private var pluginScope: PelroNixPluginScope<PelroNixUIKitExtension>? = null
    internal lateinit var theme: PelroNixTheme
    private var currentLocationProvider: PelroNixCurrentLocationProvider? = null
    private lateinit var attachmentPicker: PelroNixAttachmentPicker
    private lateinit var mediaAccess: PelroNixMediaAccess
    private var media: PelroNixMediaLoader? = null
    private var pagePresenter: PelroNixPagePresenter? = null
    private var settingsDialog: PelroNixPagePresentation? = null
    private var searchDialog: PelroNixPagePresentation? = null
    private var forwardDialog: PelroNixPagePresentation? = null
    private var detailPage: PelroNixPagePresentation? = null
    private var geovisToken: String? = null
    private lateinit var currentUserAvatar: String
    private lateinit var currentUserName: String
    private var currentGroup: PelroNixGroup? = null
    private var memberProfiles: Map<String, PelroNixUser>? = null
    private var selecting: Boolean = false
    /**
     * Insertion-ordered and duplicate-free. Adding an id that is already present keeps its first
     * position, so iteration follows the order ids were first added.
     */
    private val selectedIds: LinkedHashSet<String> = LinkedHashSet()
    private var highlightedId: String? = null
    private var replyingTo: PelroNixMessage? = null
    private var peerTyping: Boolean = false
    /**
     * Under the Closeable contract, closing an already closed subscription has no effect, so a
     * repeated close call is harmless.
     */
    private var typingSubscription: Closeable? = null
    private var agentStreamsSubscription: Closeable? = null
    private var mentionLoading: Boolean = false
    /**
     * Null is distinct from 0L here, while requestedRead below has no unset state and starts at
     * 0L.
     */
    private var requestedMentionRead: Long? = null
    private var requestedRead: Long = 0L
    private var groupComposerMuted: Boolean = false
    /**
     * Three states: null is separate from both true and false.
     */
    private var groupMuteNoticeOverride: Boolean? = null
    /**
     * If these Int counters are incremented past Int.MAX_VALUE, they wrap to negative values.
     */
    private var historyRevision: Int = 0
    private var composerFocusRevision: Int = 0
    private var memberRevision: Int = 0
    private var groupSettingsConfigurator: ((PelroNixGroupsView) -> Unit)? = null
    private var pinnedRevision: Int = 0
    private var locallyDissolvedGroupId: String? = null
    private lateinit var onTerminalGroup: () -> Unit
    private lateinit var cursor: String
    private var loading: Boolean = false
    private var loadingOlder: Boolean = false
    private var hasMore: Boolean = false
    private var refreshing: Boolean = false
    private var refreshAgain: Boolean = false
    private var locatedWindow: Boolean = false
    private var composerActions: List<PelroNixComposerAction>? = null
    private var voiceMode: Boolean = false
    private var playingVoice: String? = null
    private var voicePlaying: Boolean = false
    private var voiceRequest: Int = 0
    private var voiceRemaining: Int = 0
    private var holdOverlay: PopupWindow? = null
    private var holdHint: PelroNixVoiceRecordingOverlay? = null
    private var holdActive: Boolean = false
    private var holdCancel: Boolean = false
    private var holdStartY: Float = 0f
    private var sending: Boolean = false
    private lateinit var replyContainer: LinearLayout
    private lateinit var reply: TextView
    private lateinit var notice: TextView
    private lateinit var groupApplications: TextView
    private lateinit var pinnedBar: PelroNixPinnedMessageBar
    /**
     * Starts empty rather than null, so it can be iterated before any pinned messages are
     * assigned.
     */
    private var pinnedMessages: List<PelroNixPinnedMessage> = emptyList()
    private var pinnedDialog: PelroNixPinnedMessageDialog? = null
    private var pinnedDialogAdapter: MessageAdapter? = null
    private lateinit var pinnedMutations: MutableSet<String>
    private lateinit var uploadRetry: Button
    private lateinit var older: Button
    private lateinit var latest: Button
    private lateinit var title: TextView
    private lateinit var bar: LinearLayout
    private lateinit var customBarSlot: FrameLayout
    private lateinit var navigationButton: Button
    private lateinit var conversationActionsButton: Button
    private lateinit var list: RecyclerView
    private lateinit var rows: MessageAdapter
    private lateinit var layout: LinearLayoutManager
    /**
     * Same rule as selectedIds: each id appears once, in the order it was first added.
     */
    private val newIncomingIds: LinkedHashSet<String> = LinkedHashSet()
    private var initialTimelineRevealPending: Boolean = false
    private var initialTimelineLoadComplete: Boolean = false
    private var latestAlignmentPending: Boolean = false
    private var latestSnapshotAlignmentPending: Boolean = false
    private var latestAlignmentRevision: Int = 0
    /**
     * A ViewTreeObserver can stop being alive, and removing a listener from a dead one throws
     * IllegalStateException, so check isAlive before removing timelineAlignmentListener.
     */
    private var timelineAlignmentObserver: ViewTreeObserver? = null
    private var timelineAlignmentListener: ViewTreeObserver.OnPreDrawListener? = null
    private lateinit var clockObserver: PelroNixSystemClockObserver
    private lateinit var messageArea: FrameLayout
    private lateinit var topSlot: FrameLayout
    private lateinit var backgroundSlot: FrameLayout
    private lateinit var selectionBar: LinearLayout
    private val selectionButtons: MutableList<Button> = mutableListOf()
    /**
     * A fresh Any() equals only itself, so this marker can never be matched by an equality check
     * against any other value.
     */
    private val selectionPayload: Any = Any()
    private var actionMenu: PopupWindow? = null
    private lateinit var input: EditText
    private var transientToast: Toast? = null
    private lateinit var send: Button
    private lateinit var sendContainer: FrameLayout
    private lateinit var sendProgress: ProgressBar
    private lateinit var emojiPanel: PelroNixEmojiPanel
    private lateinit var attach: Button
    private lateinit var attachmentPanel: LinearLayout
    private lateinit var emoji: Button
    private lateinit var voice: Button
    private lateinit var hold: Button
    private lateinit var customComposerActions: LinearLayout
    private lateinit var composer: LinearLayout
    private lateinit var composerSlot: FrameLayout
    private lateinit var mutedComposer: TextView
    private lateinit var pendingMediaUploads: MutableMap<String, PendingMediaUpload>
    private lateinit var pendingMediaByTag: MutableMap<String, String>
    private var uploadTag: String? = null
    /**
     * Holds the file, string and draft together, so null means no failed upload is stored and a
     * partial set cannot exist.
     */
    private var failedUpload: Triple<File, String, PelroNixMediaDraft>? = null
    private var insertingMention: Boolean = false
    private lateinit var pendingOwnMessageScrolls: MutableSet<String>
    private var pendingLocation: Pair<String, Long>? = null
    private lateinit var mediaPresentation: PelroNixMediaPresentation
    /**
     * Keyed by string. Putting an existing key replaces the message but keeps the entry's original
     * place in iteration order, so a batch holds at most one message per key.
     */
    private lateinit var liveBatch: LinkedHashMap<String, PelroNixMessage>
    private var liveBatchScheduled: Boolean = false
    private lateinit var groupMuteExpiry: Runnable
    private lateinit var flushLiveBatch: Runnable
    /**
     * Same identity-only marker as selectionPayload. It is internal so other classes in the module
     * can compare against this exact instance.
     */
    internal val deliveryStatusPayload: Any = Any()
}
