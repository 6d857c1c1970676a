/*
 * Sets up a signed-in user with one saved contact, then tests the status viewer against the local
 * database and the remote seen-by records. textStatus stores a status back-dated by a number of
 * minutes. openStatuses starts the viewer with a "uid" extra and records its controller, so that
 * closeScreens can pause, stop and destroy every viewer after the test. Timing depends on moving
 * the main looper forward by set durations, so a six-second status advances only as far as the
 * test idles the looper. seenNode points to the record the viewer writes for the signed-in user
 * under the contact's status.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.MediaUtils
import app.transfer.Prefs
import com.devlomi.fireapp.activities.main.messaging.signIn
import com.devlomi.fireapp.activities.main.messaging.snapshot
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.TextStatus
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Random
import java.util.UUID

/** Stores a text status of [owner], posted [minutesAgo] minutes ago. */
internal fun textStatus(owner: String, text: String, minutesAgo: Long): Status {
    val id = "s-" + UUID.randomUUID()
    val status = Status().apply {
        statusId = id
        userId = owner
        type = Status.TYPE_TEXT
        // For example, minutesAgo = 30 puts the timestamp 1,800,000 ms in the past; older statuses
        // play first.
        timestamp = System.currentTimeMillis() - minutesAgo * 60_000L
        // The text part carries the same id as its status.
        textStatus = TextStatus().apply { statusId = id; this.text = text; backgroundColor = "#FF1E88E5" }
    }
    // Statuses are only stored locally here; tests that need remote data write it separately.
    MessageDatabase.getInstance().addStatus(owner, status)
    return status
}

/** Opens the viewer on [uid]'s statuses; [screens] keeps it to be closed after the test. */
internal fun openStatuses(uid: String, screens: MutableList<ActivityController<ViewStatusActivity>>): ViewStatusActivity {
    val intent = Intent(Intent.ACTION_VIEW).setClassName("com.two3four", ViewStatusActivity::class.java.name)
        .putExtra("uid", uid)
    // The controller is recorded before setup(), so it is closed even if checks after setup fail.
    return Robolectric.buildActivity(ViewStatusActivity::class.java, intent).also { screens += it }.setup().get()
}

/**
 * The status viewer: a contact's statuses play in order and are marked seen; the owner sees who
 * saw a status; a viewer replies quoting the status.
 */
@RunWith(RobolectricTestRunner::class)
class ViewStatusActivityTest {
    private val repository get() = MessageDatabase.getInstance()
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * viewers.
     */
    private val screens = mutableListOf<ActivityController<ViewStatusActivity>>()
    private lateinit var me: String
    private lateinit var contact: String

    @Before
    fun signedInWithAContact() {
        FirebaseHelper.mainRef.setValue(null)
        repository.deleteAll()
        me = signIn("+1555" + (1000000 + Random().nextInt(8999999)))
        Prefs.setLoggedIn(true)
        contact = "c-" + UUID.randomUUID()
        repository.saveObject(User().apply { uid = contact; userName = "Carla"; phone = "+15550003333" })
    }

