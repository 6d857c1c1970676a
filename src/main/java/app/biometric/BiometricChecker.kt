/*
 * Decides whether the app can be unlocked with a strong biometric, and which kind the device
 * offers. It also runs the prompt as a suspending call. get asks BiometricManager first and only
 * then checks the device's features. authenticate wraps BiometricPrompt's callbacks in a
 * cancellable coroutine and brackets the wait with calls to onProcessing.
 */
package app.biometric

import android.content.Context
import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Whether the device can unlock the app with a strong biometric, and of which kind.
 */
sealed class BiometricChecker {

    sealed class Available : BiometricChecker() {
        object Face : Available()
        object Iris : Available()
        object Fingerprint : Available()

        /** Several kinds, or a kind the device does not name. */
        object Biometric : Available()
    }

    object Unavailable : BiometricChecker()

    companion object {

        fun get(context: Context): BiometricChecker {
            val result = BiometricManager.from(context)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            // Any answer other than BIOMETRIC_SUCCESS makes the device Unavailable, whatever
            // hardware features it reports.
            if (result != BiometricManager.BIOMETRIC_SUCCESS) return Unavailable
            val pm = context.packageManager
            val kinds = listOf(
                Available.Face to PackageManager.FEATURE_FACE,
                Available.Iris to PackageManager.FEATURE_IRIS,
                Available.Fingerprint to PackageManager.FEATURE_FINGERPRINT
            ).filter { pm.hasSystemFeature(it.second) }
            // A kind is named only when exactly one feature matches. A device with both face and
            // fingerprint has two matches, and one with none has zero; both fall back to
            // Biometric.
            return kinds.singleOrNull()?.first ?: Available.Biometric
        }

        /**
         * Shows the biometric prompt and returns once the user passed it. Throws
         * [BiometricAuthException] when the prompt ends otherwise. [onProcessing] is told true
         * while the prompt is up and false once it has ended.
         */
        suspend fun authenticate(
            activity: FragmentActivity,
            promptInfo: PromptInfo,
            onProcessing: (Boolean) -> Unit
        ) {
            // The caller hears true before the prompt is built, and hears it even if building the
            // prompt throws.
            onProcessing(true)
            try {
                // The coroutine waits here until a callback resumes it. onAuthenticationFailed is
                // not overridden, so a rejected attempt leaves the prompt open and keeps the
                // coroutine waiting.
                suspendCancellableCoroutine<Unit> { continuation ->
                    val prompt = BiometricPrompt(
                        activity,
                        ContextCompat.getMainExecutor(activity),
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                // The isActive check makes sure that a callback arriving after
                                // cancellation or after an earlier resume does not resume the
                                // continuation a second time.
                                if (continuation.isActive) continuation.resume(Unit)
                            }

                            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                                if (continuation.isActive) {
                                    // The error code and message are wrapped so the caller can
                                    // tell a dismissal from a lockout by the code it catches.
                                    continuation.resumeWithException(BiometricAuthException(errorCode, errString))
                                }
                            }
                        })
                    // Cancelling the calling coroutine also closes the prompt on screen.
                    continuation.invokeOnCancellation { prompt.cancelAuthentication() }
                    prompt.authenticate(
                        BiometricPrompt.PromptInfo.Builder()
                            .setTitle(promptInfo.title)
                            .setNegativeButtonText(promptInfo.negativeButtonText)
                            .build(),
                        promptInfo.cryptoObject
                    )
                }
            } finally {
                // This runs on success, on error and on cancellation, so each true sent to
                // onProcessing is followed by a false.
                onProcessing(false)
            }
        }
    }
}
