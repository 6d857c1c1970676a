/*
 * Exercises StatusFragment and the status screens under Robolectric against the local
 * MessageDatabase and the FirebaseHelper references, both emptied before each test. The first test
 * saves statuses straight into the repository; the others sign in, seed or post data, open
 * MainActivity on its status tab, and poll with await until the repository holds the fetched
 * statuses. They then click through to ViewStatusActivity or MyStatusActivity. Each RecyclerView
 * is measured and laid out by hand so its rows exist, and the main looper is idled wherever queued
 * work must run before an assertion.
 */
package status

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import com.devlomi.fireapp.activities.CameraActivity
import com.devlomi.fireapp.activities.MyStatusActivity
import com.devlomi.fireapp.activities.ViewStatusActivity
import com.devlomi.fireapp.activities.main.MainActivity
import com.devlomi.fireapp.activities.main.messaging.picked
import com.devlomi.fireapp.activities.main.messaging.await
import com.devlomi.fireapp.activities.main.messaging.read
import com.devlomi.fireapp.activities.main.messaging.signIn
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusFragmentTest {
    private val repository get() = MessageDatabase.getInstance()

    /**
     * Keeps statuses and users from one test out of the next; writing null at the root clears the
     * whole remote tree.
     */
    @Before
    fun emptyStore() {
        FirebaseHelper.mainRef.setValue(null)
        repository.deleteAll()
    }

    /**
     * Saves a user with one image status, stamped hoursAgo hours plus one minute in the past. For
     * example, hoursAgo = 25 gives now minus 90,060,000 ms, and hoursAgo = 0 still gives a time a
     * minute old.
     */
    private fun postStatus(uid: String, name: String, hoursAgo: Int) {
        repository.saveObject(User().apply { this.uid = uid; userName = name })
        repository.addStatus(uid, Status().apply {
            statusId = "$uid-status"
            userId = uid
            type = Status.TYPE_IMAGE
            timestamp = System.currentTimeMillis() - hoursAgo * 3_600_000L - 60_000L
        })
    }

    @Test
    fun showsAContactsFreshStatusButNotADayOldOne() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        // commitNow attaches the fragment synchronously, before any status exists.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, StatusFragment()).commitNow()

        postStatus("alice", "Alice", hoursAgo = 0)
        postStatus("bob", "Bob", hoursAgo = 25)
        // Idling runs the work queued by the saves, so the list has been updated before it is laid
        // out.
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.rv_status)
        // measure(0, 0) passes UNSPECIFIED for both sides; the fixed 1080 by 1920 layout then
        // gives the RecyclerView room to create its rows.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Only Alice's row is expected, because Bob's status, 25 hours old, is left out.
        assertEquals(1, list.childCount)
        assertEquals("Alice", list.getChildAt(0).findViewById<TextView>(R.id.tv_username).text.toString())
    }

    /**
     * Switches the ViewPager to page 1 and idles so that page's fragment is created before the
     * caller looks for its views.
     */
    private fun homeOnTheStatusTab(): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    @Test
    fun aContactsNewStatusesAreFetchedIntoTheStatusTabAndOpenInTheViewer() {
        signIn("+15550001111")
        // Carla is saved as a stored contact, and two text statuses go under her uid in the remote
        // text-status tree: s0 stamped two minutes ago and s1 one minute ago.
        repository.saveObject(User().apply { uid = "carla"; userName = "Carla"; phone = "+15550003333"; isStoredInContacts = true })
        for ((i, text) in listOf("first", "second").withIndex()) {
            FirebaseHelper.textStatusRef.child("carla").child("s$i").setValue(mapOf("type" to Status.TYPE_TEXT,
                "timestamp" to System.currentTimeMillis() - (2 - i) * 60_000L, "text" to text, "backgroundColor" to "#FF1E88E5"))
        }

        val home = homeOnTheStatusTab()
        // The statuses reach the repository asynchronously from the remote tree, so the test waits
        // until both are stored.
        await { repository.getUserStatusesById("carla")?.statuses?.size == 2 }
        val list = home.findViewById<RecyclerView>(R.id.rv_status)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals("Carla", list.getChildAt(0).findViewById<TextView>(R.id.tv_username).text.toString())

        list.getChildAt(0).performClick()
        // The click only records the started intent on the shadow, so the viewer is built from
        // that intent by hand.
        val viewer = Robolectric.buildActivity(ViewStatusActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The viewer opens on the older status, first, not the latest.
        assertEquals("first", viewer.get().findViewById<TextView>(R.id.tv_status).text.toString())
        // Walking the viewer through pause, stop and destroy ends it before the test finishes.
        viewer.pause().stop().destroy()
    }

    /** Waits for the picture that [id] under [view] loads; whether it shows one. */
    private fun showsPicture(view: View, id: Int): Boolean {
        val image = view.findViewById<ImageView>(id)
        await { image.drawable != null }
        return image.drawable != null
    }

    @Test
    fun aCameraVideoAndAGalleryPhotoArePostedAsMyStatusesWithTheirPicturesAndLength() {
        val me = signIn("+15550001112")
        val home = homeOnTheStatusTab()
        // One 40 by 30 red bitmap serves both as the video's frame and as the gallery photo's
        // pixels.
        val frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

        home.findViewById<View>(R.id.btn_status_camera).performClick()
        // The camera button must start CameraActivity for a result; that request is taken back so
        // the reply below goes to the same request.
        val camera = shadowOf(home).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component!!.className)
        val video = File(home.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The shadow retriever is primed for this path before the result arrives, so the posted
        // video can take its thumbnail and its 9000 ms duration from the file.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1, frame) // the frame the shadow gives for getFrameAtTime()
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000")
        shadowOf(home).receiveResult(camera.intent, CameraActivity.RESULT_VIDEO, Intent().putExtra("path_result", video.path))

        home.findViewById<View>(R.id.btn_status_gallery).performClick()
        val picker = shadowOf(home).nextStartedActivityForResult
        val file = File(home.cacheDir, "photo.png").apply { outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The picker replies RESULT_OK with one picked image in Matisse's selection extra.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, arrayListOf(picked("image", file))))
        await { repository.getUserStatusesById(me)?.statuses?.size == 2 }

        // Statuses are destructured in stored order: the camera video first, then the gallery
        // photo.
        val (posted, picked) = repository.getUserStatusesById(me).statuses.toList()
        assertEquals(listOf(Status.TYPE_VIDEO, Status.TYPE_IMAGE), listOf(posted.type, picked.type))
        // The video's remote content must equal the local one, and the photo's local copy must be
        // exactly as long as the picked file.
        assertEquals(posted.content, read(FirebaseHelper.statusRef.child(me).child(posted.statusId).child("content")))
        assertNotNull(read(FirebaseHelper.statusRef.child(me).child(picked.statusId).child("content")))
        assertEquals(file.length(), File(picked.localPath).length())
        // The video plays for its length, here and on a contact's phone.
        assertEquals(9000L, posted.duration)
        // The duration is also written to the remote status, so another phone gets 9000 without
        // the file.
        assertEquals(9000L, read(FirebaseHelper.statusRef.child(me).child(posted.statusId).child("duration")))

        // Their pictures: my status row of the tab, and each row of My status.
        assertTrue(showsPicture(home.findViewById(R.id.my_status_row), R.id.profile_image))
        val mine = Robolectric.buildActivity(MyStatusActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_my_statuses)
        mine.measure(0, 0)
        mine.layout(0, 0, 1080, 1920)
        // Both rows of My status, indexes 0 and 1, must load a picture.
        assertTrue((0..1).all { showsPicture(mine.getChildAt(it), R.id.profile_image) })

        // A contact's phone: the tab's row shows the latest picture, the viewer the video's while it loads.
        repository.deleteAll()
        // After the local store is cleared, a second number signs in and saves the first user as a
        // stored contact under the same uid, so that user's two statuses are fetched from the
        // remote tree.
        signIn("+15550001113")
        repository.saveObject(User().apply { uid = me; userName = "Mia"; phone = "+15550001112"; isStoredInContacts = true })
        val theirs = homeOnTheStatusTab()
        await { repository.getUserStatusesById(me)?.statuses?.size == 2 }
        val list = theirs.findViewById<RecyclerView>(R.id.rv_status)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertTrue(showsPicture(list.getChildAt(0), R.id.profile_image))
        list.getChildAt(0).performClick()
        val viewer = Robolectric.buildActivity(ViewStatusActivity::class.java, shadowOf(theirs).nextStartedActivity).setup()
        // The cast to BitmapDrawable fails the test if the image holds any other kind of drawable.
        assertNotNull((viewer.get().findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap)
        viewer.pause().stop().destroy()
    }
}
