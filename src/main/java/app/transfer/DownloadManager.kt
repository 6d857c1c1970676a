package app.transfer

import android.net.Uri
import app.crypto.CipherTextEncryptor
import app.crypto.MessageEncryptor
import com.devlomi.fireapp.job.NetworkJobService
import com.devlomi.fireapp.model.realms.Message
import app.firebase.FireManager
import app.media.MediaStoreHelper
import app.types.MediaTypes
import com.devlomi.fireapp.utils.MyApp
import events.DownloadProgressEvent
import events.DownloadEndedEvent
import model.ProgressInfo
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.UploadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Moves chat media through Firebase Storage. Outgoing media is uploaded, then the encrypted
 * message is written for each receiver. Received media is downloaded to a local file. Progress and
 * completion are reported through EventBus, the database and an optional CompletionListener.
 * Running tasks and progress entries live in the companion maps, keyed by message id, so the
 * cancel functions can reach transfers started by any instance.
 */
class DownloadManager {

    private val textEncryptor = CipherTextEncryptor()
    /**
     * Both send paths use this encryptor on a freshly refreshed copy of the message, just before
     * it is written for the receivers.
     */
    private val messageEncryptor = MessageEncryptor(textEncryptor)

    /**
     * Starts the upload and returns without waiting for it. Progress and the final result arrive
     * later through the task listeners, so the scope must still be active when the upload
     * completes.
     */
    private suspend fun uploadFile(
        message: Message,
        scope: CoroutineScope,
        completionListener: CompletionListener?
    ) {

        val filePath = message.localPath
        val messageId = message.messageId

        val fileName: String = FilePathUtils.getFileName(filePath)

        val receiverId = message.receiverId
        val file = File(filePath)


        val ref = FireManager.getRef(message.type, fileName)
        val uploadTask: UploadTask = ref.putFile(Uri.fromFile(file))
        // The task is registered before the listeners are attached, so cancelUpload and
        // cancelUploadById can find it for as long as it runs.
        putUploadTask(messageId, uploadTask)

        uploadTask.addOnProgressListener { taskSnapshot ->
            reportUploadProgress(messageId, receiverId, taskSnapshot)
        }.addOnCompleteListener { onUploadComplete(messageId, message, scope, completionListener, it) }
    }


