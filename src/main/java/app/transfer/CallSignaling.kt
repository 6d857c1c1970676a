package app.transfer

import android.content.Context
import app.firebase.CallManager
import app.firebase.FireManager
import com.devlomi.fireapp.job.NetworkJobService
import com.devlomi.fireapp.model.realms.Message

/**
 * Starts the app's requests to the server as network jobs (NetworkJobService), which run once the
 * device has a connection, and sends a call's signals to the other side through the database.
 */
object CallSignaling {

    // --- chat: sending messages and receipts

    /**
     * Sends the stored message [messageId] of the chat [chatId]: its file is uploaded first when it
     * has one, then it is written for the receiver.
     */
    @JvmStatic
    fun sendMessage(context: Context, messageId: String, chatId: String) {
        // The message id is both the job id and the payload's message id.
        schedule(context, messageId, CallActionType.SEND_MESSAGE, messageId, chatId)
    }

    /**
     * Sends [text], written in the notification of the chat [chatId], to [userId] as a text
     * message; an empty text is not sent.
     */
    @JvmStatic
    fun sendReply(context: Context, userId: String?, chatId: String?, text: String?) {
        // Blank text or a missing chat id sends nothing.
        if (text.isNullOrBlank() || chatId == null) return
        // Without a userId, the chat id is looked up as the user. An unknown user sends nothing.
        val user = MessageDatabase.getInstance().getUser(userId ?: chatId) ?: return
        val message = MessageFactory.Builder(user, Message.TYPE_TEXT)
            .setContext(context)
            .setCaption(text)
            .build() ?: return
        // The ids come from the new message the factory built, not from the arguments.
        schedule(context, message.messageId, CallActionType.HANDLE_REPLY, message.messageId, message.chatId)
    }

    /**
     * Sends again a message that is still waiting to be sent.
     */
    @JvmStatic
    fun retryUpload(context: Context, messageId: String, chatId: String) {
        sendMessage(context, messageId, chatId)
    }

    /**
     * Fetches again the file of the received message [messageId] of [chatId] (the send job
     * downloads a received message's file); [myUid] and [count] are not needed for that.
     */
    @JvmStatic
    fun retryDownload(context: Context, messageId: String, chatId: String, myUid: String?, count: Int) {
        // This schedules the same job as a send. myUid and count are ignored.
        sendMessage(context, messageId, chatId)
    }

    /**
     * Tells the sender again that the message [messageId] of [chatId] was read by [myUid] (the
     * signed-in user when null).
     */
    @JvmStatic
    fun retryRead(context: Context, messageId: String, chatId: String, myUid: String?) {
        // Keyed by the message id like a send. Only the action, uid and status differ.
        val payload = ActionPayload.Builder(messageId)
            .setAction(CallActionType.UPDATE_MESSAGE_STATE)
            .setMessageId(messageId)
            .setChatId(chatId)
            .setMyUid(myUid ?: FireManager.uid)
            .setStat(Message.STATUS_READ)
            .build()
        NetworkJobService.scheduleJob(context, messageId, payload.toBundle())
    }

    private fun schedule(context: Context, id: String, action: String, messageId: String, chatId: String) {
        val payload = ActionPayload.Builder(id)
            .setAction(action)
            .setMessageId(messageId)
            .setChatId(chatId)
            .build()
        NetworkJobService.scheduleJob(context, id, payload.toBundle())
    }

    // --- calls


    /** Declines the group call [callId] of [groupId]. */
    @JvmStatic
    fun sendRejectSignal(context: Context, callId: String, groupId: String) {
        // Both callbacks are empty, so a failed signal is neither retried nor reported. The
        // context is not used.
        CallManager().setCallRejected(callId, groupId).subscribe({}, {})
    }

    /** Tells [otherUid] that the call [callId] ended on this side. */
    @JvmStatic
    fun sendEndSignal(context: Context, callId: String, otherUid: String, isIncoming: Boolean) {
        // Errors are dropped here too. The other side is not told again if this fails.
        CallManager().setCallEnded(callId, otherUid, isIncoming).subscribe({}, {})
    }
}
