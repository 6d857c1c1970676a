/*
 * Drives the lock screen under Robolectric in three cases: no biometrics available, a prompt that
 * is cancelled and then passed, and a key store that cannot be opened. Each test builds the
 * activity with setup() and reads its status text and retry button through ViewIds. The prompt and
 * the retry button appear only after setup, so the prompt tests poll with await before acting. The
 * last two tests rely on keystore.HostKeyStore.install() having registered a key store provider.
 * The third test removes the "AndroidKeyStore" provider and reinstalls it in finally, so tests
 * that run after it still find one.
 */
package com.devlomi.fireapp.activities

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import android.view.View
import android.widget.TextView
import app.resources.ViewIds
import app.transfer.Prefs
import com.devlomi.fireapp.activities.main.messaging.await
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class LockscreenActivityTest {
    @Test
    fun withoutBiometricsTheLockScreenSaysSoAndStays() {
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        // The shadow is told to report no biometrics before the activity exists, so the screen
        // sees this state when setup() runs.
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(false)
        val screen = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        assertEquals(screen.getString(R.string.biometrics_not_available),
            screen.findViewById<TextView>(ViewIds.statusText).text.toString())
        // Pressing back must leave the screen open: without biometrics it still may not be
        // dismissed.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aCancelledPromptOffersRetryAndAPassedOneSavesTheUnlockTimeAndLeaves() {
        keystore.HostKeyStore.install()
        val screen = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        val retry = screen.findViewById<View>(ViewIds.btnRetry)
        // The prompt is only shown some time after setup(), so authenticating before it exists
        // would have no session to act on.
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The "Cancelled" message passed here is expected word for word in the status text below.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        await { retry.visibility == View.VISIBLE }
        assertEquals("Cancelled", screen.findViewById<TextView>(ViewIds.statusText).text.toString())

        // Retry must raise a new prompt, which is again awaited before it is passed.
        retry.performClick()
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await { screen.isFinishing }
        assertTrue(screen.isFinishing)
        // The stored unlock time must fall within the last ten seconds, which proves that this
        // unlock wrote it.
        assertTrue(System.currentTimeMillis() - Prefs.lockTime() < 10_000)
    }

    @Test
    fun aKeyStoreThatFailsShowsTheErrorAndOffersRetry() {
        Security.removeProvider("AndroidKeyStore") // the phone's key store can't be opened
        try {
            val screen = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
            val retry = screen.findViewById<View>(ViewIds.btnRetry)
            await { retry.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, retry.visibility)
            assertEquals(screen.getString(R.string.biometrics_not_available),
                screen.findViewById<TextView>(ViewIds.statusText).text.toString())
        } finally {
            keystore.HostKeyStore.install()
        }
    }
}
