package status

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.transfer.CallRepository
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusFragmentTest {
    private val repository get() = CallRepository.getInstance()

    @Before
    fun emptyStore() {
        repository.commitAll()
    }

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
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, StatusFragment()).commitNow()

        postStatus("alice", "Alice", hoursAgo = 0)
        postStatus("bob", "Bob", hoursAgo = 25)
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.rv_status)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.childCount)
        assertEquals("Alice", list.getChildAt(0).findViewById<TextView>(R.id.tv_username).text.toString())
    }
}
