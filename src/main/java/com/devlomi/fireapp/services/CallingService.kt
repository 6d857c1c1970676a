/*
 * Runs one voice or video call at a time as a bound and started service, keeping its state in
 * fields shared by all paths. A call is set up either by onStartCommand, which rings an incoming
 * call from a notification intent, or by startCall, reached through the binder, which joins the
 * engine channel, shows the foreground notification and arms a 30 second timeout. Engine callbacks
 * are posted to the main looper, update the per-uid maps and become CallViewEvents posted on
 * EventBus. Each ending path goes through endCall or endCallWithReason into cleanupCall, which
 * releases audio, stores the duration, leaves the channel and stops the service.
 */
package com.devlomi.fireapp.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import audio.AudioFocusHelper
import calls.CallConfig
import call.CallEndReason
import call.CallEventListener
import calls.CallState
import calls.CallType
import events.CallStateEvent
import events.CallViewEvent
import app.firebase.CallManager
import app.firebase.FireManager
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.database.DataSnapshot
import app.transfer.AudioUtils
import app.transfer.CallActionType
import app.transfer.CallNotificationBuilder
import app.transfer.MessageDatabase
import app.transfer.CallSignaling
import app.transfer.CallTonePlayer
import app.transfer.VibrationHelper
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoEncoderConfiguration
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import videoconfig.VideoConfigDefaults
import org.greenrobot.eventbus.EventBus

/**
 * Implements the tone, audio-focus and call-event listener interfaces so MyApp can forward engine
 * callbacks here once startCall has called registerCallListener(this).
 */
class CallingService : Service(),CallTonePlayer.Listener, AudioManager.OnAudioFocusChangeListener ,CallEventListener {
    private val myApp: MyApp
        get() = application as MyApp

    /**
     * Maps each remote uid to true when its video is muted; it gains an entry on the first video
     * event for a uid and loses it in onUserLeft.
     */
    private var videoStreamMutes: HashMap<Int, Boolean> = hashMapOf()

    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set only by the SpeakerPending binder event, and read by onRingbackStart to decide whether
     * the ringback tone plays.
     */
    private var isSpeakerPending: Boolean = false
    private var isSpeakerphoneOn: Boolean = false
    private var isAudioMuted: Boolean = false
    private var isVideoEnabled: Boolean = false  // local video flag
    private var isCallActive = false
    private var isIncomingCall: Boolean = false

    private var ringtonePlayer: CallTonePlayer? = null
    private var audioManager: AudioManager? = null

    private var vibrationHelper: VibrationHelper? = null
    /**
     * Becomes true on the first remote join; SyncState uses it to tell a re-bound view that an
     * incoming call was already answered.
     */
    private var hasAnswered: Boolean = false
    /**
     * Both timers are checked for null before scheduling, so a second schedule while one exists
     * does nothing; cleanupCall sets them back to null for the next call.
     */
    private var durationTimer: Disposable? = null
    private var timeoutTimer: Disposable? = null
    /**
     * Holds the last value emitted by the one-second interval, which starts at 0 after the first
     * second, so after 10 seconds connected it holds 9.
     */
    private var callDurationSeconds: Long = 0

    private var currentCall: FireCall? = null

    // Call state
    private var callState = CallState.NONE
    private var isVideoCall = false
    private val binder = CallBinder()
    /**
     * -1 means no id has been allocated yet; getNotificationId fills it in lazily and cleanupCall
     * resets it.
     */
    private var notificationId = -1
    private var timerHelper = FireManager()
    private var channelName: String = ""
    /**
     * Remote uids that have joined; the first insert triggers the connected transition, and an
     * empty map after a leave ends a one-to-one call.
     */
    private val answeredUids = hashMapOf<Int, Boolean>()
    /**
     * Seconds an unanswered call may wait before onTimeout ends it with NO_ANSWER.
     */
    private val timeoutSeconds = 30L

