/*
 * Runs network work handed to Android's JobScheduler. The companion's scheduleJob saves a job
 * record, builds a persisted job carrying the given extras and schedules it; later onStartJob
 * reads the "action-type" extra to pick one piece of work. Group, call and message-state actions
 * subscribe to Rx calls whose companion callbacks end the job, while reply and send actions run in
 * coroutines that end it through a completion listener. completeJob deletes the stored record only
 * when no retry is wanted, then calls jobFinished. onStopJob deletes the record, drops only that
 * job's coroutine or subscription, and asks for a retry.
 */
package com.devlomi.fireapp.job

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.model.realms.UserPresence
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.firebase.CallManager
import app.firebase.GroupRepository
import app.transfer.MessageDatabase
import app.transfer.DownloadManager
import app.transfer.JobSchedulerHolder

class NetworkJobService : BaseJobService() {
    private var groupManager = GroupRepository()
    private var callsManager = CallManager()
    var messageSender = DownloadManager()
    /**
     * A SupervisorJob means a failing or cancelled job coroutine does not cancel the scope or the
     * other jobs' coroutines, which lets cancelCoroutines end one job alone.
     */
    private val job = SupervisorJob()
    /**
     * Launched coroutines start on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /** Each running job's coroutine and Rx subscription, by job id, so that a stop ends its own. */
    private val launches = HashMap<Int, Job>()
    private val subscriptions = HashMap<Int, Disposable>()

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        val extras = jobParameters.extras
        val actionType = extras.getString("action-type")
        val isVoiceMessage = isVoiceStateAction(jobParameters)
        val messageId = extras.getString("messageId")
        val chatId = extras.getString("extra-chat-id")

        // Each Rx branch yields its subscription as the value of this if-chain. The coroutine
        // branches and the user-groups branch return early, so nothing is stored in subscriptions
        // for them.
        val disposable = if (actionType == "intent-action-update-group") {
            // The !! throws if the group-event bundle is missing, so such a job fails here before
            // any repository call.
            val groupEventBundle: PersistableBundle = extras.getPersistableBundle("extra-group-event")!!
            val groupEvent = GroupEvent(
                    groupEventBundle.getString("extra-context-start"),
                    groupEventBundle.getInt("extra-event-type"),
                    groupEventBundle.getString("extra-context-end"))
            val groupId = extras.getString("extra-group-id")
            this.groupManager
                    .updateGroup(groupId!!, groupEvent)
                    .subscribe({ userList -> onGroupUpdated(groupId, this, jobParameters, userList) }) { throwable -> onGroupUpdateError(this, jobParameters, throwable) }
        } else if (actionType == "intent-action-fetch-and-create-group") {
            val groupId = extras.getString("extra-group-id")
            this.groupManager
                    .fetchAndCreateGroup(groupId!!)
                    .subscribe({ user -> onGroupFetched(groupId, this, jobParameters, user) }) { throwable -> onGroupFetchError(this, jobParameters, groupId, throwable) }
        } else if (actionType == "intent-action-fetch-user-groups") {
            // Does no work: the job ends at once with no retry, and its stored record is deleted.
            completeJob(jobParameters, false)
            return true

        } else if (actionType == "intent-action-sect-call-declined-group") {
            val callId = extras.getString("call-id")
            val groupId = extras.getString("extra-group-id")
            this.callsManager
                    .setCallRejected(callId!!, groupId!!)
                    .subscribe({ onCallDeclinedSuccess(this, jobParameters) }) { throwable -> onCallDeclinedError(this, jobParameters, throwable) }
        } else if (actionType == "intent-action-sect-call-ended") {
            val callId = extras.getString("call-id")
            val otherId = extras.getString("other-id")
            // Defaults to true when the extra is absent.
            val isIncoming = extras.getBoolean("is-incoming", true)
            this.callsManager
                    .setCallEnded(callId!!, otherId!!, isIncoming)
                    .subscribe({ onCallEnded(this, jobParameters) }) { throwable -> onCallEndError(this, jobParameters, throwable) }
        } else if (actionType == "intent-action-update-message-state") {
            val myUid: String = extras.getString("my_uid")!!
            // A missing "stat" extra sends state 0.
            val state = extras.getInt("stat", 0)

            fireManager
                    .updateMessageState(myUid, messageId!!, state, isVoiceMessage)
                    .subscribe({ onMessageStateUpdated(this, jobParameters) }) { throwable -> onMessageStateUpdateError(this, jobParameters, throwable) }

        } else if (actionType == "intent-action-handle-reply") {
            val message = MessageDatabase.getInstance().findMessage(messageId, chatId)
            // The message is looked up before launching; a null result (a deleted message) ends
            // the job without reschedule.
            launches[jobParameters.jobId] = scope.launch {
                if (message != null) {
                    // On success, updateChatMessages runs only when the message has no uploaded
                    // URL. A failure asks for a retry and keeps the stored record.
                    messageSender.sendWithoutUpload(message, scope, object : DownloadManager.CompletionListener {
                        override fun onComplete(success: Boolean) {
                            if (success && !message.hasUploadedUrl())
                                fireManager.updateChatMessages(this@NetworkJobService, message.chatId)

                            completeJob(jobParameters, !success)

                        }
                    })
                } else completeJob(jobParameters, false)
            }
            return true

        } else if (actionType == "intent-action-update-voice-message-state") {
            val myUid = extras.getString("my_uid")

            fireManager
                    .updateVoiceMessageState(myUid!!, messageId!!)
                    .subscribe({ onVoiceStateUpdated(this, jobParameters) }) { throwable -> onVoiceStateUpdateError(this, jobParameters, throwable) }

        } else {
            launches[jobParameters.jobId] = scope.launch {
                // Unlike the reply branch, the lookup happens inside the coroutine, on the main
                // dispatcher.
                val message = MessageDatabase.getInstance().findMessage(messageId, chatId)

                message?.let {
                    // A false success becomes wantsReschedule true, so a failed send keeps the
                    // record and asks JobScheduler to retry. A message that is not found ends the
                    // job with no retry.
                    messageSender.sendMessage(message, scope, object : DownloadManager.CompletionListener {
                        override fun onComplete(success: Boolean) {
                            completeJob(jobParameters, !success)

                        }
                    })
                } ?: completeJob(jobParameters, false)
            }

            return true

        }
        // Adding the subscription to the shared composite ties it to disposables, and keeping it
        // by job id lets onStopJob remove that one alone.
        disposable.addTo(disposables)
        subscriptions[jobParameters.jobId] = disposable

