/*
 * Plays one looping mp3 from the app's assets through a single-stream SoundPool.
 * prepareAudioPlayer must load a sound before play has any effect, and releaseAudioPlayer unloads
 * it.
 */
package com.rentetix.jsf

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

import java.io.IOException

/**
 * Audio Player Class.
 * This class plays mp3 audio from assets.
 */
class EVXAudioPlayer(val context:Context) {

    private var soundID: Int? = null
    private var streamID = 0
    private var soundPool: SoundPool

    init {
        val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

        soundPool = SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build()
    }

    /**
     * Play audio.
     */
    fun play() {
        soundID?.let {
            // Loop -1 repeats the sound until stopped; the returned stream ID is kept so stop and
            // release can halt it.
            streamID = soundPool.play(it, 1.0f, 1.0f, 0, -1, 1.0f);
        }
    }

    /**
     * Stop audio.
     */
    fun stop() {
        if (streamID != 0) {
            soundPool.stop(streamID);
        }
    }

    /**
     * Load audio.
     */
    fun prepareAudioPlayer(name: String) {
        // Frees the previous sound so only one is loaded at a time.
        releaseAudioPlayer()
        try {
            // Loads assets/shake/<name>.mp3; on IOException soundID stays null, so play does
            // nothing.
            context.assets.openFd("shake/$name.mp3").use { afd ->
                soundID = soundPool.load(afd, 1)
            }

        } catch (e:IOException) {
            soundID = null
            e.printStackTrace()
        }
    }

    /**
     * Release audio.
     */
    fun releaseAudioPlayer() {
        if (streamID != 0) {
            soundPool.stop(streamID);
        }
        streamID = 0
        soundID?.let {
            soundPool.unload(it)
        }
        soundID = null
    }


}
