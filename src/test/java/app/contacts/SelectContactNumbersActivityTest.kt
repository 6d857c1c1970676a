/*
 * Covers choosing contact numbers to send and reading contacts from vCard files. The activity test
 * passes two contact groups in the intent, ticks rows in the list and reads back the result
 * intent. The other tests feed a vCard file or a card built in memory through readVcards and
 * vcardsToContacts, then compare the resulting titles and numbers.
 */
package app.contacts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import app.transfer.ContactUtils
import com.devlomi.fireapp.activities.SelectContactNumbersActivity
import com.devlomi.fireapp.model.realms.Identifier
import com.two3four.R
import ezvcard.VCard
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SelectContactNumbersActivityTest {
    /**
     * Wraps each string in an Identifier and spreads them into a RealmList, the item type that
     * ContactGroup carries.
     */
    private fun numbers(vararg values: String) = RealmList<Identifier?>(*values.map { Identifier(it) }.toTypedArray())

    @Test
    fun returnsTheTickedNumbersAndDropsContactsWithNoneTicked() {
        val contacts = arrayListOf(
            ContactGroup("Alice", numbers("+15550000001", "+15550000002", "+15550000003")),
            ContactGroup("Bob", numbers("+15550000004")),
        )
        // The groups travel as a parcelable list under the contactList extra, the same key the
        // result is read from.
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectContactNumbersActivity::class.java)
            .putParcelableArrayListExtra("contactList", contacts)
        val activity = Robolectric.buildActivity(SelectContactNumbersActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_contact_numbers)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)

        // rows: Alice, her three numbers, Bob, his number
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Rows are flattened as title followed by numbers: 0 Alice, 1 to 3 her numbers, 4 Bob, 5
        // his number. So positions 1 and 3 tick Alice's first and third numbers, and nothing of
        // Bob's is ticked.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        activity.findViewById<android.view.View>(R.id.fab_send_contacts).performClick()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val chosen = result.resultIntent.getParcelableArrayListExtra<ContactGroup>("contactList")!!
        assertEquals(listOf("Alice"), chosen.map { it.title })
        assertEquals(listOf("+15550000001", "+15550000003"), chosen[0].items.map { (it as Identifier).value })
    }

    @Test
    fun aVcardFileGivesOneContactPerCardWithItsUtf8Name() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "cards.vcf")
        // Kotlin's writeText encodes in UTF-8, so the accented letters reach the file as multibyte
        // sequences. readVcards must decode them as UTF-8 for the title to match.
        file.writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Zo\u00eb \u00c5ngstr\u00f6m\r\nTEL:+15550000001\r\nEND:VCARD\r\n")
        val groups = ContactUtils.vcardsToContacts(ContactUtils.readVcards(context, Uri.fromFile(file)))
        assertEquals(listOf("Zo\u00eb \u00c5ngstr\u00f6m"), groups.map { it!!.title })
        assertEquals(listOf("+15550000001"), groups[0]!!.items.map { (it as Identifier).value })
    }

    @Test
    fun aVcardUriThatCannotBeOpenedGivesNoCards() {
        val context = RuntimeEnvironment.getApplication()
        // A file that does not exist gives an empty list rather than an exception.
        assertEquals(0, ContactUtils.readVcards(context, Uri.fromFile(File(context.filesDir, "missing.vcf"))).size)
    }

    @Test
    fun aCardWithoutAFormattedNameStillGivesItsNumbers() {
        // The card has a telephone number and no FN property. Only its numbers are checked, not
        // its title.
        val groups = ContactUtils.vcardsToContacts(listOf(VCard().apply { addTelephoneNumber("+15550000002") }))
        assertEquals(listOf("+15550000002"), groups.single()!!.items.map { (it as Identifier).value })
    }
}
