// Stand-in for Virgil E3Kit's EThree (com.virgilsecurity:ethree), no network: an EC P-256 key pair
// per identity made with the JDK's crypto, kept in an in-memory local key store; public keys in an
// in-memory card directory and password-encrypted private-key backups in an in-memory cloud store
// (both per process, standing in for the Virgil cloud). authEncrypt signs with the sender's key and
// encrypts with AES-GCM under a content key wrapped for each recipient (and the sender) by ECDH.
package com.virgilsecurity.android.ethree.interaction

import android.content.Context
import com.virgilsecurity.android.common.callback.OnGetTokenCallback
import com.virgilsecurity.android.common.exception.EThreeException
import com.virgilsecurity.android.common.exception.EThreeException.Description
import com.virgilsecurity.android.common.model.DerivedPasswords
import com.virgilsecurity.android.common.model.FindUsersResult
import com.virgilsecurity.common.model.Completable
import com.virgilsecurity.common.model.Result
import com.virgilsecurity.sdk.cards.Card
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The context argument is ignored in this stub, while the real EThree uses it to set up the key
 * storage on the device.
 */
class EThree(
    val identity: String,
    private val tokenCallback: OnGetTokenCallback,
    @Suppress("UNUSED_PARAMETER") context: Context
) {

    /** Makes a key pair, keeps it locally and publishes its public key under the identity. */
    fun register(): Completable = completable {
        synchronized(lock) {
            if (cards.containsKey(identity)) throw EThreeException(Description.USER_IS_ALREADY_REGISTERED)
            if (localKeys.containsKey(identity)) throw EThreeException(Description.PRIVATE_KEY_EXISTS)
            val keyPair = newKeyPair()
            localKeys[identity] = keyPair
            // The card goes only into a map inside this process, so other processes and devices
            // never find it, unlike the real register(), which publishes the card to the Virgil
            // cloud.
            cards[identity] = Card(identity, keyPair.public)
        }
    }

    /**
     * Local keys sit in a map shared by every EThree object in the process and vanish when the
     * process ends, while the real SDK keeps the private key in storage on the device that
     * outlives the process.
     */
    fun hasLocalPrivateKey(): Boolean = localKeys.containsKey(identity)

    /** Removes the local private key; the card and the backup stay in the cloud. */
    fun cleanup() {
        localKeys.remove(identity)
    }

    /** Stores the local key pair in the cloud, encrypted with a key made from the password. */
    fun backupPrivateKey(password: String): Completable = completable {
        val keyPair = localKeyPair()
        val plain = writeBytes { out ->
            out.writeBlock(keyPair.public.encoded)
            out.writeBlock(keyPair.private.encoded)
        }
        val salt = randomBytes(16)
        // The backup stays in this process's memory, while the real backupPrivateKey() stores it
        // in the Virgil cloud, where another device can restore it.
        backups[identity] = salt + seal(passwordKey(password, salt), plain)
    }

    /** Brings the backed-up key pair back into the local key store. */
    fun restorePrivateKey(password: String): Completable = completable {
        if (hasLocalPrivateKey()) throw EThreeException(Description.PRIVATE_KEY_EXISTS)
        val backup = backups[identity] ?: throw EThreeException(Description.NO_PRIVATE_KEY_BACKUP)
        val plain = try {
            open(passwordKey(password, backup.copyOfRange(0, 16)), backup.copyOfRange(16, backup.size))
        } catch (e: GeneralSecurityException) {
            throw EThreeException(Description.WRONG_PASSWORD, e)
        }
        val input = DataInputStream(ByteArrayInputStream(plain))
        val factory = KeyFactory.getInstance("EC")
        val public = factory.generatePublic(X509EncodedKeySpec(input.readBlock()))
        val private = factory.generatePrivate(PKCS8EncodedKeySpec(input.readBlock()))
        localKeys[identity] = KeyPair(public, private)
    }

    fun findUser(identity: String): Result<Card> = result {
        // Here the token only has to be non-empty, while the real SDK sends the JWT from the
        // callback to the Virgil cloud, which checks it.
        authorize()
        cards[identity] ?: throw EThreeException(Description.USER_IS_NOT_REGISTERED)
    }

    fun findUsers(identities: List<String>): Result<FindUsersResult> = result {
        authorize()
        FindUsersResult().apply {
            identities.forEach { put(it, cards[it] ?: throw EThreeException(Description.USER_IS_NOT_REGISTERED)) }
        }
    }

    fun authEncrypt(text: String, user: Card): String =
        authEncrypt(text, FindUsersResult().apply { put(user.identity, user) })

    /** Signs the text with the local key and encrypts it for the users and for this identity. */
    fun authEncrypt(text: String, users: FindUsersResult): String {
        val own = localKeyPair()
        val recipients = users.values.associate { it.identity to it.publicKey } + (identity to own.public)
        val contentKey = randomBytes(32)
        val ephemeral = newKeyPair()
        val signature = Signature.getInstance(SIGNATURE).run {
            initSign(own.private)
            update(text.toByteArray())
            sign()
        }
        val body = writeBytes { out ->
            out.writeBlock(signature)
            out.write(text.toByteArray())
        }
        val message = writeBytes { out ->
            out.writeBlock(ephemeral.public.encoded)
            out.writeInt(recipients.size)
            recipients.forEach { (recipient, publicKey) ->
                out.writeUTF(recipient)
                out.writeBlock(seal(sharedKey(ephemeral.private, publicKey), contentKey))
            }
            out.writeBlock(seal(SecretKeySpec(contentKey, "AES"), body))
        }
        // The result is base64 of this stub's own byte layout, not the message format the real
        // EThree writes and reads, so texts from one cannot be decrypted by the other.
        return Base64.getEncoder().encodeToString(message)
    }

    /** Decrypts a text encrypted for this identity and checks that the user signed it. */
    fun authDecrypt(text: String, user: Card): String {
        val own = localKeyPair()
        val input = DataInputStream(ByteArrayInputStream(Base64.getDecoder().decode(text)))
        val ephemeral = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(input.readBlock()))
        var wrappedKey: ByteArray? = null
        repeat(input.readInt()) {
            val recipient = input.readUTF()
            val wrapped = input.readBlock()
            if (recipient == identity) wrappedKey = wrapped
        }
        val contentKey = open(sharedKey(own.private, ephemeral), wrappedKey
            ?: throw GeneralSecurityException("Not encrypted for $identity"))
        val body = DataInputStream(ByteArrayInputStream(open(SecretKeySpec(contentKey, "AES"), input.readBlock())))
        val signature = body.readBlock()
        val plain = body.readBytes()
        val verified = Signature.getInstance(SIGNATURE).run {
            initVerify(user.publicKey)
            update(plain)
            verify(signature)
        }
        if (!verified) throw SignatureException("Not signed by ${user.identity}")
        return String(plain)
    }

    private fun authorize() {
        if (tokenCallback.onGetToken().isEmpty()) throw IllegalStateException("No token for $identity")
    }

    private fun localKeyPair(): KeyPair =
        localKeys[identity] ?: throw EThreeException(Description.MISSING_PRIVATE_KEY)

    private fun completable(work: () -> Unit): Completable = object : Completable {
        override fun execute() {
            authorize()
            work()
        }
    }

    private fun <T> result(work: () -> T): Result<T> = object : Result<T> {
        override fun get(): T = work()
    }

    companion object {
        private const val SIGNATURE = "SHA256withECDSA"
        private val lock = Any()
        private val random = SecureRandom()

        /** The cloud: published cards and private-key backups. */
        private val cards = ConcurrentHashMap<String, Card>()
        private val backups = ConcurrentHashMap<String, ByteArray>()

        /** The device's key store. */
        private val localKeys = ConcurrentHashMap<String, KeyPair>()

        /** Two unrelated passwords from one: the halves of its SHA-512 hash. */
        @JvmStatic
        fun derivePasswords(password: String): DerivedPasswords {
            val hash = MessageDigest.getInstance("SHA-512").digest(password.toByteArray())
            val encoder = Base64.getEncoder()
            return DerivedPasswords(
                encoder.encodeToString(hash.copyOfRange(0, 32)),
                encoder.encodeToString(hash.copyOfRange(32, 64))
            )
        }

        private fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"), random)
            generateKeyPair()
        }

        private fun randomBytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }

        private fun sharedKey(private: PrivateKey, public: PublicKey): SecretKeySpec {
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(private)
            agreement.doPhase(public, true)
            return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
        }

        private fun passwordKey(password: String, salt: ByteArray): SecretKeySpec {
            val spec = PBEKeySpec(password.toCharArray(), salt, 10_000, 256)
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        }

        /** AES-GCM: a random 12-byte IV followed by the cipher text. */
        private fun seal(key: SecretKeySpec, plain: ByteArray): ByteArray {
            val iv = randomBytes(12)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            return iv + cipher.doFinal(plain)
        }

        private fun open(key: SecretKeySpec, sealed: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
            return cipher.doFinal(sealed, 12, sealed.size - 12)
        }

        private fun writeBytes(write: (DataOutputStream) -> Unit): ByteArray {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use(write)
            return bytes.toByteArray()
        }

        private fun DataOutputStream.writeBlock(block: ByteArray) {
            writeInt(block.size)
            write(block)
        }

        private fun DataInputStream.readBlock(): ByteArray = ByteArray(readInt()).also { readFully(it) }
    }
}
