package com.pelronix.uikit

import com.pelronix.sdk.PelroNixConversation
import com.pelronix.sdk.PelroNixSdk

/**
 * Implemented by the Activity or parent Fragment that hosts [PelroNixConversationListFragment] and
 * [PelroNixChatFragment]: it hands them the signed-in SDK and answers their navigation and media
 * access requests.
 */
interface PelroNixUIKitHost {
    val pelroNixSdk: PelroNixSdk
    val pelroNixCurrentUserId: String

    fun openPelroNixConversation(conversation: PelroNixConversation)

    /** Grants (true) or refuses media access; [recording] asks for the microphone. */
    fun requestPelroNixMediaAccess(recording: Boolean, completion: (Boolean) -> Unit)
}
