/*
 * Produces a backup password by encrypting a freshly built random string with AesCrypto under a
 * fixed key string, then passing the result to EThree.derivePasswords and returning only the
 * backupPassword it derives; nothing is stored, so each call yields a new value.
 */
package app.crypto

import app.encryption.AesCrypto
import com.virgilsecurity.android.ethree.interaction.EThree
import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom

object BackupPasswordGenerator {
    /**
     * Every character from '0' to 'z' in code order, so punctuation such as ':' and '@' is
     * included along with digits and letters.
     */
    private val charPool: Array<Char> = ('0'..'z').toList().toTypedArray()

    fun generate(): String {
        val uuid = UUID.randomUUID().toString()
        // UUID strings are 36 characters, so this keeps indexes 0 to 17, including the hyphens at
        // 8 and 13.
        val firstHalfUuid = uuid.substring(0,(uuid.length/2))
        // 32 random characters followed by the first half of a random UUID
        val random = SecureRandom().asKotlinRandom()
        val randomString = (1..32).map { charPool.random(random) }.joinToString("")
        val password =  randomString + firstHalfUuid

        val encryptedPassword = AesCrypto().encrypt(password, "REPLACE_WITH_SECRET_KEY")
        val passwords = EThree.derivePasswords(encryptedPassword)

        return passwords.backupPassword
    }
}
