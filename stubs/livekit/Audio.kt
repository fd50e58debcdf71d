/*
 * Stand-in for livekit-android's AudioSwitchHandler (2.26.0 API) and audioswitch's AudioDevice:
 * the devices of a phone (earpiece, speaker, a wired headset while one is plugged in), selected
 * through the platform's AudioManager; listeners hear of every change.
 */
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioDeviceChangeListener
import java.util.concurrent.CopyOnWriteArrayList

class AudioSwitchHandler(context: Context) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val listeners = CopyOnWriteArrayList<AudioDeviceChangeListener>()
    /** null selects automatically: the wired headset when present, else the earpiece. */
    private var chosen: AudioDevice? = null

    @Suppress("DEPRECATION")
    val availableAudioDevices: List<AudioDevice>
        get() = listOfNotNull(
            AudioDevice.WiredHeadset().takeIf { audio?.isWiredHeadsetOn == true },
            AudioDevice.Earpiece(),
            AudioDevice.Speakerphone(),
        )

    val selectedAudioDevice: AudioDevice?
        get() = chosen?.takeIf { it in availableAudioDevices } ?: availableAudioDevices.first()

    fun registerAudioDeviceChangeListener(listener: AudioDeviceChangeListener) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: AudioDeviceChangeListener) {
        listeners -= listener
    }

    @Suppress("DEPRECATION")
    fun selectDevice(audioDevice: AudioDevice?) {
        chosen = audioDevice
        audio?.isSpeakerphoneOn = selectedAudioDevice is AudioDevice.Speakerphone
        listeners.forEach { it(availableAudioDevices, selectedAudioDevice) }
    }

    internal fun stop() {
        listeners.clear()
    }
}
