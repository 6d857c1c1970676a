/*
 * Picks a decryption by encryption name, ignoring case: "AES" goes to a lazily created AesCrypto,
 * "E2E" goes to E2ECrypto with the sender id, and any other name returns the cipher text
 * unchanged.
 */
package app.crypto

import app.encryption.AesCrypto
import e2e.E2ECrypto
import kotlinx.coroutines.CoroutineScope

class CipherTextDecryptor() {

    private val aesCrypto by lazy { AesCrypto() }

    suspend fun decryptText(scope:CoroutineScope,sender: String, cipherText: String, encryption: String): String {
        var message = cipherText
        if (encryption.equals("AES", ignoreCase = true)) {
            val result = aesCrypto.decryptCipherTextWithRandomIV(message)
            message = result
        } else if (encryption.equals("E2E", ignoreCase = true)) {
            val result = E2ECrypto.decrypt(scope,sender, cipherText)
            message = result
        }
        return message
    }

}
