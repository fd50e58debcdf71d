package com.pelronix.realmedia

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/**
 * Starts the acceptance runner: one [MediaRuntime] per application, fed by intents, e.g.
 * `adb shell am start -n <package>/com.pelronix.realmedia.MediaRuntimeActivity --es command history --es peers 4`.
 * Each intent runs its `command` with `peers`, `groupId`, `deviceId` and `text`; the screen shows
 * `userId`, `loginState` and `lastError` each time `onChanged` reports. The runtime reads its
 * settings from `real_media_config.json` in the app's files directory.
 */
class MediaRuntimeActivity : Activity() {
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)
        val runtime = runtime(application)
        runtime.onChanged = { show(runtime) }
        show(runtime)
        run(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        run(intent)
    }

    override fun onDestroy() {
        runtime(application).onChanged = null
        super.onDestroy()
    }

    private fun run(intent: Intent) {
        val command = intent.getStringExtra("command") ?: return
        runtime(application).command(
            command,
            intent.getStringExtra("peers").orEmpty(),
            intent.getStringExtra("groupId"),
            intent.getStringExtra("deviceId"),
            intent.getStringExtra("text")
        )
    }

    private fun show(runtime: MediaRuntime) {
        status.text = "userId: ${runtime.userId}\nloginState: ${runtime.loginState}\nlastError: ${runtime.lastError}"
    }

    companion object {
        private var owner: Application? = null
        private var held: MediaRuntime? = null

        internal fun runtime(app: Application): MediaRuntime =
            held?.takeIf { owner === app } ?: MediaRuntime(app).also { owner = app; held = it }
    }
}
