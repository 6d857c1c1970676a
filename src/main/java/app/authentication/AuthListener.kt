package app.authentication

/**
 * What the sign-in screens ask of their host: send a code to a number, check the typed code, or
 * give up the verification in progress.
 */
interface AuthListener {
    /** [countryCode] is the region's name code, such as "US", that [phoneNumber] is read against. */
    fun onPhoneNumberSubmitted(phoneNumber: String, countryCode: String)

    /**
     * Called with the code exactly as the user typed it.
     */
    fun onCodeSubmitted(code: String)

    fun onCancelRequested()
}
