/*
 * Encrypts the text-bearing parts of a Message in place before sending: content, thumbnail, sender
 * contact fields and location fields, each through CipherTextEncryptor. encryptMessage must be the
 * entry point, because it stores the caller's CoroutineScope in a field that every later
 * encryptText call reads. Each part builds a SingleUidOrMultiple from the receiver id plus the
 * broadcast list when that list is non-empty, so every field is encrypted for the same recipients.
 * Content is encrypted first but written back last, because encryptHalfContent still needs the
 * plain text.
 */
package app.crypto

import app.transfer.FirebaseHelper
import app.transfer.PhoneNumberCodec
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.RealmItemGroup
import com.devlomi.fireapp.model.realms.RealmLocation
import kotlinx.coroutines.CoroutineScope

class MessageEncryptor(
        private val encryptionHelper: CipherTextEncryptor
) {
    /**
     * Assigned on every encryptMessage call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScope: CoroutineScope

    suspend fun encryptMessage(message: Message, coroutineScope: CoroutineScope): Message {
        this.coroutineScope = coroutineScope
        val content = encryptText(message)
        message.setThumbnail(encryptThumbnail(message))
        message.setSender(encryptContact(message))
        message.setLocation(encryptLocation(message))

        // long encrypted texts also get an encrypted first half of the plain content
        if (message.isTextMessage() && content != null && content.length > FirebaseHelper.MAX_CONTENT_LENGTH) {
            // The length test uses the encrypted content, while the half that gets encrypted comes
            // from message.content, which is still plain at this point.
            message.setPartialText(encryptHalfContent(message))
        }
        // Null or empty original content leaves content null here, so an empty string becomes null
        // on the message.
        message.content = content
        return message
    }

    private suspend fun encryptContact(message: Message): RealmItemGroup? {
        val contact = message.getSender() ?: return null

        // An empty broadcast list counts as none, leaving only the receiver id as recipient.
        val uids = if (!message.getBroadcastItems().isNullOrEmpty()) message.getBroadcastItems() else null

        val singleOrMultipleUids = SingleUidOrMultiple(message.getReceiverId(), uids)

        val groupId = contact.getGroupIdValue()
        if (groupId != null) {
            val encryptedGroupId = encryptText(singleOrMultipleUids, groupId, message.encryptionType)
            contact.setGroupIdValue(encryptedGroupId)
        }

        // When the joined numbers are null or blank, the contact returns with at most its group id
        // encrypted.
        val string = PhoneNumberCodec.joinNumbers(contact.itemsValue)
        if (string == null || string.isNullOrBlank()) return contact

        val encryptedString =
                encryptText(singleOrMultipleUids, string, message.encryptionType)

        // The encrypted numbers go into the label field; itemsValue itself is left unchanged.
        contact.setLabelValue(encryptedString)

        return contact
    }

    private suspend fun encryptText(message: Message): String? {
        // Returns null for null or empty content, which encryptMessage then writes back as the
        // content.
        if (message.content.isNullOrEmpty()) return null


        val uids = if (!message.getBroadcastItems().isNullOrEmpty()) message.getBroadcastItems() else null

        val singleOrMultipleUids = SingleUidOrMultiple(message.getReceiverId(), uids)

        val content = encryptText(singleOrMultipleUids,
                message.content, message.encryptionType)
        return content
    }

    private suspend fun encryptLocation(message: Message): RealmLocation? {
        val location = message.getLocation() ?: return null

        val uids = if (!message.getBroadcastItems().isNullOrEmpty()) message.getBroadcastItems() else null

        val singleOrMultipleUids = SingleUidOrMultiple(message.getReceiverId(), uids)

        if (!location.nameValue.isNullOrEmpty()) {

            val encryptedLocationName = encryptText(singleOrMultipleUids,
                    location.nameValue, message.encryptionType)
            location.nameValue = encryptedLocationName

        }

        if (!location.addressValue.isNullOrEmpty()) {
            val encryptedLocationAddress = encryptText(singleOrMultipleUids,
                    location.addressValue, message.encryptionType)

            location.addressValue = encryptedLocationAddress
        }


        // Latitude and longitude are always encrypted, as their toString text, even when name and
        // address were skipped; results go into the text-value fields.
        val encryptedLatitude =
                encryptText(singleOrMultipleUids, location.getLatitudeValue().toString(), message.encryptionType)

        location.setLatitudeTextValue(encryptedLatitude)

        val encryptedLongitude =
                encryptText(singleOrMultipleUids, location.getLongitudeValue().toString(), message.encryptionType)

        location.setLongitudeTextValue(encryptedLongitude)

        return location
    }

    private suspend fun encryptThumbnail(message: Message): String? {
        // Null or empty thumbnails become null on the message through setThumbnail.
        if (message.getThumbnail().isNullOrEmpty()) return null

        val uids = if (!message.getBroadcastItems().isNullOrEmpty()) message.getBroadcastItems() else null

        val singleOrMultipleUids = SingleUidOrMultiple(message.getReceiverId(), uids)

        val thumbnail = encryptText(singleOrMultipleUids, message.getThumbnail()!!, message.encryptionType)

        return thumbnail
    }

    private suspend fun encryptHalfContent(message: Message): String? {
        if (message.content.isNullOrEmpty()) return null
        val uids = if (!message.getBroadcastItems().isNullOrEmpty()) message.getBroadcastItems() else null

        val singleOrMultipleUids = SingleUidOrMultiple(message.getReceiverId(), uids)

        val text = message.content
        // Integer division: a 7-character text yields its first 3 characters, and a 1-character
        // text yields an empty string.
        val halfContent = text!!.substring(0, text.length / 2)

        val encryptedText =
                encryptText(singleOrMultipleUids, halfContent
                        , message.encryptionType)

        return encryptedText
    }

    /**
     * Every field passes through here, so coroutineScope must already be set by encryptMessage.
     */
    private suspend fun encryptText(participantsIds: SingleUidOrMultiple, text: String, encryptionType: String): String {
        return encryptionHelper.encryptText(coroutineScope, participantsIds, text, encryptionType)
    }
}
