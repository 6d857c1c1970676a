package com.devlomi.fireapp.utils

import android.app.Application
import android.content.Context
import call.CallEventListener
import calls.CallConfig
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import app.transfer.Prefs

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This is set first so that context() works for everything started from here on.
        app = this
        visibilityTracker = VisibilityTracker()
        // The tracker must be registered before any screen starts, or startedScreens would miss
        // it.
        registerActivityLifecycleCallbacks(visibilityTracker)
    }

    /**
     * The app locks again only when it has come back from the background.
     */
    fun shouldLock(): Boolean = visibilityTracker.cameBack

    companion object {
        /**
         * Being lateinit, it makes context() throw if called before onCreate has run.
         */
        private lateinit var app: MyApp

        @JvmStatic
        fun context(): Context = app.applicationContext

        @JvmStatic
        lateinit var visibilityTracker: VisibilityTracker
            private set

        // --- calls

        /** A call is ringing or in progress. */
        @JvmStatic
        var isCallActive: Boolean = false

        /** The calling screen of the call in progress shows (true) or is in the background. */
        @JvmStatic
        var isCallInForeground: Boolean = false
            /**
             * Only onForeground and onBackground change this.
             */
            private set

        @JvmStatic
        fun onForeground() {
            isCallInForeground = true
        }

        @JvmStatic
        fun onBackground() {
            isCallInForeground = false
        }

        // --- chat: sync on reconnect

        /**
         * Whether the users of the phone's contacts still have to be matched with the server's
         * once the connection is back.
         */
        @JvmStatic
        fun shouldSyncOnConnect(): Boolean = Prefs.isLoggedIn() && !Prefs.isContactsSynced()
    }

    // --- calls

    private val callListeners = java.util.concurrent.CopyOnWriteArrayList<CallEventListener>()

    /** The call engine's settings. */
    val callConfig: CallConfig? by lazy { CallConfig() }

    /** The call engine; its events go to the registered call listeners. */
    val rtcEngine: RtcEngine? by lazy { RtcEngine.create(this, "", engineEvents) }

    fun registerCallListener(listener: CallEventListener) {
        // A listener registered twice is kept once, so it hears each event once.
        if (!callListeners.contains(listener)) callListeners.add(listener)
    }

    fun unregisterCallListener(listener: CallEventListener) {
        // The list is copy-on-write: each event goes to a snapshot, so a listener may unregister
        // itself while handling one.
        callListeners.remove(listener)
    }

    /**
     * This is declared after rtcEngine, which works only because rtcEngine is lazy. By its first
     * use, this field is already set.
     */
    private val engineEvents = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
            callListeners.forEach { it.onRingbackStart() }
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            callListeners.forEach { it.onEngineEvent(19, arrayOf(state)) }
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            callListeners.forEach {
                // Each listener stops its ringback before it hears of the joined user.
                it.onRingbackStop()
                it.onUserJoined(uid)
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            callListeners.forEach { it.onUserOffline(uid, reason) }
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            callListeners.forEach { it.onEngineEvent(6, arrayOf(uid, muted)) }
        }

        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            callListeners.forEach { it.onUserVideoChanged(uid, state) }
        }

        override fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) {
            // Listeners get an empty channel name when none is known.
            callListeners.forEach { it.onFirstRemoteVideoFrame(callConfig?.channelName ?: "", uid, elapsed) }
        }
    }
}
