/*
 * Checks where the start screen sends the user. Each preference set in turn moves the target one
 * step on: privacy policy, sign-in, key setup, username, profile setup, and finally the main
 * screen. nextScreen builds a fresh SplashActivity and reads the activity the application was last
 * asked to start. Permissions must be granted before the username step; otherwise the splash
 * screen asks for them and shows a dialog when they are denied or the request is interrupted.
 */
package com.devlomi.fireapp.activities

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import app.transfer.Permissions
import app.transfer.Prefs
import com.devlomi.fireapp.activities.authentication.AuthenticationActivity
import com.devlomi.fireapp.activities.main.MainActivity
import com.devlomi.fireapp.activities.setup.EnterUsernameActivity
import com.devlomi.fireapp.activities.setup.SetupUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun grantPermissions() = shadowOf(app).grantPermissions(*Permissions.getPermissions())

    private fun nextScreen(): String? {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun eachStateRoutesTheStartToItsScreen() {
        // With no preferences set, the privacy policy screen comes first.
        assertEquals(AgreePrivacyPolicyActivity::class.java.name, nextScreen())

        Prefs.setPrivacyPolicyAccepted(true)
        assertEquals(AuthenticationActivity::class.java.name, nextScreen())

        Prefs.setLoggedIn(true)
        assertEquals(SaveE2EActivity::class.java.name, nextScreen())

        Prefs.setE2EReady(true)
        // Without this grant, the splash screen would request permissions instead of routing to
        // the username step.
        grantPermissions()
        assertEquals(EnterUsernameActivity::class.java.name, nextScreen())

        // With setup info saved but setup not marked done, the profile setup screen comes next.
        Prefs.saveSetupInfo("+15550001111", "Ann", "Hi", "")
        assertEquals(SetupUserActivity::class.java.name, nextScreen())

        Prefs.setSetupDone(true)
        assertEquals(MainActivity::class.java.name, nextScreen())
    }

    @Test
    fun missingPermissionsAreAskedAndADenialOrInterruptionShowsTheDialog() {
        Prefs.setPrivacyPolicyAccepted(true)
        Prefs.setLoggedIn(true)
        Prefs.setE2EReady(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // A permission request shows up as a started activity with this action, and the request
        // includes the camera.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).nextStartedActivity.action)
        assertTrue(shadowOf(splash).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))

        // Empty result arrays stand for an interrupted request, which is expected to show the
        // dialog just as a denial does.
        splash.onRequestPermissionsResult(451, arrayOf(), intArrayOf())
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        grantPermissions()
        // Once every permission is granted, the routing continues to the username step.
        splash.onRequestPermissionsResult(451, Permissions.getPermissions(),
            IntArray(Permissions.getPermissions().size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(EnterUsernameActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun agreeingToThePolicyGoesBackToTheStart() {
        val activity = Robolectric.buildActivity(AgreePrivacyPolicyActivity::class.java).setup().get()

        // Agreeing records acceptance and returns to the splash screen, which routes again from
        // the new state.
        activity.findViewById<android.view.View>(com.two3four.R.id.btn_agree).performClick()

        assertTrue(Prefs.isPrivacyPolicyAccepted())
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
