/*
 * Fills the store with three voice calls, hosts CallsFragment in a bare AppCompatActivity and
 * reads the names its RecyclerView shows. It checks newest-first order. It then checks that
 * CallLogAdapter.filter matches part of a name regardless of case and that a blank query brings
 * the full list back.
 */
package calls

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CallLogAdapter
import app.transfer.MessageDatabase
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallsFragmentTest {
    private val repository get() = MessageDatabase.getInstance()

    @Before
    fun emptyStore() {
        repository.deleteAll()
    }

    /**
     * Stores a FireCall timed minutesAgo minutes before now, for a user whose uid is the
     * lowercased name. The call's phone is built from the minutes value.
     */
    private fun call(id: String, name: String, minutesAgo: Int) {
        val user = User().apply { uid = name.lowercase(); userName = name }
        val time = System.currentTimeMillis() - minutesAgo * 60_000L
        repository.saveObject(FireCall(id, user, 2, time, "+1555000$minutesAgo", false, CallType.VOICE.value, id))
    }

    /**
     * Measuring and laying the list out at 1080x1920 makes Robolectric bind its rows. Each
     * attached child's tv_username is then read in on-screen order.
     */
    private fun names(list: RecyclerView): List<String> {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_username).text.toString()
        }
    }

    @Test
    fun listsCallsNewestFirstAndFiltersByName() {
        call("c1", "Alice", minutesAgo = 30)
        call("c2", "Bob", minutesAgo = 10)
        call("c3", "Malik", minutesAgo = 20)

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, CallsFragment()).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.rv_calls)

        // Calls 10, 20 and 30 minutes old must appear as Bob, Malik, Alice.
        assertEquals(listOf("Bob", "Malik", "Alice"), names(list))

        (list.adapter as CallLogAdapter).filter("ALI")
        // "ALI" keeps Malik and Alice, so matching ignores case and finds the text anywhere in the
        // name. Newest-first order survives the filter.
        assertEquals(listOf("Malik", "Alice"), names(list))

        (list.adapter as CallLogAdapter).filter(" ")
        // A query made only of a space brings every call back.
        assertEquals(listOf("Bob", "Malik", "Alice"), names(list))
    }
}
