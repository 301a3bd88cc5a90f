/*
 * Holds one AudioStreamerSdk and the AudioGroup it was last bound to. connect binds the SDK to the
 * group's SSID and password. disconnect clears that binding, stops the stream and forgets the
 * group. Streaming is started and stopped separately, and destroy hands teardown to the SDK.
 */
package de.meldarix.smartbox.observer.connection

import at.cynevo.voiceguidesdk.AudioStreamerSdk
import at.cynevo.voiceguidesdk.wifihugger.WifiState
import de.meldarix.smartbox.observer.audiogroup.AudioGroup

class VoiceGuideManagerProvider {

    var activeAudioGroup: AudioGroup? = null
    var audioStreamerSdk: AudioStreamerSdk = AudioStreamerSdk()

    fun connect(audioGroup: AudioGroup) {
        activeAudioGroup = audioGroup
        audioStreamerSdk.bindSSID(audioGroup.ssid, audioGroup.password)
    }

    fun disconnect() {
        audioStreamerSdk.clearSSIDbinding()
        stopAudioStream()
        activeAudioGroup?.let { activeAudioGroup = null }
    }

    fun startAudioStream() {
        audioStreamerSdk.startStream()
    }

    fun stopAudioStream() {
        audioStreamerSdk.stopStream()
    }

    fun destroy() {
        audioStreamerSdk.onDestroy()
    }

    fun getLastWifiState(): WifiState {
        return audioStreamerSdk.lastWifiState
    }
}