    /**
     * Arms at most one timeout per call; the delay runs off the main thread and the result is
     * observed on the main thread. onCallConnected disposes it when someone joins, and cleanupCall
     * disposes it when the call ends.
     */
    private fun scheduleTimeout() {
        if (timeoutTimer == null) {
            timeoutTimer = Completable.complete()
                .delay(timeoutSeconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onTimeout() },
                    { ignoreTimeoutError(it) }
                ).addTo(disposables)
        }
    }

    /**
     * The end signal goes out first because endCallWithReason clears currentCall.
     * sendCallEndRequest skips group calls, so only one-to-one calls send it.
     */
    private fun onTimeout() {
        currentCall?.let {
            sendCallEndRequest(it.callId, it.user.uid, isIncomingCall)
        }
        endCallWithReason(CallEndReason.NO_ANSWER)
    }

    private fun ignoreTimeoutError(error: Throwable) {

    }

    /**
     * Marks the call active, then shows the ongoing notification under the same id as any incoming
     * notification, so that entry is updated rather than duplicated. With no currentCall, only the
     * active flag changes.
     */
    private fun startForegroundNotification() {
        setCallActive(isActive = true)

        currentCall?.let {
            val notification = CallNotificationBuilder(this).buildOngoingNotification(it, getNotificationId())
            startForeground(getNotificationId(), notification)
            MessageDatabase.getInstance().setActiveCall(it)
            // Request audio focus for the call.
            setupAudioFocus(streamType = AudioManager.STREAM_VOICE_CALL)
        }

    }

    /**
     * Plays the ringtone only for voice calls, and only when no other audio is playing and the
     * speaker is off.
     */
    private fun playRingtoneIfIdle() {
        if (currentCall?.isVideo==true) return
        if (!AudioUtils.isAudioInUse(audioManager) && !isSpeakerphoneOn) {
            ringtonePlayer?.playRingtone()
        }
    }

    /**
     * Every ending path and onDestroy run this, so it may run twice. The duration is written while
     * currentCall is still set, and disposables.clear cancels the server listeners so a late
     * snapshot cannot end the call again. The broadcast closes the calling screen before the
     * foreground notification is removed and the service stops.
     */
    @SuppressLint("NewApi")
    private fun cleanupCall() {
        // Reset state and leave channel.
        videoStreamMutes.clear()
        answeredUids.clear()
        // Posts NONE to the view before the engine channel is left.
        setCallState(CallState.NONE)
        isVideoEnabled = false
        leaveChannel()
        setCallActive(isActive = false)
        vibrationHelper?.stopVibration()
        setBluetoothSco(on = false)
        audioManager?.let {
            // Releases the focus request stored by the latest setupAudioFocus call.
            AudioFocusHelper.abandonAudioFocus(it,this,audioFocusRequest)
        }
        stopRingtones()
        currentCall?.let {
            MessageDatabase.getInstance().setCallDuration(it.callId, callDurationSeconds.toInt())
        }
        // A second cleanup (onDestroy after the call ended) must not store 0 over the duration.
        currentCall = null

        CallNotificationBuilder(this).cancelNotification()
        notificationId = -1
        myApp.unregisterCallListener(this)
        durationTimer?.dispose()
        timeoutTimer?.dispose()
        durationTimer = null
        timeoutTimer = null
        callDurationSeconds = 0
        // clear, unlike dispose, leaves the CompositeDisposable usable, so this service instance
        // can subscribe again for a later call.
        disposables.clear()
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("finish_calling_activity"))
        stopForeground(true)
        stopSelf()
    }

    private fun stopRingtones() {
        ringtonePlayer?.stopRingtone()
        ringtonePlayer?.stopRingbackTone()
    }

    // True when no remote video stream is marked as unmuted.
    private fun areAllRemoteVideosMuted(): Boolean =
        videoStreamMutes.values.all { it }



    /**
     * Throws if MyApp has no callConfig, so every call path assumes it was set up before the
     * service is used.
     */
    private fun getCallConfig(): CallConfig {
        return myApp.callConfig!!
    }

    private fun applyVideoEncoderConfig(
        dimensions: VideoEncoderConfiguration.VideoDimensions,
        frameRate: VideoEncoderConfiguration.FRAME_RATE,
        bitrate: String?,
        minBitrate: String?) {
        // Passes 0 as the bitrate argument and pins the orientation to fixed portrait.
        val defaultOptions = VideoEncoderConfiguration(
            dimensions,
            frameRate,
            0,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        )
        getEngine().setVideoEncoderConfiguration(defaultOptions)
    }

    private fun setDefaultVideoConfig() {
        applyVideoEncoderConfig(
            VideoConfigDefaults.dimensions,
            VideoConfigDefaults.frameRate,
            null,
            null
        )
    }

    /**
     * Allocated once per call, so the incoming notification, the ongoing notification and later
     * updates all share one id.
     */
    private fun getNotificationId(): Int {
        if (notificationId == -1) {
            notificationId = CallNotificationBuilder.generateNotificationId()
        }
        return notificationId
    }

    fun getVibrationHelper(): VibrationHelper? {
        return vibrationHelper
    }

    /**
     * Joins with a null token and the given uid; the engine returns 0 on success, and only then is
     * the channel name recorded in the shared config. startCall checks the same result.
     */
    private fun joinChannel(channelId: String, uid: Int): Int {
        channelName = channelId
        val result = getEngine().joinChannel(null, channelId, null, uid)
        if (result == 0) {
            getCallConfig().channelName = channelId
        }

        return result
    }

    /**
     * Clears the config's channel name before leaving and then resets the rest of the config.
     */
    private fun leaveChannel() {
        getCallConfig().channelName = null
        getEngine().leaveChannel()
        getCallConfig().reset()
    }


    /**
     * Reached once per call from onUserAnswered. Disposing the timeout stops NO_ANSWER from firing
     * after someone has joined. The duration interval ticks off the main thread, so onTick posts
     * its events from that thread.
     */
    private fun onCallConnected() {
        // Stop ringing, start timer and update UI.
        timeoutTimer?.dispose()
        postViewEvent(CallViewEvent.SilenceAndShowHangup)
        if (durationTimer == null) {
            durationTimer =
                Observable
                    .interval(1, TimeUnit.SECONDS)
                    .subscribe(
                        { onTick(it) },
                        { ignoreTickError(it) }
                    ).addTo(disposables)
        }
        vibrationHelper?.stopVibration()
        // Routes audio to a connected Bluetooth headset only once the call is live.
        if (AudioUtils.isBluetoothConnected(audioManager)) {
            setBluetoothSco(on = true)
        }

        setCallActive(isActive = true)
        currentCall?.let {
            // Only answered incoming calls mark the call connected (with the group on the server,
            // and in the call log) and refresh the notification.
            if (isIncomingCall) {
                if (it.isConference) callManager.markCallConnected(it.callId,it.user.uid)
                MessageDatabase.getInstance().setCallAnswered(it.callId)
                val builder = CallNotificationBuilder(this)
                val notification = builder.buildOngoingNotification(it, getNotificationId())
                builder.updateNotification(getNotificationId(),notification)
            }
        }
    }

    /**
     * Receives the interval's 0-based count and posts it as the status text, so the first event
     * shows 0 after one second.
     */
    private fun onTick(elapsedSeconds: Long) {
        callDurationSeconds = elapsedSeconds
        // Post call duration tick to view.
        postViewEvent(CallViewEvent.StatusText(elapsedSeconds))
    }

    private fun ignoreTickError(error: Throwable) {

    }

    private val disposables = CompositeDisposable()
    private val callManager = CallManager()

    /**
     * Marks the uid as unmuted so that background and foreground handling and SyncState treat its
     * stream as live.
     */
    private fun onUserVideoEnabled(uid: Int) {
        videoStreamMutes[uid] = false
        postViewEvent(CallViewEvent.RenderRemoteVideo(uid))
    }

    /**
     * Handles the event ids forwarded raw from onEngineEvent, plus a synthetic event 6 built by
     * onUserVideoChanged. Event 6 data is [uid, muted], and the hard casts throw if the types
     * differ. Event 19 passes an Int state on, and any other id is ignored.
     */
    private fun handleEngineEvent(eventId: Int, data: Array<Any?>) {
        when (eventId) {
            (6) -> {
                val uid = data[0] as Int
                val muted = data[1] as Boolean
                videoStreamMutes[uid] = muted
                postViewEvent(CallViewEvent.RemoteVideoState(uid, muted))
            }
            (19) -> {
                (data[0] as? Int)?.let { handleConnectionStateChange(it) }
            }
        }
    }

    /**
     * Maps the engine state to a CallState: 3 becomes CONNECTED and is posted to the view. Values
     * outside 2 to 5 return with the state left unchanged. The local val shadows the field, and
     * setCallState writes the field.
     */
    private fun handleConnectionStateChange(stateInt: Int) {
        val callState = when (stateInt) {
            2 -> CallState.CONNECTING
            3 -> CallState.CONNECTED
            4 -> CallState.RECONNECTING
            5 -> CallState.FAILED
            else -> return
        }
        setCallState(callState)
    }

    private fun onRemoteVideoFrame(uid: Int) {
        postViewEvent(CallViewEvent.RenderRemoteVideo(uid))
    }


    /**
     * Ends the ringing incoming call only when the server node exists; an empty snapshot is
     * ignored.
     */
    private fun onRemoteRejected(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            endCallWithReason(CallEndReason.REMOTE_REJECTED)
        }
    }

    private fun ignoreListenerError(error: Throwable) {

    }

    /**
     * The emptiness check comes before the insert, so only the first joiner starts the call. For
     * example, when uid 7 joins first it triggers ANSWERED and onCallConnected; when uid 9 joins
     * later it is only recorded, and a repeat join of uid 7 also changes nothing.
     */
    private fun onUserAnswered(uid: Int) {
        hasAnswered = true
        if (answeredUids.isEmpty()) {
            setCallState(CallState.ANSWERED)
            onCallConnected()
        }
        answeredUids[uid] = true
    }


    /**
     * Runs on the main looper from onUserOffline and removes the uid from both maps before the
     * view is updated.
     */
    private fun onUserLeft(uid: Int) {
        videoStreamMutes.remove(uid)
        answeredUids.remove(uid)

        postViewEvent(CallViewEvent.RemoveRemoteVideo(uid))

        // If no more participants, show the empty state.
        if (videoStreamMutes.isEmpty() || areAllRemoteVideosMuted()) {
            postViewEvent(CallViewEvent.HideRemoteView)
        }

        // Only 1-on-1 calls should move to ENDED when the remote leaves/rejects.
        // Group calls may still have other active remote participants.
        if (answeredUids.isEmpty() && (currentCall?.isConference == false)) {
            endCallWithReason(CallEndReason.REMOTE_HUNG_UP)
        }
    }


    /**
     * Local rejection: a group call sends a reject signal, while a one-to-one call sends the end
     * signal. FinishCall is posted before cleanupCall closes the screen.
     */
    private fun endCall() {
        currentCall?.let {
            postViewEvent(CallViewEvent.FinishCall(CallEndReason.LOCAL_REJECTED))
            if (it.isConference)
                CallSignaling.sendRejectSignal(this,it.callId,it.user.uid)
            else
                sendCallEndRequest(it.callId,it.user.uid,isIncomingCall)
        }

        cleanupCall()
    }

    /**
     * Throws if MyApp has no engine instance.
     */
    private fun getEngine(): RtcEngine = myApp.rtcEngine!!


    /**
     * Turning on switches the mode to normal, enables and starts SCO, then sets in-call mode.
     * Turning off reverses the steps and leaves the mode normal.
     */
    private fun setBluetoothSco(on: Boolean) {
        audioManager?.apply {
            if (on) {
                mode = AudioManager.MODE_NORMAL
                isBluetoothScoOn = true
                startBluetoothSco()
                mode = AudioManager.MODE_IN_CALL
            } else {
                isBluetoothScoOn = false
                stopBluetoothSco()
                mode = AudioManager.MODE_NORMAL
            }
        }
    }

    /**
     * Mirrors the flag into MyApp's static field, which onStartCommand reads to ignore a second
     * incoming call while one is active.
     */
    private fun setCallActive(isActive: Boolean) {
        isCallActive = isActive
        MyApp.isCallActive = isActive
    }

    /**
     * Sends nothing when currentCall is null, so callers must invoke it before any path that runs
     * cleanupCall.
     */
    private fun sendCallEndRequest(callId: String, calleeUid: String, isIncoming: Boolean) {
        // Group calls are not ended through this signal.
        if (currentCall?.isConference == false) {
            CallSignaling.sendEndSignal(this,callId,calleeUid,isIncoming)
        }
    }

    private fun setCallState(state: CallState) {
        callState = state
        postViewEvent(CallViewEvent.CallStatusChanged(state))
    }

    private fun ignoreError(error: Throwable) {
    }

    private fun ignoreSaveSuccess() {

    }

    /**
     * A failed save of an outgoing group call ends the call with ERROR; onOutgoingError does the
     * same for one-to-one calls.
     */
    private fun onSaveError(it: Throwable) {
        endCallWithReason(CallEndReason.ERROR)
    }

    private fun onOutgoingSaved() {

    }

    private fun onOutgoingError(it: Throwable) {
        endCallWithReason(CallEndReason.ERROR)
    }


    /**
     * Ends the outgoing one-to-one call only when the watched node exists.
     */
    private fun onRemoteHungUp(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            endCallWithReason(CallEndReason.REMOTE_HUNG_UP)
        }
    }

    /**
     * FinishCall is posted first, so the view receives the reason before cleanupCall's broadcast
     * closes it.
     */
    fun endCallWithReason(reason: CallEndReason) {
        postViewEvent(CallViewEvent.FinishCall(reason))
        cleanupCall()
    }

    override fun onAudioFocusChange(focusChange: Int) {

    }

    override fun onBind(intent: Intent): IBinder {
        return binder

    }

    override fun onCreate() {
        super.onCreate()
        // These three helpers are created once per service instance and reused across calls.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        ringtonePlayer = CallTonePlayer(this, this)
        vibrationHelper = VibrationHelper(this)
    }

    override fun onDestroy() {

        // On a second run currentCall is already null, so the stored duration is left alone.
        cleanupCall()
        super.onDestroy()
    }


    /**
     * Reads only the action type and call id. ANSWER loads the call and, if no call is active,
     * sets the flag at once, opens the ringing screen, goes foreground with the incoming
     * notification and arms the timeout; the channel is joined later, when the Answer binder event
     * calls startCall. REJECT ends the call through endCall. Intents without an action type do
     * nothing.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        if (intent.hasExtra("call-action-type")) {
            val action = intent.getIntExtra("call-action-type", -1)
            val callId = intent.getStringExtra("call-id")
            if (action == CallActionType.ANSWER) {
                MessageDatabase.getInstance().getCall(callId)?.also { fireCall ->
                    if (!MyApp.isCallActive) {
                        MyApp.isCallActive = true

                        currentCall = fireCall
                        isIncomingCall = true
                        val uid = fireCall.user.uid
                        val channel = fireCall.callId

                        val activityIntent: Intent = Intent(this, CallingActivity::class.java)
                        activityIntent.putExtra("call-direction", 4)
                        activityIntent.putExtra("call-type", fireCall.callType)
                        activityIntent.putExtra("call-id", channel)
                        activityIntent.putExtra("uid", uid)
                        activityIntent.putExtra("phone", fireCall.phoneNumber)
                        // The screen rings; answering is up to the user (its button or the notification).
                        activityIntent.putExtra("call-action-type", CallActionType.NONE)
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this.startActivity(activityIntent)
                        val notification = CallNotificationBuilder(this).buildIncomingNotification(fireCall, getNotificationId())
                        startForeground(
                            getNotificationId(),
                            notification
                        )

                        if (vibrationHelper != null) {
                            // audioManager is set in onCreate; vibration and audio focus start
                            // only in normal ringer mode.
                            if (audioManager!!.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                                setupAudioFocus(streamType = AudioManager.STREAM_VOICE_CALL)
                                vibrationHelper!!.startRingVibration()
                            }
                        }
                        scheduleTimeout()

                        // Group calls get no remote-end listener; one-to-one calls end when the
                        // server node for this call appears.
                        if (!fireCall.isConference) {
                            callManager.listenForEnd(fireCall.callId, fireCall.user.uid, isIncomingCall)
                                .subscribe({onRemoteRejected(it)}, {ignoreListenerError(it)})
                                .addTo(disposables)
                        }
                    }
                }
            } else if (action == CallActionType.REJECT) {
                endCall()
            }
        }


        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Turning the speaker on silences the ringtones; turning it off lets playRingtoneIfIdle decide
     * whether the ringtone plays again.
     */
    fun setSpeakerphoneOn(on: Boolean) {
        isSpeakerphoneOn = on
        getEngine().setEnableSpeakerphone(isSpeakerphoneOn)

        if (on) {
            stopRingtones()
        } else playRingtoneIfIdle()

    }

    /**
     * Runs for outgoing calls and for answered incoming calls. Registering the listener makes
     * engine callbacks reach this service. For an answered incoming call, the timeout armed in
     * onStartCommand still exists, so scheduleTimeout does nothing and the 30 seconds count from
     * the start of ringing.
     */
    fun startCall(fireCall: FireCall, inComing: Boolean) {
        MyApp.isCallActive = true

        currentCall = fireCall
        isIncomingCall = inComing
        setCallState(CallState.INITIATING)
        myApp.registerCallListener(this)

        channelName = fireCall.channel

        if (fireCall.isVideo) {
            isVideoEnabled = true
            isVideoCall = true
            setDefaultVideoConfig()
            getEngine().enableVideo()
            // Tell the view to show the local preview.
            postViewEvent(CallViewEvent.ShowLocalVideo)
        } else {
            getEngine().disableVideo()
        }

        // Only the flag is set here, defaulting to on for video calls.
        isSpeakerphoneOn = fireCall.isVideo
        scheduleTimeout()
        val joinResult = joinChannel(channelName, getCallConfig().uid)
        startForegroundNotification()

        if (!inComing) {
            vibrationHelper?.let { it.startCallVibration() }
        }

        // After a successful join, only outgoing calls write the call to the server; one-to-one
        // calls also watch for the remote end. A failed join ends the call with ERROR.
        if (joinResult == 0) {
            if (!inComing) {
                if (fireCall.isConference) {
                    callManager.saveOutgoingGroupCall(fireCall,fireCall.user.uid)
                        .subscribe({ignoreSaveSuccess()}, {onSaveError(it)})
                        .addTo(disposables)
                } else {
                    callManager.saveOutgoingCall(fireCall,fireCall.user.uid)
                        .subscribe({onOutgoingSaved()}, {onOutgoingError(it)})
                        .addTo(disposables)

                    callManager.listenForEnd(fireCall.callId, fireCall.user.uid, inComing)
                        .subscribe({onRemoteHungUp(it)}, {ignoreError(it)})
                        .addTo(disposables)
                }

            }

        } else {
            endCallWithReason(CallEndReason.ERROR)
        }
    }

    // --- Ringtone player and call engine callbacks ---

    override fun onRingbackStop() {
        // Called when the ringback tone should stop
        ringtonePlayer?.stopRingbackTone()
    }


    /**
     * The ringback tone plays only after the view has sent SpeakerPending with true.
     */
    override fun onRingbackStart() {
        if (isSpeakerPending) {
            // Called when ringback tone should start playing
            ringtonePlayer?.playRingbackTone()
        }
    }

    /**
     * The offline reason is ignored, and the leave is handled on the main looper like every other
     * callback.
     */
    override fun onUserOffline(uid: Int, reason: Int) {
        Handler(Looper.getMainLooper()).post { onUserLeft(uid) }
    }

    /**
     * The synthetic event reuses the event 6 path, so the mute map and the view update share one
     * code path.
     */
    override fun onUserVideoChanged(uid: Int, state: Int) {
        // The engine's remote video state 0 means the remote stopped its video (turned it off).
        Handler(Looper.getMainLooper()).post { if (state == 0) handleEngineEvent(6, arrayOf(uid, true)) else onUserVideoEnabled(uid) }
    }

    /**
     * The raw data array is handed to handleEngineEvent on the main looper.
     */
    override fun onEngineEvent(eventId: Int, data: Array<Any?>) {
        Handler(Looper.getMainLooper()).post { handleEngineEvent(eventId, data) }
    }

    override fun onUserJoined(uid: Int) {
        // A remote user joining is treated as an answer signal here, and the work is
        // posted to the main looper so answeredUids and the view events are touched only from the
        // main thread.
        Handler(Looper.getMainLooper()).post { onUserAnswered(uid) }
    }

    /**
     * Only asks the view to render; the mute map is left unchanged.
     */
    override fun onFirstRemoteVideoFrame(channel: String, uid: Int, elapsed: Int) {
        Handler(Looper.getMainLooper()).post { onRemoteVideoFrame(uid) }
    }

    /**
     * Posts on the caller's thread, which can be the timer thread, so delivery depends on each
     * subscriber's thread mode.
     */
    fun postViewEvent(viewEvent: CallViewEvent) {
        EventBus.getDefault().post(viewEvent)
    }


    /**
     * Stores the returned request so cleanupCall can abandon it; a second call replaces the stored
     * request.
     */
    private fun setupAudioFocus(streamType: Int) {
        audioFocusRequest = audioManager?.let { AudioFocusHelper.requestAudioFocus(it,this,streamType, focusGain = AudioManager.AUDIOFOCUS_GAIN) }
    }



    /**
     * The calling screen binds and sends CallStateEvents here, and each branch runs on the
     * caller's thread.
     */
    inner class CallBinder : Binder() {
        fun handleStateEvent(stateEvent: CallStateEvent) {
            when (stateEvent) {
                is CallStateEvent.StartCall -> {
                    this@CallingService.startCall(stateEvent.fireCall, stateEvent.inComing)
                }

                is CallStateEvent.HangUp -> {
                    // The end signal goes out before endCallWithReason, because cleanup clears
                    // currentCall.
                    currentCall?.let {
                        sendCallEndRequest(it.callId, it.user.uid, isIncomingCall)
                    }
                    endCallWithReason(CallEndReason.LOCAL_HUNG_UP)
                }
                is CallStateEvent.SpeakerToggle -> {
                    // The view event is chosen after the toggle, so it reflects the new speaker
                    // state.
                    setSpeakerphoneOn(!isSpeakerphoneOn)
                    postViewEvent(
                        if (isSpeakerphoneOn) CallViewEvent.ShowSpeakerActive else CallViewEvent.HideSpeakerActive
                    )
                }

                is CallStateEvent.MicToggle -> {
                    // MicActive carries the muted flag, so true means the microphone is muted.
                    isAudioMuted = !isAudioMuted
                    getEngine().muteLocalAudioStream(isAudioMuted)
                    postViewEvent(CallViewEvent.MicActive(isAudioMuted))
                }

                is CallStateEvent.SwitchCamera -> {
                    getEngine().switchCamera()
                }

                is CallStateEvent.VideoToggle->{
                    // Toggling mutes or unmutes the local stream while the engine keeps video
                    // enabled.
                    isVideoEnabled = !isVideoEnabled
                    getEngine().muteLocalVideoStream(!isVideoEnabled)
                    postViewEvent(
                        if (isVideoEnabled) CallViewEvent.ShowVideoCallLayout else CallViewEvent.ShowVoiceCallLayout
                    )
                }

                is CallStateEvent.AppForeground -> {
                    MyApp.onForeground()
                    // Re-subscribe to remote video streams that were muted while in the background.
                    if (isVideoCall) {
                        // Only uids marked unmuted are subscribed again. Muted uids still get
                        // their render and state events, and a missing entry is skipped.
                        videoStreamMutes.keys.forEach { uid ->
                            val muted = videoStreamMutes[uid] ?: return@forEach
                            if (!muted) {
                                getEngine().muteRemoteVideoStream(uid, false)
                            }
                            postViewEvent(CallViewEvent.RenderRemoteVideo(uid))
                            postViewEvent(CallViewEvent.RemoteVideoState(uid, muted))
                        }
                    }
                }

                is CallStateEvent.AppBackground -> {
                    MyApp.onBackground()
                    // Stop receiving remote video streams while in the background.
                    if (isVideoCall) {
                        // Only live streams are muted locally, and the map stays unchanged so
                        // AppForeground can restore exactly those streams.
                        videoStreamMutes.keys.forEach { uid ->
                            val muted = videoStreamMutes[uid]
                            if(muted != null && !muted)
                                getEngine().muteRemoteVideoStream(uid, true)
                        }
                    }
                }

                is CallStateEvent.SpeakerPending->{
                    // Drives both ringback gating and the ringtone: true tries playRingtoneIfIdle,
                    // and false stops both tones.
                    isSpeakerPending = stateEvent.isSpeakerOn

                    if (stateEvent.isSpeakerOn) {
                        playRingtoneIfIdle()
                    } else {
                        stopRingtones()
                    }
                }
                is CallStateEvent.StopVibration -> {
                    // Only outgoing calls stop vibrating on request; an incoming call keeps
                    // ringing until it connects or ends.
                    if (!isIncomingCall) {
                        vibrationHelper?.stopVibration()
                    }
                }
                is CallStateEvent.Answer ->{
                    // Does nothing unless onStartCommand has already loaded the incoming call.
                    currentCall?.let {
                        startCall(it,inComing = true)
                    }
                }

                is CallStateEvent.Reject ->{
                    endCall()
                }
                is CallStateEvent.SyncState -> {
                    // Replays the whole state to a view that has just bound: the status, the
                    // answered flag, the layout, the speaker, the mic and each remote stream's
                    // mute state.
                    postViewEvent(CallViewEvent.CallStatusChanged(callState))
                    if (isIncomingCall && hasAnswered) {
                        postViewEvent(CallViewEvent.CallAnswered)
                    }
                    if (isVideoEnabled) {
                        postViewEvent(CallViewEvent.ShowLocalVideo)
                        postViewEvent(CallViewEvent.ShowVideoCallLayout)
                    } else {
                        postViewEvent(CallViewEvent.ShowVoiceCallLayout)
                    }
                    postViewEvent(if (isSpeakerphoneOn) CallViewEvent.ShowSpeakerActive else CallViewEvent.HideSpeakerActive)
                    postViewEvent(CallViewEvent.MicActive(isAudioMuted))
                    videoStreamMutes.keys.forEach { uid ->
                        val muted = videoStreamMutes[uid]
                        if (muted == false){
                            postViewEvent(CallViewEvent.RenderRemoteVideo(uid))
                            postViewEvent(CallViewEvent.RemoteVideoState(uid, false))
                        }else
                            postViewEvent(CallViewEvent.RemoteVideoState(uid, true))
                    }
                }




            }
        }
    }

    companion object{
        /**
         * Packs the call into extras; onStartCommand reads only the action type and the call id
         * from them.
         */
        fun createIntent(context: Context, fireCall: FireCall, actionType:Int):Intent{
            val intent = Intent(context, CallingService::class.java).apply {
                putExtra("call-type", fireCall.callType)
                putExtra("call-direction", fireCall.type)
                putExtra("call-id", fireCall.callId)
                putExtra("uid",fireCall.user.uid)
                putExtra("phone", fireCall.phoneNumber)
                putExtra("is_video", fireCall.isVideo)
                putExtra("call-action-type", actionType)
            }
            return intent
        }
    }




}
