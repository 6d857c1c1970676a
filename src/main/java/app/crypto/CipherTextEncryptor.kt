/*
 * Encrypts text by encryption name, ignoring case: "AES" uses a lazily created AesCrypto, "E2E"
 * uses E2ECrypto for one or many recipient ids, and any other name returns the plain text
 * unchanged.
 */
package app.crypto

import app.encryption.AesCrypto
import e2e.E2ECrypto
import kotlinx.coroutines.CoroutineScope

class CipherTextEncryptor() {

    private val aesCrypto by lazy { AesCrypto() }

    suspend fun encryptText(
        scope:CoroutineScope,
        target: SingleUidOrMultiple,
        plainText: String,
        encryption: String
    ): String {
        var message = plainText
        if (encryption.equals("AES", ignoreCase = true)) {
            val result =
                aesCrypto.encryptPlainTextWithRandomIV(message)
            message = result
        } else if (encryption.equals("E2E", ignoreCase = true)) {
            // A non-null uids list wins; otherwise uid must be non-null, or the !! throws
            // NullPointerException.
            val result = if (target.uids != null) {
                E2ECrypto.encryptToMany(scope, target.uids!!, plainText)
            } else {
                E2ECrypto.encrypt(scope,target.uid!!, plainText)
            }
            message = result
        }
        return message
    }

}
