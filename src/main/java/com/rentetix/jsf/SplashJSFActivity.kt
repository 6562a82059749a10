/*
 * Holds the app's launch until RECORD_AUDIO is granted, then opens MainActivity. onCreate reads
 * the current grant. onResume either starts the permission flow or schedules the launch 500 ms
 * later, and onPause cancels that schedule. nowMicPermissionProcessing stops onResume from
 * starting a second request while one is open. It stays true after a denial, so a denied request
 * is not asked again on resume.
 */
package com.rentetix.jsf

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class SplashJSFActivity : AppCompatActivity() {
    /**
     * This request code is matched in onRequestPermissionsResult to tell this request apart from
     * others.
     */
    private val evxMicPermission = 1
    private var nowMicPermissionProcessing = false
    private var micPermission = false
    private val launchHandler = Handler()

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_jsf)

        //マイクパーミッション判定
        micPermission = isAllowedRecordAudioPermission
    }

    override protected fun onResume() {
        super.onResume()

        if (nowMicPermissionProcessing) {
            return
        }

        // マイクパーミッション処理
        if (!micPermission) {
            nowMicPermissionProcessing = true
            checkMicPermission()
            return
        }
        // The launch waits 500 ms. The transition animation is turned off, and finish() keeps Back
        // from returning to this screen.
        launchHandler.postDelayed({
            val intent = Intent(this@SplashJSFActivity, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }, 500L)
    }

    override protected fun onPause() {
        super.onPause()
        // Leaving within the 500 ms drops the pending launch. The next onResume schedules it
        // again.
        launchHandler.removeCallbacksAndMessages(null)
    }

    private val isAllowedRecordAudioPermission: Boolean
        /**
         * 録音許可されているかの判定
         */
        get() = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)

    /**
     * マイクの許可を求めるポップアップを出す
     */
    private fun checkMicPermission() {
        // 説明を出した方が良い場合はアラートにて説明する
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            // When a rationale is due, the request is made only through the alert's button
            // callback.
            val message: String = resources.getString(R.string.mic_permission_alert_message)
            showAlert(this, null, message, { requestRecordAudioPermission() }, null)
            return
        }
        requestRecordAudioPermission()
    }

    // 録音のパーミッション取得呼び出し
    private fun requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            evxMicPermission)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // An empty grantResults, as from a cancelled request, fails the size check and is handled
        // as a denial.
        if (requestCode == evxMicPermission) {
            // 許可された場合
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once these flags are set, the onResume that follows the result schedules the
                // launch.
                nowMicPermissionProcessing = false
                micPermission = true
            } else {
                // 許可されなかった場合
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
                    // 拒否された場合はアプリを終了させる
                    finish()
                } else {
                    // 次からダイアログを出さず許可しない場合は設定画面にアプリ終了などの説明を出す
                    val message: String = resources.getString(R.string.mic_permission_alert_message)
                    showAlert(this, null, message, { openSetting() }, null)
                }
            }
        }
    }

    /**
     * 設定画面からパーミッションを許可させる
     */
    private fun openSetting() {
        // Opens this app's system details page, found through its package URI. finish() means a
        // later start runs onCreate again and reads the grant afresh.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.setData(uri)
        startActivity(intent)
        finish()
    }
}
