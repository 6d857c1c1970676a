/*
 * Shows the privacy policy; the agree button records acceptance and returns to the splash screen.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.transfer.Prefs
import com.two3four.R

/**
 * Shows the privacy policy; agreeing to it lets the start go on.
 */
class AgreePrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agree_privacy_policy)
        findViewById<Button>(R.id.btn_agree).setOnClickListener {
            // Saved before the splash starts so it sees the policy accepted; finish keeps this
            // screen off the back stack.
            Prefs.setPrivacyPolicyAccepted(true)
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }
}
