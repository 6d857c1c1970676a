package app.authentication

import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.auth.FirebaseAuthException
import com.two3four.R

/**
 * Turns a failed phone verification into an error whose message can be shown to the user.
 */
object AuthErrorMapper {
    fun map(e: FirebaseAuthException): Exception {
        // Only these two codes get a localized message. Any other code keeps Firebase's own
        // message, or a generic one when it has none.
        val message = when (e.errorCode) {
            "ERROR_INVALID_PHONE_NUMBER" -> R.string.enter_correct_number
            "ERROR_INVALID_VERIFICATION_CODE" -> R.string.invalid_verification_code
            else -> return Exception(e.message ?: MyApp.context().getString(R.string.unknown_error), e)
        }
        return Exception(MyApp.context().getString(message), e)
    }
}
