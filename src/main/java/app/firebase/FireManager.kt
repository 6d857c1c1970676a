package app.firebase

import android.content.Context
import android.provider.Settings
import app.transfer.MessageDatabase
import com.devlomi.fireapp.model.realms.Message
import app.transfer.FirebaseHelper
import app.util.setValue2
import app.util.awaitTask
import com.devlomi.fireapp.utils.MyApp
import app.transfer.Prefs
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.StorageReference
import io.reactivex.Completable
import io.reactivex.Single
import app.files.LocalFile
import app.util.downloadFile
import app.util.observeSingleValue
import app.util.snapshotAtRefExists
import com.devlomi.fireapp.model.realms.User
import java.io.File

/**
 * The signed-in account's side of the server: who is signed in and where their files go.
 */
class FireManager {
    /**
     * Writes this device's id under the user: users/<uid>/deviceId. Throws when the write fails.
     */
    suspend fun uploadDeviceId(uid: String) {
        // ANDROID_ID differs by device and by user; on Android 8 and later it also differs by app
        // signing key.
        val deviceId = Settings.Secure.getString(MyApp.context().contentResolver, Settings.Secure.ANDROID_ID)
        FirebaseHelper.usersRef.child(uid).child("deviceId").setValue(deviceId).awaitTask()
    }

    /**
     * Registers the account just signed in as [uid] on the server: its number is looked up
     * through uidByPhone, and its user node holds the number.
     */
    suspend fun setup(uid: String) {
        val phone = Prefs.getMyPhone()
        // The phone-to-uid entry is written first; if it fails, the user node is left without a
        // phone.
        FirebaseHelper.uidByPhone.child(phone).setValue(uid).awaitTask()
        FirebaseHelper.usersRef.child(uid).child("phone").setValue(phone).awaitTask()
    }

    companion object {
        /**
         * Status files are stored under this type.
         */
        private const val STATUS_TYPE = 8888

        /**
         * The presence value of a user who is online; otherwise it is their last-seen time.
         */
        private const val ONLINE = "Online"

        /**
         * The signed-in user's uid; empty before sign-in.
         */
        @JvmStatic
        val uid: String
            get() = FirebaseAuth.getInstance().currentUser?.uid ?: ""

        /**
         * A new unique, time-ordered key.
         */
        @JvmStatic
        fun generateId(): String = FirebaseHelper.mainRef.push().key!!

        /**
         * Where a file of the given message type (or a status file) is uploaded.
         */
        @JvmStatic
        fun getRef(type: Int, fileName: String): StorageReference {
            // Type 2 and "a.jpg" give media/2/a.jpg; STATUS_TYPE with the same name gives
            // status/a.jpg.
            val folder = if (type == STATUS_TYPE) "status" else "media/$type"
            return FirebaseHelper.storageRef.child(folder).child(fileName)
        }

        /** Reads the user [uid] from the server and keeps them on this device. */
        @JvmStatic
        fun fetchUserByUid(uid: String): Single<User> =
            FirebaseHelper.usersRef.child(uid).observeSingleValue().toSingle()
                .map { snapshot ->
                    val user = snapshot.getValue(User::class.java)!!.apply { this.uid = uid }
                    // A missing user node makes the !! above throw, which fails the Single.
                    // Otherwise the user is stored here before being emitted.
                    MessageDatabase.getInstance().saveObject(user)
                    user
                }

        /**
         * The user's photo on this device, downloaded from storage first when there is none yet
         * (the path is null when the user has no photo).
         */
        @JvmStatic
        fun checkAndDownloadUserPhoto(user: User): Single<LocalFile> {
            val local = user.userLocalPhoto
            // When the file at the recorded path was deleted, the photo is downloaded again.
            if (local != null && File(local).exists()) return Single.just(LocalFile(local))
            // A user with no photo gets a LocalFile with a null path, not an error.
            val photo = user.photo ?: return Single.just(LocalFile(null))
            val uid = user.uid
            // The name is fixed per uid, so every download for this user goes to the same file.
            val file = File(MyApp.context().filesDir, "profile_$uid.jpg")
            return FirebaseHelper.storageRef.child(photo).downloadFile(file).map {
                // This runs only after the download succeeded. The previous local path is passed
                // along with the new one.
                MessageDatabase.getInstance().updateUserPhoto(uid, photo, file.path, local)
                LocalFile(file.path)
            }
        }
    }

