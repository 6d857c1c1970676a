/*
 * Shows the full-screen call screen and turns button taps into call events for a bound
 * CallingService. The service, through EventBus, sends back CallViewEvent messages that drive the
 * buttons, status text and video views. Intent extras set the caller, call type and what to do
 * once the service connects: start an outgoing call, answer, resume an incoming one, hang up or
 * reject. Local and remote video use renderer views from the RtcEngine kept on MyApp. The local
 * preview can be dragged inside the layout, and on a connected video call, tapping the container
 * swaps between two ConstraintSets to hide or show the controls.
 */
package com.devlomi.fireapp.activities.calling

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.services.CallingService
import com.devlomi.fireapp.utils.MyApp
import com.devlomi.fireapp.views.CallingGridLayout
import com.two3four.R

import events.CallStateEvent
import events.CallViewEvent

import calls.CallConfig
import calls.CallState
import calls.CallType

import app.transfer.CallActionType
import app.transfer.MessageDatabase
import app.transfer.MessageTypes

import app.util.finishAndRemove

import app.firebase.FireManager
import app.firebase.GroupRepository

import audio.AudioFocusHelper
import io.reactivex.rxkotlin.addTo

import app.files.LocalFile

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas


import org.greenrobot.eventbus.ThreadMode

import app.base.BaseActivity

/**
 * Takes part in two lifecycles: its own, which registers with EventBus while started, and the
 * service binding, which sets callService. Until the binding arrives, sendCallAction drops every
 * event.
 */
class CallingActivity : BaseActivity(), ServiceConnection {
    private val TAG = "CallingActivity"

    private lateinit var imgUser: ImageView
    private lateinit var tvUsername: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvCallType: TextView

    private lateinit var btnAnswer: ImageButton
    private lateinit var btnReject: ImageButton
    private lateinit var btnHangup: ImageButton
    private lateinit var btnSpeaker: ImageButton
    private lateinit var btnMic: ImageButton
    private lateinit var btnVideo: ImageButton
    private lateinit var constraint: ConstraintLayout
    /**
     * Gap between the dragged view's position and the finger's raw screen position, taken on
     * ACTION_DOWN so the view moves with the finger instead of jumping its corner under it.
     */
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f
    private lateinit var btnFlipCamera: ImageButton
    private lateinit var bottomHolder: ImageView
    /**
     * Sizes of the draggable local view and of the root layout, taken once in
     * setupViewSizeListeners; onDragTouch uses them as drag bounds, and while they are zero the
     * bounds collapse.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var parentWidth: Int = 0
    private var parentHeight: Int = 0
    /**
     * Where the local view was when the last drag ended. toggleControlsLayout puts it back there
     * after applying a ConstraintSet; a value of exactly 0 counts as never dragged.
     */
    private var savedX: Float = 0.toFloat()
    private var savedY: Float = 0.toFloat()

    /**
     * Read from the "call-direction" extra, -1 when absent; only the value 1 is tested, in
     * onCreate.
     */
    private var callDirection: Int = 0
    private var user: User? = null
    private var uid: String? = null
    private var phone: String? = null

    private var callId: String? = null

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected for CallingService.
     */
    private var callService: CallingService.CallBinder? = null
    /**
     * Renderer for the local camera. showLocalVideo replaces it on each call, and
     * showVideoCallLayout re-attaches it if removeLocalView took it out of localViewGroup.
     */
    private var localSurfaceView: SurfaceView? = null
    private var callActionReceiver: BroadcastReceiver? = null

    private var callType = CallType.VOICE
    lateinit var localViewGroup: FrameLayout

    // This map holds the remote identifiers with the corresponding video renderers
    private val remoteViews = HashMap<Int, Pair<SurfaceView, Boolean>>()
    /**
     * Action chosen from the starting intent. onServiceConnected acts on it once the binder
     * arrives, since no event can reach the service before then.
     */
    private var callActionType: Int = CallActionType.NONE

    private val groupManager = GroupRepository()


    override fun shouldTrackPresence() = false

