/*
 * The main screen. It keeps the display on and routes volume keys to the music stream. It starts
 * EVXAudioManager recognition on resume and stops it on pause. Level callbacks drive the level
 * meter, and recognized codes go to detect. Detect may vibrate, then asks WMController for content
 * and shows the one matching view while hiding the others. The buttons open URLs from string
 * resources or the help panel.
 */
package com.rentetix.jsf

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * 300 seconds, compared with times taken as milliseconds / 1000.0.
     */
    private val timeOut = 30 * 10.0
    /**
     * Null until the first detect, so negative codes arriving before any detection are dropped.
     */
    private var lastDate: Double? = null
    private var lastWm = -1L
    private lateinit var wmCtr: WMController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        volumeControlStream = AudioManager.STREAM_MUSIC

        wmCtr = WMController(this)

        webButton.translucentWhenTouchDown()
        instagramButton.translucentWhenTouchDown()
        youtubeButton.translucentWhenTouchDown()
        helpButton.translucentWhenTouchDown()

        webButton.setOnClickListener { touchWebButton() }
        instagramButton.setOnClickListener { touchInstagramButton() }
        youtubeButton.setOnClickListener { touchYoutubeButton() }
        helpButton.setOnClickListener { touchHelpButton() }
    }

    override fun onResume() {
        super.onResume()

        // Fades all four buttons in each time the activity returns to the foreground.
        for (b in arrayOf<ImageButton>(webButton, instagramButton, youtubeButton, helpButton)) {
            b.alpha = 0f
            b.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .start()
        }

        // The 500 ms delay starts this fade just as the buttons finish theirs.
        explainView.alpha = 0f
        explainView.animate()
                .alpha(1f)
                .setDuration(500)
                .setStartDelay(500)
                .start()

        startRecognize()
    }

    override fun onPause() {
        super.onPause()

        stopRecognize()

        // In Kotlin, -1 % 2 is -1, so this never vibrates. It records -1 as the last code and sets
        // a fresh lastDate.
        detect(-1)
    }

    private fun startRecognize() {
        // Level values are posted to the UI thread. Codes go to detect directly from the callback.
        EVXAudioManager.start(
                { wm ->
                    if (wm < 0) {
                        // A negative code only reaches detect once timeOut has passed since the
                        // last detect. For example, with lastDate 1000.0 a call at 1200.0 is
                        // dropped (200 < 300) and one at 1300.0 passes.
                        val date = lastDate ?: return@start
                        if (Date().time / 1000.0 - date < timeOut) {
                            return@start
                        }
                    }
                    detect(wm)
                },
                { level -> runOnUiThread { levelMeter.update(level) } }
        )
    }

    private fun detect(wm: Long) {
        // Only even codes that differ from the previous one vibrate. Odd codes never vibrate, yet
        // 7 and 6 both look up content 6.
        if (wm % 2L == 0L && lastWm != wm) {
            EVXAudioManager.vibe(this)
        }
        lastWm = wm
        // Updated for negative codes as well, which restarts the timeOut window.
        lastDate = Date().time / 1000.0

        // Look up the content with the lowest bit cleared
        wmCtr.detect(wm.shr(1).shl(1)) { data ->
            var showPlayerView = false
            var showTrickView = false
            var showSponsorView = false
            var showShakeView = false
            var showTorchView = false
            var showExplainView = false

            // Each known data type shows its own view. Any other value, including null, falls to
            // the explain text.
            when (data) {
                is PlayerData -> {
                    showPlayerView = true
                    playerView.show(parentLayout, data)
                }
                is TrickData -> {
                    showTrickView = true
                    trickView.show(data)
                }
                is SponsorData -> {
                    showSponsorView = true
                    sponsorView.show(parentLayout, data)
                }
                is ShakeData -> {
                    showShakeView = true
                    shakeView.show(data)
                }
                is TorchData -> {
                    showTorchView = true
                    torchView.show(data)
                }
                else -> {
                    showExplainView = true
                }
            }

            // Hiding every view that was not chosen keeps at most one content view on screen.
            if (!showPlayerView) {
                playerView.hide()
            }
            if (!showTrickView) {
                trickView.hide()
            }
            if (!showSponsorView) {
                sponsorView.hide()
            }
            if (!showShakeView) {
                shakeView.hide()
            }
            if (!showTorchView) {
                torchView.hide()
            }

            // INVISIBLE rather than GONE keeps the explain view's layout space.
            explainView.visibility = if (showExplainView) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun stopRecognize() {
        EVXAudioManager.stop()
    }

    /**
     * Opens the configured URL with whatever app handles ACTION_VIEW for it.
     */
    private fun touchWebButton() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(getString(R.string.web_url))
        startActivity(intent)
    }

    private fun touchInstagramButton() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(getString(R.string.instagram_url))
        startActivity(intent)
    }

    private fun touchYoutubeButton() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(getString(R.string.youtube_url))
        startActivity(intent)
    }

    private fun touchHelpButton() {
        // The help panel is sized against the shared parent layout.
        helpView.show(parentLayout)
    }
}
