/*
 * Covers MessageDatabase's local store under Robolectric. The tests cover chats built from
 * received messages, delivery status per chat copy, text search, status expiry and seen flags,
 * group sync from server snapshots, and job records. Each test starts from an empty store through
 * @Before and builds its rows with the message helper or saveObject. The snapshot helper writes a
 * value to the Firebase database and reads it back once, so syncGroupFromServer is fed real
 * DataSnapshot objects.
 */
package app.transfer

import org.robolectric.RuntimeEnvironment
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.model.realms.UserPresence
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDatabaseTest {
    private val repository get() = MessageDatabase.getInstance()

    @Before
    fun emptyStore() {
        repository.deleteAll()
    }

    /**
     * Builds an unsaved Message whose defaults make it a received text at time 1000. The time is
     * stored in timestamp as its decimal string, so 1000 becomes "1000".
     */
    private fun message(id: String, chatId: String, type: Int = Message.TYPE_RECEIVED_TEXT, content: String = "hi", time: Long = 1000) =
        Message().apply {
            messageId = id
            this.chatId = chatId
            this.type = type
            this.content = content
            timestamp = time.toString()
        }

    /**
     * Mirrors the two-step receive flow that the chat assertions depend on. saveMessage stores the
     * message with the sender's phone, then addMessageToChat attaches it by id to its chat.
     */
    private fun receive(message: Message) {
        repository.saveMessage(RuntimeEnvironment.getApplication(), message, "+15550001111")
        repository.addMessageToChat(message.messageId, message.chatId)
    }

    @Test
    fun aReceivedMessageBecomesTheChatsLastMessageAndCountsAsUnread() {
        // With two messages, the later one (2000) must become lastMessage and both count as
        // unread. The first unread is the earlier m1, and the phone given to saveMessage ends up
        // on the chat's user.
        receive(message("m1", "alice", content = "first", time = 1000))
        receive(message("m2", "alice", content = "second", time = 2000))

        val chat = repository.getChat("alice")
        assertEquals("second", chat.lastMessage.content)
        assertEquals("2000", chat.lastMessageTimestamp)
        assertEquals(2, chat.unReadCount)
        assertEquals("m1", chat.firstUnreadMessageId)
        assertEquals("+15550001111", chat.user.phone)

        // Clearing the chat's messages brings its unread count back to 0.
        repository.clearChatMessages("alice")
        assertEquals(0, repository.getChat("alice").unReadCount)
    }

    @Test
    fun deliveryStatesChangeOnlyTheAddressedCopy() {
        // a broadcast stores one copy of the message per chat
        repository.saveObject(message("m1", "bob", type = Message.TYPE_TEXT))
        repository.saveObject(message("m1", "carol", type = Message.TYPE_TEXT))

        // The same id exists in two chats and the status change is keyed by id and chat. Bob's
        // copy, never set here, must still read PENDING.
        repository.setMessageStatusForChat("m1", "carol", Message.STATUS_READ)
        assertEquals(Message.STATUS_PENDING, repository.findMessage("m1", "bob").messageStatus)
        assertEquals(Message.STATUS_READ, repository.findMessage("m1", "carol").messageStatus)

        // setMessagesState, by contrast, takes only the id and must reach every copy.
        repository.setMessagesState("m1", Message.STATE_DONE)
        assertTrue(repository.getMessagesById("m1").all { it.downloadUploadState == Message.STATE_DONE })
    }

    @Test
    fun searchMatchesTextMessagesOfTheChatIgnoringCase() {
        // Of the four rows only m1 and m2 may match. m3 is an image whose content contains the
        // word, and m4 belongs to another chat. m2 in capitals shows that case is ignored.
        repository.saveObject(message("m1", "dan", type = Message.TYPE_TEXT, content = "Lunch at noon?"))
        repository.saveObject(message("m2", "dan", type = Message.TYPE_RECEIVED_TEXT, content = "LUNCH sounds good"))
        repository.saveObject(message("m3", "dan", type = Message.TYPE_IMAGE, content = "lunch.jpg"))
        repository.saveObject(message("m4", "erin", type = Message.TYPE_TEXT, content = "lunch"))

        // Sorted, so the order the search returns is not part of the check.
        val found = repository.searchMessages("dan", "lunch").map { it.messageId }.sorted()

        assertEquals(listOf("m1", "m2"), found)
    }

    @Test
    fun statusesOlderThanADayAreFilteredAndSeenFlagsKept() {
        // Timestamps are relative to now. s1 is 1 s old, and s0 is 25 × 3 600 000 ms = 25 h old,
        // just past a day.
        val now = System.currentTimeMillis()
        repository.saveObject(User().apply { uid = "frank"; userName = "Frank" })
        val fresh = Status().apply { statusId = "s1"; userId = "frank"; timestamp = now - 1000 }
        val old = Status().apply { statusId = "s0"; userId = "frank"; timestamp = now - 25 * 3600_000L }
        repository.addStatus("frank", old)
        repository.addStatus("frank", fresh)

        // single() means frank has exactly one UserStatuses entry. It carries the stored user, and
        // its filteredStatuses hold only s1.
        val userStatuses = repository.userStatuses.single()
        assertEquals("Frank", userStatuses.user.userName)
        assertEquals(listOf("s1"), userStatuses.filteredStatuses.map { it.statusId })
        assertFalse(userStatuses.isAreAllSeen)

        // Marks seen in both ways: one status by id and all of a user's statuses. Afterwards the
        // status and the aggregate isAreAllSeen both read true.
        repository.markStatusSeen("s1")
        repository.markStatusesSeen("frank")
        assertTrue(repository.getStatus("s1").isSeen)
        assertTrue(repository.getUserStatusesById("frank").isAreAllSeen)
    }

    /**
     * Writes value at path and reads it straight back with a single-value listener. result is set
     * only if onDataChange runs before addListenerForSingleValueEvent returns; otherwise the !!
     * throws.
     */
    private fun snapshot(path: String, value: Any): DataSnapshot {
        val ref = FirebaseDatabase.getInstance().reference.child(path)
        ref.setValue(value)
        var result: DataSnapshot? = null
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                result = snapshot
            }

            // A cancelled read is ignored, which leaves result null.
            override fun onCancelled(error: DatabaseError) {}
        })
        return result!!
    }

    @Test
    fun groupSyncBringsMembersAndAdminsInLineWithTheServer() {
        // Local state before the sync: group g1, named "Old name", holds gina both as a user and
        // in memberIds. hank is stored but is outside the group.
        val gina = User().apply { uid = "gina"; userName = "Gina" }
        val hank = User().apply { uid = "hank"; userName = "Hank" }
        repository.saveObject(gina)
        repository.saveObject(hank)
        repository.saveObject(User().apply {
            uid = "g1"; userName = "Old name"; thumbImg = ""; isGroupBool = true
            group = Group3().apply { groupId = "g1"; users.add(gina); memberIds.add("gina") }
        })

        // Server side: a new name, a thumbnail and onlyAdminsCanPost. The members are hank (true)
        // and ivan (false).
        val info = snapshot("groups/g1/info", mapOf("name" to "Hikers", "thumbImg" to "t", "onlyAdminsCanPost" to true))
        val members = snapshot("groups/g1/users", mapOf("hank" to true, "ivan" to false))

        // The returned list holds the member ids the store has no User for. Only ivan qualifies,
        // since hank was saved above.
        val toFetch = repository.syncGroupFromServer("g1", info, members)

        val group = repository.getUser("g1")
        assertEquals(listOf("ivan"), toFetch)
        assertEquals("Hikers", group.userName)
        // The server's onlyAdminsCanPost flag must read back as group.isArchived.
        assertTrue(group.group.isArchived)
        // gina, absent on the server, is dropped from users, and ivan, unknown locally, is not
        // added. memberIds gets hank exactly once, as the server marks him true, and never ivan,
        // who is marked false.
        assertEquals(listOf("hank"), group.group.users.map { it.uid })
        assertEquals(1, group.group.memberIds.count { it == "hank" })
        assertFalse(group.group.memberIds.contains("ivan"))

        // a removed member is no admin any more
        repository.removeGroupMember("g1", "hank")
        assertFalse(repository.getUser("g1").group.memberIds.contains("hank"))
    }

    @Test
    fun jobRecordsAreFoundByJobIdAndDeleted() {
        // Two job records with different flags. Ids are handed out as 1 and 2 in save order, so
        // the next free id is 3.
        repository.saveJob(UserPresence("chats/m1", false))
        repository.saveJob(UserPresence("voice/m2", true))

        assertEquals("chats/m1", repository.getJobPath(1, false))
        assertEquals("voice/m2", repository.getJobPath(2, true))
        // A lookup needs both the id and the flag. Id 2 with false matches nothing and yields an
        // empty string rather than null.
        assertEquals("", repository.getJobPath(2, false))
        assertEquals(3, repository.nextJobId())

        // Deletion goes by path and flag, and afterwards id 1 also reads as empty.
        repository.deleteJob("chats/m1", false)
        assertEquals("", repository.getJobPath(1, false))
    }
}
