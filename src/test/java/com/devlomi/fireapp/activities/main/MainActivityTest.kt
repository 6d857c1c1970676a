/*
 * Tests the home screen's chat list under Robolectric. Each test empties the message database,
 * signs in as "me", seeds received messages directly into the database, then launches MainActivity
 * and drains the main looper. rows lays out the RecyclerView and reads each row's last-message
 * text in display order. Selection actions reach ChatListFragment's private actionMode by
 * reflection to fire menu items, and server effects are read back through FirebaseHelper
 * references.
 */
package com.devlomi.fireapp.activities.main

import android.content.DialogInterface
import android.os.Looper
import android.view.ActionMode
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.crypto.MessageCryptoTest
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import chatlist.ChatListFragment
import com.devlomi.fireapp.activities.main.messaging.snapshot
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val repository get() = MessageDatabase.getInstance()

    @Before
    fun setUp() {
        repository.deleteAll()
        MessageCryptoTest.signIn("me")
    }

    /**
     * Saves a received text and then links its id to the chat; the phone passed to saveMessage is
     * a fixed prefix followed by chatId.
     */
    private fun receive(id: String, chatId: String, content: String, time: Long) {
        val message = Message().apply {
            messageId = id
            this.chatId = chatId
            type = Message.TYPE_RECEIVED_TEXT
            this.content = content
            // Timestamps are strings of epoch milliseconds; giving a later message a larger value
            // orders its chat higher in the list.
            timestamp = time.toString()
        }
        repository.saveMessage(RuntimeEnvironment.getApplication(), message, "+1555000$chatId")
        repository.addMessageToChat(id, chatId)
    }

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_chats)
        // Measuring and laying out at 1080×1920 binds the rows so childCount reflects them; only
        // rows that fit in that height are read.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_last_message).text.toString() }
    }

    /** Long-clicks the row at position [row], then picks [item] of the selection menu and confirms. */
    private fun selectAndConfirm(activity: MainActivity, row: Int, item: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.rv_chats)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performLongClick()
        val fragment = activity.supportFragmentManager.fragments.first { it is ChatListFragment }
        // actionMode is private to ChatListFragment, so reflection reaches the menu opened by the
        // long-click.
        val mode = ChatListFragment::class.java.getDeclaredField("actionMode")
            .apply { isAccessible = true }.get(fragment) as ActionMode
        mode.menu.performIdentifierAction(item, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun theHomeScreenHasTheChatsStatusAndCallsTabs() {
        val tabs = launch().findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Chats", "Status", "Calls"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun aChatWithANewerMessageComesFirstWithItsTextAndUnreadCount() {
        receive("m1", "alice", "hello from alice", 1_700_000_000_000)
        receive("m2", "bob", "first from bob", 1_700_000_001_000)
        receive("m3", "bob", "hi from bob", 1_700_000_002_000)

        val activity = launch()
        // Bob's latest message (…002_000) is newer than alice's (…000_000), so bob's chat is first
        // and shows its latest text; both of bob's received messages are unread, giving 2.
        assertEquals(listOf("hi from bob", "hello from alice"), rows(activity))
        val first = activity.findViewById<RecyclerView>(R.id.rv_chats).getChildAt(0)
        assertEquals("2", first.findViewById<TextView>(R.id.tv_unread_count).text.toString())
    }

    @Test
    fun aMessageStoredOffTheMainThreadShowsInTheChatListReadBeforeTheCommitIsHeardOf() {
        receive("m1", "alice", "hello from alice", 1_700_000_000_000)
        Prefs.setLoggedIn(true)
        val activity = launch()
        rows(activity)
        // Bob's message is pushed while the home screen is open and stored off the main thread;
        // the list is read again before the main thread hears of the commit.
        val node = FirebaseHelper.userMessages.child("me").child("b1")
        node.setValue(Message().apply {
            messageId = "b1"; fromId = "bob"; receiverId = "me"; type = Message.TYPE_TEXT; content = "hi from bob"
            timestamp = System.currentTimeMillis().toString(); encryptionType = "none"
        }.toMap() + ("phone" to "+15550003333"))
        // Polls up to 500 times, sleeping 10 ms while the pushed node is still on the server; once
        // the app has taken it, the node reads null and the remaining passes do nothing.
        repeat(500) { if (snapshot(node) != null) Thread.sleep(10) }
        // The count is checked before idle, so the new chat must already reach the adapter without
        // the main looper running; the row texts are compared only after idle.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_chats).adapter!!.itemCount)
        idle()
        assertEquals(listOf("hi from bob", "hello from alice"), rows(activity))
    }

    @Test
    fun theSearchQueryFiltersTheChatsByName() {
        receive("m1", "alice", "hello from alice", 1_700_000_000_000)
        receive("m2", "bob", "hi from bob", 1_700_000_002_000)
        // Names are set so the query "ali" must keep alice's chat and drop bob's.
        repository.setUserName("alice", "Alice")
        repository.setUserName("bob", "Bob")

        val activity = launch()
        val toolbar = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        val search = toolbar.menu.findItem(R.id.menu_item_search).apply { expandActionView() }.actionView as SearchView
        search.setQuery("ali", false)
        idle()
        assertEquals(listOf("hello from alice"), rows(activity))
    }

    @Test
    fun deletingASelectedChatRemovesIt() {
        receive("m1", "alice", "hello from alice", 1_700_000_000_000)
        receive("m2", "bob", "hi from bob", 1_700_000_002_000)

        val activity = launch()
        rows(activity)
        // Row 0 is bob's chat because its message is newer, so deleting it leaves only alice.
        selectAndConfirm(activity, 0, R.id.menu_item_delete)

        assertNull(repository.getChat("bob"))
        assertEquals(listOf("hello from alice"), rows(activity))
    }

    @Test
    fun leavingAGroupMarksItInactiveAndTakesMeOffTheServer() {
        val me = User().apply { uid = "me" }
        val group = User().apply {
            uid = "g1"
            userName = "Friends"
            isGroupBool = true
            this.group = Group3().apply {
                setGroupId("g1")
                setActive(true)
                replaceUsers(listOf(me))
            }
        }
        repository.saveObject(group)
        repository.createChatForUser(repository.getUser("g1"))
        val member = FirebaseHelper.groupsRef.child("g1").child("users").child("me")
        // The member entry is written before launch so its removal can be seen: after leaving, a
        // single read of it must return null.
        member.setValue(false)

        val activity = launch()
        rows(activity)
        selectAndConfirm(activity, 0, R.id.exit_group_item)

        assertFalse(repository.getUser("g1").group.isActive)
        // Starts as a non-null marker, so assertNull passes only if the listener ran and found no
        // value.
        var onServer: Any? = "unread"
        member.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                onServer = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        assertNull(onServer)
    }
}