    private fun reportUploadProgress(
        messageId: String,
        receiverId: String,
        taskSnapshot: UploadTask.TaskSnapshot
    ) {
        try {
            // Uses Long integer division, so 512 of 2048 bytes gives 51200 / 2048 = 25. When
            // totalByteCount is 0 the division throws ArithmeticException; the catch below absorbs
            // it and nothing is posted for that snapshot.
            val progress: Int =
                (100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toInt()
            putProgress(messageId, receiverId, progress)
            postProgressEvent(messageId, progress)
        } catch (e: Exception) {
        }
    }

    private fun onUploadComplete(
        messageId: String,
        message: Message,
        scope: CoroutineScope,
        completionListener: CompletionListener?,
        task: Task<UploadTask.TaskSnapshot>
    ) {
        // Cleanup runs before the outcome is checked, so the task and progress maps no longer hold
        // this id on either branch.
        postStartEvent(messageId)
        removeProgressEntry(messageId)
        removeTasks(messageId)
        // A successful upload of a message that is not outgoing skips the write. It falls into the
        // else branch, where the missing exception makes it report success.
        if (task.isSuccessful && message.isOutgoing) {
            // The storage path of the uploaded object becomes the message content. It is saved
            // before the coroutine refreshes and encrypts the message, so the stored content
            // already holds it.
            val storagePath = task.result.storage.path
            saveContent(storagePath, message)
            scope.launch(Dispatchers.IO) {
                try {
                    val dbMessage = MessageDatabase.getInstance().refreshMessage(message)
                    // Encryption runs on the Main dispatcher, with the withContext scope passed as
                    // its second argument; the database read and the write are started from IO.
                    val saveMessage = withContext(Dispatchers.Main) {
                        messageEncryptor.encryptMessage(dbMessage, this)
                    }

                    // The message map is written under its id for each receiver, next to the
                    // messages already waiting there.
                    writeForReceivers(message, saveMessage.toMap()).addOnCompleteListener {
                        // The chat state follows only the outcome of the receivers' write:
                        // STATE_DONE on success, otherwise 3.
                        MessageDatabase.getInstance()
                            .setMessagesStateForChat(
                                messageId,
                                if (it.isSuccessful) Message.STATE_DONE else 3
                            )

                        invokeCallback(it.isSuccessful, completionListener)
                    }
                } catch (e: Exception) {
                    // An exception from refreshing or encrypting reports failure to the listener,
                    // and the chat state is left as it was.
                    invokeCallback(false, completionListener)

                }
            }
        } else {

            // A canceled upload, or one that ended without an exception, reports success. Only a
            // StorageException with another error code sets state 3 and reports false.
            var failed: Boolean = false
            if (task.exception != null && (task.exception as StorageException).errorCode != StorageException.ERROR_CANCELED) {
                MessageDatabase.getInstance()
                    .setMessagesState(messageId, 3)
                failed = true
            }
            invokeCallback(!failed, completionListener)

        }

    }


    /**
     * The link in content is treated as a storage path under the root reference. The local file is
     * chosen by type, and the result arrives later through onDownloadComplete.
     */
    fun download(message: Message, completionListener: CompletionListener?) {
        val type = message.type
        val link = message.content
        val messageId = message.messageId
        // The chat id is recorded as the receiver in the progress entry for this download.
        val receiverId = message.chatId
        val file: File

        // A null or empty link returns at once: no task is started, no event is posted and the
        // listener is never called.
        if (link == null || link.isEmpty()) return

        when (type) {

            // Audio and file messages keep the file name taken from the link. Every other type
            // gets a file whose name is produced by generateFile.
            Message.TYPE_RECEIVED_AUDIO -> {
                file = FileGenerator.generateFileWithName(
                    type, FilePathUtils.getFileName(
                        link
                    )
                )

            }

            Message.TYPE_RECEIVED_FILE -> {

                file = FileGenerator.generateFileWithName(
                    type, FilePathUtils.getFileName(
                        link
                    )
                )

            }
            else -> {

                //generate an empty file to put the downloaded file in it
                file = FileGenerator.generateFile(type)


            }
        }

        // saveContent runs before getFile, so the link is in the database even if the download
        // later fails or is canceled.
        val reference =
            FirebaseHelper.storageRef.child(link)
        //save the link
        saveContent(link, message)
        //start the download
        val downloadTask = reference.getFile(file)
        // The task is registered before any listener, so cancelMessage and cancelMessageById can
        // stop it while it is running.
        putDownloadTask(messageId, downloadTask)
        downloadTask.addOnProgressListener { taskSnapshot ->
            reportDownloadProgress(messageId, receiverId, taskSnapshot)
        }.addOnCompleteListener {
            onDownloadComplete(messageId, message, type, file, completionListener, it)
        }
    }

    private fun reportDownloadProgress(
        messageId: String,
        receiverId: String,
        taskSnapshot: FileDownloadTask.TaskSnapshot
    ) {
        // Uses Double arithmetic, so 700 of 1000 bytes gives 70.0, which becomes 70. Unlike the
        // upload version there is no catch: a zero total gives NaN or Infinity, which toInt turns
        // into 0 or Int.MAX_VALUE.
        val progress: Int =
            (100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toInt()
        putProgress(messageId, receiverId, progress)
        postProgressEvent(messageId, progress)


    }

    private fun onDownloadComplete(
        messageId: String,
        message: Message,
        type: Int,
        file: File,
        completionListener: CompletionListener?,
        task: Task<FileDownloadTask.TaskSnapshot>
    ) {
        // Same cleanup order as for uploads: the ended event is posted and the maps are cleared
        // before the result is checked.
        postStartEvent(messageId)
        removeTasks(messageId)
        removeProgressEntry(messageId)
        // Every finished download reaches this point, but the local path, status and media store
        // entry are written only when the task succeeded.
        if (task.isSuccessful) {
            // The display name is stored only for types that MediaTypes counts as downloadable;
            // the path and state below are stored for every successful download.
            if (MediaTypes.isDownloadable(type)) {
                //get the name of the downloaded file
                val displayName: String? = FilePathUtils.getFileName(file.path)
                if (displayName != null) {
                    MessageDatabase.getInstance().setMessageFileName(messageId, message.chatId, displayName)
                }
            }
            //save localPath and status to db
            MessageDatabase.getInstance()
                .updateMessagesStateAndPath(messageId, Message.STATE_DONE, file.path)
            // The media store copy is tried only while connected. Its failure is printed and does
            // not change the result, which is still reported as true.
            if (NetworkUtils.isConnected(MyApp.context())) {
                try {
                    val uri: Uri? =
                        MediaStoreHelper.saveMessageMedia(message, file.name)

                    if (uri != null) {
                        saveLocalUri(uri, message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            invokeCallback(true, completionListener)
        } else {
            // The callback receives the canceled flag. A cancellation, or a failure with no
            // exception, reports true and leaves the state alone. Any other StorageException sets
            // state 3 and reports false. Either way, the partly written file is deleted.
            var canceled = false
            if (task.exception != null && (task.exception as StorageException).errorCode != StorageException.ERROR_CANCELED) {
                MessageDatabase.getInstance()
                    .setMessagesState(messageId, 3)
                canceled = false
            } else {
                canceled = true
            }
            invokeCallback(canceled, completionListener)
            FileDeleter.delete(file.path)
        }

    }

    /**
     * Receives true or false as decided by the completion handlers; some early exits never call
     * it.
     */
    interface CompletionListener {
        fun onComplete(success: Boolean)
    }

    /**
     * Each snapshot replaces the earlier entry, so the map holds only the latest percentage for a
     * message id.
     */
    private fun putProgress(messageId: String, receiverId: String, progress: Int) {
        //update our progress info
        val progressInfo = ProgressInfo(progress, receiverId, messageId)

        //add the progress to our local HashMap
        progressInfos[messageId] = progressInfo
    }

    private fun putDownloadTask(messageId: String, downloadTask: FileDownloadTask) {

        downloadTasks[messageId] = downloadTask
    }

    private fun putUploadTask(messageId: String, uploadTask: UploadTask) {

        uploadTasks[messageId] = uploadTask
    }

    /**
     * Posts DownloadEndedEvent. It is called when an upload or a download has finished, not when
     * one starts.
     */
    private fun postStartEvent(messageId: String) {

        EventBus.getDefault().post(DownloadEndedEvent(messageId))
    }


    /**
     * A message id is looked up in both maps, because this method cleans up after uploads and
     * after downloads.
     */
    private fun removeTasks(messageId: String) {

        if (uploadTasks.containsKey(messageId)) {
            uploadTasks.remove(messageId)
        }
        if (downloadTasks.containsKey(messageId)) {
            downloadTasks.remove(messageId)
        }
    }


    /**
     * The field is set first so the caller's object matches the database. If an
     * IllegalStateException is thrown, only the database write is retried, so the field may keep
     * its old value.
     */
    private fun saveContent(content: String?, message: Message) {

        try {
            message.content = content
            MessageDatabase.getInstance().setMessagesContent(message.messageId, content)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            MessageDatabase.getInstance().setMessagesContent(message.messageId, content)

        }
    }

    /**
     * The URI string goes both onto the object's databasePath and through updateMessagesStatus. On
     * IllegalStateException, only the database call is repeated.
     */
    private fun saveLocalUri(uri: Uri, message: Message) {

        try {
            message.databasePath = uri.toString()
            MessageDatabase.getInstance().updateMessagesStatus(message.messageId, uri.toString())
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            MessageDatabase.getInstance().updateMessagesStatus(message.messageId, uri.toString())

        }
    }

    /**
     * Does nothing when no listener was given.
     */
    private fun invokeCallback(success: Boolean, completionListener: CompletionListener?) {

        completionListener?.onComplete(success)

    }


    /**
     * Subscribers receive the message id and a percentage computed by one of the report methods.
     */
    private fun postProgressEvent(messageId: String, progress: Int) {
        val progressEvent = DownloadProgressEvent(messageId, progress)

        //post progress to subscribers
        EventBus.getDefault().post(progressEvent)
    }


    /**
     * send a message.
     * media messages of types 1, 16 and 18, or media messages that already have an uploaded url, are sent without uploading,
     * other media messages are uploaded first and then sent,
     * messages that are not media are downloaded
     *
     * @param message            the message that will be uploaded/send
     * @param completionListener a listener that gets the result
     */
    suspend fun sendMessage(
        message: Message,
        scope: CoroutineScope,
        completionListener: CompletionListener?
    ) {

        // The routing works as follows. Text, contact and location messages go straight to
        // sendWithoutUpload, and so does any other outgoing message that already has an uploaded
        // URL. Remaining outgoing types are uploaded first. Any type that MediaTypes does not
        // count as outgoing is downloaded, and the scope is not used.
        val type = message.type

        //check if the message type is media (has a File)
        if (MediaTypes.isOutgoing(type)) {
            //these types are sent without uploading
            if (type == Message.TYPE_TEXT || type == Message.TYPE_CONTACT || type == Message.TYPE_LOCATION) {


                sendWithoutUpload(message,scope, completionListener)


            } else {

                //if the file was already uploaded (has downloadURL) it means we don't need to upload it again, and just send the message
                if (message.hasUploadedUrl()) {


                    sendWithoutUpload(message,scope, completionListener)
                } else {
                    //file is not uploaded yet but it has localPath
                    uploadFile(message, scope,completionListener)


                }

            }


        } else {
            //if the type of the message is not media type, it is downloaded
            download(message, completionListener)
        }


    }

    /**
     * send a message without uploading a file
     *
     * @param message            message
     * @param completionListener listener
     */
    suspend fun sendWithoutUpload(
        message: Message,
        scope:CoroutineScope,
        completionListener: CompletionListener?
    ) {


        // The write is only started here, and its result comes back later through onSendResult. An
        // exception thrown while refreshing or encrypting is dropped, and the listener is not
        // called.
        withContext(Dispatchers.IO){

            try {
                val msg = MessageDatabase.getInstance().refreshMessage(message)
                val saveMessage = withContext(Dispatchers.Main) {
                    messageEncryptor.encryptMessage(msg, this)
                }

                writeForReceivers(message, saveMessage.toMap())
                    .addOnCompleteListener {
                        onSendResult(message, completionListener, it)
                    }
            } catch (e: Exception) {
            }


        }

    }

    /**
     * Writes [map] at userMessages/<receiver>/<message id> for each receiver of [message] in one
     * update, e.g. { "<uid>/<messageId>": { ...fields } }.
     */
    private fun writeForReceivers(message: Message, map: Map<String, Any?>): Task<Void> {
        // Receiver ids repeated in the list collapse into one key. All paths go into a single
        // updateChildren call, so the receivers are written together as one multi-path update.
        val values = HashMap<String, Any>()
        for (receiver in FirebaseHelper.getReceiverIds(message)) {
            values[receiver + "/" + message.messageId] = map
        }
        return FirebaseHelper.userMessages.updateChildren(values)
    }

    private fun onSendResult(
        message: Message,
        completionListener: CompletionListener?,
        task: Task<Void>
    ) {

        // On failure no status is changed; only the listener hears false.
        if (task.isSuccessful) {


            //set the status of this message to be sent
            if (message.isGroup || message.hasCopies()) {
                // For a group or broadcast send, each copy gets status 1; otherwise only this
                // message is updated.
                val messages = MessageDatabase.getInstance().getMessagesById(message.messageId)
                // Each copy is marked under its own chat id, so every chat that holds this message
                // id shows it as sent.
                for (msg in messages) {
                    MessageDatabase.getInstance()
                        .setMessageStatusForChat(msg.messageId, msg.chatId, Message.STATUS_SENT)

                }

            } else {
                MessageDatabase.getInstance()
                    .setMessageStatus(message.messageId, Message.STATUS_SENT)
            }
        }
        invokeCallback(
            task.isSuccessful,
            completionListener
        )

    }

    companion object {

        /**
         * These maps are shared by all DownloadManager instances. The private setter stops outside
         * code from replacing a map, but its contents can still be changed from outside.
         */
        var downloadTasks =
            HashMap<String, FileDownloadTask>()
            private set
        var uploadTasks =
            HashMap<String, UploadTask>()
            private set

        /**
         * JvmField exposes the map to Java as a plain static field, with no getter.
         */
        @JvmField
        var progressInfos = HashMap<String, ProgressInfo>()


        /**
         * The keys are copied with toList because the cancel functions remove entries while the
         * loop runs; iterating the live key set would throw ConcurrentModificationException.
         */
        fun cancelAll() {
            //iterate over copies, cancelling removes the entries from the maps
            for (messageId in downloadTasks.keys.toList()) {
                cancelMessageById(messageId)
            }

            for (messageId in uploadTasks.keys.toList()) {
                cancelUploadById(messageId)

            }
        }


        @JvmStatic
        fun cancelMessage(message: Message) {
            val messageId: String = message.messageId

            // Cancelling also fires the task's complete listener, which runs onDownloadComplete's
            // cancel branch. That branch does not touch the state, so the state 4 set below
            // remains.
            if (downloadTasks.containsKey(messageId)) {
                val task: FileDownloadTask = downloadTasks[messageId]!!
                task.cancel()
                downloadTasks.remove(messageId)
                val localPath: String? = message.localPath
                FileDeleter.delete(localPath)


            }

            //we don't need to know the progress anymore
            removeProgressEntry(messageId)

            //change message status to canceled
            MessageDatabase.getInstance().setMessagesState(messageId, 4)

            // The queued network job is cancelled only while a connection is available.
            if (NetworkUtils.isConnected(MyApp.context())) {
                NetworkJobService.cancelJob(messageId)
            }
        }

        @JvmStatic
        fun cancelMessageById(messageId: String) {

            // The message is loaded only to find its localPath, and that path is deleted after a
            // running download has been cancelled.
            val message = MessageDatabase.getInstance().getMessage(messageId)

            if (downloadTasks.containsKey(messageId)) {
                val task: FileDownloadTask = downloadTasks[messageId]!!
                task.cancel()
                downloadTasks.remove(messageId)
                val localPath: String? = message.localPath
                FileDeleter.delete(localPath)
            }

            //we don't need to know the progress anymore
            removeProgressEntry(messageId)

            //change message status to canceled
            MessageDatabase.getInstance().setMessagesState(messageId, 4)

            if (NetworkUtils.isConnected(MyApp.context())) {
                NetworkJobService.cancelJob(messageId)
            }
        }


        @JvmStatic
        fun cancelUpload(message: Message) {
            val messageId: String = message.messageId

            // Unlike the download cancel, no local file is deleted here.
            if (uploadTasks.containsKey(messageId)) {
                val task: UploadTask = uploadTasks[messageId]!!
                task.cancel()
                uploadTasks.remove(messageId)
            }

            //we don't need to know the progress anymore
            removeProgressEntry(messageId)

            //change message status to canceled
            MessageDatabase.getInstance().setMessagesState(messageId, 4)

            if (NetworkUtils.isConnected(MyApp.context())) {
                NetworkJobService.cancelJob(messageId)
            }
        }

        @JvmStatic
        fun cancelUploadById(messageId: String) {

            // Behaves like cancelUpload but needs only the id; cancelAll uses it for every upload
            // still in the map.
            if (uploadTasks.containsKey(messageId)) {
                val task: UploadTask = uploadTasks[messageId]!!
                task.cancel()
                uploadTasks.remove(messageId)
            }

            //we don't need to know the progress anymore
            removeProgressEntry(messageId)

            //change message status to canceled
            MessageDatabase.getInstance().setMessagesState(messageId, 4)

            if (NetworkUtils.isConnected(MyApp.context())) {
                NetworkJobService.cancelJob(messageId)
            }
        }


        private fun removeProgressEntry(messageId: String) {
            if (progressInfos.containsKey(messageId)) {
                progressInfos.remove(messageId)
            }
        }
    }


}
