/*
 * Runs the key setup once, in a coroutine tied to the activity's lifecycle. On the IO dispatcher
 * it gets the E3 instance for the current uid and tries a backup. Only when that fails because the
 * user is already registered does it restore instead. Any other failure hides the spinner, shows
 * an error text and leaves the screen open. Success sets the E2E-ready preference, starts
 * SplashActivity and finishes.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import app.firebase.FireManager
import app.transfer.Prefs
import com.two3four.R
import com.virgilsecurity.android.common.exception.EThreeException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs up the signed-in user's E2E key, or restores it for a user registered before, marks E2E as
 * ready and goes back to the start screen.
 */
class SaveE2EActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_e2e)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val eThree = EThreeProvider.getAsync(this, FireManager.uid).await()
                    try {
                        EThreeBackup.backup(eThree, this)
                    } catch (e: EThreeException) {
                        // Only the already-registered case falls through to restore; every other
                        // EThreeException is rethrown and lands in the outer Exception catch.
                        if (e.description != EThreeException.Description.USER_IS_ALREADY_REGISTERED) throw e
                        EThreeBackup.restore(eThree, this)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation has to be rethrown before the general catch below, or a cancelled
                // setup would be shown as a key error on views of a finished activity.
                throw e
            } catch (e: Exception) {
                findViewById<ProgressBar>(R.id.progress_e2e).visibility = View.GONE
                findViewById<TextView>(R.id.tv_e2e_status).setText(R.string.e2e_key_error)
                return@launch
            }
            // Reached only when backup or restore succeeded, back on the main thread where
            // lifecycleScope launches.
            Prefs.setE2EReady(true)
            startActivity(Intent(this@SaveE2EActivity, SplashActivity::class.java))
            finish()
        }
    }
}
