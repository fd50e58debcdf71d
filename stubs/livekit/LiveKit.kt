/*
 * Stand-in for livekit-android's entry point (2.26.0 API): creates a stand-in Room (stubs/livekit/Room.kt).
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext.applicationContext)
}