    /**
     * Shows the signed-in user as online: their presence node reads "Online".
     */
    fun setOnline(): Completable =
        FirebaseHelper.lastSeenRef.child(uid).setValue2(ONLINE)

    /**
     * Shows the signed-in user as offline: their presence node holds the time they were last seen.
     */
    fun setOffline(): Completable =
        FirebaseHelper.lastSeenRef.child(uid).setValue2(ServerValue.TIMESTAMP)

    /**
     * Tells the sender of [messageId] its delivery state on this side ([Message.STATUS_RECEIVED]
     * or [Message.STATUS_READ]): messageStat/<myUid>/<messageId> = state. [isVoice] tells a voice
     * message's "heard" state apart, which goes to voiceMessageStat instead.
     */
    fun updateMessageState(myUid: String, messageId: String, state: Int, isVoice: Boolean): Completable =
        if (isVoice) updateVoiceMessageState(myUid, messageId)
        else FirebaseHelper.messageStat.child(myUid).child(messageId).setValue2(state)

    /**
     * Tells the sender that the voice message [messageId] was heard:
     * voiceMessageStat/<myUid>/<messageId> = true.
     */
    fun updateVoiceMessageState(myUid: String, messageId: String): Completable =
        FirebaseHelper.voiceMessageStat.child(myUid).child(messageId).setValue2(true)

    /**
     * Shows the chat's last message again, once a message of it was sent.
     */
    fun updateChatMessages(context: Context, chatId: String) {
        val repository = MessageDatabase.getInstance()
        // A chat with no messages is left as it is.
        val last = repository.getChatMessages(chatId).lastOrNull() ?: return
        repository.refreshChatForMessage(last)
    }

    /**
     * Marks the received messages of the chat [chatId] read, here and for their senders.
     */
    fun markChatAsRead(context: Context, chatId: String) {
        val repository = MessageDatabase.getInstance()
        // Only incoming messages from others that are not group events and not yet read. Running
        // this again sends nothing for messages already read.
        val unread = repository.getChatMessages(chatId).filter {
            it.fromId != uid && !it.isOutgoing && it.type != Message.TYPE_GROUP_EVENT &&
                    it.messageStatus != Message.STATUS_READ
        }.map { it.messageId }
        for (messageId in unread) {
            // The message is marked read on this device first. A failed server write later does
            // not undo that.
            repository.setMessageStatusForChat(messageId, chatId, Message.STATUS_READ)
            repository.markMessageReadForUser(messageId, chatId)
            // Each server write is fire-and-forget; onErrorComplete keeps a failure from reaching
            // RxJava's global error handler.
            updateMessageState(uid, messageId, Message.STATUS_READ, false).onErrorComplete().subscribe()
        }
    }

    /**
     * Tells the chat partner that the signed-in user is typing (1), recording (2) or neither (0):
     * typingStat/<myUid>/<partner uid> for one partner, groupTypingStat/<group id>/<myUid> for a
     * group. Broadcast members are not told.
     */
    fun updateTypingState(id: String, state: Int, isGroup: Boolean, isBroadcast: Boolean): Completable =
        when {
            // Nothing is written for a broadcast, but callers still get a completed result.
            isBroadcast -> Completable.complete()
            // For a group the path is group id, then user. For one partner it is user, then
            // partner.
            isGroup -> FirebaseHelper.groupTypingStatRef.child(id).child(uid).setValue2(state)
            else -> FirebaseHelper.mainRef.child("typingStat").child(uid).child(id).setValue2(state)
        }

    /**
     * Checks a call to [uid] before it is placed: emits true (an error) when no such user is on the
     * server.
     */
    fun checkCall(uid: String): Single<Boolean> =
        FirebaseHelper.usersRef.child(uid).snapshotAtRefExists().map { exists -> !exists }

    /**
     * Matches the phone's contacts with the server's users (ContactUtils.syncContacts).
     */
    fun sync(): Completable = app.transfer.ContactUtils.syncContacts()
}
