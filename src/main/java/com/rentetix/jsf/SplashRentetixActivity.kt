/*
 * A logo splash that, on each resume, opens SplashJSFActivity after 700 ms with no transition
 * animation and then finishes itself.
 */
package com.rentetix.jsf

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

class SplashRentetixActivity : AppCompatActivity() {
    private val launchHandler = Handler()

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_rentetix)
    }

    override protected fun onResume() {
        super.onResume()

        // ロゴ処理
        launchHandler.postDelayed({
            val intent = Intent(this@SplashRentetixActivity, SplashJSFActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }, 700L)
    }
}
