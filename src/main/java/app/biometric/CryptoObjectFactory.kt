package app.biometric

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricPrompt
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Makes the crypto object a biometric unlock has to release: a cipher over a key in the Android
 * key store that only a strong biometric can unlock.
 */
class CryptoObjectFactory {

    /**
     * Throws InvalidAlgorithmParameterException when the device has no biometric enrolled.
     */
    fun create(): BiometricPrompt.CryptoObject {
        val cipher = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7
        )
        // The key requires user authentication, so this cipher can only be used once the prompt
        // has been passed with this crypto object.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        return BiometricPrompt.CryptoObject(cipher)
    }

    private fun key(): SecretKey {
        // load(null) must run before the Android key store can be read, since that store takes no
        // input stream.
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_NAME, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        // The block mode and padding must match the transformation in create(), or cipher.init
        // rejects the key.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
        const val KEY_NAME = "app_lock"
    }
}
