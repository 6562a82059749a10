/*
 * Robolectric tests that drive MainActivity with fake microphone reads, accelerometer events, a
 * back-facing camera with a flash, and ids passed straight to EVXAudioManager.didDecoded, then
 * check which content panel, torch state, vibration, sound and label text follow. startMain
 * installs an AudioRecord source whose reads count themselves in reads and sleep 20 ms each, so
 * the test thread can watch background recording with awaitReads and assertNoReads.
 * ShadowLoopingSoundPool keeps the loaded sound length and whether play asked to loop in static
 * fields the tests read. Main-looper time moves only when a test calls idle, so delayed posts and
 * animations run at those points, and EVXAudioManager is stopped after each test.
 */
package com.rentetix.jsf

import android.content.Intent
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.AudioRecord
import android.media.SoundPool
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSoundPool
import java.io.FileDescriptor
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.log10

/** Keeps what the app's SoundPool was asked to load, and whether it plays in a loop. */
@Implements(SoundPool::class)
class ShadowLoopingSoundPool : ShadowSoundPool() {
    /**
     * Static so tests read them without finding the shadow instance, and volatile so a write made
     * on another thread is seen by the test thread; loadedLength stays -1 until a load happens.
     */
    companion object {
        @Volatile var loadedLength = -1L
        @Volatile var looping = false
    }

    /**
     * Replaces loading from a file descriptor: nothing is decoded, only the length is kept so a
     * test can compare it with the asset's openFd length, and every load gets sound id 1.
     */
    @Implementation
    protected fun _load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int {
        loadedLength = length
        return 1
    }

    /**
     * In SoundPool a loop count of -1 repeats forever, so only that value counts as looping; the
     * call still goes to ShadowSoundPool so its own play bookkeeping happens.
     */
    @Implementation
    override fun _play(soundID: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        looping = loop == -1
        return super._play(soundID, left, right, priority, loop, rate, playerIId)
    }

