/*
 * Tests the chat screen for a single contact and for a group under Robolectric, using the
 * FirebaseHelper database references. Each test clears the server root and the local database,
 * signs in, marks the user logged in and stores the contact alice. Screens come from openChat or
 * are built directly, and are destroyed after each test. Incoming traffic is simulated by writing
 * to server nodes such as userMessages, messageStat, typingStat and lastSeenRef. The looper is
 * then drained or await polls before the asserts on rows, ticks, notifications, action bar text
 * and started intents.
 */
package com.devlomi.fireapp.activities.main.messaging

import android.Manifest
import android.content.DialogInterface
import calls.CallType
import com.devlomi.fireapp.activities.calling.CallingActivity
import org.robolectric.RuntimeEnvironment
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.os.Looper
import android.view.ActionMode
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import com.devlomi.fireapp.activities.ForwardActivity
import com.devlomi.fireapp.activities.GroupDetailsActivity
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.google.firebase.database.ServerValue
import app.crypto.CipherTextEncryptor
import app.crypto.MessageCryptoTest
import app.crypto.MessageEncryptor
import com.devlomi.fireapp.activities.main.MainActivity
import kotlinx.coroutines.runBlocking
import com.two3four.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.app.NotificationManager
import android.content.Context
import com.devlomi.fireapp.receivers.MarkAsReadReceiver
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private lateinit var uid: String
    /**
     * Filled by openChat and by the direct builds; closeScreens pauses, stops and destroys each so
     * no screen outlives its test.
     */
    private val screens = mutableListOf<ActivityController<ChatActivity>>()
    private val repository get() = MessageDatabase.getInstance()

    @Before
    fun signedInWithAChat() {
        // Clearing the server root first means nodes written by an earlier test cannot reach this
        // test's listeners.
        FirebaseHelper.mainRef.setValue(null)
        repository.deleteAll()
        uid = signIn("+15550001111")
        Prefs.setLoggedIn(true)
        repository.saveObject(User().apply { uid = "alice"; userName = "Alice"; phone = "+15550002222" })
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun open(): ChatActivity = openChat("alice", screens)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The rows on screen, laid out. */
    private fun rows(screen: ChatActivity): RecyclerView {
        val list = screen.findViewById<RecyclerView>(R.id.rv_messages)
        // A 4000 px tall layout leaves room to bind every message these tests store; measure and
        // layout must come before the children are read.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return list
    }

    private fun rowOf(screen: ChatActivity, text: String) = rows(screen).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.tv_message_content)?.text?.toString() == text
        }
    }

    private fun tickOf(screen: ChatActivity, text: String): Int =
        shadowOf(rowOf(screen, text).findViewById<ImageView>(R.id.message_stat_img).drawable).createdFromResId

    private fun storeSent(id: String, text: String) {
        repository.saveMessageWithUser(Message().apply {
            messageId = id; chatId = "alice"; fromId = uid; receiverId = "alice"; type = Message.TYPE_TEXT
            // Stored as STATUS_SENT, which shows the single tick; the read tick comes only from
            // the receipt node written later.
            timestamp = System.currentTimeMillis().toString(); content = text; messageStatus = Message.STATUS_SENT
        }, repository.getUser("alice"))
    }

    @Test
    fun myMessagesShowTheirTickAndTheReadReceiptTurnsIt() {
        storeSent("m1", "hello")
        repository.saveMessageWithUser(Message().apply {
            messageId = "m2"; chatId = "alice"; fromId = "alice"; type = Message.TYPE_RECEIVED_TEXT
            timestamp = System.currentTimeMillis().toString(); content = "hi there"
        }, repository.getUser("alice"))

        val screen = open()
        assertEquals(R.drawable.ic_check, tickOf(screen, "hello"))
        rowOf(screen, "hi there")
        // Opening the chat read Alice's message, and she is told.
        assertEquals(Message.STATUS_READ.toLong(), read(FirebaseHelper.messageStat.child(uid).child("m2")))

        // Alice's receipt for m1 is written under her own messageStat branch; after idle the tick
        // on that row switches to the read icon.
        FirebaseHelper.messageStat.child("alice").child("m1").setValue(Message.STATUS_READ)
        idle()
        assertEquals(R.drawable.ic_check_read, tickOf(screen, "hello"))
    }

    @Test
    fun thePartnerTypingIsShown() {
        val screen = open()
        // Writing 1 under typingStat for alice toward me, then draining the looper, should show
        // the typing label.
        FirebaseHelper.mainRef.child("typingStat").child("alice").child(uid).setValue(1)
        idle()
        assertEquals(screen.getString(R.string.typing), screen.findViewById<TextView>(R.id.tv_typing).text.toString())
    }

    @Test
    fun aMessageForMeIsStoredOnceNotifiedAndMarkedReadFromTheNotification() {
        val screen = open()
        val sent = Message().apply {
            messageId = "m5"; fromId = "carol"; receiverId = uid; type = Message.TYPE_TEXT
            timestamp = System.currentTimeMillis().toString(); content = "yo"; encryptionType = "none"
        }
        val node = FirebaseHelper.userMessages.child(uid).child("m5")
        node.setValue(sent.toMap() + ("phone" to "+15550003333"))
        // Waits until the app has removed the pushed node and written a delivery state for m5; the
        // extra sleep and idle let work finished off the main thread post its results.
        await { read(node) == null && read(FirebaseHelper.messageStat.child(uid).child("m5")) != null }
        Thread.sleep(200)
        idle()

        // Stored once means carol's chat, keyed by the sender's id, holds exactly one message.
        assertEquals(1, repository.getChatMessages("carol").size)
        assertEquals(Message.STATUS_RECEIVED.toLong(), read(FirebaseHelper.messageStat.child(uid).child("m5")))
        val notifications = shadowOf(screen.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, notifications.allNotifications.size)
        // The notification carries two actions; the mark-as-read path is then driven by calling
        // the receiver directly with the action and chat extra.
        assertEquals(2, notifications.allNotifications[0].actions.size)

        MarkAsReadReceiver().onReceive(screen, Intent("intent-action-mark-as-read").putExtra("extra-chat-id", "carol"))
        idle()
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(Message.STATUS_READ.toLong(), read(FirebaseHelper.messageStat.child(uid).child("m5")))
    }

    @Test
    fun twoTextsPushedTogetherUnderTwoScreensAreEachStoredAndCountedOnce() {
        // Returns my id and the contact's; the contact is signed in next only to encrypt the texts
        // as the sender.
        val (me, rita) = signInWithAChat()
        repository.saveObject(User().apply { uid = "alice"; userName = "Alice" })
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        open()
        // Rita's phone encrypts two texts for me and pushes them in one write.
        MessageCryptoTest.signIn(rita)
        val nodes = listOf("r1" to "one", "r2" to "two").associate { (id, text) ->
            val message = Message().apply {
                messageId = id; fromId = rita; receiverId = me; type = Message.TYPE_TEXT; content = text
                timestamp = System.currentTimeMillis().toString(); encryptionType = "E2E"
            }
            // Encryption runs under the sender's sign-in; signing back in as me before the push
            // lets the app decrypt as the receiver.
            runBlocking { MessageEncryptor(CipherTextEncryptor()).encryptMessage(message, this) }
            "$me/$id" to (message.toMap() + ("phone" to "+15550004444"))
        }
        MessageCryptoTest.signIn(me)
        // One updateChildren call with two paths under me delivers both texts in a single write,
        // while the home screen and the chat screen are both listening.
        FirebaseHelper.userMessages.updateChildren(nodes)
        // Done when both nodes are consumed and the unread count has reached 2; a duplicate store
        // or count would then break the asserts below.
        await { read(FirebaseHelper.userMessages.child(me)) == null && repository.getChat(rita)?.unReadCount == 2 }
        Thread.sleep(200)
        idle()

        assertEquals(listOf("one", "two"), repository.getChatMessages(rita).map { it.content })
        assertEquals(2, repository.getChat(rita).messages.size)
        assertEquals(2, repository.getChat(rita).unReadCount)
        // No message may be left pending once both are handled.
        assertTrue(repository.getPendingMessages().isEmpty())
        home.pause().stop().destroy()
    }

    @Test
    fun thePartnersPresenceShowsUnderTheName() {
        val screen = open()
        val presence = FirebaseHelper.lastSeenRef.child("alice")
        presence.setValue("Online")
        idle()
        // The server value "Online" is shown lowercased as the subtitle.
        assertEquals("online", screen.supportActionBar!!.subtitle)
        // ServerValue.TIMESTAMP replaces the text with a server time, which the subtitle renders
        // as a "last seen " line.
        presence.setValue(ServerValue.TIMESTAMP)
        idle()
        assertTrue(screen.supportActionBar!!.subtitle!!.startsWith("last seen "))
    }

    @Test
    fun forwardingTheSelectedMessageStartsTheForwardScreenWithItsIds() {
        storeSent("m7", "pass it on")
        val screen = open()
        rowOf(screen, "pass it on").performLongClick()
        // actionMode is private in ChatActivity, so reflection reaches the menu opened by the
        // long-click.
        val mode = ChatActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(screen) as ActionMode
        mode.menu.performIdentifierAction(R.id.menu_item_forward, 0)

        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ForwardActivity::class.java.name, started.component!!.className)
        assertEquals("alice", started.getStringExtra("chatId"))
        assertEquals(listOf("m7"), started.getStringArrayExtra("messageIds")!!.toList())
    }

    @Test
    fun groupInfoIsOfferedInAGroupChatAndOpensItsDetails() {
        // Calls onCreateOptionsMenu directly on a RoboMenu to read whether the group-info item is
        // visible.
        fun groupInfo(chat: ChatActivity) = RoboMenu(chat).also { chat.onCreateOptionsMenu(it) }.findItem(R.id.menu_item_group_info)
        assertFalse(groupInfo(open()).isVisible)
        repository.saveObject(User().apply { uid = "g-team"; userName = "Team"; isGroupBool = true; group = Group3().apply { setGroupId("g-team") } })
        val screen = Robolectric.buildActivity(ChatActivity::class.java,
            Intent().setClassName("com.two3four", ChatActivity::class.java.name).putExtra("uid", "g-team")).also { screens += it }.setup().get()
        assertTrue(groupInfo(screen).isVisible)
        shadowOf(screen).clickMenuItem(R.id.menu_item_group_info)

        val started = shadowOf(screen).nextStartedActivity
        assertEquals(GroupDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("g-team", started.getStringExtra("uid"))
    }

    @Test
    fun theCallItemsCallThePartnerOrTheGroupAsAConference() {
        // Audio and camera are granted on the application before any call item is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Gives alice a phone entry under usersRef on the server before she is called.
        FirebaseHelper.usersRef.child("alice").setValue(mapOf("phone" to "+15550002222"))
        repository.saveObject(User().apply { uid = "g-team"; userName = "Team"; isGroupBool = true; group = Group3().apply { setGroupId("g-team") } })
        fun call(partner: String, item: Int): Intent {
            val screen = openChat(partner, screens)
            shadowOf(screen).clickMenuItem(item)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The call screen is started asynchronously after the confirmation, so the test polls
            // until an intent has been started.
            await { shadowOf(screen).peekNextStartedActivity() != null }
            return shadowOf(screen).nextStartedActivity.also { assertEquals(CallingActivity::class.java.name, it.component!!.className) }
        }

        val voice = call("alice", R.id.menu_item_voice_call)
        assertEquals(CallType.VOICE.value, voice.getIntExtra("call-type", 0))
        assertEquals("alice", voice.getStringExtra("uid"))
        val conference = call("g-team", R.id.menu_item_video_call)
        // A video call from the group chat is started as CONFERENCE_VIDEO, with the group's id as
        // uid.
        assertEquals(CallType.CONFERENCE_VIDEO.value, conference.getIntExtra("call-type", 0))
        assertEquals("g-team", conference.getStringExtra("uid"))
    }
}
