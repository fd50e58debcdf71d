/*
 * Keeps a call in the foreground while the active native bridge wants media for it. Each start
 * replies through an optional ResultReceiver: 0 once the service is in the foreground, or 1
 * otherwise, in which case the service stops itself. The accepted call id is remembered so that
 * onDestroy can tell the bridge which call's media service ended.
 */
package com.pelronix.call

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.ResultReceiver

class PelroNixCallForegroundService : Service() {
    private var callId: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = intent?.getParcelableExtra<ResultReceiver>("reply")
        val nextCall = intent?.getStringExtra("callId")
        val bridge = PelroNixCallNativeBridge.active.get()
        // A missing call id, an absent bridge or a declined call all take the failure path.
        if (nextCall == null || bridge == null || !bridge.wantsMedia(nextCall)) {
            result?.send(1, null)
            // Passing startId means the service stops only if no newer start command has arrived.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        try {
            val notification: Notification = bridge.ongoingNotification(nextCall)
            // From API 30 on, the microphone type is always declared, and the camera type is added
            // only when the bridge's media uses the camera.
            if (Build.VERSION.SDK_INT >= 30) {
                var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (bridge.mediaUsesCamera) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                startForeground(NOTIFICATION_ID, notification, type)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            // The id is stored only after startForeground succeeds, so onDestroy reports only
            // calls that actually reached the foreground.
            callId = nextCall
            result?.send(0, null)
        } catch (_: Exception) {
            result?.send(1, null)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        val current = callId
        callId = null
        if (current != null) {
            PelroNixCallNativeBridge.active.get()?.mediaServiceStopped(current)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Reusing one fixed id means a later start replaces the same notification.
         */
        const val NOTIFICATION_ID = 82401
    }
}
