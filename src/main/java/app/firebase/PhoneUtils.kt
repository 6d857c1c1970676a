/*
 * Normalizes a user-entered phone number to E.164 using libphonenumber, and asks Firebase Auth to
 * send an SMS verification code to a number. The two methods share no state.
 */
package app.firebase

import android.app.Activity
import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.auth.PhoneAuthProvider
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.concurrent.TimeUnit

class PhoneUtils {

    fun formatPhoneNumber(number: String, countryCode: String): String? {
        // A new PhoneNumberUtil is built from the app context on every call.
        val phoneUtil = PhoneNumberUtil.createInstance(MyApp.context())
        try {
            // countryCode is the region used to read a number written without a leading plus.
            val phoneNumber = phoneUtil.parse(number, countryCode)
            return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            e.printStackTrace()
        }

        // Null means the number could not be parsed, so callers must handle a missing result.
        return null
    }

    fun sendVerificationCode(phoneNumber: String,
                             activity: Activity,
                             callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) {
        // The code request times out after 60 seconds. Every outcome is delivered only through
        // callbacks, which are bound to the given activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                activity,
                callbacks)
    }
}
