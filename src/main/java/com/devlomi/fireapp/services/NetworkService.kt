/*
 * Runs as a started Android service that turns intent actions into group, call and message network
 * work, dispatching on the action string in onStartCommand. RxJava subscriptions are collected in
 * one composite so onDestroy can clear them together. Message sends run as coroutines on a
 * main-thread scope whose parent Job is cancelled at destroy. Every path of onStartCommand returns
 * START_STICKY, including ignored or failed lookups.
 */
package com.devlomi.fireapp.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.transfer.MessageDatabase
import app.transfer.DownloadManager
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.Message
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.firebase.CallManager
import app.firebase.FireManager
import app.firebase.GroupRepository

class NetworkService : Service() {
    /**
     * Holds every Rx subscription started by the actions below, so onDestroy can clear them all in
     * one call.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    private val chatRepository: FireManager = FireManager()
    private val groupRepository: GroupRepository = GroupRepository()

    private val callRepository: CallManager = CallManager()

    private val messageSender: DownloadManager = DownloadManager()
    private val job = Job()
    /**
     * Coroutines start on the main dispatcher; because they are children of job, cancelling job
     * stops any send still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // Refreshes the chat's last message once a sent message has been received
    private class MessageSendCallback(private val message: Message, private val service: NetworkService) : DownloadManager.CompletionListener {

        // The refresh runs only when isReceived is true and the message reports no uploaded URL;
        // otherwise nothing happens.
        override fun onComplete(isReceived: Boolean) {
            if (isReceived && !message.hasUploadedUrl()) {
                service.chatRepository.updateChatMessages(service, message.chatId)
            }
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Transfers are cancelled first, then a new start of this same service is requested before the
     * old subscriptions and coroutine job are torn down.
     */
    override fun onDestroy() {
        DownloadManager.cancelAll()
        super.onDestroy()
        val networkService = Intent(this, NetworkService::class.java)
        startService(networkService)
        compositeDisposable.clear()
        cancelJob()
    }

    /**
     * A null intent or one without an action skips all branches and just returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != null) {

            val chatId = intent.getStringExtra("extra-chat-id")

            if (intent.action == "intent-action-update-group") {
                // The !! assertions throw if the sender left out the group event or group id
                // extras.
                val event = intent.getParcelableExtra<GroupEvent>("extra-group-event")!!
                val groupId = intent.getStringExtra("extra-group-id")!!
                compositeDisposable.add(groupRepository.updateGroup(groupId, event).subscribe())
            } else if (intent.action == "intent-action-fetch-and-create-group") {
                val groupId = intent.getStringExtra("extra-group-id")!!
                compositeDisposable.add(groupRepository.fetchAndCreateGroup(groupId).subscribe())
            } else if (intent.action == "intent-action-handle-reply") {
                val messageId = intent.getStringExtra("messageId")
                // If the referenced message is not in the local database, the reply is dropped
                // silently.
                val message = MessageDatabase.getInstance().findMessage(messageId, chatId) ?: return START_STICKY
                // Sends through sendWithoutUpload with a callback that may refresh the chat once
                // delivery is confirmed.
                scope.launch { messageSender.sendWithoutUpload(message, scope, MessageSendCallback(message, this@NetworkService)) }
            } else if (intent.action == "intent-action-sect-call-ended") {
                val callId = intent.getStringExtra("call-id")!!
                val otherId = intent.getStringExtra("other-id")!!
                val isIncoming = intent.getBooleanExtra("is-incoming", false)
                // Passing an error consumer means a failed call update reaches onCallEndedError
                // instead of RxJava's global error handler.
                compositeDisposable.add(callRepository.setCallEnded(callId, otherId, isIncoming)
                    .subscribe({ this.onCallEnded() }) { this.onCallEndedError(it) })
            } else if (intent.action == "intent-action-sect-call-declined-group") {
                val callId = intent.getStringExtra("call-id")!!
                val groupId = intent.getStringExtra("extra-group-id")!!
                compositeDisposable.add(callRepository.setCallRejected(callId, groupId)
                    .subscribe({ this.onCallDeclined() }) { this.onCallDeclinedError(it) })
            } else {
                // Fallback branch: the two state-update actions return early, and any other action
                // is treated as a request to send the stored message.
                val messageId = intent.getStringExtra("messageId")
                if (intent.action == "intent-action-update-message-state") {
                    // If the stat extra is missing, state 0 is used.
                    updateMessageState(messageId, intent.getStringExtra("my_uid"), chatId, intent.getIntExtra("stat", 0))

                    return START_STICKY
                } else if (intent.action == "intent-action-update-voice-message-state") {
                    updateVoiceMessageState(messageId, chatId, intent.getStringExtra("my_uid"))
                    return START_STICKY
                }
                val message = MessageDatabase.getInstance().findMessage(messageId, chatId) ?: return START_STICKY
                // A null listener means no chat refresh follows this send.
                scope.launch { messageSender.sendMessage(message, scope, null) }
            }

        }
        return START_STICKY
    }

    private fun cancelJob() {
        // Any exception thrown while cancelling is swallowed so onDestroy still finishes.
        try {
            job.cancel()
        } catch (e: Exception) {
        }

    }

    private fun onCallEnded() {
    }

    private fun onCallEndedError(throwable: Throwable) {
    }

    private fun onCallDeclined() {
    }

    private fun onCallDeclinedError(throwable: Throwable) {
    }

    /**
     * myUid and messageId are asserted non-null; chatId is accepted but not passed on.
     */
    fun updateMessageState(messageId: String?, myUid: String?, chatId: String?, state: Int) {
        compositeDisposable.add(chatRepository.updateMessageState(myUid!!, messageId!!, state, false).subscribe())
    }

    /**
     * Like updateMessageState, this adds the subscription to the composite so it is cleared when
     * the service is destroyed.
     */
    fun updateVoiceMessageState(messageId: String?, chatId: String?, myUid: String?) {
        compositeDisposable.add(chatRepository.updateVoiceMessageState(myUid!!, messageId!!).subscribe())
    }


}
