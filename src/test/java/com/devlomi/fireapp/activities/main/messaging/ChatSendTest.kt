/*
 * Drives the text-sending path end to end under Robolectric. Each test starts from
 * signInWithAChat's reset, then types a text or injects a reply. It plays the job scheduler's part
 * with runPendingJobs and polls with await until the local store and the database tree show the
 * outcome. Assertions read the store through MessageDatabase and the tree through snapshot on
 * FirebaseHelper references, comparing the sender's copy, its row's tick and the receiver's node.
 * Job-stop tests call NetworkJobService's onStartJob and onStopJob directly to fix their order.
 */
package com.devlomi.fireapp.activities.main.messaging

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.RemoteInput
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.crypto.CipherTextDecryptor
import app.transfer.ActionPayload
import app.transfer.CallActionType
import app.crypto.MessageCryptoTest
import app.crypto.MessageDecryptor
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.JobSchedulerHolder
import app.transfer.MessageMapper
import app.transfer.NewMessageHandler
import app.transfer.Prefs
import com.devlomi.fireapp.job.NetworkJobService
import com.devlomi.fireapp.model.realms.Group2
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.receivers.HandleReplyReceiver
import com.devlomi.fireapp.services.InternetConnectedListener
import com.two3four.R
import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmList
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/**
 * Sending a text: from the chat screen (or a notification's reply) through MessageFactory, the
 * network job and DownloadManager to the receiver's node, encrypted for the receiver.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    /**
     * The signed-in user's id, set before each test; on the receiver's side it is also the chat id
     * under which the incoming copy is stored.
     */
    private lateinit var uid: String
    /**
     * Id of the chat partner "Rita"; the sender's copies are stored under this chat id and the
     * sent node is written under userMessages/<receiver>.
     */
    private lateinit var receiver: String
    /**
     * Every ChatActivity controller opened in a test, kept so closeScreens can take each one
     * through pause, stop and destroy.
     */
    private val screens = mutableListOf<ActivityController<ChatActivity>>()
    /**
     * Getters rather than stored values, so each read reaches the current singleton after
     * signInWithAChat has reset the store and cancelled the scheduler's jobs.
     */
    private val repository get() = MessageDatabase.getInstance()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val scheduler: JobScheduler get() = JobSchedulerHolder.getJobScheduler()

    @Before
    fun signedInWithAChat() {
        signInWithAChat().let { uid = it.first; receiver = it.second }
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun open(): ChatActivity = openChat(receiver, screens)

    /**
     * Runs every task queued on the main looper, so posted UI updates and callbacks land before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The copy in the receiver's chat whose content equals text, or null; if two messages share
     * the text, the first one wins.
     */
    private fun stored(text: String): Message? =
        repository.getChatMessages(receiver).firstOrNull { it.content == text }

    /**
     * Lays the list out at a fixed 1080 by 4000 size so rows are attached, then finds the row
     * whose content text equals text. It returns the resource id the status icon's drawable was
     * created from; first throws if no attached row matches.
     */
    private fun rowTick(screen: ChatActivity, text: String): Int {
        val list = screen.findViewById<RecyclerView>(R.id.rv_messages)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.tv_message_content)?.text?.toString() == text
        }
        return shadowOf(row.findViewById<ImageView>(R.id.message_stat_img).drawable).createdFromResId
    }

    /**
     * Fills the input box and clicks record_button, which sends when the box holds text; idle lets
     * the send's main-thread work run before the caller asserts.
     */
    private fun type(screen: ChatActivity, text: String) {
        screen.findViewById<EditText>(R.id.et_message).setText(text)
        screen.findViewById<android.view.View>(R.id.record_button).performClick()
        idle()
    }

    @Test
    fun aTypedTextIsStoredSentEncryptedToTheReceiverShownWithItsTickAndReadOnTheReceiversSide() {
        val screen = open()
        type(screen, "see you at noon")

        // Before any job runs, the message is already stored as pending, the box is cleared and
        // the row shows the clock icon.
        val message = stored("see you at noon")!!
        assertEquals(Message.STATUS_PENDING, message.messageStatus)
        assertEquals("", screen.findViewById<EditText>(R.id.et_message).text.toString())
        assertEquals(R.drawable.ic_watch_later_green, rowTick(screen, "see you at noon"))

        val node = FirebaseHelper.userMessages.child(receiver).child(message.messageId)
        // An unrelated node under the same receiver; it must survive, so writing this message may
        // not replace the receiver's other waiting messages.
        val waiting = FirebaseHelper.userMessages.child(receiver).child("from-someone-else")
        waiting.setValue(mapOf("messageId" to "from-someone-else"))
        runPendingJobs()
        // Waits for both the node and the local sent status, since the assertions below read both.
        await { snapshot(node) != null && stored("see you at noon")?.messageStatus == Message.STATUS_SENT }
        assertNotNull(snapshot(waiting))

        val sent = snapshot(node)!!
        // The node is marked E2E and holds ciphertext, so the plain word "noon" must not appear in
        // its content.
        assertEquals("E2E", sent.child("encryptionType").value)
        assertFalse((sent.child("content").value as String).contains("noon"))
        assertEquals(Prefs.getMyPhone(), sent.child("phone").value)
        assertEquals(uid, sent.child("fromId").value)
        assertEquals(R.drawable.ic_check, rowTick(screen, "see you at noon"))

        // The receiver, signed in on their device, reads it through the receiving path.
        MessageCryptoTest.signIn(receiver)
        // Maps the raw node to a Message and hands it to NewMessageHandler with the sender's
        // phone, as the receiving device would; runBlocking waits for the suspending handler.
        val received = MessageMapper.toMessage(sent)
        runBlocking {
            NewMessageHandler(context, FireManager(), MessageDecryptor(CipherTextDecryptor()), CompositeDisposable())
                .handleNewMessage(sent.child("phone").value as String, received)
        }
        // On the receiver's side the chat is keyed by the sender's uid; single fails if the
        // message was stored twice or not at all.
        assertEquals("see you at noon", repository.getChatMessages(uid).single().content)
        assertEquals(Message.TYPE_RECEIVED_TEXT, repository.getChatMessages(uid).single().type)
    }

    @Test
    fun theTicksOfATextSentWhileTheChatIsOpenFollowTheReceiptsLive() {
        val screen = open()
        type(screen, "on my way")
        runPendingJobs()
        await { stored("on my way")?.messageStatus == Message.STATUS_SENT }
        // messageStat/<receiver>/<messageId> carries the receipts. Writing RECEIVED, then READ,
        // must swap the open row's icon without reopening the chat; idle lets each update reach
        // the row.
        val state = FirebaseHelper.messageStat.child(receiver).child(stored("on my way")!!.messageId)

        state.setValue(Message.STATUS_RECEIVED)
        idle()
        assertEquals(R.drawable.ic_done_all, rowTick(screen, "on my way"))
        state.setValue(Message.STATUS_READ)
        idle()
        assertEquals(R.drawable.ic_check_read, rowTick(screen, "on my way"))
    }

    @Test
    fun aTextToABroadcastReachesEachMemberAndItsOwnCopyShowsSent() {
        // A second member with a random id gets its own E2E keys, so the send must encrypt for two
        // receivers.
        val sam = "s-" + UUID.randomUUID()
        registerE2E(sam)
        val members = listOf(repository.getUser(receiver), User().apply { uid = sam; userName = "Sam" })
        // A broadcast is a User flagged isBroadcastBool whose Group2 lists the members; its chat
        // is opened by the broadcast's own id.
        repository.saveObject(User().apply {
            uid = "b-family"; userName = "Family"; isBroadcastBool = true
            broadcast = Group2().apply { setGroupId("b-family"); setMembers(RealmList(*members.toTypedArray())) }
        })
        val screen = openChat("b-family", screens)
        type(screen, "Dinner on Sunday")
        runPendingJobs()

        // A lambda, so each call reads the store again; single fails if the send left more than
        // one local copy in the broadcast chat.
        val own = { repository.getChatMessages("b-family").single() }
        await { own().messageStatus == Message.STATUS_SENT }
        assertEquals(Message.STATUS_SENT, own().messageStatus)
        // Each member gets a node under their own userMessages entry, keyed by the same message id
        // as the broadcast's own copy.
        for (member in listOf(receiver, sam)) assertNotNull(snapshot(FirebaseHelper.userMessages.child(member).child(own().messageId)))
    }

    @Test
    fun anEmptyTextIsNotSent() {
        val screen = open()
        // Whitespace only: nothing may be stored and no job scheduled.
        type(screen, "   ")

        assertTrue(repository.getChatMessages(receiver).isEmpty())
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun aReplyFromTheNotificationIsSent() {
        // Builds the intent a notification reply would deliver. uid and chat id both name the
        // receiver, and the typed answer sits in RemoteInput results under KEY_TEXT_REPLY.
        val intent = Intent("intent-action-handle-reply")
            .putExtra("uid", receiver).putExtra("extra-chat-id", receiver)
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("KEY_TEXT_REPLY").build()), intent,
            Bundle().apply { putCharSequence("KEY_TEXT_REPLY", "on my way") })
        HandleReplyReceiver().onReceive(context, intent)

        // The receiver has already stored the reply when onReceive returns; the network send
        // happens only when the scheduled job runs below.
        val message = stored("on my way")!!
        runPendingJobs()
        await { stored("on my way")?.messageStatus == Message.STATUS_SENT }

        val sent = snapshot(FirebaseHelper.userMessages.child(receiver).child(message.messageId))
        assertNotNull(sent)
        // Same ciphertext check as for a typed text: the plain word must not appear.
        assertFalse((sent!!.child("content").value as String).contains("way"))
    }

    @Test
    fun aMessageLeftUnsentGoesOutOnceWhenTheConnectionIsBack() {
        val screen = open()
        type(screen, "sent offline")
        // Offline, the scheduler's job never ran and is gone: the message waits in the store.
        scheduler.cancelAll()
        val message = stored("sent offline")!!
        val node = FirebaseHelper.userMessages.child(receiver).child(message.messageId)

        // The connection listener sees the connection, however often it is started.
        Robolectric.buildService(InternetConnectedListener::class.java).create()
            .startCommand(0, 1).startCommand(0, 2)
        // Two start commands still leave a single pending job, so the waiting message goes out
        // once.
        assertEquals(1, scheduler.allPendingJobs.size)

        runPendingJobs()
        await { snapshot(node) != null && stored("sent offline")?.messageStatus == Message.STATUS_SENT }
        // The still-open screen's row picks up the sent tick.
        assertEquals(R.drawable.ic_check, rowTick(screen, "sent offline"))
    }

    @Test
    fun aStoppedJobDoesNotStopTheNextOnes() {
        val screen = open()
        type(screen, "first")
        // Set up before the second text, so one service instance receives both the stop of the
        // first job and the start of the second.
        val service = Robolectric.setupService(NetworkJobService::class.java)
        val first = scheduler.allPendingJobs.single()
        // The first job is taken off the scheduler and stopped on the service without ever being
        // started.
        scheduler.cancel(first.id)
        service.onStopJob(parameters(first))

        type(screen, "second")
        runPendingJobs(service)
        await { stored("second")?.messageStatus == Message.STATUS_SENT }
        assertNotNull(snapshot(FirebaseHelper.userMessages.child(receiver).child(stored("second")!!.messageId)))
        // The stopped job's message must not reach the receiver.
        assertNull(snapshot(FirebaseHelper.userMessages.child(receiver).child(stored("first")!!.messageId)))
    }

    @Test
    fun aStoppedJobDoesNotStopAnotherRunningOnTheSameService() {
        val screen = open()
        type(screen, "stopped")
        type(screen, "running")
        val service = Robolectric.setupService(NetworkJobService::class.java)
        // Both jobs are started on one service in id order before either finishes; then only the
        // job whose extras carry the "stopped" message id is stopped.
        val jobs = scheduler.allPendingJobs.sortedBy { it.id }
        jobs.forEach { scheduler.cancel(it.id); service.onStartJob(parameters(it)) }
        service.onStopJob(parameters(jobs.first { it.extras.getString("messageId") == stored("stopped")!!.messageId }))

        await { stored("running")?.messageStatus == Message.STATUS_SENT }
        assertNotNull(snapshot(FirebaseHelper.userMessages.child(receiver).child(stored("running")!!.messageId)))
        assertNull(snapshot(FirebaseHelper.userMessages.child(receiver).child(stored("stopped")!!.messageId)))
    }

    @Test
    fun aSendOrReplyJobWhoseMessageIsGoneFinishesWithoutRetry() {
        // The same check runs for both job actions, each with a random id that matches no stored
        // message.
        for (action in listOf(CallActionType.SEND_MESSAGE, CallActionType.HANDLE_REPLY)) {
            val id = UUID.randomUUID().toString()
            NetworkJobService.scheduleJob(context, id,
                ActionPayload.Builder(id).setAction(action).setMessageId(id).setChatId(receiver).build().toBundle())
            // single holds because each pass cancels its job before the next pass schedules
            // another.
            val job = scheduler.allPendingJobs.single()
            scheduler.cancel(job.id)
            val service = Robolectric.setupService(NetworkJobService::class.java)
            service.onStartJob(parameters(job))
            idle()
            // The service must call jobFinished without asking for a reschedule, so the job is not
            // retried.
            assertTrue(action, shadowOf(service).getIsJobFinished())
            assertFalse(action, shadowOf(service).getIsRescheduleNeeded())
        }
    }
}
