package com.devlomi.fireapp.activities

import android.hardware.biometrics.BiometricManager
import android.widget.TextView
import app.resources.ViewIds
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class LockscreenActivityTest {
    @Test
    fun withoutBiometricsTheLockScreenSaysSoAndStays() {
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(false)
        val screen = Robolectric.buildActivity(LockscreenActivity::class.java).setup().get()
        assertEquals(screen.getString(R.string.biometrics_not_available),
            screen.findViewById<TextView>(ViewIds.statusText).text.toString())
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
    }
}
