/*
 * Round-trips text messages through MessageEncryptor and MessageDecryptor. A one-to-one message
 * resolves to E2E: both users' keys are backed up first, the sender is signed in to encrypt and
 * the receiver to decrypt. The text and every location field must then come back exactly. A group
 * message resolves to AES and goes through both steps without switching users.
 */
package app.crypto

import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.RealmLocation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MessageCryptoTest {

    private fun textMessage(from: String, to: String, text: String) = Message().apply {
        type = Message.TYPE_TEXT
        fromId = from
        receiverId = to
        content = text
        location = RealmLocation(51.5, -0.12, "Baker Street", "Home")
        // This is resolved from the fields set above, so it must come after the type, sender and
        // receiver.
        encryptionType = EncryptionType.resolveEncryptionType(this)
    }

    @Test
    fun aMessageEncryptedForTheReceiverIsReadOnTheReceiversSide() = runBlocking {
        val alice = UUID.randomUUID().toString()
        val bob = UUID.randomUUID().toString()
        // Random uids give fresh identities on each run. Each one gets an E3 instance, which is
        // awaited and backed up before any message is encrypted.
        for (uid in listOf(alice, bob)) EThreeBackup.backup(EThreeProvider.getAsync(this, uid).await(), this)
        val message = textMessage(alice, bob, "see you at noon")
        assertEquals("E2E", message.encryptionType)

        signIn(alice)
        MessageEncryptor(CipherTextEncryptor()).encryptMessage(message, this)
        assertFalse(message.content.contains("noon"))
        // The location name is encrypted along with the content.
        assertFalse(message.location.nameValue == "Home")

        signIn(bob)
        MessageDecryptor(CipherTextDecryptor()).decryptMessage(message, this)
        assertEquals("see you at noon", message.content)
        assertEquals("Home", message.location.nameValue)
        assertEquals("Baker Street", message.location.addressValue)
        // A delta of 0.0 demands the exact coordinates back.
        assertEquals(51.5, message.location.latitudeValue, 0.0)
        assertEquals(-0.12, message.location.longitudeValue, 0.0)
    }

    @Test
    fun aGroupMessageGoesThroughAes() = runBlocking {
        val message = textMessage("sender", "group", "hello all").apply {
            isGroup = true
            // Resolved again because the value set in textMessage was computed while isGroup was
            // still false.
            encryptionType = EncryptionType.resolveEncryptionType(this)
        }
        assertEquals("AES", message.encryptionType)

        MessageEncryptor(CipherTextEncryptor()).encryptMessage(message, this)
        assertFalse(message.content.contains("hello"))

        MessageDecryptor(CipherTextDecryptor()).decryptMessage(message, this)
        assertEquals("hello all", message.content)
        assertEquals("Home", message.location.nameValue)
    }

    companion object {
        /**
         * Uses reflection to build a user through the non-public two-string constructor, with the
         * uid and a fixed phone number. It then sets that user into FirebaseAuth's private
         * currentUser field, so code run afterwards sees this uid as signed in.
         */
        fun signIn(uid: String) {
            val user = FirebaseUser::class.java.getDeclaredConstructor(String::class.java, String::class.java)
                .apply { isAccessible = true }.newInstance(uid, "+15550000000")
            FirebaseAuth::class.java.getDeclaredField("currentUser").apply { isAccessible = true }
                .set(FirebaseAuth.getInstance(), user)
        }
    }
}
