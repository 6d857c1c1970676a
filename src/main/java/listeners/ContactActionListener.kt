package listeners

import com.devlomi.fireapp.model.realms.RealmItemGroup

/**
 * The buttons of a contact message row: message the shared contact, or add it to the phone's
 * contacts. The argument is the message's contact card.
 */
interface ContactActionListener {
    /**
     * The card may be null, so implementations must check it.
     */
    fun onMessageContact(contact: RealmItemGroup?)
    fun onAddContact(contact: RealmItemGroup?)
}
