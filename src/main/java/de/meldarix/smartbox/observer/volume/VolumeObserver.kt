package de.meldarix.smartbox.observer.volume

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.widget.SeekBar

/**
 * Observes the system settings, where the platform records volume changes, and moves the shown
 * volume bar to the music stream's volume.
 */
class VolumeObserver(activity: Activity, handler: Handler) : ContentObserver(handler) {
    val audioManager: AudioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var seekBar: SeekBar? = null

    fun setVolumeSeekbar(seekBar: SeekBar) {
        this.seekBar = seekBar
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        seekBar?.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }
}