    /**
     * Binding starts before the extras are read, but the binder comes later, so the work for
     * callActionType waits in onServiceConnected, which reads the fields set below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindowFlags()
        setContentView(R.layout.activity_phone_call)
        Log.e(TAG, "onCreate: 111")
        bindViews()
        startCallService()

        uid = intent.getStringExtra("uid")
        phone = intent.getStringExtra("phone")
        callType =
            CallType.fromValue(
                intent.getIntExtra(
                    "call-type",
                    CallType.VOICE.value
                )
            )

        // Default -1 marks a missing direction; it fails the == 1 test used for
        // setIncomingControls.
        callDirection = intent.getIntExtra("call-direction", -1)

        callId = intent.getStringExtra("call-id")
        callActionType = intent.getIntExtra("call-action-type", CallActionType.NONE)
        tvCallType.text = getCallTypeText()
        // Looks the caller up in the local database first; the remote fetch in the else branch
        // runs only when no local record exists.
        user = MessageDatabase.getInstance().getUser(uid)
        if (user != null) {

            tvUsername.text = user!!.properUserName
            tvStatus.setText(R.string.connecting)


            (if (user!!.userLocalPhoto != null) Glide.with(this).load(user!!.userLocalPhoto) else Glide.with(
                this
            ).load(user!!.thumbImg))
                .into(imgUser)
        } else {
            // Until a remote fetch finishes, the phone number is the only name that can be shown.
            if (phone != null) tvUsername.text = phone


            if (uid != null) {
                // Group calls resolve the uid through GroupRepository, other calls through
                // FireManager; each success stores the user and links it to callId in the
                // database.
                val fetchDisposable = if (callType.isGroup) {
                    groupManager.fetchAndCreateGroup(uid!!).subscribe({
                        onGroupUserLoaded(uid!!, it)
                    }, {
                        onGroupFetchError(it)
                    })
                } else {
                    FireManager.fetchUserByUid(uid!!).subscribe({
                        onUserLoaded(uid!!, it)
                    }, {
                        onUserFetchError(it)
                    })
                }
                fetchDisposable.addTo(disposables)
            }

        }
        // With true, setIncomingControls shows only the hangup button; any other direction shows
        // answer and reject.
        setIncomingControls(callDirection == 1)
        // accepting a call

        btnAnswer.setOnClickListener {
            onAnswerClick(it)
        }


        // rejecting a call
        btnReject.setOnClickListener {
            onRejectClick(it)

        }

        btnHangup.setOnClickListener {
            onHangupClick(it)
        }

        btnSpeaker.setOnClickListener {
            onSpeakerClick(it)
        }


        btnMic.setOnClickListener {
            onMicClick(it)
        }

        btnFlipCamera.setOnClickListener {
            onFlipCameraClick(it)
        }

        btnVideo.setOnClickListener {
            onVideoClick(it)
        }


        constraint.setOnClickListener {
            onContainerClick(it)
        }

        // Local copy for a smart cast. It holds only the user found in the local database, so a
        // user fetched remotely does not trigger this photo download.
        val user = user
        if (user != null) {
            val downloadDisposable = FireManager.checkAndDownloadUserPhoto(user)
                .subscribe({
                    onUserPhotoLoaded(it)

                }, {
                    onPhotoLoadError(it)
                })

            downloadDisposable.addTo(disposables)
        }

        // The local preview box is shown from the start only for VIDEO and CONFERENCE_VIDEO calls.
        localViewGroup.visibility = if (!isVideoCall()) View.GONE else View.VISIBLE
        updateButtonVisibility()
        setupViewSizeListeners()

        // The touch listener always returns true, so it consumes every touch on the preview and
        // the container click never fires from there.
        localViewGroup.setOnTouchListener { view, motionEvent ->
            onLocalViewTouch(
                view,
                motionEvent
            )
        }
        // Anything sending the local broadcast "finish_calling_activity" closes the screen the
        // same way as a FinishCall event; it is unregistered in onDestroy.
        callActionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                onFinishCallRequested()


            }
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(callActionReceiver!!, IntentFilter("finish_calling_activity"))
    }

    private fun onPhotoLoadError(it: Throwable?) {

    }

    /**
     * Replaces the image shown in onCreate once a downloaded file has a path.
     */
    private fun onUserPhotoLoaded(it: LocalFile?) {

        if (it?.path != null)
            Glide.with(this).load(it.path).into(imgUser)
    }

