/*
 * Opens the new-chat screen over a repository seeded with users and checks what its list shows and
 * does. The first test expects only the user marked as stored in contacts to be listed, and a tap
 * on that row to start the chat screen with that user's uid. The second hands the list to a check
 * shared with the messaging tests, naming the contact that has a thumbnail and the one without.
 */
package app.contacts

import androidx.recyclerview.widget.RecyclerView
import app.transfer.MessageDatabase
import com.devlomi.fireapp.activities.NewChatActivity
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.activities.main.messaging.assertARowReboundToAUserWithoutAPictureShowsTheDefaultOne
import com.devlomi.fireapp.activities.main.messaging.thumbnail
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewChatActivityTest {
    @Test
    fun tappingAContactOpensTheChatWithThem() {
        val repository = MessageDatabase.getInstance()
        repository.deleteAll()
        repository.saveObject(User().apply { uid = "newchat-zoe"; userName = "Zoe"; phone = "+15550000009"; isStoredInContacts = true })
        // This user is not marked as stored in contacts, so the list is expected to hold only Zoe.
        repository.saveObject(User().apply { uid = "newchat-stranger"; userName = "Stranger"; phone = "+15550000010" })

        val activity = Robolectric.buildActivity(NewChatActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_users)
        // Measuring and laying out gives the list a size so that it binds rows. Without this, the
        // view holder lookup below finds nothing.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        // The click goes to the row's container layout rather than to the item view itself.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.container_layout).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertEquals("newchat-zoe", started.getStringExtra("uid"))
    }

    @Test
    fun aRowReboundToAContactWithoutAPictureShowsTheDefaultOne() {
        val repository = MessageDatabase.getInstance()
        repository.deleteAll()
        repository.saveObject(User().apply { uid = "newchat-zoe"; userName = "Zoe"; phone = "+15550000009"; isStoredInContacts = true; thumbImg = thumbnail("zoe").path })
        repository.saveObject(User().apply { uid = "newchat-yan"; userName = "Yan"; phone = "+15550000011"; isStoredInContacts = true })

        val list = Robolectric.buildActivity(NewChatActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_users)
        assertARowReboundToAUserWithoutAPictureShowsTheDefaultOne(list, "Zoe", "Yan")
    }
}
