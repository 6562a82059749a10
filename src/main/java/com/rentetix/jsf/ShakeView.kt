/*
 * Shows a shake prompt with staggered fade-ins, a wobbling image, a shake-driven sound and volume
 * labels that track the system volume. show() and hide() form a pair. show() prepares the player,
 * starts the accelerometer callback, registers the volume receiver and arms the wobble timer.
 * hide() undoes each of these and sets the view to GONE. Each one returns at once when the base
 * class check shouldShow or shouldHide returns false.
 */
package com.rentetix.jsf

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class ShakeView : ContentView {
    private val accManager = EVXAccelerometerManager(context)
    private var player = EVXAudioPlayer(context)
    private var receiver: VolumeReceiver? = null
    /**
     * The wobble runnable reposts itself on this handler, and stopShakeAnim removes it from here.
     */
    private val timerHandler = Handler()
    private var timer: Runnable? = null
    /**
     * The volume receiver's callback is sent through this handler so the TextView updates run on
     * the main looper, whatever thread the callback comes on.
     */
    internal val mainThreadHandler= Handler(Looper.getMainLooper())

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        inflate(context, R.layout.view_shake, this)
    }

    fun show(shake: ShakeData) {
        if (!shouldShow(shake.name)) return

        // UI表示
        showUI()

        // シェイクアニメーション
        startShakeAnim()

        // 音量の値更新
        updateVolumeLabel()
        // Passing true forces the "please" text when the view opens, even if the volume is already
        // at 0.8 or above.
        updateVolumeExplainLabel(true)

        // 表示と音声の準備
        super.setVisibility(View.VISIBLE)
        // The audio is prepared before the accelerometer starts, so the first true callback has
        // something to play.
        player.prepareAudioPlayer(shake.name)

        // シェイク中は再生し、止まったら停止する
        accManager.startAccelerometerUpdate({
            // The callback's Boolean picks the action: true calls play() and false calls stop().
            if (it) {
                player.play()
            } else if (!it) {
                player.stop()
            }
        })

        // 音量の変化を監視
        startVolumeObserve()
    }

    fun hide() {
        if (!shouldHide()) return
        stopVolumeObserve()
        // The accelerometer is stopped before the player is released, which detaches the callback
        // that calls play() and stop().
        accManager.stopAccelerometerUpdate()
        player.releaseAudioPlayer()
        stopShakeAnim()

        super.setVisibility(View.GONE)
    }

    private fun showUI() {
        val views = listOf<View>(
            findViewById<TextView>(R.id.explainLabel),
            findViewById<ImageView>(R.id.shake),
            findViewById<TextView>(R.id.volumeExplainLabel),
            findViewById<TextView>(R.id.volumeLabel))
        // Delays match the views by index. The explain label fades at 0 ms, the image at 300 ms
        // and both volume labels at 800 ms. Each fade takes 500 ms, so all four are fully shown at
        // 1300 ms.
        val delays = listOf<Long>(0, 300, 800, 800)
        val animateIn = { view: View, delay: Long, duration: Long ->
            view.animate()
                .alpha(1f)
                .setStartDelay(delay)
                .setDuration(duration)
                .start()
        }
        for (i in views.indices) {
            // Alpha is reset to 0 so every show() fades in from invisible, even if an earlier fade
            // left the view at 1.
            views[i].alpha = 0f
            animateIn(views[i], delays[i], 500)
        }
    }

    private fun startVolumeObserve() {
        // Any earlier receiver is unregistered first, so repeated calls never leave two receivers
        // registered.
        stopVolumeObserve()
        receiver = VolumeReceiver().apply {
            val intentFilter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
            context.registerReceiver(this, intentFilter)
            start {
                mainThreadHandler.post {
                    updateVolumeLabel()
                    // false lets the text switch to "thanks" once the volume reaches 0.8.
                    updateVolumeExplainLabel(false)
                }
            }
        }
    }

    private fun stopVolumeObserve() {
        receiver?.apply {
            // The receiver is stopped before it is unregistered. Nulling the field afterwards
            // makes a second call do nothing.
            stop()
            context.unregisterReceiver(this)
        }
        receiver = null
    }

    internal fun updateVolumeLabel() {
        // The volume is scaled as a fraction and truncated, for example 0.473 * 100 = 47.3, which
        // becomes 47.
        val vol = (EVXAudioManager.getVolume(context) * 100).toInt()
        findViewById<TextView>(R.id.volumeLabel).apply {
            setText(context.getString(R.string.volume, vol))
        }
    }

    internal fun updateVolumeExplainLabel(initial: Boolean) {
        // "thanks" needs both a non-initial call and a volume of at least 0.8. So 0.8 gives
        // "thanks" and 0.79 gives "please".
        if (EVXAudioManager.getVolume(context) >= 0.8 && !initial) {
            findViewById<TextView>(R.id.volumeExplainLabel).apply {
                setText(context.getString(R.string.volume_explain_thanks))
            }
        } else {
            findViewById<TextView>(R.id.volumeExplainLabel).apply {
                setText(context.getString(R.string.volume_explain_please))
            }
        }
    }
    private fun startShakeAnim() {
        stopShakeAnim()
        // Each run plays a 400 ms wobble (150 + 150 + 100 ms) and then reposts itself 2000 ms
        // later. The repost happens at start, not at the end of the wobble, so a wobble begins
        // every 2000 ms.
        timer = Runnable {
            val density = context.resources.displayMetrics.density
            // The ±20 dp offset is converted to pixels, so at density 2.0 it is ±40 px. The image
            // moves (0,0) → (-20,+20) → (+20,-20) → (0,0) in dp.
            val moveMin = -20f * density
            val moveMax = 20f * density
            val right = PropertyValuesHolder.ofFloat("translationX", 0f, moveMin)
            val top = PropertyValuesHolder.ofFloat("translationY", 0f, moveMax)
            val rightTop = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.shake), right, top).apply {
                duration = 150
            }

            val left = PropertyValuesHolder.ofFloat("translationX", moveMin, moveMax)
            val bottom = PropertyValuesHolder.ofFloat("translationY", moveMax, moveMin)
            val leftBottom = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.shake), left, bottom).apply {
                duration = 150
            }

            val centerX = PropertyValuesHolder.ofFloat("translationX", moveMax, 0f)
            val centerY = PropertyValuesHolder.ofFloat("translationY", moveMin, 0f)
            val center = ObjectAnimator.ofPropertyValuesHolder(findViewById<ImageView>(R.id.shake), centerX, centerY).apply {
                duration = 100
            }
            AnimatorSet().apply {
                playSequentially(rightTop, leftBottom, center)
                start()
            }

            // The repost reads the field, so once stopShakeAnim has set it to null a run does not
            // schedule another.
            timer?.let {
                timerHandler.postDelayed(it, 2000)
            }
        }
        timer?.let {
            timerHandler.postDelayed(it, 2000)
        }
    }

    private fun stopShakeAnim() {
        // Only the pending run is removed. A wobble already under way is not cancelled and plays
        // to its end.
        timer?.let {
            timerHandler.removeCallbacks(it)
        }
        timer = null
    }
}
