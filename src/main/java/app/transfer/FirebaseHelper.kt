package app.transfer

import app.firebase.FireManager
import com.devlomi.fireapp.model.realms.Message
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

/**
 * The database nodes and the storage root the app reads and writes.
 */
object FirebaseHelper {
    /**
     * Only this status type goes to textStatus. Every other type is stored under status.
     */
    private const val TEXT_STATUS_TYPE = 3

    /**
     * An encrypted text longer than this (in characters) is also sent as its encrypted first half
     * (Message.partialText), which fits in a push message's 4 KB payload.
     */
    const val MAX_CONTENT_LENGTH = 3000

    @JvmStatic
    val mainRef: DatabaseReference
        get() = FirebaseDatabase.getInstance().reference

    @JvmStatic
    val storageRef: StorageReference
        get() = FirebaseStorage.getInstance().reference

    /**
     * Like every node in this object, this is rebuilt from mainRef on each read rather than
     * cached.
     */
    @JvmStatic
    val usersRef: DatabaseReference
        get() = mainRef.child("users")

    /** Each registered number's uid: uidByPhone/<number> = uid. */
    @JvmStatic
    val uidByPhone: DatabaseReference
        get() = mainRef.child("uidByPhone")

    /** Image and video statuses, per user. */
    @JvmStatic
    val statusRef: DatabaseReference
        get() = mainRef.child("status")

    /** Text statuses, per user. */
    @JvmStatic
    val textStatusRef: DatabaseReference
        get() = mainRef.child("textStatus")

    /** Who saw each status: statusSeenUids/<owner uid>/<status id>/<viewer uid>. */
    @JvmStatic
    val statusSeenUidsRef: DatabaseReference
        get() = mainRef.child("statusSeenUids")

    /** Each account's E2E key backup password: e2eBackupPasswords/<uid>. */
    @JvmStatic
    val backupPasswordsRef: DatabaseReference
        get() = mainRef.child("e2eBackupPasswords")

    /** Whether a voice message was heard: voiceMessageStat/<chat id>/<message id> = any value. */
    @JvmStatic
    val voiceMessageStat: DatabaseReference
        get() = mainRef.child("voiceMessageStat")

    /** Each group member's typing state: groupTypingStat/<group id>/<uid> = 1 typing, 2 recording, 0 none. */
    @JvmStatic
    val groupTypingStatRef: DatabaseReference
        get() = mainRef.child("groupTypingStat")

    /** Groups: groups/<group id>/users/<member uid> = whether the member is an admin. */
    @JvmStatic
    val groupsRef: DatabaseReference
        get() = mainRef.child("groups")

    /** Set once a user's old message nodes were deleted: hasDeletedOldMessages/<uid> = true. */
    @JvmStatic
    val hasDeletedOldMessages: DatabaseReference
        get() = mainRef.child("hasDeletedOldMessages")

    /**
     * The signed-in user's statuses of the given type: text statuses apart from the others.
     */
    @JvmStatic
    fun getMyStatusRef(type: Int): DatabaseReference =
        (if (type == TEXT_STATUS_TYPE) textStatusRef else statusRef).child(FireManager.uid)

    /** Messages waiting for each user: userMessages/<receiver uid>/<message id>. */
    @JvmStatic
    val userMessages: DatabaseReference
        get() = mainRef.child("userMessages")

    /** Notices of messages their senders deleted: deletedMessages/<receiver uid>/<message id>. */
    @JvmStatic
    val deletedMessages: DatabaseReference
        get() = mainRef.child("deletedMessages")

    /** Notices of groups a user was added to: newGroups/<uid>/<group id>. */
    @JvmStatic
    val newGroups: DatabaseReference
        get() = mainRef.child("newGroups")

    /** Calls made to each user: userCalls/<callee uid>/<call id>. */
    @JvmStatic
    val userCalls: DatabaseReference
        get() = mainRef.child("userCalls")

    /** Each user's presence: presence/<uid> = "Online" or the time last seen. */
    @JvmStatic
    val lastSeenRef: DatabaseReference
        get() = mainRef.child("presence")

    /** Delivery state of sent messages: messageStat/<receiver uid>/<message id> = state. */
    @JvmStatic
    val messageStat: DatabaseReference
        get() = mainRef.child("messageStat")

    /** The oldest app version code the server still serves. */
    @JvmStatic
    val minVersionRef: DatabaseReference
        get() = mainRef.child("minVersion")

    // --- calls

    /** End signals of calls, for each user: endedCalls/<uid>/<call id>. */
    @JvmStatic
    val endedCallsRef: DatabaseReference
        get() = mainRef.child("endedCalls")

    /** Who answered (true) or declined (false) a group call: groupCalls/<group id>/<call id>/<uid>. */
    @JvmStatic
    val groupCallsRef: DatabaseReference
        get() = mainRef.child("groupCalls")

    // groups: invite links

    /** Each invite code's group: inviteLinks/<invite code> = group id. */
    @JvmStatic
    val inviteLinksRef: DatabaseReference
        get() = mainRef.child("inviteLinks")

    /** Each group's current invite code: groupInviteLinks/<group id> = invite code. */
    @JvmStatic
    val groupInviteLinksRef: DatabaseReference
        get() = mainRef.child("groupInviteLinks")

    // --- chat: sending

    /**
     * Who a message is written for, each at userMessages/<uid>/<message id> (read there by
     * BaseActivity): the members of a broadcast, every member of a group but the sender, or the
     * chat's user.
     */
    @JvmStatic
    fun getReceiverIds(message: Message): List<String> = when {
        // A broadcast with no items gives no receivers at all.
        message.isBroadcast -> message.broadcastItems.orEmpty()
        // A group that is not stored locally, or has no group data, gives an empty list, so nobody
        // receives the message. The sender is filtered out by fromId: with members A, B and C and
        // sender B, the result is [A, C].
        message.isGroup -> MessageDatabase.getInstance().getUser(message.chatId)?.group?.users.orEmpty()
            .map { it.uid }.filter { it != message.fromId }
        else -> listOf(message.chatId)
    }

    // --- status replies

    /** The largest text (in bytes) a reply may have. */
    const val MAX_MESSAGE_LENGTH = 64 * 1024
}