    /**
     * The shadow plays nothing, so stopping only has to clear the looping flag.
     */
    @Implementation
    protected fun stop(streamID: Int) {
        looping = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoopingSoundPool::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val cameraManager = app.getSystemService(CameraManager::class.java)
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    /**
     * Incremented by the recording thread inside each read and polled by the test thread, hence
     * atomic.
     */
    private val reads = AtomicInteger()
    /** The sample AudioRecord hands the app, and how many reads it serves before it waits for a stop. */
    @Volatile private var sample: Short = 0
    /**
     * Example: with reads at 7 and servedReads set to 8, the next read counts to 8 and returns
     * samples after 20 ms, and the one after counts to 9 and sleeps until interrupted.
     */
    @Volatile private var servedReads = Int.MAX_VALUE
    /** An error code that the next read returns in place of samples. */
    @Volatile private var readError = 0
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun startMain() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                try {
                    // The count is taken before sleeping, so a read that is blocked forever is
                    // already counted.
                    Thread.sleep(if (reads.incrementAndGet() <= servedReads) 20 else Long.MAX_VALUE)
                } catch (e: InterruptedException) {
                    // Catching the interrupt clears the flag, so it is set again for the calling
                    // thread to see, and the read returns no samples.
                    Thread.currentThread().interrupt()
                    return 0
                }
                // The error is cleared as it is returned, so only a single read fails.
                if (readError != 0) return readError.also { readError = 0 }
                // Every sample in the requested range gets the same value, so each block has one
                // constant level.
                buffer.fill(sample, offset, offset + size)
                return size
            }
        })
        // The accelerometer must be registered before the activity starts, or it would find no
        // sensor to listen to.
        shadowOf(sensorManager).addSensor(accelerometer)
        // Camera "0" faces back and has a flash, so the torch tests can read its torch mode by
        // that id.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", characteristics)
        // setup takes the activity through create, start and resume, so recording may already be
        // running when a test begins.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /** EVXAudioManager outlives the activity: a test that leaves it recording would keep the next from starting. */
    @After
    fun stopRecording() = EVXAudioManager.stop()

    /**
     * Advances the main looper's clock by ms and runs what becomes due; with 0 only work already
     * due runs.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Hands an id to the decoder's listener on the main thread, as the SDK would, and lets animations end. */
    private fun decode(id: Long) {
        EVXAudioManager.didDecoded(id)
        idle(2000)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * By default waits for two more reads than have been counted so far, polling every 10 ms for
     * up to 5 s of wall-clock time.
     */
    private fun awaitReads(count: Int = reads.get() + 2) {
        val deadline = System.currentTimeMillis() + 5000
        while (reads.get() < count) {
            assertTrue("AudioRecord is not read", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /**
     * 100 ms is five 20 ms reads' worth, so a recorder still running would have moved the count.
     */
    private fun assertNoReads() {
        val count = reads.get()
        Thread.sleep(100)
        assertEquals(count, reads.get())
    }

    /**
     * Each of the five panels must be VISIBLE if it is the content and GONE otherwise; explainView
     * is VISIBLE only when content is null.
     */
    private fun assertOnlyShown(content: Int?) {
        for (id in listOf(R.id.playerView, R.id.trickView, R.id.sponsorView, R.id.shakeView, R.id.torchView)) {
            assertEquals(if (id == content) View.VISIBLE else View.GONE, view<View>(id).visibility)
        }
        assertEquals(if (content == null) View.VISIBLE else View.INVISIBLE, view<View>(R.id.explainView).visibility)
    }

    private fun shake(gravities: Float) {
        // The z value is 9.8 times gravities, so 1f is about resting gravity and 3f is a strong
        // shake.
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(0f, 0f, 9.8f * gravities)).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
    }

    @Test
    fun recordsWhileResumedAndStopsWhenPaused() {
        // Confirms recording began during setup before a read is made to fail.
        awaitReads()
        // A failed read, as when the microphone is busy, is skipped and recording goes on.
        readError = AudioRecord.ERROR_INVALID_OPERATION
        // Three further reads show the loop went on past the failed one.
        awaitReads(reads.get() + 3)
        controller.pause()
        assertNoReads()
    }

    @Test
    fun levelMeterDrawsTheRecordedLevel() {
        // One read of -20 dB samples, then AudioRecord waits: about 21 levels reach the meter.
        EVXAudioManager.stop()
        // Recording is stopped first so the restart below picks up the new sample and read limit;
        // 3277/32768 is about 0.1, its square 0.01, and 10·log10 of that is -20.
        sample = 3277
        // Exactly one more read returns samples; every later one blocks.
        servedReads = reads.get() + 1
        controller.pause().resume()
        // The counter reaches servedReads + 1 only once the served read has returned and the next,
        // blocking read has begun.
        awaitReads(servedReads + 1)
        controller.pause()
        // Lets main-thread work queued so far run before the meter is drawn.
        idle()
        val meter = view<LevelMeter>(R.id.levelMeter)
        val canvas = Canvas()
        meter.draw(canvas)
        val circles = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // The meter must draw exactly five circles.
        assertEquals(5, circles.circlePaintHistoryCount)
        val radii = (0 until 5).map { circles.getDrawnCircle(it).radius }.sorted()
        // Each level L moves the 50-level average by L/50, so successive circles grow by -L/50/30.
        val level = 10 * log10((3277 / 32768.0) * (3277 / 32768.0))
        // With level -20 the step is half the width times 20/1500, about 0.0133 of half the
        // meter's width per circle.
        val step = meter.width / 2.0 * -level / 50 / 30
        for (i in 1 until 5) {
            assertEquals(step, (radii[i] - radii[i - 1]).toDouble(), 0.01)
        }
        // Even the smallest circle must have grown from zero.
        assertTrue(radii[0] > 0)
    }

    @Test
    fun playerShowsNameKanaDetailOnItsUpOrDownPanel() {
        // decode idles 2 s after each id, so the panel has finished changing when it is checked.
        decode(2)
        assertOnlyShown(R.id.playerView)
        val player = view<View>(R.id.playerView)
        assertNotNull(player.findViewById<ImageView>(R.id.imageView).drawable)
        assertEquals("Taro Yamada", text(R.id.nameUpLabel))
        assertEquals("やまだ たろう", text(R.id.kanaUpLabel))
        assertEquals("Forward, number 10", text(R.id.detailLabel))
        assertEquals(View.VISIBLE, view<View>(R.id.nameUpView).visibility)
        assertEquals(View.GONE, view<View>(R.id.nameDownView).visibility)

        // A second player id must switch from the up panel to the down one.
        decode(4)
        assertOnlyShown(R.id.playerView)
        assertEquals("Hanako Sato", text(R.id.nameDownLabel))
        assertEquals(View.GONE, view<View>(R.id.nameUpView).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.nameDownView).visibility)
    }

    @Test
    fun trickAndSponsorShowTheirImages() {
        decode(6)
        assertOnlyShown(R.id.trickView)
        assertNotNull(view<ImageView>(R.id.explainImageView).drawable)

        decode(8)
        assertOnlyShown(R.id.sponsorView)
        assertNotNull(view<View>(R.id.sponsorView).findViewById<ImageView>(R.id.imageView).drawable)
    }

    @Test
    fun shakePlaysItsSoundWhileShakenAndFollowsTheVolume() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Volume is set to 0 before the shake content opens, so the labels show 0 and the request
        // text.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        decode(10)
        assertOnlyShown(R.id.shakeView)
        assertEquals(app.getString(R.string.volume, 0), text(R.id.volumeLabel))
        assertEquals(app.getString(R.string.volume_explain_please), text(R.id.volumeExplainLabel))
        // The loaded length must match shake1.mp3's length in the assets, showing that file was
        // the one loaded.
        assertEquals(app.assets.openFd("shake/shake1.mp3").use { it.length }, ShadowLoopingSoundPool.loadedLength)

        shake(3f)
        assertTrue(ShadowLoopingSoundPool.looping)
        // Stillness stops the sound only half a second of wall-clock time after the last strong shake.
        shake(1f)
        assertTrue(ShadowLoopingSoundPool.looping)
        // 600 ms of real sleep passes the half second; looper time would not count.
        Thread.sleep(600)
        shake(1f)
        assertFalse(ShadowLoopingSoundPool.looping)

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        // The volume change is announced by broadcast, then idle lets the activity's receiver run
        // on the main looper.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        idle()
        // The stream's maximum volume is shown as 100.
        assertEquals(app.getString(R.string.volume, 100), text(R.id.volumeLabel))
        assertEquals(app.getString(R.string.volume_explain_thanks), text(R.id.volumeExplainLabel))
    }

    @Test
    fun torchIsSteadyOrBlinksAndGoesOffForAnUnknownId() {
        val torch = shadowOf(cameraManager)
        decode(12)
        assertOnlyShown(R.id.torchView)
        assertTrue(torch.getTorchMode("0"))
        assertEquals(View.VISIBLE, view<View>(R.id.torchOnView).visibility)

        // Called without decode's 2 s idle, so the blink can be stepped 500 ms at a time.
        EVXAudioManager.didDecoded(14)
        idle()
        assertTrue(torch.getTorchMode("0"))
        // The torch is on for 500 ms, then off for 500 ms, with the on and off images swapping.
        idle(500)
        assertFalse(torch.getTorchMode("0"))
        assertEquals(View.VISIBLE, view<View>(R.id.torchOffView).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.torchOnView).visibility)
        idle(500)
        assertTrue(torch.getTorchMode("0"))

        // An id that matches no content clears the panels and switches the torch off.
        decode(100)
        assertOnlyShown(null)
        assertFalse(torch.getTorchMode("0"))
    }

    @Test
    fun aNewEvenIdVibratesOnceWhileInputPauses() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        awaitReads()
        // Called directly, without idling, so the vibration is seen while it runs.
        EVXAudioManager.didDecoded(2)
        assertTrue(vibrator.isVibrating)
        assertEquals(300L, vibrator.milliseconds)
        // Recording pauses while the vibration plays.
        assertNoReads()
        // After 500 ms of looper time, reads start again.
        idle(500)
        awaitReads()
        idle(1000)
        assertFalse(vibrator.isVibrating)

        // Repeating the last id, or giving an odd one, must not vibrate.
        EVXAudioManager.didDecoded(2)
        EVXAudioManager.didDecoded(3)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun negativeIdKeepsRecentContentAndPausingClearsIt() {
        decode(6)
        // A negative id leaves the current content in place.
        decode(-1)
        assertOnlyShown(R.id.trickView)
        controller.pause()
        // After a pause and 2 s, the content is gone.
        idle(2000)
        assertOnlyShown(null)
    }

    @Test
    fun linkButtonsOpenTheirUrls() {
        for ((button, url) in listOf(R.id.webButton to R.string.web_url,
                R.id.instagramButton to R.string.instagram_url, R.id.youtubeButton to R.string.youtube_url)) {
            view<View>(button).performClick()
            // nextStartedActivity takes each intent off the queue, so each pass sees only its own
            // button's intent.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(app.getString(url), intent.dataString)
        }
    }

    @Test
    fun helpOpensAndCloses() {
        val help = view<View>(R.id.helpView)
        // A second of looper time lets the help view's opening and closing finish.
        view<View>(R.id.helpButton).performClick()
        idle(1000)
        assertEquals(View.VISIBLE, help.visibility)
        help.findViewById<View>(R.id.closeButton).performClick()
        idle(1000)
        assertEquals(View.GONE, help.visibility)
    }
}
