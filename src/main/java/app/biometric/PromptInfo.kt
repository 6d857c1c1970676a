package app.biometric

import androidx.biometric.BiometricPrompt

/**
 * What the biometric prompt shows, and the key it unlocks.
 */
data class PromptInfo(
    val title: String,
    val negativeButtonText: String,
    val cryptoObject: BiometricPrompt.CryptoObject
)