        return true

    }

    /**
     * Returning true asks the scheduler to retry later. The stored record is still deleted by job
     * id, and this job's pending coroutine and Rx subscription are dropped; other jobs on this
     * instance, running or later, still run.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        val jobId = jobParameters.jobId
        val isVoiceMessage = isVoiceStateAction(jobParameters)
        val repository = MessageDatabase.getInstance()
        // The record path is looked up from the job id, not from the "id" extra that completeJob
        // uses.
        repository.deleteJob(repository.getJobPath(jobId, isVoiceMessage), isVoiceMessage)
        cancelCoroutines(jobId)
        // CompositeDisposable.remove also disposes the subscription, so this job's success or
        // error callback no longer fires. For example, stopping job 7 drops only subscriptions[7]
        // and launches[7].
        subscriptions.remove(jobId)?.let { disposables.remove(it) }
        return true
    }

    private fun cancelCoroutines(jobId: Int) {
        try {
            // Only the stopped job's coroutine is cancelled: the SupervisorJob and the other
            // jobs' children stay active.
            launches.remove(jobId)?.cancel()
        } catch (e: Exception) {
            // cancelling is best effort
        }
    }

    /**
     * Shared by onStartJob, onStopJob and completeJob, so all three agree on whether the voice
     * variant of the job record applies.
     */
    private fun isVoiceStateAction(jobParameters: JobParameters): Boolean {
        return jobParameters.extras.getString("action-type") == "intent-action-update-voice-message-state"
    }

    private fun completeJob(jobParameters: JobParameters, wantsReschedule: Boolean) {
        // a job that will not be rescheduled no longer needs its stored record
        if (!wantsReschedule) {
            val id = jobParameters.extras.getString("id")
            MessageDatabase.getInstance().deleteJob(id, isVoiceStateAction(jobParameters))
        }
        // Tells JobScheduler the work is over; with wantsReschedule true it runs the job again
        // later.
        jobFinished(jobParameters, wantsReschedule)
    }


    companion object {

        @JvmStatic
        fun scheduleJob(context: Context?, id: String?, bundle: PersistableBundle) {
            val serviceComponent = ComponentName(context!!, NetworkJobService::class.java)
            val actionType = bundle.getString("action-type")
            val isVoiceAction = actionType == "intent-action-update-voice-message-state"
            // The record is saved before scheduling because the job id comes from it.
            // jobRecord.lastSeen becomes the JobScheduler id, which onStopJob maps back to the
            // record's path.
            val jobRecord = UserPresence(id, isVoiceAction)

            MessageDatabase.getInstance()
                    .saveJob(jobRecord)

            val jobId = jobRecord.lastSeen
            // A 1 ms minimum latency and a 1 ms override deadline make the job run almost at once.
            // The deadline lets it run even when the network requirement is not yet met, and
            // setPersisted keeps it across reboots.
            val jobInfoBuilder = JobInfo.Builder(jobId, serviceComponent)
                    .setMinimumLatency(1L)
                    .setOverrideDeadline(1L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(bundle)
            val allPendingJobs = JobSchedulerHolder.getJobScheduler().allPendingJobs
            // With 95 or more pending jobs, nothing is scheduled, though the record saved above
            // stays.
            if (allPendingJobs.size < 95)
                JobSchedulerHolder.getJobScheduler().schedule(jobInfoBuilder.build())
        }

        fun cancelJob(messageId: String?) {
            val repository = MessageDatabase.getInstance()
            // Passes false, so only the non-voice record is consulted.
            val jobId = repository.getJobId(messageId, false)
            // -1 means no stored job for this message, so nothing is cancelled.
            if (jobId != -1)
                JobSchedulerHolder.getJobScheduler().cancel(jobId)
        }

        /**
         * The companion callbacks mostly follow one rule: success ends the job with no retry and
         * an error asks for one. Each is static, so it reaches the service through jobService.
         */
        private fun onCallDeclinedSuccess(jobService: NetworkJobService, jobParameters: JobParameters) {
            jobService.completeJob(jobParameters, false)
        }

        private fun onCallDeclinedError(jobService: NetworkJobService, jobParameters: JobParameters, throwable: Throwable) {
            jobService.completeJob(jobParameters, true)

        }

        /**
         * Calls jobFinished directly instead of completeJob, so the stored record is not deleted
         * on either outcome.
         */
        private fun onMessageStateUpdated(jobService: NetworkJobService, jobParameters: JobParameters) {
            jobService.jobFinished(jobParameters, false)
        }

        private fun onMessageStateUpdateError(jobService: NetworkJobService, jobParameters: JobParameters, throwable: Throwable) {
            jobService.jobFinished(jobParameters, true)
        }

        private fun onGroupUpdated(groupId: String, jobService: NetworkJobService, jobParameters: JobParameters, users: List<*>) {
            // The stored group entry is deleted only after the update succeeds; on error
            // deleteGroup is not called, so the entry remains when the retry runs.
            MessageDatabase.getInstance().deleteGroup(groupId)
            jobService.completeJob(jobParameters, false)

        }

        private fun onGroupUpdateError(jobService: NetworkJobService, jobParameters: JobParameters, throwable: Throwable) {
            jobService.completeJob(jobParameters, true)
        }

        /**
         * Like the message-state callbacks, this skips completeJob, leaving the stored record in
         * place.
         */
        private fun onVoiceStateUpdated(jobService: NetworkJobService, jobParameters: JobParameters) {
            jobService.jobFinished(jobParameters, false)
        }

        private fun onVoiceStateUpdateError(jobService: NetworkJobService, jobParameters: JobParameters, throwable: Throwable) {
            jobService.jobFinished(jobParameters, true)
        }

        private fun onGroupFetched(groupId: String?, jobService: NetworkJobService, jobParameters: JobParameters, user: User) {
            if (groupId != null)
                MessageDatabase.getInstance().deleteGroup(groupId)

            // Reschedule is chosen by groupId. A non-null id such as "g1" deletes the group entry
            // and ends with no retry, which also deletes the job record.
            jobService.completeJob(jobParameters, groupId == null)

        }

        private fun onGroupFetchError(jobService: NetworkJobService, jobParameters: JobParameters, groupId: String?, throwable: Throwable) {
            // Unlike the other error callbacks, this asks for a retry only when groupId is null. A
            // fetch error with a group id therefore ends the job and deletes its record.
            jobService.completeJob(jobParameters, groupId == null)

        }

        private fun onCallEnded(jobService: NetworkJobService, jobParameters: JobParameters) {
            jobService.completeJob(jobParameters, false)
        }

        private fun onCallEndError(jobService: NetworkJobService, jobParameters: JobParameters, throwable: Throwable) {
            // A failed end-call update keeps the job record and asks for a retry.
            jobService.completeJob(jobParameters, true)
        }
    }

}
