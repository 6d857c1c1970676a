/*
 * Runs the key setup screen until it finishes, first for a new user whose key gets backed up, then
 * for a returning user whose backed-up key gets restored. runScreen pumps the main looper every 10
 * ms for at most ten seconds, because the screen's work completes outside the looper. If time runs
 * out, the unfinished activity is returned and the assertions then fail.
 */
package com.devlomi.fireapp.activities

import android.os.Looper
import app.crypto.MessageCryptoTest
import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import app.transfer.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SaveE2EActivityTest {

    private fun runScreen(): SaveE2EActivity {
        val activity = Robolectric.buildActivity(SaveE2EActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return activity
    }

    @Test
    fun aNewUsersKeyIsBackedUpAndE2eIsMarkedReady() {
        MessageCryptoTest.signIn(UUID.randomUUID().toString())
        Prefs.setE2EReady(false)

        val activity = runScreen()

        assertTrue(Prefs.isE2EReady())
        assertEquals("com.devlomi.fireapp.activities.SplashActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aReturningUsersKeyIsRestored() {
        val uid = UUID.randomUUID().toString()
        MessageCryptoTest.signIn(uid)
        // A backup is made first, so that the screen finds one to restore for this uid.
        val eThree = runBlocking {
            EThreeProvider.getAsync(this, uid).await().also { EThreeBackup.backup(it, this) }
        }
        // The local state is cleared, so the final check on the local private key can pass only if
        // the screen restored it.
        eThree.cleanup()
        Prefs.setE2EReady(false)

        runScreen()

        assertTrue(Prefs.isE2EReady())
        assertTrue(eThree.hasLocalPrivateKey())
    }
}