    private fun onUserLoaded(uid: String, it: User?) {
        if (it != null) {
            user = it
            MessageDatabase.getInstance().setCallUser(uid, callId)
            tvUsername.text = it.properUserName
        }
    }

    private fun onUserFetchError(it: Throwable?) {

    }

    private fun onGroupUserLoaded(uid: String, it: User?) {
        if (it != null) {
            user = it
            MessageDatabase.getInstance().setCallUser(uid, callId)

            tvUsername.text = it.properUserName
        }
    }

    private fun onGroupFetchError(it: Throwable?) {

    }

    private fun onMicClick(it: View?) {
        sendCallAction(CallStateEvent.MicToggle)

    }

    private fun onFlipCameraClick(it: View?) {
        sendCallAction(CallStateEvent.SwitchCamera)
    }

    private fun onVideoClick(it: View?) {
        sendCallAction(CallStateEvent.VideoToggle)
    }


    /**
     * Does nothing until the shared engine reports CONNECTION_STATE_CONNECTED. Passing the current
     * controls visibility as hideControls makes each tap a toggle: controls shown go to the alt
     * layout, hidden ones go back to the main layout.
     */
    private fun onContainerClick(it: View?) {
        val engine = rtcEngine
        if (engine == null || engine.connectionState != Constants.CONNECTION_STATE_CONNECTED)
            return

        if (isVideoCall()) {
            val controlsShown = bottomHolder.visibility == View.VISIBLE
            toggleControlsLayout(controlsShown)
        }

    }

    private fun onLocalViewTouch(view: View, motionEvent: MotionEvent): Boolean {
        return onDragTouch(motionEvent, view)
    }


