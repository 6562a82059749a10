/*
 * Robolectric tests of the two splash screens: the launcher splash opens the microphone splash
 * after 700 ms, and the microphone splash opens MainActivity 500 ms after RECORD_AUDIO is held, or
 * otherwise requests it. An alert comes before the request when the package manager reports a
 * rationale is due. Answers are fed back by calling onRequestPermissionsResult with the last
 * recorded request, and alerts are confirmed by clicking the latest dialog's positive button.
 */
package com.rentetix.jsf

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Takes the next started intent off the queue and checks that the splash finished itself.
     */
    private fun assertOpened(activity: Activity, next: Class<*>) {
        assertEquals(next.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    private fun startMicSplash() = Robolectric.buildActivity(SplashJSFActivity::class.java).setup()

    private fun answerMicRequest(activity: Activity, result: Int) {
        // The recorded request must ask for RECORD_AUDIO and nothing else.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    private fun clickAlertOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs on the main looper what the click posted.
        idle(0)
    }

    @Test
    fun launcherOpensMicSplashAfter700ms() {
        // The app's launch intent must resolve to SplashRentetixActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashRentetixActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SplashRentetixActivity::class.java, launch).setup().get()
        idle(700)
        assertOpened(activity, SplashJSFActivity::class.java)
    }

    @Test
    fun grantedMicOpensMainAfter500ms() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = startMicSplash().get()
        idle(500)
        assertOpened(activity, MainActivity::class.java)
    }

    @Test
    fun refusalThatWillNotBeAskedAgainOffersTheSettingsPage() {
        // With no grant and no rationale due, setup requests the permission straight away.
        val activity = startMicSplash().get()
        answerMicRequest(activity, PackageManager.PERMISSION_DENIED)
        // After a denial, the alert's OK opens this package's settings page and finishes the
        // splash.
        clickAlertOk()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dueRationaleAlertsBeforeAskingAndAGrantGoesOnToMain() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val controller = startMicSplash()
        val activity = controller.get()
        // While a rationale is due, nothing is requested until the alert is confirmed.
        assertNull(shadowOf(activity).lastRequestedPermission)
        clickAlertOk()
        answerMicRequest(activity, PackageManager.PERMISSION_GRANTED)
        // A pause and a resume follow the grant, as when the permission dialog closes, before the
        // 500 ms wait.
        controller.pause().resume()
        idle(500)
        assertOpened(activity, MainActivity::class.java)
    }

    @Test
    fun refusalWhileARationaleIsDueFinishes() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val activity = startMicSplash().get()
        clickAlertOk()
        answerMicRequest(activity, PackageManager.PERMISSION_DENIED)
        // A denial after the rationale ends the splash.
        assertTrue(activity.isFinishing)
    }
}
