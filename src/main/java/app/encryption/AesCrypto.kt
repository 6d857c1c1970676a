package app.encryption

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-CBC over Base64 text. The key is the SHA-256 hash of a key string; the "random IV" pair
 * uses the app's own key (the same on every install, so group members can read each other's
 * messages) and puts a new IV in front of each cipher text.
 */
class AesCrypto {

    /** Encrypts under the given key with a zero IV: the same text and key give the same result. */
    fun encrypt(text: String, key: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, ByteArray(IV_SIZE)).doFinal(text.toByteArray()), Base64.NO_WRAP)

    fun encryptPlainTextWithRandomIV(plainText: String): String {
        // A fresh 16-byte IV for each message, sent as the first 16 bytes so that decryption can
        // recover it.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val encrypted = cipher(Cipher.ENCRYPT_MODE, APP_KEY, iv).doFinal(plainText.toByteArray())
        // A 5-byte text pads to 16 cipher bytes; with the IV that makes 32 bytes, or 44 Base64
        // characters.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    fun decryptCipherTextWithRandomIV(cipherText: String): String {
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        // Input shorter than IV_SIZE bytes fails here; a wrong key or altered bytes usually fail
        // in doFinal with a padding error.
        val cipher = cipher(Cipher.DECRYPT_MODE, APP_KEY, bytes.copyOfRange(0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        // Hashing turns a key string of any length into 32 bytes, which makes this AES-256.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
        }
    }

    private companion object {
        const val IV_SIZE = 16
        const val APP_KEY = "REPLACE_WITH_SECRET_KEY"
    }
}
