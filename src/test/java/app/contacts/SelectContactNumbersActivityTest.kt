package app.contacts

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.devlomi.fireapp.activities.SelectContactNumbersActivity
import com.devlomi.fireapp.model.realms.Identifier
import com.two3four.R
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectContactNumbersActivityTest {
    private fun numbers(vararg values: String) = RealmList<Identifier?>(*values.map { Identifier(it) }.toTypedArray())

    @Test
    fun returnsTheTickedNumbersAndDropsContactsWithNoneTicked() {
        val contacts = arrayListOf(
            ContactGroup("Alice", numbers("+15550000001", "+15550000002", "+15550000003")),
            ContactGroup("Bob", numbers("+15550000004")),
        )
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectContactNumbersActivity::class.java)
            .putParcelableArrayListExtra("contactList", contacts)
        val activity = Robolectric.buildActivity(SelectContactNumbersActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_contact_numbers)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)

        // rows: Alice, her three numbers, Bob, his number
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        activity.findViewById<android.view.View>(R.id.fab_send_contacts).performClick()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val chosen = result.resultIntent.getParcelableArrayListExtra<ContactGroup>("contactList")!!
        assertEquals(listOf("Alice"), chosen.map { it.title })
        assertEquals(listOf("+15550000001", "+15550000003"), chosen[0].items.map { (it as Identifier).value })
    }
}
