package com.devlomi.fireapp.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.two3four.R

/**
 * Tells the user that this version of the app has to be updated before it can be used.
 */
class UpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // There is no layout file; this one TextView is the whole screen, and it offers no way
        // onward.
        setContentView(TextView(this).apply { setText(R.string.update_required) })
    }
}