    /**
     * Worked example: view.x 100 and rawX 150 on down give offset -50; moving to rawX 260 gives
     * newX 210. That value is applied only if it lies within 0 to parentWidth - viewWidth, so the
     * preview stays inside the root layout.
     */
    private fun onDragTouch(event: MotionEvent, view: View): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchOffsetX = view.x - event.rawX
                touchOffsetY = view.y - event.rawY

            }
            MotionEvent.ACTION_MOVE -> {
                val newX = event.rawX + touchOffsetX
                val newY = event.rawY + touchOffsetY

                // Horizontal step out of bounds: the view may still move vertically, as long as
                // newY stays at or above 0 and below parentHeight - viewHeight.
                if (newX < 0 || newX > parentWidth - viewWidth) {
                    if (newY >= 0 && newY < parentHeight - viewHeight) {
                        view.animate().y(newY).setDuration(0).start()
                    }
                    return true
                }
                // Past the bottom bound, only the horizontal move is applied (newX is in bounds
                // here), so a view sitting at the bottom edge slides along it.
                if (newY > 0 && newY > parentHeight - viewHeight) {
                    if (newX < 0 || newX > parentWidth - viewWidth) {
                        return true
                    }
                    view.animate().x(newX).setDuration(0).start()
                    return true
                }
                // Both coordinates in bounds. A zero-duration animation places the view at once.
                view.animate().x(newX).y(newY).setDuration(0).start()
            }
            // Remembers the final position so a later ConstraintSet swap does not snap the preview
            // back to its layout position.
            MotionEvent.ACTION_UP -> {
                savedX = view.x
                savedY = view.y
            }


        }
        return true
    }
    private fun setParentWidth(parentWidth: Int) {
        this.parentWidth = parentWidth
    }

    private fun setParentHeight(parentHeight: Int) {
        this.parentHeight = parentHeight
    }

    private fun setViewWidth(width: Int) {
        this.viewWidth = width
    }

    private fun setViewHeight(height: Int) {
        this.viewHeight = height
    }

    /**
     * doOnPreDraw runs once, before the first draw, when width and height are known; the sizes are
     * not refreshed after that.
     */
    private fun setupViewSizeListeners() {
        constraint.doOnPreDraw {
            setParentWidth(it.width)
            setParentHeight(it.height)
        }

        localViewGroup.doOnPreDraw {
            setViewWidth(it.width)
            setViewHeight(it.height)
        }

    }

    private fun onRejectClick(it: View?) {
        sendCallAction(CallStateEvent.Reject)
    }

    private fun onHangupClick(it: View?) {
        sendCallAction(CallStateEvent.HangUp)
    }

    private fun onSpeakerClick(it: View?) {
        sendCallAction(CallStateEvent.SpeakerToggle)
    }

    private fun onAnswerClick(it: View?) {
        sendCallAction(CallStateEvent.Answer)
    }

    /**
     * Maps a service state to the status line. INITIATING also reduces the buttons to hangup only,
     * CONNECTED is shown as waiting for an answer, and any state not listed leaves the status
     * empty.
     */
    private fun updateCallStatus(state: CallState) {
        val statusText = when (state) {
            CallState.INITIATING -> {
                setIncomingControls(true)
                getString(R.string.initiating)
            }
            CallState.CONNECTING -> getString(R.string.connecting)
            CallState.CONNECTED -> getString(R.string.waiting_for_answer)
            CallState.FAILED -> getString(R.string.failed)
            CallState.RECONNECTING -> getString(R.string.reconnecting)
            CallState.ANSWERED -> getString(R.string.answered)
            else -> ""
        }
        tvStatus.text = statusText
    }


    /**
     * From API 27 the activity methods show it over the lock screen, wake the display and ask to
     * dismiss the keyguard; older versions get the same effect from window flags. Both paths keep
     * the screen on for the whole call.
     */
    private fun setupWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(
                this,
                null
            )
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
    }

    /**
     * With no bound service the event is dropped silently, so taps and lifecycle events sent
     * before binding or after disconnect have no effect.
     */
    private fun sendCallAction(event: CallStateEvent) {
        callService?.handleStateEvent(event)
    }

    private fun bindViews() {
        imgUser = findViewById(R.id.img_user)
        tvUsername = findViewById(R.id.tv_username)
        tvStatus = findViewById(R.id.tv_status)
        btnHangup = findViewById(R.id.btn_hangup_in_call)
        btnSpeaker = findViewById(R.id.btn_speaker)
        btnMic = findViewById(R.id.btn_mic)
        btnVideo = findViewById(R.id.btn_video)
        btnAnswer = findViewById(R.id.btn_answer)
        btnReject = findViewById(R.id.btn_reject)
        constraint = findViewById(R.id.constraint)
        tvCallType = findViewById(R.id.tv_call_type)
        btnFlipCamera = findViewById(R.id.btn_flip_camera)
        bottomHolder = findViewById(R.id.bottom_holder)
        localViewGroup = findViewById(R.id.local_view)
    }

    //show or hide incoming call controls
    @SuppressLint("RestrictedApi")
    private fun setIncomingControls(incoming: Boolean) {
        if (incoming) {
            btnReject.visibility = View.GONE
            btnAnswer.visibility = View.GONE
            btnHangup.visibility = View.VISIBLE

        } else {
            btnReject.visibility = View.VISIBLE
            btnAnswer.visibility = View.VISIBLE
            btnHangup.visibility = View.GONE
        }
    }

    private fun isVideoCall(): Boolean {
        return callType == CallType.VIDEO || callType == CallType.CONFERENCE_VIDEO
    }


    /**
     * The speaker button is made INVISIBLE, not GONE, on video calls so it keeps its place in the
     * layout; on voice calls the video button is removed entirely.
     */
    private fun updateButtonVisibility() {
        if (isVideoCall()) {
            btnSpeaker.visibility = View.INVISIBLE
            btnFlipCamera.visibility = View.VISIBLE
            btnVideo.visibility = View.VISIBLE
        } else {
            btnSpeaker.visibility = View.VISIBLE
            btnFlipCamera.visibility = View.INVISIBLE

            btnVideo.visibility = View.GONE
        }
    }

    /**
     * The chosen string is a format that takes the app name as its argument; every call type not
     * listed, including plain VOICE, uses the voice call text.
     */
    private fun getCallTypeText(): String {
        val resourceId = when (callType) {
            CallType.VIDEO -> R.string.fireapp_video_call
            CallType.CONFERENCE_VIDEO -> R.string.fireapp_conference_video_call
            CallType.CONFERENCE_VOICE -> R.string.fireapp_conference_voice_call
            else -> R.string.fireapp_voice_call
        }
        return String.format(getString(resourceId), getString(R.string.app_name))
    }

    /**
     * Ignores connections from other components. For OUTGOING, ANSWER and INCOMING a StartCall
     * event is sent; ANSWER and INCOMING need the call already stored under callId and do nothing
     * if it is missing. NONE sends nothing.
     */
    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
        if (CallingService::class.java.name == componentName.className) {
            callService = (iBinder as CallingService.CallBinder)


            when (callActionType) {
                CallActionType.OUTGOING -> {
                    //create Outgoing call
                    // One id names the call, its log entry and its channel.
                    val callId = callId ?: FireManager.generateId()
                    // The same id is passed both as the call id and as the last argument, and the
                    // phone falls back to an empty string when the intent had none.
                    val call = FireCall(
                        callId,
                        user,
                        1,
                        System.currentTimeMillis(),
                        phone ?: "",
                        isVideoCall(),
                        callType.value, callId
                    )
                    sendCallAction(CallStateEvent.StartCall(call, inComing = false))
                }
                CallActionType.ANSWER -> {
                    val fireCall = MessageDatabase.getInstance().getCall(callId) ?: return
                    sendCallAction(CallStateEvent.StartCall(fireCall, inComing = true))
                }
                CallActionType.HANGUP -> {
                    sendCallAction(CallStateEvent.HangUp)
                }
                CallActionType.REJECT -> {
                    sendCallAction(CallStateEvent.Reject)
                }
                CallActionType.INCOMING -> {
                    val fireCall = MessageDatabase.getInstance().getCall(callId) ?: return
                    sendCallAction(CallStateEvent.StartCall(fireCall, inComing = true))
                }
            }

        }
    }

    /**
     * Clearing the binder makes every later sendCallAction a no-op until the service connects
     * again.
     */
    override fun onServiceDisconnected(componentName: ComponentName) {
        if (CallingService::class.java.name == componentName.className) {
            callService = null
        }
    }


    private fun getMyApp(): MyApp {
        return application as MyApp
    }

    /**
     * Both are read from the application on each access, so they are null whenever MyApp holds no
     * engine or config.
     */
    private val rtcEngine: RtcEngine?
        get() = getMyApp().rtcEngine
    private val callConfig: CallConfig?
        get() = getMyApp().callConfig

    /**
     * Empties localViewGroup but keeps localSurfaceView, so showVideoCallLayout can attach the
     * same renderer again.
     */
    private fun showVoiceCallLayout() {
        setButtonActive(btnVideo, false)

        removeLocalView()

        btnFlipCamera.visibility = View.GONE
        btnSpeaker.visibility = View.VISIBLE
    }


    private fun showVideoCallLayout() {
        setButtonActive(btnVideo, true)
        localViewGroup.visibility = View.VISIBLE
        // Adds the view only if it exists and is detached, which avoids adding the same view
        // twice.
        if (localSurfaceView != null && localSurfaceView?.parent == null) {
            localViewGroup.addView(localSurfaceView)

        }


        btnSpeaker.visibility = View.INVISIBLE
        btnFlipCamera.visibility = View.VISIBLE
    }

    private fun removeLocalView() {
        localViewGroup.removeAllViews()
        localViewGroup.visibility = View.GONE
    }

    /**
     * Each call makes a new renderer, binds it to the engine as the local canvas with uid 0 and
     * starts the preview, then shows the video controls.
     */
    private fun showLocalVideo() {

        localSurfaceView = RtcEngine.CreateRendererView(baseContext)
        setLocalVideoEnabled(true, localSurfaceView, 0)
        if (localSurfaceView?.parent == null) {

            // Both z-order calls come before addView, while the surface is not yet attached; they
            // keep the preview above the remote video surfaces.
            localSurfaceView?.setZOrderMediaOverlay(true)
            localSurfaceView?.setZOrderOnTop(true)
            localViewGroup.addView(localSurfaceView)

        }

        setButtonActive(btnVideo, true)

        localViewGroup.visibility = View.VISIBLE
        btnFlipCamera.visibility = View.VISIBLE
        btnVideo.visibility = View.VISIBLE
        btnSpeaker.visibility = View.INVISIBLE


    }

    /**
     * Enabling binds the view as the local canvas in hidden (cropping) mode, turns on local video
     * and starts the preview. Disabling only stops the preview, so view and uid matter only when
     * enabled.
     */
    private fun setLocalVideoEnabled(enabled: Boolean, view: SurfaceView?, uid: Int) {
        if (enabled) {
            rtcEngine?.setupLocalVideo(VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid))
            rtcEngine?.enableLocalVideo(true)
            rtcEngine?.startPreview()


        } else {
            rtcEngine?.stopPreview()

        }
    }


    /**
     * A second render request for a uid already in remoteViews is ignored. Otherwise the new
     * surface is bound to the engine, handed to the service, recorded as shown in the grid (flag
     * false) and added to the grid.
     */
    private fun renderRemoteVideo(uid: Int) {
        Log.e(TAG, "renderRemoteVideo() called with: uid = $uid")
        if (remoteViews.containsKey(uid))
            return

        val surface = RtcEngine.CreateRendererView(applicationContext)
        surface.setZOrderOnTop(true)
        surface.setZOrderMediaOverlay(true)
        // render mode 4 fills the view
        rtcEngine?.setupRemoteVideo(
            VideoCanvas(
                surface,
                VideoCanvas.RENDER_MODE_FILL, uid
            )
        )

        sendCallAction(CallStateEvent.RemoteViewCreated(uid, surface))

        remoteViews[uid] = Pair(surface, false)

        addRemoteView(uid, surface)

        Log.e(TAG, "updateState: 33")
        findViewById<CallingGridLayout>(R.id.remote_view).visibility = View.VISIBLE
    }

    /**
     * The remote grid is hidden only when its last remote view is removed.
     */
    private fun removeRemoteVideo(uid: Int) {
        remoteViews.remove(uid)


        findViewById<CallingGridLayout>(R.id.remote_view).removeUserView(uid)

        if (remoteViews.isEmpty()) {
            Log.e(TAG, "updateState: 22")
            findViewById<CallingGridLayout>(R.id.remote_view).visibility = View.GONE
        }
    }

    private fun addRemoteView(uid: Int, surface: SurfaceView) {
        findViewById<CallingGridLayout>(R.id.remote_view).addUserView(uid, surface)
        btnVideo.visibility = View.VISIBLE
        btnFlipCamera.visibility = View.VISIBLE

    }

    /**
     * Unknown uids are ignored. The surface stays in remoteViews while it is out of the grid, so
     * setting the flag back to false re-adds the same surface and no new renderer is made.
     */
    private fun updateRemoteVideo(uid: Int, isRemovedFromGrid: Boolean) {
        val pair = remoteViews[uid] ?: return

        remoteViews[uid] = pair.copy(second = isRemovedFromGrid)

        if (isRemovedFromGrid) {
            findViewById<CallingGridLayout>(R.id.remote_view).removeUserView(uid)
        } else {
            findViewById<CallingGridLayout>(R.id.remote_view).addUserView(uid, pair.first)
        }
    }

    private fun hideSpeakerActive() {
        setButtonActive(btnSpeaker, false)

    }

    private fun showSpeakerActive() {
        setButtonActive(btnSpeaker, true)

    }

    /**
     * Puts the volume keys back on the system stream, stops the local preview, then closes the
     * screen.
     */
    private fun finishCall() {
        volumeControlStream = AudioManager.STREAM_SYSTEM
        setLocalVideoEnabled(false, null, callConfig?.uid ?: 0)

        finishAndRemove()
    }

    /**
     * The active state is shown only by a background drawable; inactive removes the background.
     */
    private fun setButtonActive(btn: View, isActiveBg: Boolean) {
        btn.background =
            if (isActiveBg) ContextCompat.getDrawable(
                this@CallingActivity,
                R.drawable.active_icon_bg
            )
            else
                null
    }

    private fun onFinishCallRequested() {
        finishCall()
    }

    /**
     * Starting the service before binding keeps it running on its own after the binding ends. The
     * binding is made on the application context, the same context later passed to the unbind
     * helper in onDestroy.
     */
    private fun startCallService() {

        val serviceCall = Intent(this, CallingService::class.java)
        startService(serviceCall)
        applicationContext.bindService(serviceCall, this, Context.BIND_AUTO_CREATE)
    }

    /**
     * Volume keys only tell the service to stop vibrating; returning false leaves the key
     * unconsumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            sendCallAction(CallStateEvent.StopVibration)
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Both ConstraintSets are cloned from their layout files on each toggle, and the change
     * animates over 200 ms.
     */
    private fun toggleControlsLayout(hideControls: Boolean) {
        val mainLayout = ConstraintSet()
        mainLayout.clone(this, R.layout.activity_phone_call)

        val altLayout = ConstraintSet()
        altLayout.clone(this, R.layout.activity_phone_call_alt)

        val transition = androidx.transition.AutoTransition()
        transition.duration = 200
        androidx.transition.TransitionManager.beginDelayedTransition(constraint, transition)

        (if (hideControls) altLayout else mainLayout).applyTo(constraint)



        // Applying the set puts the local preview back at its layout position, so a position saved
        // by a drag is restored afterwards.
        if (savedX != 0f)
            localViewGroup.x = savedX

        if (savedY != 0f)
            localViewGroup.y = savedY


        // Applying the ConstraintSet resets the visibilities stored in the layout file. When
        // showing the controls again, the per-call-type button visibility and the hangup button
        // are put back.
        if (!hideControls) {
            updateButtonVisibility()
            btnHangup.visibility = View.VISIBLE
        }
    }

    /**
     * Handles repeat launches of this activity. Only HANGUP and INCOMING are acted on; INCOMING
     * looks the call up by the callId kept from onCreate, not by anything in the new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent == null)
            return

        val callActionType = intent.extras?.getInt("call-action-type")
        if (callActionType == CallActionType.HANGUP) {
            sendCallAction(CallStateEvent.HangUp)
        } else if (callActionType == CallActionType.INCOMING) {
            val fireCall = MessageDatabase.getInstance().getCall(callId)
            if (fireCall != null)
                sendCallAction(CallStateEvent.StartCall(fireCall, inComing = true))
        }

    }


    /**
     * Stops the preview, ends the service binding, then removes the finish broadcast receiver.
     */
    override fun onDestroy() {
        Log.e(TAG, "onDestroy: 1122")
        setLocalVideoEnabled(false, null, callConfig?.uid ?: 0)


        AudioFocusHelper.unbindService(applicationContext, this)

        if (callActionReceiver != null)
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(callActionReceiver!!)

        super.onDestroy()

    }

    override fun onRestart() {
        super.onRestart()
        Log.e(TAG, "onRestart: 111")
    }

    override fun onResume() {
        super.onResume()
        Log.e(TAG, "onResume: 111")

    }

    /**
     * EventBus registration is paired with onStart, so view events reach updateState only while
     * the activity is started; the service is also told the app is in the background.
     */
    override fun onStop() {
        super.onStop()
        Log.e(TAG, "onStop: 111")
        sendCallAction(CallStateEvent.AppBackground)
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        Log.e(TAG, "onStart: 111")
        EventBus.getDefault().register(this)


        sendCallAction(CallStateEvent.AppForeground)
    }

    /**
     * Tells the service whether the window now has focus, as a SpeakerPending event.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        sendCallAction(CallStateEvent.SpeakerPending(hasFocus))
    }

    /**
     * Runs on the main thread, so every branch may touch views. Each event matches at most one
     * branch, and unknown event types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateState(callingViewState: CallViewEvent) {

        if (callingViewState is CallViewEvent.HideSpeakerActive) {
            hideSpeakerActive()
        } else if (callingViewState is CallViewEvent.ShowSpeakerActive) {
            showSpeakerActive()
        } else if (callingViewState is CallViewEvent.StatusText) {
            // The status code arrives as a number and is turned into a string resource through
            // MessageTypes before being shown.
            val status = MessageTypes.getStatusTextRes(callingViewState.statusCode.toInt())
            tvStatus.setText(status)
        } else if (callingViewState is CallViewEvent.ShowVoiceCallLayout) {
            showVoiceCallLayout()
        } else if (callingViewState is CallViewEvent.ShowVideoCallLayout) {
            showVideoCallLayout()
        } else if (callingViewState is CallViewEvent.MicActive) {
            setButtonActive(btnMic, callingViewState.isActive)
        } else if (callingViewState is CallViewEvent.RenderRemoteVideo) {
            renderRemoteVideo(callingViewState.uid)
        } else if (callingViewState is CallViewEvent.RemoveRemoteVideo) {
            removeRemoteVideo(callingViewState.uid)
        } else if (callingViewState is CallViewEvent.RemoteVideoState) {
            updateRemoteVideo(callingViewState.uid, callingViewState.removedFromGrid)
        } else if (callingViewState is CallViewEvent.ShowLocalVideo) {
            showLocalVideo()
        } else if (callingViewState is CallViewEvent.CallStatusChanged) {
            updateCallStatus(callingViewState.state)
        } else if (callingViewState is CallViewEvent.SilenceAndShowHangup) {
            // Once the ringing is over, the volume keys control the voice call stream instead of
            // the system stream.
            volumeControlStream = AudioManager.STREAM_VOICE_CALL

            setIncomingControls(true)
            updateButtonVisibility()
        } else if (callingViewState is CallViewEvent.FinishCall) {
            finishCall()
        } else if (callingViewState is CallViewEvent.CallAnswered) {
            // On answer only the hangup button stays, video calls get their active video and
            // speaker styling, and updateButtonVisibility then sets which call-type buttons are
            // visible.
            volumeControlStream = AudioManager.STREAM_VOICE_CALL

            setIncomingControls(true)
            if (isVideoCall())
                setupCallTypeUi()

            updateButtonVisibility()

        } else if (callingViewState is CallViewEvent.HideRemoteView) {
            Log.e(TAG, "updateState: 11")
            findViewById<CallingGridLayout>(R.id.remote_view).visibility = View.GONE
        } else if (callingViewState is CallViewEvent.ShowHangupOnly) {
            setIncomingControls(true)
        } else if (callingViewState is CallViewEvent.AddRemoteView) {
            addRemoteView(callingViewState.uid, callingViewState.view)
        }
    }

    /**
     * For video, the speaker gets its active background but stays invisible, and the video button
     * is marked active; for voice, the video and flip buttons are removed. Either way the call
     * type label is set from the app name.
     */
    private fun setupCallTypeUi() {

        if (!isVideoCall()) {

            btnVideo.visibility = View.GONE
            btnFlipCamera.visibility = View.GONE
            tvCallType.text = String.format(
                getString(R.string.fireapp_voice_call),
                getString(R.string.app_name)

            )
        } else {
            showSpeakerActive()

            btnSpeaker.visibility = View.INVISIBLE

            tvCallType.text = String.format(
                getString(R.string.fireapp_video_call),
                getString(R.string.app_name)
            )
            setButtonActive(btnVideo, true)

        }
    }

}
