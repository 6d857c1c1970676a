package com.devlomi.fireapp.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether the app came back from the background: it counts the app's started screens, and
 * the app is in the background once none is started.
 */
class VisibilityTracker : Application.ActivityLifecycleCallbacks {
    private var startedScreens = 0

    /** True at launch: a fresh start counts as coming back. */
    private var wasInBackground = true

    /** Whether the screen that resumed last brought the app back from the background. */
    var cameBack = false
        private set

    /** Called by a tracked screen when it resumes. */
    fun onActivityResumed() {
        // This is true only on the first resume after the app went to the background; later
        // resumes while it stays visible give false.
        cameBack = wasInBackground
        wasInBackground = false
    }

    /** Called by a tracked screen when it pauses. */
    fun onActivityPaused() {
        // Resetting on pause makes cameBack hold only while that screen is resumed.
        cameBack = false
    }

    override fun onActivityStarted(activity: Activity) {
        startedScreens++
    }

    override fun onActivityStopped(activity: Activity) {
        // Reaching zero means no screen of the app is started.
        if (--startedScreens == 0) wasInBackground = true
    }

    /**
     * These stay empty because resume and pause come through the no-argument methods above.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
