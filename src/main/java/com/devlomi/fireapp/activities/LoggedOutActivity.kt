package com.devlomi.fireapp.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.two3four.R

/**
 * Tells the user that this device has been logged out of the account.
 */
class LoggedOutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // There is no layout file: the whole screen is one TextView with the message.
        setContentView(TextView(this).apply { setText(R.string.logged_out) })
    }
}
