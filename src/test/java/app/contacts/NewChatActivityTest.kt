package app.contacts

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.UserListAdapter
import app.transfer.CallRepository
import com.devlomi.fireapp.activities.NewChatActivity
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.activities.main.messaging.await
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewChatActivityTest {
    @Test
    fun tappingAContactOpensTheChatWithThem() {
        val repository = CallRepository.getInstance()
        repository.commitAll()
        repository.saveObject(User().apply { uid = "newchat-zoe"; userName = "Zoe"; phone = "+15550000009"; isStoredInContacts = true })
        repository.saveObject(User().apply { uid = "newchat-stranger"; userName = "Stranger"; phone = "+15550000010" })

        val activity = Robolectric.buildActivity(NewChatActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_users)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.container_layout).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertEquals("newchat-zoe", started.getStringExtra("uid"))
    }

    @Test
    fun aRowReboundToAContactWithoutAPictureShowsTheDefaultOne() {
        val repository = CallRepository.getInstance()
        repository.commitAll()
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "zoe.png")
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        repository.saveObject(User().apply { uid = "newchat-zoe"; userName = "Zoe"; phone = "+15550000009"; isStoredInContacts = true; thumbImg = picture.path })
        repository.saveObject(User().apply { uid = "newchat-yan"; userName = "Yan"; phone = "+15550000011"; isStoredInContacts = true })

        val list = Robolectric.buildActivity(NewChatActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_users)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
        fun row(name: String) = rows.single { it.itemView.findViewById<TextView>(R.id.tv_name).text.toString() == name }
        val photo = row("Zoe").itemView.findViewById<ImageView>(R.id.user_photo)
        fun shown() = photo.drawable?.let { shadowOf(it).createdFromResId }
        await { photo.drawable is BitmapDrawable }
        assertTrue(photo.drawable is BitmapDrawable && shown() != R.drawable.ic_person)
        // Zoe's row is recycled for Yan, who has no picture.
        (list.adapter as UserListAdapter).onBindViewHolder(row("Zoe"), row("Yan").adapterPosition)
        assertEquals(R.drawable.ic_person, shown())
    }
}
