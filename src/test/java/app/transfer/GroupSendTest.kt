/*
 * Runs the group send and receive path under Robolectric. The first test builds a text for a
 * three-member group and sends it through DownloadManager from a coroutine on the main dispatcher.
 * It pumps the main looper until the completion listener reports, then checks which userMessages
 * nodes were written. Finally it replays bob's node through NewMessageHandler after wiping the
 * store and signing in as bob. The second test drives the invite lookup and invite write callbacks
 * straight into their failure paths, and reads server state with the imported snapshot helper.
 */
package app.transfer

import com.devlomi.fireapp.activities.main.messaging.snapshot
import android.os.Looper
import app.crypto.CipherTextDecryptor
import app.crypto.MessageCryptoTest
import app.crypto.MessageDecryptor
import app.firebase.FireManager
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.google.android.gms.tasks.Tasks
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** A group message goes to each member's userMessages node but the sender's, and lands in the group's chat. */
@RunWith(RobolectricTestRunner::class)
class GroupSendTest {
    /**
     * A getter, so each use calls MessageDatabase.getInstance() again rather than holding one
     * instance for the life of the test.
     */
    private val repository get() = MessageDatabase.getInstance()

    /**
     * Stores the group as a User row flagged isGroupBool, with a Group3 that lists each member id
     * as a user whose name equals its id. The group id is also the user uid, and that is the key
     * the test passes to getUser and getChatMessages.
     */
    private fun storeGroup(groupId: String, vararg members: String) = repository.saveObject(User().apply {
        uid = groupId; userName = "Team"; isGroupBool = true
        group = Group3().apply {
            setGroupId(groupId); setName("Team"); setActive(true)
            for (member in members) users.add(User().apply { uid = member; userName = member })
        }
    })

    @Test
    fun aTextToAGroupOfThreeReachesTheOtherTwoAndLandsInTheGroupChat() {
        repository.deleteAll()
        // Random suffixes keep ids unique from run to run, so nodes left in the database by
        // earlier tests can't satisfy the assertions.
        val (me, bob, carol) = listOf("me-", "bob-", "carol-").map { it + UUID.randomUUID() }
        val groupId = "g-" + UUID.randomUUID()
        MessageCryptoTest.signIn(me)
        storeGroup(groupId, me, bob, carol)

        val message = MessageFactory.Builder(repository.getUser(groupId), Message.TYPE_TEXT)
            .setContext(RuntimeEnvironment.getApplication()).setCaption("hello team").build()!!
        // Stays null until the listener fires, which lets the polling loop tell "not yet" apart
        // from true or false.
        var sent: Boolean? = null
        CoroutineScope(Dispatchers.Main).launch {
            DownloadManager().sendMessage(message, this, object : DownloadManager.CompletionListener {
                override fun onComplete(success: Boolean) {
                    sent = success
                }
            })
        }
        // Polls at most 300 rounds of about 10 ms each, roughly 3 s. Each round idles the paused
        // main looper so the coroutine launched on Dispatchers.Main and its callbacks can run. If
        // the send never completes, sent stays null and the next assertion fails.
        repeat(300) { if (sent == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals(true, sent)

        val id = message.messageId
        // The sender's own node stays empty, while both other members get a copy keyed by the
        // message id.
        assertNull(snapshot(FirebaseHelper.userMessages.child(me).child(id)))
        assertNotNull(snapshot(FirebaseHelper.userMessages.child(carol).child(id)))
        val node = snapshot(FirebaseHelper.userMessages.child(bob).child(id))!!

        // Bob's device reads his node through the receiving path.
        repository.deleteAll()
        // After the wipe, the group is stored again on bob's side so the handler finds the chat.
        // The sender's phone is taken from the node's phone child.
        MessageCryptoTest.signIn(bob)
        storeGroup(groupId, me, bob, carol)
        // runBlocking waits for the suspending handler, so the chat can be read straight
        // afterwards.
        runBlocking {
            NewMessageHandler(RuntimeEnvironment.getApplication(), FireManager(), MessageDecryptor(CipherTextDecryptor()), CompositeDisposable())
                .handleNewMessage(node.child("phone").value as String, MessageMapper.toMessage(node))
        }
        // single() fails if the handler stored nothing or more than one message. The sent
        // TYPE_TEXT must arrive as TYPE_RECEIVED_TEXT, with fromId still naming the sender.
        val received = repository.getChatMessages(groupId).single()
        assertEquals("hello team", received.content)
        assertEquals(Message.TYPE_RECEIVED_TEXT, received.type)
        assertEquals(me, received.fromId)
    }

    @Test
    fun aFailedReadOrWriteOfAGroupsInviteCodeReachesTheCaller() {
        // Records each callback in the order it fires, so one list check proves that both paths
        // reported failure and neither reported success.
        val heard = mutableListOf<String>()
        val callback = object : GroupInvites.CreateCallback {
            override fun onFailure() { heard.add("failure") }
            override fun onSuccess(inviteCode: String) { heard.add("success") }
        }
        val code = "code-" + UUID.randomUUID()
        // Calls the lookup's onFailure directly, then completes the write listener with an already
        // failed Task, so neither error path needs a database call.
        InviteLookupCallback("g1", code, callback).onFailure()
        InviteWriteListener(code, "g1", callback).onComplete(Tasks.forException(Exception("Permission denied")))
        // Runs anything the callbacks posted to the main looper before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("failure", "failure"), heard)
        // The failed write must leave no invite link stored under the code.
        assertNull(snapshot(FirebaseHelper.inviteLinksRef.child(code)))
    }
}
