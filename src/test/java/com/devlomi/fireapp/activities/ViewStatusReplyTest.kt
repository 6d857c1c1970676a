/*
 * Tests replying to a contact's status from the status viewer, running under Robolectric. Before
 * each test a text status is made for the signed-in user's contact, and the viewer is opened for
 * that contact. Holding the record button is simulated with a touch down, a main-looper advance
 * and a touch up. The test then reads the contact's chat from the message database, runs the
 * pending jobs and waits on the server node for the reply. Finally it compares the uploaded file
 * with the local recording, and each opened screen is destroyed in the @After step.
 */
package com.devlomi.fireapp.activities

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import com.devlomi.fireapp.activities.main.messaging.await
import com.devlomi.fireapp.activities.main.messaging.read
import com.devlomi.fireapp.activities.main.messaging.runPendingJobs
import com.devlomi.fireapp.activities.main.messaging.signInWithAChat
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.Status
import com.two3four.R
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * A viewer replies to a contact's status, quoting it, with a voice note held on the record button;
 * the reply goes to the status owner's chat. The box's other kinds are sent in the chat's tests.
 */
@RunWith(RobolectricTestRunner::class)
class ViewStatusReplyTest {
    private val repository get() = MessageDatabase.getInstance()
    /**
     * Passed to openStatuses; every controller it holds is paused, stopped and destroyed after
     * each test, so no screen outlives its test.
     */
    private val screens = mutableListOf<ActivityController<ViewStatusActivity>>()
    private lateinit var owner: String
    private lateinit var status: Status

    @Before
    fun aContactsStatus() {
        // signInWithAChat returns a pair; its second item is the contact whose status is viewed
        // and whose chat receives the reply.
        owner = signInWithAChat().second
        status = textStatus(owner, "hello", minutesAgo = 1)
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun open(): ViewStatusActivity {
        val screen = openStatuses(owner, screens)
        idle()
        return screen
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Presses, advances the main looper clock by millis so timers see the hold, then releases with
     * that event time; hold(button, 1500) keeps the button down for 1.5 s of looper time.
     */
    private fun hold(button: View, millis: Long) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    private fun replies() = repository.getChatMessages(owner).toList()

    private fun assertQuotesTheStatus(reply: Message) = assertEquals(status.statusId, reply.replyMessage.remoteIdValue)

    @Test
    fun aVoiceNoteHeldOverASecondIsSentQuotingTheStatusWithItsFileUploaded() {
        val screen = open()
        val recordButton = screen.findViewById<View>(R.id.record_button)

        // Released under a second: only a hint, nothing is sent.
        hold(recordButton, 400)
        assertEquals(screen.getString(R.string.voice_message_is_short_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(replies().isEmpty())

        hold(recordButton, 1500)
        val reply = replies().single()
        assertEquals(Message.TYPE_VOICE, reply.type)
        assertEquals(1000, reply.mediaDuration)
        assertQuotesTheStatus(reply)

        runPendingJobs()
        val node = FirebaseHelper.userMessages.child(owner).child(reply.messageId)
        // Sending is asynchronous after the jobs run, so await polls until the message node exists
        // on the server before its fields are read.
        await { read(node) != null }
        assertEquals(status.statusId, read(node.child("replyMessageId")))
        // Read again from the database after the jobs ran; its content names the storage child
        // whose file is compared byte for byte with the local recording.
        val uploaded = repository.getMessage(reply.messageId)
        val stored = FirebaseHelper.storageRef.child(uploaded.content).downloadUrl.result
        assertArrayEquals(File(reply.localPath).readBytes(), File(stored.path!!).readBytes())
    }
}
