package app.biometric

/**
 * A biometric prompt that ended without success: [errorCode] is one of the
 * BiometricPrompt.ERROR_* codes.
 */
class BiometricAuthException(
    private val errorCode: Int,
    private val errorMessage: CharSequence
) : Exception(errorMessage.toString()) {
    /**
     * These keep the prompt's code and text apart from the exception's message string.
     */
    fun errorCode(): Int = errorCode
    fun errorMessage(): CharSequence = errorMessage
}