    @After
    fun closeScreens() {
        // Viewers left open after a test are closed here in the full lifecycle order.
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun open(uid: String): ViewStatusActivity = openStatuses(uid, screens)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun seenNode(statusId: String) =
        FirebaseHelper.statusSeenUidsRef.child(contact).child(statusId).child(me)

    @Test
    fun aContactsTwoStatusesPlayInOrderAndAreMarkedSeenHereAndOnTheServer() {
        val first = textStatus(contact, "first", minutesAgo = 30)
        val second = textStatus(contact, "second", minutesAgo = 10)

        val screen = open(contact)
        idle()
        val text = screen.findViewById<TextView>(R.id.tv_status)
        // On opening, only the older status plays and is marked seen; the second stays unseen
        // locally and has no remote record yet.
        assertEquals("first", text.text.toString())
        assertTrue(repository.getStatus(first.statusId).isSeen)
        assertFalse(repository.getStatus(second.statusId).isSeen)
        assertEquals(me, snapshot(seenNode(first.statusId))!!.child("uid").value)
        assertNull(snapshot(seenNode(second.statusId)))

        // A text status shows for six seconds, then the next one plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("second", text.text.toString())
        assertTrue(repository.getStatus(second.statusId).isSeen)
        // Once both statuses are seen, the contact's whole status group counts as seen.
        assertTrue(repository.getUserStatusesById(contact).isAreAllSeen)
        assertNotNull(snapshot(seenNode(second.statusId)))
        // This flag shows that the remote seen record was written for the second status.
        assertTrue(repository.getStatus(second.statusId).isSeenCountSent)

        // After the last one the screen closes.
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun holdingPausesTheStoryAndPullingDownCloses() {
        textStatus(contact, "first", minutesAgo = 30)
        textStatus(contact, "second", minutesAgo = 10)
        val screen = open(contact)
        idle()
        val text = screen.findViewById<TextView>(R.id.tv_status)
        val skip = screen.findViewById<android.view.View>(R.id.skip)

        // Held for ten seconds: the six-second story stays, and the release is no tap.
        skip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900f, 900f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("first", text.text.toString())
        Thread.sleep(600) // the screen tells a hold from a tap by the wall clock
        // The event time of 10_000 ms matches the ten-second hold, so the release is read as the
        // end of a hold.
        skip.dispatchTouchEvent(MotionEvent.obtain(0, 10_000, MotionEvent.ACTION_UP, 900f, 900f, 0))
        idle()
        assertEquals("first", text.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("second", text.text.toString())

        // A pull to 0.3 is expected to close the viewer within 200 ms of looper time.
        screen.onPullStart()
        screen.onPull(0.3f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theOwnerSeesWhoSawTheStatus() {
        val mine = textStatus(me, "mine", minutesAgo = 5)
        val viewer = "v-" + UUID.randomUUID()
        FirebaseHelper.usersRef.child(viewer).setValue(mapOf("userName" to "Victor", "phone" to "+15550005555"))
        FirebaseHelper.statusSeenUidsRef.child(me).child(mine.statusId).child(viewer)
            .setValue(mapOf("uid" to viewer, "seenAt" to System.currentTimeMillis()))

        val screen = open(me)
        idle()
        // The owner gets the seen-by sheet instead of the reply sheet.
        assertEquals(android.view.View.VISIBLE, screen.findViewById<android.view.View>(R.id.bottom_sheet_seen_by).visibility)
        assertEquals(android.view.View.GONE, screen.findViewById<android.view.View>(R.id.bottom_sheet_reply_status).visibility)
        assertEquals("1", screen.findViewById<TextView>(R.id.tv_seen_count).text.toString())
        val list = screen.findViewById<RecyclerView>(R.id.rv_seen_by)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1000)
        assertEquals(1, list.childCount)
        // The viewer's name comes from the remote users node written above.
        assertEquals("Victor", list.getChildAt(0).findViewById<TextView>(R.id.tv_username).text.toString())
    }

    @Test
    fun aTextReplyGoesToTheOwnerQuotingTheStatusOnScreen() {
        // A solid red 20x20 bitmap gives the image status a thumbnail, so the quoted preview has a
        // picture to show.
        val thumb = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        repository.addStatus(contact, Status().apply {
            statusId = "s-" + UUID.randomUUID()
            userId = contact
            type = Status.TYPE_IMAGE
            // Thirty minutes old, so the image plays before the ten-minute-old text status.
            timestamp = System.currentTimeMillis() - 30 * 60_000L
            thumbImg = MediaUtils.generateThumbnail(thumb)
        })
        val second = textStatus(contact, "second", minutesAgo = 10)

        val screen = open(contact)
        idle()
        val quotedThumb = screen.findViewById<android.view.View>(R.id.quoted_thumb)
        // The image status is on screen first, so the reply preview shows its thumbnail.
        assertEquals(android.view.View.VISIBLE, quotedThumb.visibility)
        // A tap on the skip area moves on to the next status at once.
        screen.findViewById<android.view.View>(R.id.skip).performClick()
        idle()
        assertEquals("second", screen.findViewById<TextView>(R.id.tv_status).text.toString())
        // The reply sheet's preview follows the status on screen, which has no picture.
        assertEquals(android.view.View.GONE, quotedThumb.visibility)

        screen.findViewById<EditText>(R.id.et_message).setText("nice!")
        // With text entered, this button sends the reply.
        screen.findViewById<android.view.View>(R.id.record_button).performClick()
        idle()

        // The reply lands in the owner's chat and quotes the status on screen: its id as the
        // remote id and its text as the content.
        val reply = repository.getChatMessages(contact).single()
        assertEquals("nice!", reply.content)
        assertEquals(second.statusId, reply.replyMessage.remoteIdValue)
        assertEquals("second", reply.replyMessage.content)
        // After sending, the input box is cleared.
        assertEquals("", screen.findViewById<EditText>(R.id.et_message).text.toString())
    }

    @Test
    fun anEmptyReplyIsNotSent() {
        textStatus(contact, "first", minutesAgo = 30)
        val screen = open(contact)
        idle()
        // Text made only of spaces counts as empty, so nothing is stored.
        screen.findViewById<EditText>(R.id.et_message).setText("   ")
        screen.findViewById<android.view.View>(R.id.record_button).performClick()
        idle()
        assertTrue(repository.getChatMessages(contact).isEmpty())
    }

    @Test
    fun aStatusOlderThanADayIsNotShown() {
        // Twenty-five hours is more than a day, so the contact has no status that can be shown.
        textStatus(contact, "old", minutesAgo = 25 * 60)
        val intent = Intent(Intent.ACTION_VIEW).setClassName("com.two3four", ViewStatusActivity::class.java.name)
            .putExtra("uid", contact)
        // Only create() runs, because the viewer finishes during creation; the toast tells the
        // user the status no longer exists.
        val controller = Robolectric.buildActivity(ViewStatusActivity::class.java, intent).create()
        assertTrue(controller.get().isFinishing)
        assertEquals(controller.get().getString(R.string.status_not_exists), ShadowToast.getTextOfLatestToast())
        controller.destroy()
    }
}
