package app.helpers

import app.transfer.Prefs

/**
 * Decides which phone-book numbers take part in the contact sync.
 */
object PhoneValidator {

    /** Characters a Firebase database key may not hold. */
    private val FORBIDDEN_KEY_CHARS = charArrayOf('.', '#', '$', '[', ']', '/')

    /**
     * True for numbers the sync skips: blank ones, ones that cannot be a database key (the
     * number is looked up as a child key), and the signed-in user's own number.
     */
    @JvmStatic
    fun isExcluded(number: String?): Boolean {
        if (number.isNullOrBlank()) return true
        // The database SDK rejects child keys holding these characters, so such a number is
        // skipped here rather than looked up.
        if (number.indexOfAny(FORBIDDEN_KEY_CHARS) >= 0) return true
        val myPhone = Prefs.getMyPhone()
        // An empty stored phone excludes nothing. Otherwise only an exact string match counts, so
        // the own number written in another format still passes.
        return myPhone.isNotEmpty() && myPhone == number
    }
}
