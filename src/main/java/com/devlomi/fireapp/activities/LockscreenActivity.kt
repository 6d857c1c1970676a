/*
 * Keeps the app locked behind a biometric check. Each resume, and each tap on retry, checks which
 * biometric type is available, builds a crypto object off the main thread, and waits for the
 * prompt inside a lifecycle coroutine. On success it stores the unlock time in Prefs and finishes.
 * On failure it tints the icon red, shows the error text, and decides whether retry is offered.
 */
package com.devlomi.fireapp.activities

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.lifecycleScope
import app.resources.ViewIds
import app.transfer.Prefs
import com.two3four.R
import app.biometric.BiometricAuthException
import app.biometric.BiometricChecker
import app.biometric.CryptoObjectFactory
import app.biometric.PromptInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LockscreenActivity:AppCompatActivity() {

    /**
     * Left empty so the back key cannot leave this screen without authenticating.
     */
    override fun onBackPressed() {
    //do not allow back press
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockscreen)
        findViewById<Button>(ViewIds.btnRetry).setOnClickListener{
            showBiometricPrompt()
        }
    }

    /**
     * The prompt runs on every resume, so coming back to this activity asks again.
     */
    override fun onResume() {
        super.onResume()
        showBiometricPrompt()
    }

    private fun showBiometricPrompt(){
        // Below API 23 this returns at once, so no prompt and no status text appear.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return

        val availability = BiometricChecker.get(applicationContext)

        if (availability !is BiometricChecker.Available){
            val errorMessage = getString(R.string.biometrics_not_available)
            findViewById<TextView>(ViewIds.statusText).text = errorMessage
            Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show()
            return
        }
        // Only Face, Iris and Fingerprint get their own label. Any other Available subtype falls
        // back to the generic biometric string, so a Fingerprint result puts the fingerprint name
        // into the authenticate_with title.
        val biometricTitle = when(availability){
            BiometricChecker.Available.Face -> R.string.face
            BiometricChecker.Available.Iris -> R.string.iris
            BiometricChecker.Available.Fingerprint -> R.string.fingerprint
            else -> R.string.biometric
        }.let { getString(it) }


        // Retry stays hidden while a prompt is in flight, so it cannot start a second one. The
        // catch block decides whether it comes back.
        findViewById<Button>(ViewIds.btnRetry).visibility = View.GONE


        lifecycleScope.launch {
            try {
                // The crypto object is built on the IO dispatcher. Anything it throws lands in the
                // catch below as a non-biometric failure.
                val cryptoObject = withContext(Dispatchers.IO) {
                    CryptoObjectFactory().create()
                }
                val promptInfo =
                    PromptInfo(
                        getString(R.string.authenticate_with,biometricTitle),
                        getString(R.string.cancel),
                        cryptoObject
                    )


                // The unlock time is saved only if this call returns without throwing. The
                // callback shows the progress bar while the prompt reports processing.
                BiometricChecker.authenticate(
                    this@LockscreenActivity,
                    promptInfo
                ) { isProcessing ->
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility =
                        if (isProcessing) View.VISIBLE else View.GONE

                }

                // the user has just passed successfully
                Prefs.setLastUnlockTime(System.currentTimeMillis())
                finish()
            } catch (e: Exception) {
                if (e is BiometricAuthException) {


                    // Cancellation by the user, the negative button or the system brings retry
                    // back. Any other code, such as ERROR_LOCKOUT, hides it and leaves only the
                    // error text.
                    when (e.errorCode()) {
                        BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        BiometricPrompt.ERROR_CANCELED -> {
                            findViewById<Button>(ViewIds.btnRetry).visibility = View.VISIBLE
                        }
                        else -> {
                            findViewById<Button>(ViewIds.btnRetry).visibility = View.GONE
                        }
                    }

                    // SRC_IN keeps the icon's shape but paints it solid red to mark the failure.
                    findViewById<ImageView>(ViewIds.icon).setColorFilter(
                        Color.RED,
                        android.graphics.PorterDuff.Mode.SRC_IN
                    )
                    findViewById<TextView>(ViewIds.statusText).text = e.errorMessage()

                }

                // Any other failure (no biometric enrolled, a key that can no longer be used)
                // shows retry so the user can try again; a cancelled coroutine shows nothing.
                if (e !is BiometricAuthException && e !is CancellationException) {
                    val errorMessage = getString(R.string.biometrics_not_available)
                    findViewById<TextView>(ViewIds.statusText).text = errorMessage
                    findViewById<Button>(ViewIds.btnRetry).visibility = View.VISIBLE
                    Toast.makeText(this@LockscreenActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }


    }

}
