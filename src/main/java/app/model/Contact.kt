package app.model

/**
 * A contact as read from the phone book: its row id, display name and the distinct number
 * strings stored for it, as written there (not yet normalised).
 */
class Contact {
    var id: Int = 0
    var name: String = ""
    /**
     * Empty by default, so a contact without numbers needs no null check.
     */
    var numbers: List<String> = ArrayList()

    override fun toString(): String = "Contact(id=$id, name=$name, numbers=$numbers)"
}
