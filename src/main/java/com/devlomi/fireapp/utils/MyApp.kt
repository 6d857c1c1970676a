package com.devlomi.fireapp.utils

import android.app.Application
import android.content.Context
import app.transfer.Prefs

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
        visibilityTracker = VisibilityTracker()
        registerActivityLifecycleCallbacks(visibilityTracker)
    }

    /**
     * The app locks again only when it has come back from the background.
     */
    fun shouldLock(): Boolean = visibilityTracker.cameBack

    companion object {
        private lateinit var app: MyApp

        @JvmStatic
        fun context(): Context = app.applicationContext

        @JvmStatic
        lateinit var visibilityTracker: VisibilityTracker
            private set

        // --- chat: sync on reconnect

        /**
         * Whether the users of the phone's contacts still have to be matched with the server's
         * once the connection is back.
         */
        @JvmStatic
        fun shouldSyncOnConnect(): Boolean = Prefs.isLoggedIn() && !Prefs.isContactsSynced()
    }
}
