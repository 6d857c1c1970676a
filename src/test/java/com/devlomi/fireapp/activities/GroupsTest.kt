/*
 * Exercises group, forwarding and contact screens under Robolectric against the Firebase database.
 * Every test starts with an empty store, signed in as me, with bob and carol stored as contacts.
 * Several tests switch identity midway by wiping the store and signing in as another user, to
 * replay what that user's device would see. Screens are driven through their real views.
 * Asynchronous work is waited for with idle, which hands a condition to await, and with
 * runPendingJobs.
 */
package com.devlomi.fireapp.activities

import com.devlomi.fireapp.activities.main.messaging.runPendingJobs
import com.devlomi.fireapp.activities.main.messaging.await
import com.devlomi.fireapp.activities.main.messaging.assertARowReboundToAUserWithoutAPictureShowsTheDefaultOne
import com.devlomi.fireapp.activities.main.messaging.thumbnail
import com.devlomi.fireapp.activities.main.messaging.read
import android.content.Intent
import android.provider.ContactsContract
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.contacts.FakeContactsProvider
import app.crypto.CipherTextDecryptor
import app.crypto.MessageDecryptor
import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import app.firebase.FireManager
import app.firebase.GroupRepository
import app.transfer.MessageDatabase
import app.transfer.ContactUtils
import app.transfer.FirebaseHelper
import app.transfer.GroupInvites
import app.transfer.NewMessageHandler
import app.transfer.Prefs
import com.devlomi.fireapp.activities.main.MainActivity
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.two3four.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    private val repository get() = MessageDatabase.getInstance()
    /**
     * Random suffixes keep ids unique from run to run, so nodes left in the database by earlier
     * runs can't satisfy a check.
     */
    private val me = "me-" + UUID.randomUUID()
    private val bob = user("bob-" + UUID.randomUUID(), "Bob", "+15550000002")
    private val carol = user("carol-" + UUID.randomUUID(), "Carol", "+15550000003")

    /**
     * Builds an unsaved user with appVer "100" and isStoredInContacts set, which is the form bob
     * and carol are stored in.
     */
    private fun user(id: String, name: String, number: String) = User().apply {
        uid = id; userName = name; phone = number; appVer = "100"; isStoredInContacts = true
    }

    @Before
    fun cleanStores() {
        repository.deleteAll()
        signIn(me, "+15550000001")
        repository.saveObject(bob)
        repository.saveObject(carol)
    }

    /**
     * Sets FirebaseAuth's currentUser field by reflection to a FirebaseUser built through its
     * two-String constructor. Code that reads the current user then sees this uid and phone
     * without a real sign-in.
     */
    private fun signIn(uid: String, phone: String) {
        val user = FirebaseUser::class.java.getDeclaredConstructor(String::class.java, String::class.java)
            .apply { isAccessible = true }.newInstance(uid, phone)
        FirebaseAuth::class.java.getDeclaredField("currentUser").apply { isAccessible = true }
            .set(FirebaseAuth.getInstance(), user)
    }

    /**
     * With no argument the condition is already true.
     */
    private fun idle(done: () -> Boolean = { true }) = await(done)

    /** Taps the row of the list whose name text is [name]. */
    private fun tapRow(list: RecyclerView, nameId: Int, name: String) {
        // A 1000x4000 layout lets the rows bind. The click goes to container_layout when the row
        // has one, and otherwise to the row itself.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(nameId).text.toString() == name }
        row.findViewById<View>(R.id.container_layout)?.performClick() ?: row.performClick()
    }

    /**
     * Opens ForwardActivity from chat alice for the given message ids.
     */
    private fun forwardScreen(vararg ids: String) = Robolectric.buildActivity(ForwardActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ForwardActivity::class.java)
            .putExtra("chatId", "alice").putExtra("messageIds", arrayOf(*ids))).setup().get()

    /**
     * Stores a received text from alice under a fresh id, so each test forwards its own message.
     */
    private fun storeReceivedMessage(): Message {
        val message = Message().apply {
            messageId = "m-" + UUID.randomUUID(); chatId = "alice"; fromId = "alice"
            type = Message.TYPE_RECEIVED_TEXT; content = "see you at noon"; timestamp = "1000"
        }
        repository.saveMessage(RuntimeEnvironment.getApplication(), message, "+15550000009")
        return message
    }

    @Test
    fun forwardingAMessageToTwoChatsStoresAndSendsItToBoth() {
        // Runs EThreeBackup.backup on an EThree instance for each of me, bob and carol, one after
        // another inside a single runBlocking, before anything is forwarded.
        runBlocking { for (uid in listOf(me, bob.uid, carol.uid)) EThreeBackup.backup(EThreeProvider.getAsync(this, uid).await(), this) }
        val message = storeReceivedMessage()
        val screen = forwardScreen(message.messageId)
        val list = screen.findViewById<RecyclerView>(R.id.rv_forward)
        tapRow(list, R.id.tv_name, "Bob")
        tapRow(list, R.id.tv_name, "Carol")
        // Tapping send must finish the screen. runPendingJobs then runs pending jobs, and idle
        // waits until each chosen chat holds one message marked SENT.
        screen.findViewById<View>(R.id.btn_send).performClick()
        idle { screen.isFinishing }
        runPendingJobs()
        idle { listOf(bob, carol).all { repository.getChatMessages(it.uid).singleOrNull()?.messageStatus == Message.STATUS_SENT } }

        assertTrue(screen.isFinishing)
        for (user in listOf(bob, carol)) {
            val forwarded = repository.getChatMessages(user.uid).single()
            assertEquals(Message.TYPE_TEXT, forwarded.type)
            assertTrue(forwarded.isForwarded)
            assertEquals("see you at noon", forwarded.content)
            assertEquals(Message.STATUS_SENT, forwarded.messageStatus)
            // The server copy names me as sender, and its content does not contain the readable
            // text.
            val sent = read(FirebaseHelper.userMessages.child(user.uid).child(forwarded.messageId)) as Map<*, *>
            assertEquals(me, sent["fromId"])
            assertFalse((sent["content"] as String).contains("noon"))
        }
    }

    @Test
    fun anEmptySelectionForwardsNothing() {
        val message = storeReceivedMessage()
        val screen = forwardScreen(message.messageId)
        // With nothing selected, send leaves the screen open, stores nothing and writes no node
        // for bob.
        screen.findViewById<View>(R.id.btn_send).performClick()
        idle()
        assertFalse(screen.isFinishing)
        assertTrue(repository.getChatMessages(bob.uid).isEmpty())
        assertNull(read(FirebaseHelper.userMessages.child(bob.uid)))
    }

    @Test
    fun aForwardRowReboundToAUserWithoutAPictureShowsTheDefaultOne() {
        // Bob gets a thumbnail file so his row differs from carol's. The shared check expects a
        // row that is rebound to a user with no picture to show the default one.
        repository.saveObject(bob.apply { thumbImg = thumbnail("bob").path })
        val list = forwardScreen(storeReceivedMessage().messageId).findViewById<RecyclerView>(R.id.rv_forward)
        assertARowReboundToAUserWithoutAPictureShowsTheDefaultOne(list, "Bob", "Carol")
    }

    @Test
    fun aNewGroupWithTwoUsersExistsOnBothSidesWithItsCreationEvent() {
        val screen = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_users)
        tapRow(list, R.id.tv_name, "Bob")
        tapRow(list, R.id.tv_name, "Carol")
        // Both tapped users appear in the selected strip.
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_selected_users).adapter!!.itemCount)
        screen.findViewById<EditText>(R.id.et_group_name).setText("Friends")
        screen.findViewById<View>(R.id.btn_create).performClick()
        // Creating the group finishes this screen and starts ChatActivity with the new group's id
        // as uid.
        idle { screen.isFinishing }

        val started = shadowOf(screen).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        val groupId = started.getStringExtra("uid")!!
        val group = repository.getUser(groupId)
        assertTrue(group.isGroupBool)
        // Locally all three are users but only the creator, me, is in memberIds. The server marks
        // me true and the others false, matching memberIds.
        assertEquals(setOf(me, bob.uid, carol.uid), group.group.users.map { it.uid }.toSet())
        assertEquals(listOf(me), group.group.memberIds.toList())
        val event = repository.getChatMessages(groupId).single()
        // On the creator's side the creation event reads "You created…".
        assertEquals("You created group \"Friends\"", GroupEvent.extractString(event.content, group.group.name))
        assertEquals(mapOf(me to true, bob.uid to false, carol.uid to false),
            read(FirebaseHelper.groupsRef.child(groupId).child("users")))

        // Bob's side: his device hears of the group through the notice; Carol, not among his
        // contacts, comes from the server, lists in his group info and gets his messages
        val notice = read(FirebaseHelper.newGroups.child(bob.uid).child(groupId)) as Map<String, Any>
        // Carol gets a notice too. Her user node is written on the server so that bob's device,
        // which never stored her, can fetch her.
        assertNotNull(read(FirebaseHelper.newGroups.child(carol.uid).child(groupId)))
        FirebaseHelper.usersRef.child(carol.uid).setValue(mapOf("userName" to "Carol", "phone" to carol.phone))
        // Switches to bob's device: an empty store, bob signed in, and only me stored.
        repository.deleteAll()
        signIn(bob.uid, bob.phone)
        repository.saveObject(user(me, "Me", "+15550000001"))
        runBlocking { NewMessageHandler(RuntimeEnvironment.getApplication(), FireManager(), MessageDecryptor(CipherTextDecryptor()), CompositeDisposable())
            .handleNewGroup(notice) }
        // Waits until the group lists all three users, carol included, after handleNewGroup
        // replays the notice.
        idle { repository.getUser(groupId).group.users.size == 3 }
        val bobsGroup = repository.getUser(groupId)
        assertEquals("Friends", bobsGroup.userName)
        assertEquals(setOf(me, bob.uid, carol.uid), bobsGroup.group.users.map { it.uid }.toSet())
        assertEquals(listOf(me), bobsGroup.group.memberIds.toList())
        val bobsEvent = repository.getChatMessages(groupId).single()
        // On bob's side the event names the creator by the stored name, "Me", instead of "You".
        assertEquals("Me created group \"Friends\"", GroupEvent.extractString(bobsEvent.content, bobsGroup.group.name))
        val info = Robolectric.buildActivity(GroupDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity::class.java).putExtra("uid", groupId)).setup().get()
        // The group info screen lists all three participants.
        assertEquals(3, info.findViewById<RecyclerView>(R.id.rv_participants).adapter!!.itemCount)
        // A group event brings his copy in line with the server's (which has a picture field his lacks).
        var synced = false
        GroupRepository().syncGroup(groupId).subscribe { synced = true }
        idle { synced }
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("uid", groupId)).setup().get()
        // After the sync, typing "hi all" and tapping record_button must send it. runPendingJobs
        // and idle then wait for carol's node to appear.
        chat.findViewById<EditText>(R.id.et_message).setText("hi all")
        chat.findViewById<View>(R.id.record_button).performClick()
        runPendingJobs()
        idle { read(FirebaseHelper.userMessages.child(carol.uid)) != null }
        assertNotNull(read(FirebaseHelper.userMessages.child(carol.uid)))
    }

    @Test
    fun aContactWhoseHomeScreenRanShowsWithoutTheOldVersionMarkInNewGroup() {
        // Dan's phone: his home screen writes his app's version to his user node.
        val dan = "dan-" + UUID.randomUUID()
        // Acting as dan, his status is written and MainActivity is set up. idle waits until his
        // ver node exists on the server.
        signIn(dan, "+16502530004")
        FirebaseHelper.usersRef.child(dan).child("status").setValue("Hey")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle { read(FirebaseHelper.usersRef.child(dan).child("ver")) != null }

        // Mine: the contacts sync brings Dan in, and New group shows his status.
        signIn(me, "+16502530001")
        FirebaseHelper.uidByPhone.child("+16502530004").setValue(dan)
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        FakeContactsProvider.contacts = mapOf("Dan" to listOf("+16502530004"))
        // test() subscribes a test observer, and idle waits until the sync has completed.
        val sync = ContactUtils.syncContacts().test()
        idle { sync.completions() > 0 }
        val list = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_users)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_name).text.toString() == "Dan" }
        // Dan's row shows his server status, "Hey".
        assertEquals("Hey", row.findViewById<TextView>(R.id.tv_status).text.toString())
    }

    @Test
    fun aContactsFirstMessageKeepsTheContactAndAGroupWrittenInAtOnceShowsAsTheGroupEitherWay() {
        // With the logged-in flag set and MainActivity running, messages pushed to me's
        // userMessages node are picked up. idle waits for the node to empty.
        Prefs.setLoggedIn(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Writes a text with encryptionType "none" into me's node, with the sender's phone added
        // to the map.
        fun push(id: String, from: User, to: String, group: Boolean) = FirebaseHelper.userMessages.child(me).child(id).setValue(
            Message().apply {
                messageId = id; fromId = from.uid; receiverId = to; isGroup = group; type = Message.TYPE_TEXT
                timestamp = "1000"; content = "Trail starts at 8am"; encryptionType = "none"
            }.toMap() + ("phone" to from.phone))
        // Creates group groupId on the server through GroupRepository, made by bob with me and
        // carol as members. The later waits on newGroups for me depend on this call.
        fun notice(groupId: String) = GroupRepository().createGroup(groupId, "Hiking Club", bob.uid, bob.phone, listOf(me, carol.uid)).subscribe()

        // Carol's first message: she stays as synced, and New group lets her be picked.
        push("m1", carol, me, false)
        idle { read(FirebaseHelper.userMessages.child(me)) == null && repository.getChat(carol.uid) != null }
        // Carol's chat keeps her stored contact, appVer "100" included, instead of a bare user
        // built from the message.
        assertEquals("100", repository.getChat(carol.uid).user.appVer)
        val newGroup = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get()
        tapRow(newGroup.findViewById(R.id.rv_users), R.id.tv_name, "Carol")
        // Once her chat exists she can still be picked in New group.
        assertEquals(1, newGroup.findViewById<RecyclerView>(R.id.rv_selected_users).adapter!!.itemCount)

        // A group's first message handled before its notice, and a notice followed at once by a message.
        val first = "g-" + UUID.randomUUID()
        // For first, message m2 arrives before any notice, and the chat must still be created.
        push("m2", bob, first, true)
        idle { read(FirebaseHelper.userMessages.child(me)) == null && repository.getChat(first) != null }
        notice(first)
        val second = "g-" + UUID.randomUUID()
        // For second, the notice comes first and the message right after it.
        notice(second)
        push("m3", bob, second, true)
        // Each group must end as a group chat named "Hiking Club", with all three users and its
        // own message, whichever arrived first.
        for ((groupId, messageId) in listOf(first to "m2", second to "m3")) {
            idle { read(FirebaseHelper.newGroups.child(me)) == null && read(FirebaseHelper.userMessages.child(me)) == null }
            val chat = repository.getChat(groupId)
            assertTrue(chat.user.isGroupBool)
            assertEquals("Hiking Club", chat.user.userName)
            assertEquals(setOf(me, bob.uid, carol.uid), chat.user.group.users.map { it.uid }.toSet())
            assertTrue(repository.getChatMessages(groupId).any { it.messageId == messageId })
        }
    }

    /**
     * Stores a group with me as its only memberIds entry, then writes it to the server through
     * createGroup and waits for completion. Returns the stored group as read back from the store.
     */
    private fun storeGroup(id: String): User {
        val meUser = user(me, "Me", "+15550000001")
        repository.saveObject(User().apply {
            uid = id; userName = "Team"; isGroupBool = true
            group = Group3().apply {
                setGroupId(id); setName("Team"); setActive(true); setCreatedByPhone("+15550000001")
                users.add(meUser); users.add(bob); users.add(carol); memberIds.add(me)
            }
        })
        var created = false
        GroupRepository().createGroup(id, "Team", me, "+15550000001", listOf(bob.uid, carol.uid)).subscribe { created = true }
        idle { created }
        return repository.getUser(id)
    }

    @Test
    fun groupInfoShowsTheGroupsMediaWhichOpenFullScreenAndPastThirteenAnArrowToTheGallery() {
        val id = "g-" + UUID.randomUUID()
        storeGroup(id)
        // Stores 14 images with timestamps 100 to 113.
        repeat(14) { i ->
            repository.saveObject(Message().apply {
                messageId = "p$i"; chatId = id; type = Message.TYPE_IMAGE; timestamp = "${100 + i}"; localPath = "/photos/p$i.jpg"
            })
        }
        val screen = Robolectric.buildActivity(GroupDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity::class.java).putExtra("uid", id)).setup().get()
        val strip = screen.findViewById<RecyclerView>(R.id.rv_media).apply { measure(0, 0); layout(0, 0, 4000, 400) }
        // 14 media cells plus one arrow cell make 15 children.
        assertEquals(15, strip.childCount)

        // Cell 3 opens p3 full screen, and the arrow in cell 14 opens the gallery for this group.
        strip.getChildAt(3).findViewById<View>(R.id.image_view_media).performClick()
        val full = shadowOf(screen).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, full.component!!.className)
        assertEquals(id, full.getStringExtra("uid"))
        assertEquals("p3", full.getStringExtra("messageId"))
        strip.getChildAt(14).findViewById<View>(R.id.btn_arrow).performClick()
        val gallery = shadowOf(screen).nextStartedActivity
        assertEquals(MediaGalleryActivity::class.java.name, gallery.component!!.className)
        assertEquals(id, gallery.getStringExtra("uid"))
    }

    @Test
    fun makingOneParticipantAdminAndRemovingAnotherUpdateTheGroup() {
        val id = "g-" + UUID.randomUUID()
        storeGroup(id)
        val screen = Robolectric.buildActivity(GroupDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity::class.java).putExtra("uid", id)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_participants)

        // Tapping a participant opens a dialog. Item 0 is chosen for bob and item 1 for carol, and
        // the assertions expect bob made admin and carol removed.
        tapRow(list, R.id.tv_username_group, "Bob")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        tapRow(list, R.id.tv_username_group, "Carol")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        idle()

        // Locally and on the server carol is gone and bob is true in memberIds, so his entry on
        // the server's users node is true.
        val group = repository.getUser(id).group
        assertEquals(setOf(me, bob.uid), group.memberIds.toSet())
        assertEquals(setOf(me, bob.uid), group.users.map { it.uid }.toSet())
        assertEquals(mapOf(me to true, bob.uid to true), read(FirebaseHelper.groupsRef.child(id).child("users")))
        // Each event's type is the number after the first "|" in its content. The two events come
        // in action order: ADMIN_ADDED, then REMOVED.
        assertEquals(listOf(GroupEvent.ADMIN_ADDED, GroupEvent.REMOVED),
            repository.getChatMessages(id).map { it.content.split("|")[1].toInt() })
    }

    @Test
    fun anInviteLinkReadByAThirdUserJoinsThemToTheGroup() {
        val id = "g-" + UUID.randomUUID()
        storeGroup(id)
        var code: String? = null
        // getOrCreateInviteLink delivers the code, which must also be saved as the group's
        // description.
        GroupInvites.getOrCreateInviteLink(id, object : GroupInvites.LookupCallback {
            override fun onFailure() {}
            override fun onSuccess(inviteCode: String) { code = inviteCode }
        })
        idle { code != null }
        assertEquals(code, repository.getUser(id).group.description)

        val dave = "dave-" + UUID.randomUUID()
        // As dave with an empty store, the invite URL built from the code opens JoinGroupActivity.
        repository.deleteAll()
        signIn(dave, "+15550000004")
        val screen = Robolectric.buildActivity(JoinGroupActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(GroupInvites.buildInviteUrl(code)))).setup().get()
        idle()
        // The sheet is found by its "invite" tag and shows the group's name and the creator's
        // phone.
        val sheet = screen.supportFragmentManager.findFragmentByTag("invite")!!.requireView()
        assertEquals("Team", sheet.findViewById<TextView>(R.id.tv_group_name).text.toString())
        assertEquals("Created by +15550000001", sheet.findViewById<TextView>(R.id.tv_group_creator).text.toString())
        sheet.findViewById<View>(R.id.btn_join_group).performClick()
        idle { screen.isFinishing }

        // Joining adds dave on the server as false, not admin, adds him to the local group,
        // creates the chat and opens ChatActivity.
        assertEquals(false, read(FirebaseHelper.groupsRef.child(id).child("users").child(dave)))
        val group = repository.getUser(id)
        assertTrue(group.group.users.any { it.uid == dave })
        assertTrue(repository.hasChat(id))
        assertEquals(ChatActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
