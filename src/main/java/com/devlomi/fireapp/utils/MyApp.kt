package com.devlomi.fireapp.utils

import android.app.Application
import android.content.Context

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private lateinit var app: MyApp

        @JvmStatic
        fun context(): Context = app.applicationContext
    }
}
