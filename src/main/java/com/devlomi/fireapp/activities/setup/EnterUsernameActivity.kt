package com.devlomi.fireapp.activities.setup

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.transfer.Prefs
import com.two3four.R

/**
 * Asks the new user's name; the profile is kept until it is saved on the server.
 */
class EnterUsernameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_username)
        val etUsername = findViewById<EditText>(R.id.et_username)
        findViewById<Button>(R.id.btn_next).setOnClickListener {
            val name = etUsername.text.toString().trim()
            if (name.isEmpty()) {
                etUsername.error = getString(R.string.enter_your_name)
                return@setOnClickListener
            }
            val status = getString(R.string.default_status)
            Prefs.saveSetupInfo(Prefs.getMyPhone(), name, status, "")
            SetupUserActivity.start(this, Prefs.getMyPhone(), name, status, "")
            finish()
        }
    }
}
