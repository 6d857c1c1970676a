/*
 * Seeds the Firebase database with phone-to-uid links and user records, fills the fake phone book
 * with four contacts whose numbers are written in different formats, then runs the contact sync
 * and checks which contacts become stored users. The sync finishes off the test thread, so the
 * test keeps idling the main looper until the observer completes or fails. The test expects only
 * contacts whose number maps to a uid that also has a user record to reach the repository.
 */
package app.contacts

import android.os.Looper
import android.provider.ContactsContract
import app.transfer.MessageDatabase
import app.transfer.ContactUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactSyncTest {
    @Before
    fun setUp() {
        // Emptied first so that users left by other tests cannot show up in the contacts list
        // checked at the end.
        MessageDatabase.getInstance().deleteAll()
        // numbers are read against the locale's country, not a signed-in user's
        FirebaseAuth.getInstance().signOut()
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    @Test
    fun contactsWithRegisteredNumbersBecomeUsers() {
        val db = FirebaseDatabase.getInstance().reference
        db.child("uidByPhone").child("+16502530001").setValue("sync-alice")
        db.child("users").child("sync-alice").setValue(mapOf("phone" to "+16502530001", "status" to "Hi"))
        db.child("uidByPhone").child("+16502530004").setValue("sync-dave")
        db.child("users").child("sync-dave").setValue(mapOf("phone" to "+16502530004"))
        // A number whose uid has no user behind it
        db.child("uidByPhone").child("+16502530003").setValue("sync-carol")
        // A linked map keeps insertion order, so the fake provider gives Alice id 1 through Dave
        // id 4. Bob's number has no uid. Dave's is written with parentheses yet must still match
        // +16502530004.
        FakeContactsProvider.contacts = linkedMapOf(
            "Alice" to listOf("+1 650-253-0001"),
            "Bob" to listOf("+1 650-253-0002"),
            "Carol" to listOf("+1 650-253-0003"),
            "Dave" to listOf("+1 (650) 253-0004"),
        )

        val observer = ContactUtils.syncContacts().test()
        // This runs at most 500 rounds of about 10 ms, roughly five seconds in all. Once the
        // observer has completed or failed, the remaining rounds skip the idling.
        repeat(500) {
            if (observer.completions() + observer.errorCount() > 0) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        observer.assertComplete()
        val repository = MessageDatabase.getInstance()
        val alice = repository.getUser("sync-alice")
        assertEquals("Alice", alice.userName)
        assertEquals("Hi", alice.status)
        assertTrue(alice.isStoredInContacts)
        assertEquals("Dave", repository.getUser("sync-dave").userName)
        assertNull(repository.getUser("sync-carol"))
        // The contacts list is expected in this order, and Carol and Bob are absent.
        assertEquals(listOf("Alice", "Dave"), repository.contactsList.map { it.userName })
    }
}
