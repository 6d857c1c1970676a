package app.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract

/**
 * The phone book for tests: [contacts] maps a display name to its numbers; ids are 1, 2, ... in
 * map order. Answers the contacts query and the per-contact phone query that the sync makes.
 */
class FakeContactsProvider : ContentProvider() {
    companion object {
        /**
         * Set by the test before the query. It lives in the companion because the test never holds
         * the provider instance.
         */
        var contacts: Map<String, List<String>> = emptyMap()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val entries = contacts.entries.toList()
        if (uri == ContactsContract.Contacts.CONTENT_URI) {
            val cursor = MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME))
            entries.forEachIndexed { i, e -> cursor.addRow(arrayOf<Any>((i + 1).toString(), e.key)) }
            return cursor
        }
        // Any other uri is taken as the phone query. Its first selection argument is an id from
        // the contacts cursor.
        val cursor = MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER))
        // Id 1 is the first entry. A missing or non-numeric argument, or an unknown id, throws.
        val index = selectionArgs!![0].toInt() - 1
        entries[index].value.forEach { cursor.addRow(arrayOf<Any>(it)) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
