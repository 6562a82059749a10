package com.rentetix.jsf

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator

import com.rentetix.enwkit.ENWDecoder
import com.rentetix.enwkit.ENWDecoderListener
import com.rentetix.enwkitutilities.EVXInputController
import com.rentetix.enwkitutilities.EVXInputControllerListener

import kotlin.math.log10

/**
 * Audio Manager Class
 * This class starts and stops audio record and watermark detector.
 */
object EVXAudioManager: EVXInputControllerListener, ENWDecoderListener {

    private val apiKey: String = "YOUR_API_KEY"
    // audio level in dB.
    private var level: Float = -200.0f
    // recording state
    private var state = EvxAudioState.Stop
    // decoder
    private var enw: ENWDecoder? = ENWDecoder()

    /**
     * Property initializers and init blocks run in order, so enw is initialized before inputCtr
     * reads its sampleRate.
     */
    init {
        enw?.initialize(this, apiKey)
    }

    /**
     * If enw is null, inputCtr stays null and input never starts.
     */
    private var inputCtr: EVXInputController? = enw?.let { EVXInputController(this, it.sampleRate) }
    private var wmLambda: ((Long) -> Unit)? = null
    private var levelLambda: ((Float) -> Unit)? = null
    private var levelCount = 0
    private var tempLevel = 0.0f

    /**
     * Start record.
     *
     * @param wm decoded result are passed once decoded.
     * @param level Level is passed while recording.
     */
    fun start(wm: (Long) -> Unit,
              level: (Float) -> Unit) {
        // A repeated start while recording is ignored, keeping the first callbacks.
        if (state == EvxAudioState.Record) return
        state = EvxAudioState.Record
        wmLambda = wm
        levelLambda = level
        // Drops samples left in the decoder from a previous session.
        enw?.clearBuffer()
        inputCtr?.startInput()
    }

    /**
     * Stop record.
     */
    fun stop() {
        if (state == EvxAudioState.Stop) return
        state = EvxAudioState.Stop
        levelLambda = null
        wmLambda = null
        inputCtr?.stopInput()
    }

    /**
     * Vibe phone and inform that the action is completed.
     *
     * @param context activity.
     */
    fun vibe(context: Context) {
        // Input pauses so the vibration is not recorded. It resumes 200 ms after the 300 ms
        // vibration, and only if still recording.
        if (state == EvxAudioState.Record) {
            inputCtr?.stopInput()
        }
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val duration:Long = 300
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(duration)
        }
        val handler = Handler()
        handler.postDelayed({
            // Skips the restart if stop was called during the delay.
            if (state == EvxAudioState.Record) {
                inputCtr?.startInput()
            }
        }, duration+200)
    }

    /**
     * Get current volume in 0 to 1.
     *
     * @param context activity.
     */
    fun getVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // e.g. volume 7 of a maximum of 15 gives about 0.47.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * EVXInputController response.
     *
     * @param buffer buffer in float format.
     * @param timeStamp timestamp
     */
    override fun readSignal(buffer: FloatArray?, timeStamp: Long) {
        if (buffer == null) return
        // Read signals and pass it to decoder.
        enw?.readSignal(buffer, buffer.size)
        // calculate level
        for (one in buffer) {
            // Mean square over 1024 samples, counted across buffer boundaries. e.g. 0.01 gives -20
            // dB. A silent window is not reported, because log10(0) is negative infinity.
            tempLevel += one*one
            levelCount++
            if (levelCount == 1024) {
                level = tempLevel / levelCount
                if (level != 0.0f) {
                    level = 10.0f * log10(level)
                    levelLambda?.invoke(level)
                }
                tempLevel = 0.0f
                levelCount = 0
            }
        }
    }

    /**
     * ENWDecoder response.
     *
     * @param value decoded watermark value.
     */
    override fun didDecoded(value: Long) {
        // Results arriving after stop are dropped.
        if (state == EvxAudioState.Stop) return
        wmLambda?.invoke(value)
    }

}
