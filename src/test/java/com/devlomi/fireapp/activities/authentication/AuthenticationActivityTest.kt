/*
 * Tests phone-number sign-in under Robolectric. Each test starts signed out with a freshly set-up
 * authentication screen. It submits a number with the US country picked, confirms the dialog, and
 * reads the verification code from the last log line under the PhoneAuthProvider tag. Entering the
 * code triggers sign-in, which the helper polls until the progress bar is hidden. Outcomes are
 * checked through the logged-in preference, the next started activity, toasts and the latest
 * dialog's message text.
 */
package com.devlomi.fireapp.activities.authentication

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.transfer.Prefs
import com.devlomi.fireapp.activities.SplashActivity
import com.devlomi.fireapp.views.OTPEditText
import com.google.firebase.auth.FirebaseAuth
import com.hbb20.CountryCodePicker
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthenticationActivityTest {
    private lateinit var activity: AuthenticationActivity

    @Before
    fun open() {
        // Signing out first makes each test start at the number step, whatever an earlier test
        // left signed in.
        FirebaseAuth.getInstance().signOut()
        activity = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun submitNumber(number: String) {
        activity.findViewById<CountryCodePicker>(R.id.cp).setCountryForNameCode("US")
        activity.findViewById<EditText>(R.id.et_number).setText(number)
        activity.findViewById<Button>(R.id.btn_next).performClick()
        // Next opens a confirmation AlertDialog, and its positive button is pressed to go on
        // before the looper is drained.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The code the Firebase stand-in "sent by SMS", read from the log. */
    private fun sentCode(): String? = ShadowLog.getLogsForTag("PhoneAuthProvider").lastOrNull()?.msg?.takeLast(6)

    /** Types the code (it submits itself at six digits) and waits until sign-in ends. */
    private fun enterCode(code: String) {
        activity.findViewById<OTPEditText>(R.id.et_otp).setText(code)
        val progress = activity.findViewById<ProgressBar>(R.id.progressbar)
        // Sign-in completes off the main looper, so the loop sleeps 5 ms and drains the looper
        // until the progress bar leaves VISIBLE or 10 s pass; a timeout does not fail here, and
        // only the asserts that follow do.
        val deadline = System.currentTimeMillis() + 10_000
        do {
            Thread.sleep(5)
            idle()
        } while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < deadline)
    }

    private fun latestDialogMessage(): CharSequence? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text

    @Test
    fun theLoggedCodeSignsInAndGoesBackToSplash() {
        submitNumber("2015550123")
        val code = sentCode()!!

        enterCode(code)

        assertTrue(Prefs.isLoggedIn())
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aWrongCodeShowsTheErrorAndDoesNotSignIn() {
        submitNumber("2015550123")
        // Picks a six-digit code that differs from the logged one: 000000, or 111111 if 000000 was
        // the code sent.
        val wrongCode = if (sentCode() == "000000") "111111" else "000000"

        enterCode(wrongCode)

        assertEquals(activity.getString(R.string.invalid_verification_code), latestDialogMessage())
        assertFalse(Prefs.isLoggedIn())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anEmptyNumberIsRefused() {
        submitNumber("")

        assertEquals(activity.getString(R.string.enter_correct_number), ShadowToast.getTextOfLatestToast())
        // A null result means no line was logged under the tag, so no code was requested for the
        // empty number.
        assertNull(sentCode())
    }

    @Test
    fun aNumberThatDoesNotParseEndsLoadingWithAnError() {
        // A single digit is not empty but does not parse as a number; the asserts expect loading
        // to end with the progress bar GONE and Next enabled again.
        submitNumber("1")

        assertEquals(activity.getString(R.string.enter_correct_number), latestDialogMessage())
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressbar).visibility)
        assertTrue(activity.findViewById<Button>(R.id.btn_next).isEnabled)
    }

    @Test
    fun cancellingTheVerificationShowsNoError() {
        submitNumber("2015550123")
        // Typing the code starts verification; back is then pressed while it runs, and the dialog
        // that follows is confirmed with its positive button.
        activity.findViewById<OTPEditText>(R.id.et_otp).setText(sentCode())

        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Only the unknown-error text is ruled out, so any other dialog, or none, passes.
        assertNotEquals(activity.getString(R.string.unknown_error), latestDialogMessage())
        assertFalse(Prefs.isLoggedIn())
        assertTrue(activity.findViewById<Button>(R.id.btn_next).isEnabled)
    }
}
