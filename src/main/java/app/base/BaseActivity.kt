/*
 * Gives each subclass a shared lifecycle: onCreate decides once whether an update is required, and
 * if not it builds the message handler and, for a logged-in user, subscribes to four per-user
 * Firebase queues (messages, deleted messages, new groups and calls). Each queue passes only added
 * children; each entry goes to NewMessageHandler and its node is then removed by writing null, so
 * an entry stays queued until it has been handled. All subscriptions share one CompositeDisposable
 * that onDestroy clears. Resume and pause drive presence and app visibility, resume may open the
 * lock screen, and a local "logout" broadcast is acted on only between onStart and onStop.
 */
package app.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat.MessageFields
import app.crypto.CipherTextDecryptor
import app.crypto.MessageDecryptor
import app.firebase.FireManager
import io.reactivex.Completable
import durdinapps.rxfirebase2.RxFirebaseChildEvent
import app.transfer.ConnectionMonitor
import app.transfer.FirebaseHelper
import app.transfer.FireCallMapper
import app.transfer.MessageMapper
import app.transfer.NewMessageHandler
import com.devlomi.fireapp.services.InternetConnectedListener
import app.transfer.Prefs
import app.transfer.TimeFormatter
import app.update.UpdateChecker
import io.reactivex.rxkotlin.addTo
import app.util.observeChildEvents
import app.util.setValue2
import app.util.toMap
import com.devlomi.fireapp.activities.LockscreenActivity
import com.devlomi.fireapp.activities.LoggedOutActivity
import com.devlomi.fireapp.activities.UpdateActivity
import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.database.DataSnapshot
import durdinapps.rxfirebase2.RxFirebaseChildEvent.EventType
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Base activity that handles the shared lifecycle work of the app's screens.
 *
 * ### Responsibilities
 * | Lifecycle method | What it does |
 * |---|---|
 * | [onCreate]  | Checks whether an update is required; unless so, creates the [ConnectionMonitor] and [NewMessageHandler] and starts the Firebase listeners when logged in; creates [logoutReceiver] |
 * | [onDestroy] | Clears subscriptions; destroys the presence tracker |
 * | [onResume]  | Goes online; forwards to [MyApp.visibilityTracker]; shows lockscreen when lock-timeout expires |
 * | [onPause]   | Goes offline; forwards to [MyApp.visibilityTracker] |
 * | [onStart]   | Redirects to [UpdateActivity] when [updateRequired]; registers [logoutReceiver] |
 * | [onStop]    | Unregisters [logoutReceiver] |
 *
 * ### Hooks for subclasses
 * * [shouldTrackPresence] – whether presence is tracked and visibility is forwarded to
 *   [MyApp.visibilityTracker].
 * * [onBeforeUpdate]   – lifecycle hook called immediately before navigating to
 *   [UpdateActivity].
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Shared by NewMessageHandler and by every listener and node-removal subscription started
     * here; onDestroy clears it, which disposes all of them while leaving the container usable.
     */
    open val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Assigned only in onCreate when no update is required; the Firebase listeners whose callbacks
     * use it are started only on that same path, so those callbacks never find it uninitialized.
     */
    private lateinit var newMessageHandler: NewMessageHandler
    /**
     * Lazy, so neither decryptor is built unless NewMessageHandler is created in onCreate.
     */
    private val cipherTextDecryptor by lazy {
        CipherTextDecryptor()
    }
    private val messageDecryptor by lazy {
        MessageDecryptor(cipherTextDecryptor)
    }
    val fireManager: FireManager = FireManager()
    /**
     * Stays null when an update is required or shouldTrackPresence returns false, which turns the
     * presence calls in onPause, onResume and onDestroy into no-ops.
     */
    private var presenceTracker: ConnectionMonitor? = null
    /**
     * Created in onCreate on every path, including when an update is required, so onStart and
     * onStop always have a receiver to register and unregister.
     */
    private var logoutReceiver: BroadcastReceiver? = null
    /**
     * Computed once in onCreate and read in onStart; it is not checked again on later starts.
     */
    private var updateRequired: Boolean = false

    // -------------------------------------------------------------------------
    // Configurable hooks for subclasses
    // -------------------------------------------------------------------------

    /**
     * Whether this activity participates in presence tracking.
     */
    open fun shouldTrackPresence(): Boolean = true

    /**
     * Lifecycle hook called immediately before navigating to [UpdateActivity].
     */
    open fun onBeforeUpdate() {}

    /**
     * Called from the logout receiver; finishing here removes this screen from the back stack.
     */
    fun navigateToLoggedOut() {
        startActivity(Intent(this, LoggedOutActivity::class.java))
        finish()
    }

    fun navigateToUpdate() {
        onBeforeUpdate()
        val intent = Intent(this, UpdateActivity::class.java)
        // CLEAR_TOP together with NEW_TASK, followed by finish(), leaves the update screen in
        // place of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateRequired = UpdateChecker(this).isUpdateRequired()

        if (!updateRequired) {
            // Read once here; if a subclass's answer changes later, no tracker is created or
            // dropped to match it.
            if (shouldTrackPresence()) {
                presenceTracker = ConnectionMonitor()
            }

            newMessageHandler = NewMessageHandler(this, fireManager, messageDecryptor, disposables)

            // Without a logged-in user no queue is subscribed, so none of the handler callbacks
            // below can run.
            if (Prefs.isLoggedIn()) {
                listenNewMessages()
                listenDeletedMessages()
                listenNewGroups()
                listenUserCalls()
                // Messages left unsent go out when the connection comes back.
                startService(Intent(this, InternetConnectedListener::class.java))
            }
        }

        logoutReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                navigateToLoggedOut()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing every listener here keeps callbacks from reaching newMessageHandler after the
        // activity is gone.
        disposables.clear()
        presenceTracker?.refresh()
    }

    override fun onPause() {
        super.onPause()
        // onPause and onResume test the same flag, so visibilityTracker receives paused and
        // resumed calls in matching pairs.
        if (shouldTrackPresence()) {
            presenceTracker?.goOffline()
            MyApp.visibilityTracker.onActivityPaused()
        }
    }

    override fun onResume() {
        super.onResume()
        if (shouldTrackPresence()) {
            presenceTracker?.goOnline()
            MyApp.visibilityTracker.onActivityResumed()
        }
        //call new lock screen if it is time to lock the app, or the lock delay time is up
        val app = application as? MyApp
        // If the Application is not a MyApp, the whole lock check is skipped.
        if (app != null && app.shouldLock() && Prefs.isLockEnabled()) {
            val lockTime = Prefs.lockTime()
            val timeout = Prefs.lockTimeout()
            val currentTime = System.currentTimeMillis()
            //if timeout == 0 meaning the user need to re-enter the code/fingerprint when resuming the app
            val lockExpired = timeout == 0 ||
                    TimeFormatter.isExpired(currentTime, lockTime, timeout)
            if (lockExpired) {
                //start the lock screen
                val intent = Intent(this, LockscreenActivity::class.java)
                // The lock screen is started on top of this activity without finishing it.
                startActivity(intent)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // navigateToUpdate finishes this activity, yet the receiver below is still registered here
        // and is removed again in onStop.
        if (updateRequired) {
            navigateToUpdate()
        }

        logoutReceiver?.let {
            // Only in-process broadcasts with the action "logout" reach it; because it is
            // unregistered in onStop, a logout sent while the activity is stopped is not acted on.
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(it, IntentFilter("logout"))
        }
    }

    override fun onStop() {
        super.onStop()
        logoutReceiver?.let {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(it)
        }
    }

    // -------------------------------------------------------------------------
    // Firebase listeners
    // -------------------------------------------------------------------------

    private fun listenDeletedMessages() {
        val deletedRef = FirebaseHelper.deletedMessages
            .child(FireManager.uid)
        // Only ADDED events pass the filter, so change events and the removal this class performs
        // after handling an entry are ignored; the other three listeners filter the same way.
        deletedRef.observeChildEvents().filter { it.eventType == EventType.ADDED }.subscribe(
            { event -> onDeletedMessage(event) },
            { onDeletedMessageError(it) }
        ).addTo(disposables)
    }

    private fun listenUserCalls() {
        val callsRef = FirebaseHelper.userCalls
            .child(FireManager.uid)
        callsRef.observeChildEvents().filter { it.eventType == EventType.ADDED }.subscribe(
            { event -> onUserCall(event) },
            { onUserCallError(it) }
        ).addTo(disposables)
    }

    private fun listenNewGroups() {
        val groupsRef = FirebaseHelper.newGroups
            .child(FireManager.uid)
        groupsRef.observeChildEvents().filter { it.eventType == EventType.ADDED }.subscribe(
            { event -> onNewGroup(event) },
            { onNewGroupError(it) }
        ).addTo(disposables)
    }

    private fun listenNewMessages() {
        val messagesRef = FirebaseHelper.userMessages
            .child(FireManager.uid)
        messagesRef.observeChildEvents().filter { it.eventType == EventType.ADDED }.subscribe(
            { event -> onNewMessage(event) },
            { onNewMessageError(it) }
        ).addTo(disposables)
    }

    /**
     * Writing null removes the node at the queue root, then the user's uid, then the given id; the
     * four delete helpers differ only in which queue root they use.
     */
    private fun deleteDeletedMessage(messageId: String): Completable {
        return FirebaseHelper.deletedMessages
            .child(FireManager.uid)
            .child(messageId)
            .setValue2(null)
    }

    private fun deleteUserMessage(messageId: String): Completable {
        return FirebaseHelper.userMessages
            .child(FireManager.uid)
            .child(messageId)
            .setValue2(null)
    }

    private fun deleteNewCall(callId: String): Completable {
        return FirebaseHelper.userCalls
            .child(FireManager.uid)
            .child(callId)
            .setValue2(null)
    }

    private fun deleteNewGroupEvent(groupId: String): Completable {
        return FirebaseHelper.newGroups
            .child(FireManager.uid)
            .child(groupId)
            .setValue2(null)
    }

    private fun onDeletedMessage(event: RxFirebaseChildEvent<DataSnapshot>) {
        val dataSnapshot = event.value as DataSnapshot
        // Entries with no value or without a string message id are skipped, and their node is left
        // in place.
        if (dataSnapshot.value == null) return
        val messageId =
            dataSnapshot.child(MessageFields.MESSAGE_ID).value as? String ?: return
        // Handled inside the subscriber callback itself, unlike new messages and groups, and the
        // node is removed right after; the removal's result and any error are not observed.
        newMessageHandler.handleDeletedMessage(dataSnapshot.toMap())
        deleteDeletedMessage(messageId)
            .subscribe()
            .addTo(disposables)
    }

    /**
     * After onError an Rx stream ends, so with errors ignored the queue is no longer observed
     * until the activity is created again; the same holds for the other three queues.
     */
    private fun onDeletedMessageError(throwable: Throwable) {
        // Errors are ignored
    }

    private fun onUserCall(event: RxFirebaseChildEvent<DataSnapshot>) {
        val dataSnapshot = event.value as DataSnapshot
        // There is no null-value check here; the parser decides, and a null result leaves the node
        // in the queue.
        val call = FireCallMapper.parser.parse(dataSnapshot) ?: return
        newMessageHandler.handleUserCall(call)
        // The node is removed by the parsed callId, not by the snapshot's key, so the two must
        // match for the entry to leave the queue.
        val callId = call.callId
        deleteNewCall(callId)
            .subscribe()
            .addTo(disposables)
    }

    private fun onUserCallError(throwable: Throwable) {
        // Errors are ignored
    }

    private fun onNewGroup(event: RxFirebaseChildEvent<DataSnapshot>) {
        val dataSnapshot = event.value as DataSnapshot
        if (dataSnapshot.value == null) return
        val groupId =
            dataSnapshot.child("groupId").value as? String ?: return
        val map = dataSnapshot.toMap()
        // Handled as messages are, off the main thread and in turn with them.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                newMessageHandler.handleNewGroup(map)
                // Removal is reached only if handleNewGroup returns without throwing; on an
                // exception the stack trace is printed and the node stays queued.
                deleteNewGroupEvent(groupId).subscribe().addTo(disposables)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onNewGroupError(throwable: Throwable) {
        // Errors are ignored
    }

    private fun onNewMessage(event: RxFirebaseChildEvent<DataSnapshot>) {
        val dataSnapshot = event.value as DataSnapshot
        if (dataSnapshot.value == null) return
        val id = dataSnapshot.child(MessageFields.MESSAGE_ID).value as? String ?: return
        // A missing or non-string phone becomes an empty sender string instead of dropping the
        // message.
        val from = dataSnapshot.child("phone").value as? String
            ?: ""
        // Mapping runs in the subscriber callback; only handling and removal run on
        // Dispatchers.Default.
        val message = MessageMapper.toMessage(dataSnapshot)

        lifecycleScope.launch(Dispatchers.Default) {
            try {
                newMessageHandler.handleNewMessage(from, message)
                // As with groups, the node is removed only after handleNewMessage returns without
                // throwing.
                deleteUserMessage(id).subscribe().addTo(disposables)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onNewMessageError(throwable: Throwable) {
        // Errors are ignored
    }
}
