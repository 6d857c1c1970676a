/*
 * Checks the profile-setup flow from start to finish: a phone sign-in, then entering a name, then
 * the setup screen, whose results are read back from the realtime database, the local message
 * database and the stored preferences. Robolectric only records started activities, so each next
 * screen is built from the recorded intent. The main looper is idled so callbacks and writes
 * complete before the checks.
 */
package com.devlomi.fireapp.activities.setup

import android.widget.Button
import android.widget.EditText
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import com.devlomi.fireapp.activities.main.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SetupUserActivityTest {

    /**
     * Phone verification needs a host activity. The verification id arrives through onCodeSent
     * once the looper runs. The code is the last six characters of the latest log line under the
     * PhoneAuthProvider tag, so last() throws if nothing was logged there.
     */
    private fun signIn(phone: String) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var verificationId = ""
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, activity,
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                    verificationId = id
                }
                override fun onVerificationCompleted(credential: com.google.firebase.auth.PhoneAuthCredential) {}
                override fun onVerificationFailed(e: com.google.firebase.FirebaseException) {}
            })
        ShadowLooper.idleMainLooper()
        val code = ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg.takeLast(6)
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Returns the value only if the single-value listener runs before
     * addListenerForSingleValueEvent returns; otherwise null comes back.
     */
    private fun serverValue(path: String): Any? {
        var value: Any? = null
        FirebaseHelper.mainRef.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        return value
    }

    @Test
    fun theEnteredNameIsSavedAsTheProfileAndHomeOpens() {
        signIn("+15550002222")
        val app = RuntimeEnvironment.getApplication()
        val enterName = Robolectric.buildActivity(EnterUsernameActivity::class.java).setup().get()
        enterName.findViewById<EditText>(R.id.et_username).setText("Ann")
        enterName.findViewById<Button>(R.id.btn_next).performClick()

        val setup = shadowOf(app).nextStartedActivity
        assertEquals(SetupUserActivity::class.java.name, setup.component!!.className)
        assertTrue(Prefs.isUserInfoSaved())
        // The recorded intent is replayed into a real SetupUserActivity so its setup work runs;
        // idling lets its writes and the next activity start finish.
        Robolectric.buildActivity(SetupUserActivity::class.java, setup).setup()
        ShadowLooper.idleMainLooper()

        val uid = FireManager.uid
        assertEquals("Ann", serverValue("users/$uid/userName"))
        // Besides the profile, setup must write the uid under uidByPhone for the signed-in number.
        assertEquals(uid, serverValue("uidByPhone/+15550002222"))
        assertEquals("Ann", MessageDatabase.getInstance().getUser(uid).userName)
        assertTrue(Prefs.isSetupDone())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
