/*
 * Builds the receiver's Message from a pushed message's database snapshot. toMessage reads each
 * field by key through three small helpers, takes the chat from the group flag, swaps the sent
 * type for its received one, and rebuilds the location and contact-card children only when those
 * nodes exist.
 */
package app.transfer

import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.RealmItemGroup
import com.devlomi.fireapp.model.realms.RealmLocation
import com.google.firebase.database.DataSnapshot

/**
 * Reads a message the way Message.toMap() sent it, as the receiver stores it: in the sender's chat
 * (or the group's), with the received type of each sent type.
 */
object MessageMapper {

    /** Sent type → received type; every other type stays as it is. */
    private val RECEIVED_TYPES = mapOf(
        Message.TYPE_TEXT to Message.TYPE_RECEIVED_TEXT,
        Message.TYPE_IMAGE to Message.TYPE_RECEIVED_IMAGE,
        Message.TYPE_VIDEO to Message.TYPE_RECEIVED_VIDEO,
        Message.TYPE_AUDIO to Message.TYPE_RECEIVED_AUDIO,
        Message.TYPE_VOICE to Message.TYPE_RECEIVED_VOICE,
        Message.TYPE_FILE to Message.TYPE_RECEIVED_FILE,
        Message.TYPE_CONTACT to Message.TYPE_RECEIVED_CONTACT,
        Message.TYPE_LOCATION to Message.TYPE_RECEIVED_LOCATION,
        Message.TYPE_SENT_REVOKED to Message.TYPE_RECEIVED_REVOKED,
        Message.TYPE_STICKER to Message.TYPE_RECEIVED_STICKER
    )

    @JvmStatic
    fun toMessage(snapshot: DataSnapshot): Message {
        // Any stored value comes back as its string, so a number under the key still gives text; a
        // missing key gives null.
        fun text(key: String) = snapshot.child(key).value?.toString()
        // Any numeric value, Long or Double, is cut to an Int; a missing key or a non-number gives
        // 0.
        fun number(key: String) = (snapshot.child(key).value as? Number)?.toInt() ?: 0
        // True only for a stored boolean true; a missing key or the string "true" gives false.
        fun flag(key: String) = snapshot.child(key).value == true

        val message = Message()
        message.messageId = text("messageId")
        message.fromId = text("fromId")
        message.receiverId = text("receiverId")
        message.isGroup = flag("isGroup")
        message.isBroadcast = flag("isBroadcast")
        message.isForwarded = flag("isForwarded")
        // A group message belongs to the group's chat, any other one to the sender's.
        message.chatId = if (message.isGroup) message.receiverId else message.fromId
        // For example, a sent TYPE_TEXT becomes TYPE_RECEIVED_TEXT, while a type not in the map,
        // including 0 from a missing key, is kept.
        message.type = number("type").let { RECEIVED_TYPES[it] ?: it }
        message.timestamp = text("timestamp")
        message.content = text("content")
        message.partialText = text("partialText")
        message.caption = text("caption")
        message.fileName = text("fileName")
        message.mediaUrl = text("mediaUrl")
        message.thumbnail = text("thumbnail")
        message.thumbnailHash = text("thumbnailHash")
        message.encryptionType = text("encryptionType")
        message.mediaSize = number("mediaSize")
        message.mediaDuration = number("mediaDuration")

        val location = snapshot.child("location")
        if (location.exists()) {
            val lat = location.child("lat").value
            val lng = location.child("lng").value
            val address = location.child("address").value as? String
            val name = location.child("name").value as? String
            // Numeric coordinates take the double constructor; otherwise string or missing ones go
            // to the other constructor, after address and name.
            message.location = if (lat is Number && lng is Number) {
                RealmLocation(lat.toDouble(), lng.toDouble(), address, name)
            } else {
                RealmLocation(address, name, lat as? String, lng as? String)
            }
        }

        val card = snapshot.child("sender")
        if (card.exists()) {
            // A group id or label that isn't a string is left null.
            message.sender = RealmItemGroup().apply {
                groupIdValue = card.child("groupId").value as? String
                labelValue = card.child("label").value as? String
            }
        }
        return message
    }
}
