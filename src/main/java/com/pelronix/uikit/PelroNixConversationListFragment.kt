/*
 * Builds a fresh conversation list view on each onCreateView, from the SDK, current user id and
 * open callback that host() provides, so the host decides what opening a conversation does.
 */
package com.pelronix.uikit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/** Shows the conversation list of the hosting UI kit. */
class PelroNixConversationListFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val callbacks = host()
        return PelroNixConversationListView(
            requireContext(),
            callbacks.pelroNixSdk,
            callbacks.pelroNixCurrentUserId,
            onOpen = callbacks::openPelroNixConversation
        )
    }
}
