/*
 * Plays both ends of a call inside one Robolectric process. be() swaps the default Realm store and
 * signs in as the chosen user, and the tests read that user's log through MessageDatabase after
 * each switch. The caller dials through the new-call or chat UI, and service() builds a
 * CallingService and registers its binder for bindService. ringAtBob() then switches to the
 * callee, whose app starts a ring service that the test turns into a second CallingService. The
 * tests drive state events on each binder, run the main looper so listeners on the shared database
 * fire, and check call types, durations, engine mute reports and the remote video grid.
 */
package com.devlomi.fireapp.services

import com.devlomi.fireapp.activities.main.messaging.signIn
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import calls.CallType
import calls.CallsFragment
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.activities.main.messaging.await
import com.devlomi.fireapp.model.realms.Group3
import app.transfer.CallActionType
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import com.devlomi.fireapp.activities.NewCallActivity
import com.devlomi.fireapp.activities.calling.CallingActivity
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.MyApp
import com.devlomi.fireapp.views.CallingGridLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.two3four.R
import events.CallStateEvent
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import io.realm.RealmConfiguration
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Two users in one process: the caller (A) and the callee (B) take turns as the signed-in user,
 * each with their own call log (a Realm store of their own). They share the database and the call
 * engine.
 */
@RunWith(RobolectricTestRunner::class)
class CallingServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Installed as the computation scheduler in twoUsers, so timed Rx work, the duration count
     * included, moves only when advanceTimeBy is called.
     */
    private val clock = TestScheduler()
    /**
     * Every activity the tests build is added here so reset can pause, stop and destroy it.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    private lateinit var callerUid: String
    private lateinit var calleeUid: String

    private val callerStore = RealmConfiguration.Builder().build()
    /**
     * Different file names keep the two call logs apart; the caller's store uses the default name.
     */
    private val calleeStore = RealmConfiguration.Builder().name("callee.realm").build()

    /** Signs in as the caller or the callee, with their call log. */
    private fun be(caller: Boolean) {
        // The store is switched before signing in, the same way the tests switch stores before
        // reading either user's log.
        Realm.setDefaultConfiguration(if (caller) callerStore else calleeStore)
        signIn(if (caller) "+15550001111" else "+15550002222")
    }

    @Before
    fun twoUsers() {
        // From here on, every lookup of the computation scheduler gets the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // Clears the whole database tree so no calls or users remain from an earlier test.
        FirebaseHelper.mainRef.setValue(null)
        Realm.setDefaultConfiguration(calleeStore)
        MessageDatabase.getInstance().deleteAll()
        Realm.setDefaultConfiguration(callerStore)
        // Each store is emptied while it is the default, and the caller's store is left as the
        // default.
        MessageDatabase.getInstance().deleteAll()
        MyApp.isCallActive = false
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Robolectric's keyguard calls the (null) dismiss callback of an unlocked device.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The callee signs in first so its uid and phone exist on the server; the caller signs in
        // last and is the signed-in user when each test starts.
        calleeUid = signIn("+15550002222")
        FirebaseHelper.usersRef.child(calleeUid).child("phone").setValue("+15550002222")
        callerUid = signIn("+15550001111")
        // Saved into the caller's store as a stored contact, so the new-call list shows Bob as its
        // first row.
        MessageDatabase.getInstance().saveObject(User().apply {
            uid = calleeUid; userName = "Bob"; phone = "+15550002222"; isStoredInContacts = true
        })
    }

    @After
    fun reset() {
        // Each built screen is taken through pause, stop and destroy so none outlives the test.
        screens.forEach { it.pause().stop().destroy() }
        // Puts back the default schedulers that twoUsers replaced.
        RxJavaPlugins.reset()
        Prefs.setLoggedIn(false)
        // Leaves the caller's store as the default, whichever user the test ended as.
        Realm.setDefaultConfiguration(callerStore)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A one-shot read: the result is false unless the listener runs before the add call returns.
     */
    private fun exists(ref: DatabaseReference): Boolean {
        var exists = false
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                exists = snapshot.exists()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        return exists
    }

    /** A new CallingService whose binder the next bindService hands out. */
    private fun service(intent: Intent? = null): Pair<CallingService, CallingService.CallBinder> {
        // create() runs onCreate only; startCommand(0, 1) then hands the intent to onStartCommand
        // with no flags and start id 1, as a started service would receive it.
        val controller = Robolectric.buildService(CallingService::class.java, intent).create()
        if (intent != null) controller.startCommand(0, 1)
        val binder = controller.get().onBind(Intent()) as CallingService.CallBinder
        // Robolectric hands this binder to bindService calls aimed at CallingService until another
        // binder is registered.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CallingService::class.java), binder)
        return controller.get() to binder
    }

    /** The caller taps Bob's voice button on the new-call screen and confirms: the calling screen opens and calls. */
    private fun callBobFromNewCallScreen(): Pair<CallingService.CallBinder, ActivityController<CallingActivity>> {
        val newCall = Robolectric.buildActivity(NewCallActivity::class.java).setup().also { screens += it }
        val list = newCall.get().findViewById<RecyclerView>(R.id.rv_new_call)
        // A RecyclerView creates no child views until it is measured and laid out.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Row 0 is Bob's, the contact saved in twoUsers.
        list.getChildAt(0).findViewById<ImageButton>(R.id.btn_call).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val launch = shadowOf(newCall.get()).nextStartedActivity
        assertEquals(CallingActivity::class.java.name, launch.component!!.className)

        // Built before the calling screen so any bindService made during that screen's setup gets
        // this binder.
        val (_, binder) = service()
        val screen = Robolectric.buildActivity(CallingActivity::class.java, launch).setup().also { screens += it }
        idle()
        return binder to screen
    }

    /**
     * Reads the current user's log, so the result depends on which store be() last chose;
     * first()!! throws when the log is empty.
     */
    private fun callId(): String = MessageDatabase.getInstance().calls.first()!!.callId

    /** Bob's app: signed in as Bob, it hears the call and rings it through CallingService. */
    private fun ringAtBob(): CallingService.CallBinder {
        be(caller = false)
        MyApp.isCallActive = false // Bob's device has no call of its own
        // Clears earlier starts so the next recorded service start is the one Bob's app makes
        // while the home screen is built.
        shadowOf(app).clearStartedServices()
        Prefs.setLoggedIn(true)
        val home = Robolectric.buildActivity(NewCallActivity::class.java).setup().also { screens += it }
        val ring = shadowOf(app).nextStartedService
        assertEquals(CallActionType.ANSWER, ring.getIntExtra("call-action-type", -1))
        val (_, binder) = service(ring)
        // The ringing screen's start is recorded either on the home activity or on the
        // application, so both are tried.
        val ringing = shadowOf(home.get()).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        assertEquals(CallingActivity::class.java.name, ringing.component!!.className)
        assertEquals(4, ringing.getIntExtra("call-direction", -1))
        return binder
    }

    /**
     * Reads the stored duration through the realmGet$duration accessor on FireCall.
     */
    private val FireCall.duration: Int get() = `realmGet$duration`()

    @Test
    fun aVoiceCallRingsIsAnsweredAndKeepsItsDurationInTheLog() {
        val (caller, _) = callBobFromNewCallScreen()
        val callId = callId()
        assertEquals(1, MessageDatabase.getInstance().getCall(callId).type) // the caller's outgoing call
        // Dialing also writes the call under the callee's node in userCalls on the shared
        // database.
        assertTrue(exists(FirebaseHelper.userCalls.child(calleeUid).child(callId)))

        val callee = ringAtBob()
        assertEquals(callerUid, MessageDatabase.getInstance().getCall(callId).user.uid) // Bob's log: from the caller
        // Answering at Bob starts the duration count, and the 5-second advance of the test clock
        // is the talk time the durations below are checked against.
        callee.handleStateEvent(CallStateEvent.Answer)
        idle()
        clock.advanceTimeBy(5, TimeUnit.SECONDS)

        // Switching back before the hang-up makes the caller's binder act with the caller signed
        // in and the caller's log as the default store.
        be(caller = true)
        caller.handleStateEvent(CallStateEvent.HangUp)
        // Hanging up marks the call as ended under the callee's node, which Bob's app reads after
        // the next idle.
        assertTrue(exists(FirebaseHelper.endedCallsRef.child(calleeUid).child(callId)))
        val callerLog = MessageDatabase.getInstance().getCall(callId)
        be(caller = false)
        idle() // Bob's app hears the end
        val calleeLog = MessageDatabase.getInstance().getCall(callId)

        assertFalse(MyApp.isCallActive)
        assertEquals(1, callerLog.type) // outgoing
        assertEquals(2, calleeLog.type) // answered
        assertEquals(4, callerLog.duration) // ticks at 0..4 s
        assertEquals(4, calleeLog.duration)
    }

    @Test
    fun aDeclinedCallEndsAtTheCallerAndIsLoggedAsMissed() {
        val (caller, screen) = callBobFromNewCallScreen()
        val callId = callId()
        val callee = ringAtBob()

        // Bob declines while still signed in; the end is written under the caller's node, the
        // reverse of the hang-up case.
        callee.handleStateEvent(CallStateEvent.Reject)
        assertTrue(exists(FirebaseHelper.endedCallsRef.child(callerUid).child(callId)))
        val calleeLog = MessageDatabase.getInstance().getCall(callId)
        be(caller = true)
        idle() // the caller's app hears the decline

        // The caller's calling screen finishes once its app sees the decline.
        assertTrue(screen.get().isFinishing)
        assertFalse(MyApp.isCallActive)
        val callerLog = MessageDatabase.getInstance().getCall(callId)
        assertEquals(3, calleeLog.type) // never answered: missed
        assertEquals(1, callerLog.type)
        assertEquals(0, callerLog.duration) // never connected
        assertEquals(0, calleeLog.duration)
    }

    @Test
    fun mutingAndSwitchingToVideoReachTheEngine() {
        val (_, screen) = callBobFromNewCallScreen()
        val heard = mutableListOf<String>()
        // A second engine in the same process joins the channel named by the call id as uid 42 and
        // records the mute reports it receives from the caller.
        val peer = RtcEngine.create(app, "", object : IRtcEngineEventHandler() {
            override fun onUserMuteAudio(uid: Int, muted: Boolean) {
                heard += "audio muted=$muted"
            }

            override fun onUserMuteVideo(uid: Int, muted: Boolean) {
                heard += "video muted=$muted"
            }
        })
        peer.joinChannel(null, callId(), null, 42)
        idle()

        screen.get().findViewById<ImageButton>(R.id.btn_mic).performClick()
        screen.get().findViewById<ImageButton>(R.id.btn_video).performClick()
        idle()

        // The mic click reports audio muted and the video click reports video unmuted, in that
        // order and with no other reports.
        assertEquals(listOf("audio muted=true", "video muted=false"), heard)
        assertNotNull(screen.get().findViewById<ImageButton>(R.id.btn_mic).background)
        peer.leaveChannel()
    }

    @Test
    fun aRemoteVideoTurnedOffLeavesTheGridAndStaysOffItWhenTheScreenSyncs() {
        val (caller, screen) = callBobFromNewCallScreen()
        val grid = screen.get().findViewById<CallingGridLayout>(R.id.remote_view)
        val peer = RtcEngine.create(app, "", object : IRtcEngineEventHandler() {})
        // The peer publishes video, so once it has joined, the grid holds one remote view.
        peer.enableVideo()
        peer.joinChannel(null, callId(), null, 42)
        idle()
        assertEquals(1, grid.childCount)

        peer.muteLocalVideoStream(true)
        idle()
        // The grid is rebuilt on SyncState, and the view removed for the muted peer must not come
        // back.
        caller.handleStateEvent(CallStateEvent.SyncState)
        idle()
        assertEquals(0, grid.childCount)

        peer.muteLocalVideoStream(false)
        idle()
        assertEquals(1, grid.childCount)
        // The engine's own report of the peer's video stopping (state 0, remote muted).
        val engine = RtcEngine::class.java.getDeclaredField("handler").apply { isAccessible = true }
        (engine.get((app as MyApp).rtcEngine) as IRtcEngineEventHandler).onRemoteVideoStateChanged(42, 0, 5, 0)
        idle()
        assertEquals(0, grid.childCount)
        peer.leaveChannel()
    }

    @Test
    fun aGroupCallIsLoggedAtTheCalleeUnderTheGroupAndItsCallButtonRingsTheGroupAgain() {
        val groupId = "g-" + UUID.randomUUID()
        // Both members are listed under the group's users node on the server.
        FirebaseHelper.groupsRef.child(groupId).child("users").setValue(mapOf(callerUid to true, calleeUid to false))
        // The group is saved into both logs, the caller's last, so the caller's store is the
        // default again for the chat screen.
        for (store in listOf(calleeStore, callerStore)) {
            Realm.setDefaultConfiguration(store)
            MessageDatabase.getInstance().saveObject(User().apply {
                uid = groupId; userName = "Team"; isGroupBool = true; group = Group3().apply { setGroupId(groupId) }
            })
        }
        // Clicks, confirms the dialog, waits for an activity start on host, and returns that
        // intent, removing it from the queue.
        fun confirmedCall(host: Activity, click: () -> Unit): Intent {
            click()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await { shadowOf(host).peekNextStartedActivity() != null }
            return shadowOf(host).nextStartedActivity
        }
        // The caller calls the group from its chat's menu.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().setClassName("com.two3four", ChatActivity::class.java.name)
            .putExtra("uid", groupId)).setup().also { screens += it }.get()
        val launch = confirmedCall(chat) { shadowOf(chat).clickMenuItem(R.id.menu_item_voice_call) }
        // The binder is not needed here; building the service registers it for the calling
        // screen's bind.
        service()
        Robolectric.buildActivity(CallingActivity::class.java, launch).setup().also { screens += it }
        idle()

        // Bob's phone rings; he declines, and his call log's row is the group's.
        ringAtBob().handleStateEvent(CallStateEvent.Reject)
        val home = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { screens += it }.get()
        home.setTheme(R.style.AppTheme)
        // commitNow adds the fragment synchronously, so its list exists for the lookup below.
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, CallsFragment()).commitNow()
        val row = home.findViewById<RecyclerView>(R.id.rv_calls).apply { measure(0, 0); layout(0, 0, 1080, 1920) }.getChildAt(0)
        // The declined group call is listed under the group's name, not the caller's.
        assertEquals("Team", row.findViewById<TextView>(R.id.tv_username).text.toString())
        val again = confirmedCall(home) { row.findViewById<ImageButton>(R.id.btn_call).performClick() }
        assertEquals(groupId, again.getStringExtra("uid"))
        // Calling again from the row starts a conference voice call to the group's uid.
        assertEquals(CallType.CONFERENCE_VOICE.value, again.getIntExtra("call-type", 0))
    }
}
