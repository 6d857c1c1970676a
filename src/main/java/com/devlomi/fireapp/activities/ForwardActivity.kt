package com.devlomi.fireapp.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ForwardAdapter
import app.crypto.CipherTextEncryptor
import app.crypto.EncryptionType
import app.crypto.MessageEncryptor
import app.firebase.CallTimer
import app.transfer.CallRepository
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.util.awaitTask
import java.util.Date

/**
 * Forwards messages to the users, groups and broadcasts that the user picks. Extras: "chatId", the
 * chat the messages are in, and "messageIds", a String array. Send stores each message in each
 * chosen chat and sends it, then the screen finishes with RESULT_OK.
 *
 * The adapters cast their context to this class, so the new-group screen extends it and fills
 * [createScreen] with its own views.
 */
open class ForwardActivity : AppCompatActivity() {
    /** The chosen users, shared with the adapter, which adds and removes them. */
    protected val selectedUsers = ArrayList<User>()
    private var sendButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createScreen()
    }

    protected open fun createScreen() {
        setContentView(R.layout.activity_forward)
        setTitle(R.string.forward_to)
        val list = findViewById<RecyclerView>(R.id.rv_forward)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = ForwardAdapter(CallRepository.getInstance().getGroupsAndContacts(), selectedUsers, true, this, null)
        sendButton = findViewById<View>(R.id.btn_send).apply { setOnClickListener { forwardSelected() } }
    }

    /** A user is about to be added to the selection. */
    open fun onUserSelected() {
        sendButton?.visibility = View.VISIBLE
    }

    /** The last chosen user was removed. */
    open fun onSelectionCleared() {
        sendButton?.visibility = View.GONE
    }

    /** The selection list changed. */
    open fun onSelectedUsersChanged() {}

    private fun forwardSelected() {
        val chatId = intent.getStringExtra("chatId")
        val repository = CallRepository.getInstance()
        val messages = intent.getStringArrayExtra("messageIds").orEmpty()
            .mapNotNull { repository.findMessage(it, chatId) }
        val recipients = ArrayList(selectedUsers)
        if (messages.isEmpty() || recipients.isEmpty()) return
        lifecycleScope.launch {
            for (user in recipients) for (message in messages) {
                try {
                    sendForward(this, forwardMessage(message, user), user)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        /**
         * Stores a copy of [message] in [recipient]'s chat as the signed-in user's forwarded
         * message, the way MessageFactory.forwardMessage does (its file is shared, not copied).
         */
        @JvmStatic
        fun forwardMessage(message: Message, recipient: User): Message {
            val forward = message.cloneForForward()
            forward.messageId = CallTimer.generateId()
            forward.fromId = CallTimer.uid
            forward.receiverId = recipient.uid
            forward.chatId = recipient.uid
            forward.timestamp = Date().time.toString()
            forward.isForwarded = true
            forward.type = outgoingType(message.type)
            forward.isGroup = recipient.isGroupBool
            forward.isBroadcast = recipient.isBroadcastBool
            forward.setBroadcastItems(
                if (recipient.isBroadcastBool) recipient.broadcast?.memberIds.orEmpty() else emptyList()
            )
            forward.encryptionType = EncryptionType.resolveEncryptionType(forward)
            CallRepository.getInstance().saveObject(forward)
            CallRepository.getInstance().createChatWithUser(forward, recipient)
            return forward
        }

        /**
         * Sends a stored message the way the message sender does: an encrypted copy goes to
         * userMessages/<uid>/<message id> of the receiver, of each broadcast member, or of each
         * group member but the sender; then the stored message is marked sent.
         */
        suspend fun sendForward(scope: CoroutineScope, message: Message, recipient: User) {
            val receivers = when {
                recipient.isBroadcastBool -> recipient.broadcast?.memberIds.orEmpty()
                recipient.isGroupBool -> recipient.group?.users.orEmpty().map { it.uid }.filter { it != CallTimer.uid }
                else -> listOf(recipient.uid)
            }
            val encrypted = MessageEncryptor(CipherTextEncryptor()).encryptMessage(message.detachedCopy(), scope)
            val map = encrypted.toMap() + ("phone" to Prefs.getMyPhone())
            for (uid in receivers) {
                FirebaseHelper.userMessages.child(uid).child(message.messageId).setValue(map).awaitTask()
            }
            CallRepository.getInstance().setMessageStatusForChat(message.messageId, message.chatId, Message.STATUS_SENT)
        }

        /** The sender's type of a received type (a received text is forwarded as a text). */
        private fun outgoingType(type: Int): Int = when (type) {
            Message.TYPE_RECEIVED_TEXT -> Message.TYPE_TEXT
            Message.TYPE_RECEIVED_IMAGE -> Message.TYPE_IMAGE
            Message.TYPE_RECEIVED_VIDEO -> Message.TYPE_VIDEO
            Message.TYPE_RECEIVED_AUDIO -> Message.TYPE_AUDIO
            Message.TYPE_RECEIVED_VOICE -> Message.TYPE_VOICE
            Message.TYPE_RECEIVED_FILE -> Message.TYPE_FILE
            Message.TYPE_RECEIVED_CONTACT -> Message.TYPE_CONTACT
            Message.TYPE_RECEIVED_LOCATION -> Message.TYPE_LOCATION
            Message.TYPE_RECEIVED_STICKER -> Message.TYPE_STICKER
            else -> type
        }
    }
}
