/*
 * Turns contact sources (vCard streams, picker results and checked list groups) into ContactGroup
 * lists, and syncs the device address book with remote user records. syncContacts drives
 * fetchContacts, which takes each visible device contact from getRawContacts and formats each of
 * its numbers with formatNumber and the saved country code. It then looks that number up under
 * FirebaseHelper.uidByPhone and reads the user record under usersRef for any uid found there. Each
 * resulting User is saved or merged into MessageDatabase, and the synced flag and last sync time
 * are written to Prefs only when the whole stream completes. The remaining helpers query the
 * PhoneLookup provider directly for a single number.
 */
package app.transfer

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import app.helpers.PhoneValidator
import app.model.Contact
import app.contacts.ContactGroup
import app.util.observeSingleValue
import com.devlomi.fireapp.model.realms.Identifier
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.GenericTypeIndicator
import com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.wafflecopter.multicontactpicker.ContactResult
import ezvcard.VCard
import io.realm.RealmList
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Date
import ezvcard.Ezvcard
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberFormat
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers

object ContactUtils {
    private const val TAG = "ContactUtils"

    /**
     * Reads every byte behind the uri into memory, decodes the whole buffer as UTF-8 and returns
     * every card Ezvcard finds in it, in file order.
     */
    @JvmStatic
    fun readVcards(context: Context, uri: Uri?): List<VCard> {
        val inputStream: InputStream? = try {
            context.contentResolver.openInputStream(uri!!)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
        val bytes = ByteArrayOutputStream()
        var i: Int = -1
        try {
            while (true) {
                // Reads until read() returns -1, at once when the uri could not be opened; an
                // IOException ends the loop and whatever was gathered so far is still parsed.
                val read = inputStream?.read() ?: -1
                i = read
                if (read == -1) {
                    break
                }
                // The bytes are gathered and decoded together as UTF-8.
                bytes.write(i)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
        return Ezvcard.parse(bytes.toString("UTF-8")).all()
    }

    @JvmStatic
    fun vcardsToContacts(vCards: List<VCard>): List<ContactGroup?> {
        val groups: MutableList<ContactGroup?> = ArrayList()
        // One group per card, in card order, even when a card has no numbers; a card with no
        // formatted name gives a group with a null title.
        vCards.forEach { vCard ->
            val name = vCard.formattedName?.value
            val numbers = vCard.telephoneNumbers
            val realmListNumbers: RealmList<Identifier?> = RealmList()
            // Each TEL value is kept as its raw text, with no formatting and no duplicate check,
            // unlike the other two converters.
            numbers.forEach { phone ->
                val identifier = Identifier(phone.text)
                realmListNumbers.add(identifier)
            }
            val group = ContactGroup(name, realmListNumbers)
            groups.add(group)
        }

        return groups
    }

    /**
     * One group per picker result, titled with its display name and added even when it has no
     * numbers; repeated numbers are dropped through contains, so the check is only as strict as
     * Identifier's equality.
     */
    @JvmStatic
    fun resultsToContacts(queryResults: List<ContactResult>): List<ContactGroup?> {
        val groups: MutableList<ContactGroup?> = ArrayList()
        queryResults.forEach { result ->
            val realmListNumbers: RealmList<Identifier?> = RealmList()
            result.phoneNumbers.forEach { phone ->
                val identifier = Identifier(phone.number)
                if (!realmListNumbers.contains(identifier)) realmListNumbers.add(identifier)
            }
            val group = ContactGroup(result.displayName, realmListNumbers)
            groups.add(group)
        }
        return groups
    }

    /**
     * Only the checked children survive: selectedChildren is read by the same index as items, so
     * items [A, B, C] with selections [true, false, true] give a group holding A and C. A group
     * with nothing checked adds no entry at all.
     */
    @JvmStatic
    fun groupsToContacts(selectedGroups: List<ExpandableGroup<*>>): List<ContactGroup?> {
        val groups: MutableList<ContactGroup?> = ArrayList()
        selectedGroups.forEach { group ->
            val contactSectionGroup = group as MultiCheckExpandableGroup?
            if (contactSectionGroup != null) {
                val name = contactSectionGroup.title
                val realmListNumbers: RealmList<Identifier?> = RealmList()
                contactSectionGroup.items.forEachIndexed { i, number ->
                    val isSelected = contactSectionGroup.selectedChildren[i]
                    val identifier = number as Identifier
                    if (isSelected && !realmListNumbers.contains(identifier)) realmListNumbers.add(identifier)
                }
                if (!realmListNumbers.isEmpty()) groups.add(ContactGroup(name, realmListNumbers))
            }
        }
        return groups
    }

    /**
     * Emits one Contact per visible address-book contact, in localized display-name order, each
     * carrying its deduplicated raw numbers. Every contact costs one extra query on the phone
     * table, filtered by its contact id.
     */
    private fun getRawContacts(context: Context): Observable<Contact> {
        Log.e(TAG, "getRawContactsObservable() called with: context = $context")

        return Observable.create { emitter: ObservableEmitter<Contact> ->
            val contactList1 = ArrayList<Contact?>()

            val phones = context.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI, arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
                ),
                ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'",
                null,
                "display_name COLLATE LOCALIZED ASC"
            )
            phones?.let { cursor ->
                try {
                    while (cursor.moveToNext()) {
                        val name = (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)))

                        val id = (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)))


                        val contact = Contact().apply {
                            // The provider returns _ID as a string, so it is parsed back to an int
                            // for Contact.id.
                            this.id = Integer.parseInt(id)
                            this.name = name
                        }
                        // contacts without a phone cursor are skipped
                        val pCursor = context.contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            arrayOf(id), null
                        ) ?: continue
                        pCursor.use {
                            // On an empty phone cursor, moveToFirst leaves it after the last row,
                            // so the loop is skipped and the contact is still emitted with an
                            // empty number list.
                            pCursor.moveToFirst()
                            val numbers = ArrayList<String>()
                            while (!pCursor.isAfterLast) {
                                val number =
                                    (pCursor.getString(
                                        pCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER
                                        )
                                    ))


                                // Duplicates are matched by exact string before any formatting, so
                                // "555-0143" and "5550143" are both kept and later collapse only
                                // if they format alike.
                                if (!numbers.contains(number)) numbers.add(
                                    number
                                )

                                pCursor.moveToNext()
                            }

                            contact.numbers = numbers
                            contactList1.add(contact)
                            emitter.onNext(contact)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getRawContactsObservable: ")
                    e.printStackTrace()
                } finally {
                    // Closing and completing in finally means a failure partway through still ends
                    // the stream normally, carrying only the contacts emitted so far; the
                    // exception is logged, not passed downstream.
                    cursor.close()
                    emitter.onComplete()
                }
            }
        }
    }

    // parses the number for the given country and formats it in international form without separators
    private fun formatNumber(countryCode: String, number: String): String? {
        val util = PhoneNumberUtil.createInstance(MyApp.context())
        // On NumberParseException the input is kept, so only the stripping below applies. Example:
        // country "US" and "(202) 555-0143" format to "+1 202-555-0143", which becomes
        // "+12025550143".
        var formattedNumber: String? = number
        try {
            val phoneNumber = util.parse(number, countryCode)
            formattedNumber = util.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL)
        } catch (e: NumberParseException) {
            e.printStackTrace()
        }
        return formattedNumber?.replace(" ", "")?.replace("-", "")?.replace("(", "")?.replace(")", "")
    }


    /**
     * Returns the display name of the first PhoneLookup match for the number, or the number itself
     * when there is no match or the query throws.
     */
    @JvmStatic
    fun lookupContactName(phoneNumber: String): String {
        var contactName = phoneNumber
        val context = MyApp.context()
        try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )
            val projection = arrayOf(
                ContactsContract.PhoneLookup.DISPLAY_NAME
            )
            context.contentResolver
                .query(uri, projection, null, null, null).use { cursor ->
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            contactName =
                                cursor.getString(0)
                        }
                        cursor.close()
                    }
                }
        } catch (contactLookupException: Exception) {
        }
        return contactName
    }

    /**
     * Each subscription starts a fresh fetchContacts run on the io scheduler and writes every
     * emitted User to the database: unknown uids are saved whole, while known ones get their
     * fields copied over, along with the contact-derived name and the stored-in-contacts flag.
     */
    @JvmStatic
    fun syncContacts(): Completable {
        Log.e(TAG, "syncContacts: Completable ")
        val realmUtils = MessageDatabase.getInstance()

        return Completable.create { e ->
            fetchContacts().subscribeOn(Schedulers.io()).subscribe({ user ->
                Log.e(TAG, "syncContacts: user $user")
                // A uid reached through several contacts or numbers arrives more than once, and
                // each later arrival merges over the earlier one.
                val realmUser = realmUtils.getUser(user.uid)
                if (realmUser == null) {
                    realmUtils.saveObject(user)
                } else {
                    val username = user.userName
                    val isStoredInContacts = user.isStoredInContacts
                    realmUtils.copyUserFields(user, realmUser, username, isStoredInContacts)
                }
            }, {
                Log.e(TAG, "syncContacts: 1122 ")
                e.onError(it)
            }, {
                Log.e(TAG, "syncContacts: 2233 ")
                // These flags are written only on normal completion; an error goes to onError and
                // leaves them unchanged.
                Prefs.setContactsSynced(true)
                Prefs.setLastSyncTime(Date().time)
                e.onComplete()

            })

        }

    }

    /**
     * True when PhoneLookup returns at least one row for the number; a null cursor or any
     * exception gives false, and the cursor is closed in every case.
     */
    @JvmStatic
    fun hasContact(context: Context, number: String?): Boolean {
        var cursor: Cursor? = null
        try {
            // define the columns we want the query to return
            val projection = arrayOf(
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
            )
            // encode the phone number and build the filter URI
            val contactUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            // query time
            cursor = context.contentResolver.query(contactUri, projection, null, null, null)
            if (cursor == null) {
                return false
            } else {
                return cursor.moveToFirst()
            }
        } catch (ignored: java.lang.Exception) {
            return false
        } finally {
            cursor?.close()
        }
    }

    /**
     * The user in [users] whose uid is [uid], or null when none is.
     */
    @JvmStatic
    fun findUserById(uid: String, users: List<User>): User? =
        users.firstOrNull { it.uid == uid }

    /**
     * The ids that are in exactly one of the two lists: first those of [a] missing from [b],
     * then those of [b] missing from [a], each once, in list order.
     */
    @JvmStatic
    fun getDifference(a: List<String>, b: List<String>): List<String> {
        // LinkedHashSet keeps first-seen order and drops repeats. Example: a = [x, y, x] and b =
        // [y, z] give [x, z]. Each membership test scans a whole list.
        val difference = LinkedHashSet<String>()
        a.filterTo(difference) { it !in b }
        b.filterTo(difference) { it !in a }
        return ArrayList(difference)
    }

    /**
     * Builds the lookup pipeline contact → numbers → formatted number → uid → user record. Every
     * stage is a flatMap over asynchronous single reads, so users can arrive in any order.
     */
    private fun fetchContacts(): Observable<User> {

        val contactsObservable = getRawContacts(MyApp.context())
        // The country code is read once per pipeline build and applied to every number.
        val countryCode = Prefs.getCountryCode()
        Log.e(TAG, "fetchContacts: countryCode $countryCode")
        // Fans each contact out into one (contact, number) pair per number, so each number is
        // looked up on its own.
        return contactsObservable.flatMap { contact ->
            Observable.fromIterable(contact.numbers).map { number -> Pair(contact, number) }
        }.flatMap {
            val contact = it.first
            val number = it.second
            val formattedNumber = formatNumber(countryCode, number)
            val observable: Observable<Pair<Contact, String>> =
                Observable.just(formattedNumber ?: "").map { Pair(contact, it) }
            observable
        }.flatMap {
            val username = it.first
            val formattedNumber = it.second
            // Numbers that PhoneValidator excludes are dropped before any network read.
            if (PhoneValidator.isExcluded(formattedNumber)) return@flatMap Observable.empty<Pair<Contact, DataSnapshot>>()

            Log.e(TAG, "fetchContacts: username!!@@ " + username.name)
            Log.e(TAG, "fetchContacts: formattedNumber!!@@ $formattedNumber")
            // The phone index is keyed by the formatted number, so a uid is found only when
            // formatNumber yields exactly the stored key.
            val phoneSnapshot = FirebaseHelper.uidByPhone.child(formattedNumber)

            phoneSnapshot.observeSingleValue().toObservable().map {
                Log.e(TAG, "fetchContacts: it " + it.exists())
                Pair(username, it)
            }
        }.map {
            val username = it.first
            val dataSnapshot = it.second
            // Only a String value counts as a uid; a missing or non-string value gives null, and
            // the pair is dropped at the next step.
            val uid = dataSnapshot.value as? String
            Log.e(TAG, "fetchContacts: username!@@$$! " + username.name)
            Log.e(TAG, "fetchContacts: uid!@@$$! $uid")
            Pair(username, uid)

        }.flatMap { it ->
            val username = it.first
            val uid = it.second
            // Numbers with no account end here, and only numbers that resolve to a uid trigger a
            // read of the user record.
            if (uid == null) Observable.empty<Pair<Contact, DataSnapshot>>() else {
                Log.e(TAG, "fetchContacts: username!! " + username.name)
                Log.e(TAG, "fetchContacts: uid!! $uid")
                val snapshot = FirebaseHelper.usersRef.child(uid)
                snapshot.observeSingleValue().toObservable().map { Pair(username, it) }
            }
        }.map {

            //here if null this means that this Snapshot is for a contact that doesn't have Account
            val username = it.first
            val snapshot = it.second
            //this will convert the data to user object, in case that snapshot is Null or value is Null it will be converted to null
            val user: User? = snapshot.getValue(object : GenericTypeIndicator<User>() {})


            //if username is empty get the phone as username
            val adjustedUserName =
                if (username.name.isEmpty()) user?.phone else username.name

            user?.userName = adjustedUserName
            user?.isStoredInContacts = true
            // The uid comes from the snapshot key, which is the uid used to build the users path.
            user?.uid = snapshot.key

            Log.e(TAG, "fetchContacts: user!! $user")
            user


        }.flatMap { user ->
            Log.e(TAG, "fetchContacts: user $user")
            // Re-emits each user unchanged as a one-item Observable, so the stream's contents and
            // count stay the same.
            Observable.just<User>(user)
        }


    }
}
