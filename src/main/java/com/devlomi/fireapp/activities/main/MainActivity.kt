package com.devlomi.fireapp.activities.main

import android.os.Bundle
import app.base.BaseActivity
import com.two3four.R

/**
 * The home screen.
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
