package com.devlomi.fireapp.activities.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.two3four.R

/**
 * The home screen.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
