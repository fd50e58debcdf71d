/*
 * Launches a coroutine that reports a snapshot only if the binding is still current for this id.
 */
package com.pelronix.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.connectSnapshot(media: LiveKitMedia, id: String, binding: LiveKitMedia.Binding) =
  launch {
    if (media.rooms[id] === binding) media.onSnapshot(media.snapshot(binding))
  }
