/*
 * Robolectric tests that drive MainActivity against a live server tree and the local message
 * database. Before each test, the server root and the local store are emptied and a fresh user
 * signs in. Every screen opened through open() is recorded and torn down afterwards. The tests
 * cover the lock after time in the background, incoming messages, deletions, groups and calls,
 * online presence, the minimum-version check, and the logout broadcast. The server-side tests wait
 * on server nodes with await and read before checking the local store.
 */
package app.base

import com.devlomi.fireapp.activities.main.messaging.await
import com.devlomi.fireapp.activities.main.messaging.read
import com.devlomi.fireapp.activities.main.messaging.signIn
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import calls.CallType
import app.transfer.AppVersion
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import com.devlomi.fireapp.activities.LockscreenActivity
import com.devlomi.fireapp.activities.LoggedOutActivity
import com.devlomi.fireapp.activities.UpdateActivity
import com.devlomi.fireapp.activities.main.MainActivity
import com.devlomi.fireapp.activities.settings.SettingsActivity
import com.devlomi.fireapp.model.realms.Message
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    /**
     * A getter, so each use fetches the current test's application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var uid: String
    /**
     * Every opened screen is recorded here, so the teardown ends it even when an assertion fails
     * first.
     */
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() drives the screen through create, start and resume before returning it.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).also { screens += it }.setup()

    @After
    fun closeScreens() {
        // Each recorded screen is paused, stopped and destroyed in turn.
        screens.forEach { it.pause().stop().destroy() }
    }

    @Before
    fun signedInWithEmptyStores() {
        // Clears the whole server tree, so no data carries over from an earlier test.
        FirebaseHelper.mainRef.setValue(null)
        MessageDatabase.getInstance().deleteAll()
        // Each server path below is built from the uid returned here.
        uid = signIn("+15550001111")
        Prefs.setLoggedIn(true)
    }

    @Test
    fun theLockTurnedOnInSettingsOpensOnlyAfterTheBackgroundAndOnceTheLockTimeIsUp() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val list = settings.get().supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        // Clicking the preference turns the lock on just as a user would.
        list.findPreference<Preference>("lock_enabled")!!.performClick()
        list.findPreference<SeekBarPreference>("lock_timeout")!!.value = 1
        // The settings screen is closed so MainActivity reads the stored values.
        settings.pause().stop().destroy()
        // The unlock times here and below are 30 and 120 seconds before now; only the second is
        // expected to count as timed out.
        Prefs.setLastUnlockTime(System.currentTimeMillis() - 30_000)

        val screen = open()
        // A fresh start with a recent unlock opens no lock screen.
        assertNull(shadowOf(screen.get()).nextStartedActivity)

        Prefs.setLastUnlockTime(System.currentTimeMillis() - 120_000)
        // A pause and resume without a stop does not lock, even with the time up.
        screen.pause().resume()
        assertNull(shadowOf(screen.get()).nextStartedActivity)

        // Only a stop, restart and resume (a return from the background) brings up the lock.
        screen.pause().stop().restart().resume()
        assertEquals(LockscreenActivity::class.java.name,
            shadowOf(screen.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewMessageReachesItsChatOnceAndLeavesTheServer() {
        open()
        val sent = Message().apply {
            messageId = "m1"; fromId = "alice"; receiverId = uid; type = Message.TYPE_TEXT
            timestamp = "1000"; content = "hello"; encryptionType = "none"
        }
        val node = FirebaseHelper.userMessages.child(uid).child("m1")
        // Besides the message fields, the node carries the sender's phone, which must end up on
        // the chat's user.
        node.setValue(sent.toMap() + ("phone" to "+15550002222"))

        // The app deletes the node once it takes the message, so this waits for that.
        await { read(node) == null }
        Thread.sleep(200)
        // Running the main looper lets work posted after the delete finish before the store is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val stored = MessageDatabase.getInstance().getMessage("m1")
        // The sent text type is stored as received text.
        assertEquals(Message.TYPE_RECEIVED_TEXT, stored.type)
        assertEquals("hello", stored.content)
        val chat = MessageDatabase.getInstance().getChat("alice")
        assertEquals("+15550002222", chat.user.phone)
        // An unread count of 1 shows the message was stored once.
        assertEquals(1, chat.unReadCount)
        // The server reports whole numbers as Long, so the status constant is compared as Long.
        assertEquals(Message.STATUS_RECEIVED.toLong(), read(FirebaseHelper.messageStat.child(uid).child("m1")))
    }

    @Test
    fun deletionsGroupsAndCallsAreStoredAndLeaveTheServer() {
        // Saved before the screen opens, so the server deletion below has a stored message to
        // revoke.
        MessageDatabase.getInstance().saveMessage(context, Message().apply {
            messageId = "m1"; chatId = "alice"; type = Message.TYPE_RECEIVED_TEXT; content = "hi"
        }, "+15550002222")
        open()

        FirebaseHelper.deletedMessages.child(uid).child("m1").setValue(mapOf("messageId" to "m1"))
        FirebaseHelper.newGroups.child(uid).child("g1").setValue(mapOf("groupId" to "g1", "name" to "Team"))
        // Bob's profile is on the server, so the call's caller can be stored with his name.
        FirebaseHelper.usersRef.child("bob").setValue(mapOf("userName" to "Bob Lee"))
        FirebaseHelper.userCalls.child(uid).child("c1").setValue(
            mapOf("callId" to "c1", "callerId" to "bob", "phoneNumber" to "+15550003333", "callType" to CallType.VIDEO.value)
        )

        val repository = MessageDatabase.getInstance()
        // Only the groups node is awaited; the deletion and call nodes are checked afterwards in
        // the same way.
        await { read(FirebaseHelper.newGroups.child(uid)) == null }
        // The deleted message is kept, and its type changes to revoked.
        assertEquals(Message.TYPE_RECEIVED_REVOKED, repository.getMessage("m1").type)
        assertTrue(repository.getChat("g1").user.isGroupBool)
        assertEquals("Team", repository.getChat("g1").user.group.name)
        assertTrue(repository.getCall("c1").isVideo)
        assertEquals("+15550003333", repository.getCall("c1").phoneNumber)
        assertEquals("Bob Lee", repository.getUser("bob").userName)
        assertEquals("Bob Lee", repository.getCall("c1").user.userName)
        assertNull(read(FirebaseHelper.deletedMessages.child(uid)))
        assertNull(read(FirebaseHelper.newGroups.child(uid)))
        assertNull(read(FirebaseHelper.userCalls.child(uid)))
    }

    @Test
    fun theUserIsOnlineWhileAScreenIsShown() {
        val screen = open()
        // While the screen is shown the presence node holds the text "Online"; after a pause it
        // holds a Long time.
        assertEquals("Online", read(FirebaseHelper.lastSeenRef.child(uid)))
        screen.pause()
        assertTrue(read(FirebaseHelper.lastSeenRef.child(uid)) is Long)
    }

    @Test
    fun anOutdatedAppGoesToTheUpdateScreen() {
        // The server's minimum version is one above this build.
        FirebaseHelper.minVersionRef.setValue(AppVersion.get(context) + 1)
        val screen = open().get()
        assertEquals(UpdateActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The main screen closes itself after starting the update screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aLogoutBroadcastGoesToTheLoggedOutScreen() {
        val screen = open().get()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("logout"))
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoggedOutActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
