/*
 * Looks up the current session id of the room held by an existing binding.
 */
package com.pelronix.call

internal suspend fun renewSid(previous: LiveKitMedia.Binding): String = previous.room.getSid().sid
