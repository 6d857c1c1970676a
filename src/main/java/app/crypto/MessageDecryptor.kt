/*
 * Decrypts the encrypted fields of a received Message in place through a CipherTextDecryptor,
 * passing the message's fromId as the sender and its encryptionType as the scheme for every field.
 * decryptMessage stores the caller's scope in a field first, and each private helper reads that
 * field, so the helpers can only run after it is set. Null or empty content, thumbnail and partial
 * text come back as null, and a missing sender or location is returned as null; all other fields
 * are replaced with their decrypted form.
 */
package app.crypto

import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.RealmItemGroup
import com.devlomi.fireapp.model.realms.RealmLocation
import kotlinx.coroutines.CoroutineScope
import app.transfer.PhoneNumberCodec

class MessageDecryptor(private val decryptionHelper: CipherTextDecryptor) {

    /**
     * Set at the start of each decryptMessage call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScope: CoroutineScope

    // Decrypts the message's fields in place and returns the same instance
    suspend fun decryptMessage(message: Message, scope: CoroutineScope): Message {
        // Fields are decrypted one after another in this order, so if a later step throws, the
        // earlier fields have already been replaced on the message.
        coroutineScope = scope
        message.content = decryptContentText(message)
        message.thumbnail = decryptThumbnail(message)
        message.sender = decryptContact(message)
        message.location = decryptLocation(message)
        message.partialText = decryptPartialText(message)
        return message
    }

    private suspend fun decryptContact(message: Message): RealmItemGroup? {
        val contact = message.sender ?: return null
        val label = contact.labelValue
        val fromId = message.fromId
        val groupId = contact.groupIdValue

        // The group id is decrypted even when label is null, because this runs before the early
        // return below.
        if (groupId != null) {
            contact.groupIdValue = decryptionHelper.decryptText(
                coroutineScope,fromId, groupId, message.encryptionType
            )
        }

        if (label == null)
            return contact

        val decryptedLabel =
            decryptionHelper.decryptText(coroutineScope,fromId, label, message.encryptionType)
        // The decrypted label is parsed into numbers by PhoneNumberCodec, and those become the
        // contact's items.
        val contacts = PhoneNumberCodec.parseNumbers(decryptedLabel)
        contact.setItemsFromList(
            contacts
        )
        return contact
    }

    private suspend fun decryptContentText(message: Message): String? {
        // Empty strings are treated like null, so an empty content is turned into null by
        // decryptMessage.
        if (message.content.isNullOrEmpty()) {
            return null
        }
        return decryptionHelper.decryptText(coroutineScope,message.fromId, message.content!!, message.encryptionType)
    }

    private suspend fun decryptLocation(message: Message): RealmLocation? {
        val location = message.location ?: return null
        val fromId = message.fromId

        location.nameValue?.let {
            // Name and address are skipped when empty, which keeps the empty string in place.
            if (!it.isEmpty()) {
                location.nameValue = decryptionHelper.decryptText(coroutineScope,fromId, it, message.encryptionType)
            }
        }
        location.addressValue?.let {
            if (!it.isEmpty()) {
                location.addressValue = decryptionHelper.decryptText(coroutineScope,fromId, it, message.encryptionType)
            }
        }

        location.latitudeTextValue?.let {
            val latitudeDecrypted = decryptionHelper.decryptText(coroutineScope,fromId, it, message.encryptionType)
            location.latitudeTextValue = latitudeDecrypted
            location.latitudeValue = latitudeDecrypted.toDouble()
        }

        location.longitudeTextValue?.let {
            val longitudeDecrypted = decryptionHelper.decryptText(coroutineScope,fromId, it, message.encryptionType)
            location.longitudeTextValue = longitudeDecrypted
            location.longitudeValue = longitudeDecrypted.toDouble()
        }

        return location
    }

    private suspend fun decryptThumbnail(message: Message): String? {
        if (message.thumbnail.isNullOrEmpty()) {
            return null
        }
        return decryptionHelper.decryptText(coroutineScope,message.fromId, message.thumbnail!!, message.encryptionType)
    }

    private suspend fun decryptPartialText(message: Message): String? {
        if (message.partialText.isNullOrEmpty()) {
            return null
        }
        return decryptionHelper.decryptText(
            coroutineScope,
            message.fromId,
            message.partialText!!,
            message.encryptionType
        )
    }

}
