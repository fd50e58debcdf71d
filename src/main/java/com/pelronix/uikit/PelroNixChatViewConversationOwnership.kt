/*
 * Passes each owner id it receives to the view's ownershipTransferred.
 */
package com.pelronix.uikit

internal class PelroNixChatViewConversationOwnership(private val view: PelroNixChatView) : (String) -> Unit { override fun invoke(ownerId: String) = view.ownershipTransferred(ownerId) }
