package app.transfer

import android.content.Context
import androidx.core.content.ContextCompat
import calls.CallType
import com.devlomi.fireapp.services.CallingService
import app.crypto.MessageDecryptor
import app.firebase.FireManager
import app.firebase.UsersRepository
import app.util.setValue2
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stores what the server pushes to the signed-in user: messages, deletions, new groups and calls.
 */
class NewMessageHandler(
    private val context: Context,
    fireManager: FireManager,
    private val messageDecryptor: MessageDecryptor,
    private val disposables: CompositeDisposable
) {

    /**
     * Decrypts the message from the sender with number [from], stores it in its chat, shows it in
     * the chat's notification and tells the sender that it was received. Every screen alive hands
     * on the same pushes: they are handled one at a time, and a message already stored is skipped.
     */
    suspend fun handleNewMessage(from: String, message: Message): Unit = handling.withLock {
        val repository = MessageDatabase.getInstance()
        // The lookup runs under the lock, so two pushes of one message can't both get past it.
        if (repository.findMessage(message.messageId, message.chatId) != null) return@withLock
        // coroutineScope returns only after all the work decryptMessage launches in it has
        // finished, so the message is saved decrypted.
        coroutineScope { messageDecryptor.decryptMessage(message, this) }
        // Received, not waiting to be sent.
        message.messageStatus = Message.STATUS_RECEIVED
        repository.saveMessage(context, message, from)
        repository.addMessageToChat(message.messageId, message.chatId)
        if (isAutoDownloaded(message)) {
            repository.setMessagesState(message.messageId, 1)
            CallSignaling.retryDownload(context, message.messageId, message.chatId, null, 0)
        }
        CallNotificationBuilder(context).showMessageNotification(message.chatId)
        // The received status goes under the user's own uid. Its subscription ends with the
        // disposables.
        FirebaseHelper.messageStat.child(FireManager.uid).child(message.messageId)
            .setValue2(Message.STATUS_RECEIVED)
            .subscribe()
            .addTo(disposables)
    }

    private companion object {
        /**
         * The companion holds one lock for every handler, so pushes relayed by several screens and
         * group notices never interleave.
         */
        val handling = Mutex()
    }

    /**
     * Whether the received message's file is of a kind ticked in the media auto-download setting
     * (photos, audio and voice notes, videos, files); the others wait for a tap on their row. A
     * sticker, whose row has no download button, always comes at once.
     */
    private fun isAutoDownloaded(message: Message): Boolean {
        // These codes are the values the media auto-download setting stores.
        val kind = when (message.type) {
            Message.TYPE_RECEIVED_STICKER -> return true
            Message.TYPE_RECEIVED_IMAGE -> "0"
            Message.TYPE_RECEIVED_AUDIO, Message.TYPE_RECEIVED_VOICE -> "1"
            Message.TYPE_RECEIVED_VIDEO -> "2"
            Message.TYPE_RECEIVED_FILE -> "3"
            else -> return false
        }
        return kind in Prefs.getMediaAutoDownload()
    }

    /**
     * The sender deleted the message with the notice's "messageId" for everyone.
     */
    fun handleDeletedMessage(map: Map<String, Any>) {
        // A notice without a string messageId is ignored.
        val messageId = map["messageId"] as? String ?: return
        MessageDatabase.getInstance().revokeMessages(messageId)
    }

    /**
     * The user was added to the group with the notice's "groupId" (and "name"): the group gets a
     * chat. A notice from the group's creation also carries "createdBy" (uid), "createdByPhone"
     * and "users" (uid to admin flag): the members stored here join the group, the others once
     * fetched from the server, the admins are kept, and the chat starts with the creation event.
     * Notices and messages are handled one at a time: a group's message handled first leaves a
     * user under the group's id that isn't a group, and the group takes its place.
     */
    suspend fun handleNewGroup(map: Map<String, Any>): Unit = handling.withLock {
        val groupId = map["groupId"] as? String ?: return@withLock
        val name = map["name"] as? String ?: ""
        val repository = MessageDatabase.getInstance()
        val createdBy = map["createdBy"] as? String
        // A repeated notice doesn't rebuild a stored group, but its chat is still ensured below.
        if (repository.getUser(groupId)?.isGroupBool != true) {
            val unknown = ArrayList<String>()
            val group = Group3().apply {
                setGroupId(groupId)
                setName(name)
                setActive(true)
                setCreatedByPhone(map["createdByPhone"] as? String)
                for ((uid, admin) in map["users"] as? Map<*, *> ?: emptyMap<String, Any>()) {
                    // The current user always resolves, falling back to uid and number, so it is
                    // never fetched.
                    val member = if (uid == FireManager.uid) Prefs.getCurrentUser() else repository.getUser(uid as String)
                    if (member != null) users.add(member) else unknown.add(uid as String)
                    // Admins are kept by uid even while the member is still to be fetched. Only a
                    // boolean true counts.
                    if (admin == true) memberIds.add(uid as String)
                }
            }
            repository.saveObject(User().apply {
                uid = groupId
                userName = name
                isGroupBool = true
                setGroup(group)
            })
            // Runs after the group is saved, so the fetched users have a group to join. The list
            // of unknown users may be empty.
            UsersRepository.fetchUsers(unknown).subscribe { repository.addUsersToGroup(groupId, ArrayList(it)) }.addTo(disposables)
            if (createdBy != null) {
                GroupEvent(createdBy, GroupEvent.CREATED, null).createGroupEvent(repository.getUser(groupId), null)
            }
        }
        repository.createChatForUser(repository.getUser(groupId))
    }

    /**
     * Logs a call made to the user, and rings it through the calling service. A caller not stored
     * yet is fetched from the server first, so that the ringing screen, the call log and their
     * chat show their name, not the empty placeholder the call was parsed with.
     */
    fun handleUserCall(call: FireCall) {
        val repository = MessageDatabase.getInstance()
        // Group calls are never fetched. The lookup is made before the call is saved.
        val unknown = !CallType.fromValue(call.callType).isGroup && repository.getUser(call.user.uid) == null
        repository.saveObject(call)
        if (!unknown) return ring(call)
        // A failed fetch still rings, with the placeholder name.
        FireManager.fetchUserByUid(call.user.uid).subscribe({ ring(call) }, { ring(call) }).addTo(disposables)
    }

    private fun ring(call: FireCall) {
        // Needed to start the service while the app may be in the background. The service must
        // then go to the foreground promptly.
        ContextCompat.startForegroundService(
            context, CallingService.createIntent(context, call, CallActionType.ANSWER)
        )
    }
}
