/*
 * Each test empties the remote tree (mainRef set to null) and the local database, signs in under a
 * fresh random number, and marks the user as logged in. post() uploads a text status through
 * StatusRepository, idles the main looper, and returns the stored local copy matched by its text.
 * Assertions compare the local record from MessageDatabase with the remote node read through
 * snapshot, so both stores must agree. List screens are measured and laid out by hand so that
 * RecyclerView creates the child views the checks read.
 */
package com.devlomi.fireapp.activities

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.firebase.StatusRepository
import app.main.MainViewModel
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import com.devlomi.fireapp.activities.main.messaging.signIn
import com.devlomi.fireapp.activities.main.messaging.snapshot
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.TextStatus
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import org.junit.Assert.assertEquals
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
import org.robolectric.android.controller.ActivityController
import java.util.Random
import java.util.UUID

/**
 * My statuses: a text status is posted, my statuses list shows seen counts and deletes the selected
 * ones; a contact's new status is notified and opens from the notification.
 */
@RunWith(RobolectricTestRunner::class)
class MyStatusTest {
    /**
     * A getter, so each use fetches the instance again rather than keeping one from construction.
     */
    private val repository get() = MessageDatabase.getInstance()
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var me: String

    @Before
    fun signedIn() {
        FirebaseHelper.mainRef.setValue(null)
        repository.deleteAll()
        // 1000000 + nextInt(8999999) gives 1000000 to 9999998, so each run signs in under a new
        // seven-digit suffix.
        me = signIn("+1555" + (1000000 + Random().nextInt(8999999)))
        Prefs.setLoggedIn(true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun post(text: String): Status {
        // The upload is subscribed to without waiting for it; idle() then runs the main-looper
        // work it posted before the local copy is looked up.
        StatusRepository().uploadTextStatus(TextStatus().apply { this.text = text; backgroundColor = "#FF1E88E5" })
            .subscribe()
        idle()
        // single throws if no status or more than one status has this text, so each test must post
        // distinct texts.
        return repository.getUserStatusesById(me).filteredStatuses.single { it.textStatus.text == text }
    }

    @Test
    fun aTextStatusIsPostedFromTheTextStatusScreen() {
        val screen = Robolectric.buildActivity(TextStatusActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_text_status).setText("hello")
        screen.findViewById<android.view.View>(R.id.btn_post_status).performClick()
        idle()

        val status = repository.getUserStatusesById(me).filteredStatuses.single()
        assertEquals("hello", status.textStatus.text)
        val node = snapshot(FirebaseHelper.textStatusRef.child(me).child(status.statusId))!!
        assertEquals("hello", node.child("text").value)
        // The remote type is read as any Number and widened to Long, so it matches whether the
        // value comes back as Int or Long.
        assertEquals(Status.TYPE_TEXT.toLong(), (node.child("type").value as Number).toLong())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun myStatusesShowTheirSeenCountsAndTheSelectedOnesAreDeleted() {
        val first = post("first")
        val second = post("second")
        // Only the first status gets a seen count (2); the second keeps its default, which is
        // expected to show as "0".
        repository.setStatusSeenCount(first.statusId, 2)

        val screen = Robolectric.buildActivity(MyStatusActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_my_statuses)
        // Without an explicit measure and a 1080x1920 layout, the list would have no children to
        // inspect.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.childCount)
        // Child 0 is the first post and child 1 the second, so the counts read "2" and "0" in
        // posting order.
        assertEquals("2", list.getChildAt(0).findViewById<TextView>(R.id.tv_status_seen_count).text.toString())
        assertEquals("0", list.getChildAt(1).findViewById<TextView>(R.id.tv_status_seen_count).text.toString())

        // A long press selects the first status; the delete button then removes only the selected
        // ones, locally and remotely.
        list.getChildAt(0).performLongClick()
        screen.findViewById<android.view.View>(R.id.btn_delete).performClick()
        idle()

        assertNull(repository.getStatus(first.statusId))
        assertNull(snapshot(FirebaseHelper.textStatusRef.child(me).child(first.statusId)))
        assertNotNull(repository.getStatus(second.statusId))
        assertNotNull(snapshot(FirebaseHelper.textStatusRef.child(me).child(second.statusId)))
    }

    @Test
    fun aContactsViewCountsInMyStatusesOnceTheViewerLoadsWhoSawIt() {
        val mine = post("mine")
        val viewer = "v-" + UUID.randomUUID()
        // A viewer profile and a seen record under statusSeenUids/me/statusId/viewer stand for a
        // contact who opened the status.
        FirebaseHelper.usersRef.child(viewer).setValue(mapOf("userName" to "Victor", "phone" to "+15550005555"))
        FirebaseHelper.statusSeenUidsRef.child(me).child(mine.statusId).child(viewer)
            .setValue(mapOf("uid" to viewer, "seenAt" to System.currentTimeMillis()))
        val screens = mutableListOf<ActivityController<ViewStatusActivity>>()
        // Opening my own statuses in the viewer loads who saw them; the count in My Statuses is
        // expected to reflect this only afterwards.
        openStatuses(me, screens)
        idle()
        // The viewer is closed through its controller before My Statuses is built.
        screens.single().pause().stop().destroy()

        val list = Robolectric.buildActivity(MyStatusActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_my_statuses)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals("1", list.getChildAt(0).findViewById<TextView>(R.id.tv_status_seen_count).text.toString())
    }

    @Test
    fun aContactsNewStatusIsNotifiedAndOpensFromTheNotification() {
        val contact = "c-" + UUID.randomUUID()
        val user = User().apply { uid = contact; userName = "Carla"; phone = "+15550003333" }
        repository.saveObject(user)
        val id = "s-" + UUID.randomUUID()
        // The contact's status exists only remotely at first, with a fresh timestamp so it counts
        // as current.
        FirebaseHelper.textStatusRef.child(contact).child(id).setValue(mapOf(
            "type" to Status.TYPE_TEXT, "timestamp" to System.currentTimeMillis(), "text" to "news", "backgroundColor" to "#FF1E88E5"))

        // Fetching statuses for this one contact pulls the new status into the local database and
        // posts a notification for it.
        MainViewModel(context).fetchStatuses(listOf(user))
        idle()
        assertNotNull(repository.getStatus(id))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        // The notification's PendingIntent keeps the intent it would start, so the test can start
        // the viewer from that exact intent.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(id, intent.getStringExtra("extra-status-id"))

        val screen = Robolectric.buildActivity(ViewStatusActivity::class.java, intent).setup().get()
        idle()
        assertEquals("news", screen.findViewById<TextView>(R.id.tv_status).text.toString())
    }
}
