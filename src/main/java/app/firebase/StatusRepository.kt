/*
 * Keeps statuses in step between Firebase and the local message database. It uploads media and
 * text statuses, records who has seen a status, deletes statuses and downloads status media. Each
 * public method returns an RxJava stream in which the remote read or write comes first. Local
 * database updates and notifications run only after that step succeeds. The downloadingIds list is
 * the only state shared between calls.
 */
package app.firebase

import android.net.Uri
import app.notification.StatusNotifier
import app.transfer.MessageDatabase
import app.transfer.FilePathUtils
import app.transfer.FirebaseHelper
import app.transfer.StatusFactory
import app.util.observeSingleValue
import app.util.setValue2
import app.util.updateChildren2
import app.util.downloadFile
import app.util.downloadUrl
import app.util.uploadFile
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.fireapp.model.realms.TextStatus
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.model.realms.UserTimestamp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.UploadTask
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.Completable
import java.io.File

class StatusRepository {
    /**
     * Holds the ids of downloads in progress. An id is added when downloadStatusFile is called and
     * removed in doFinally.
     */
    private val downloadingIds = ArrayList<String>()

    /**
     * Reads the current user's seen node for this status once and resolves the viewer uids to User
     * objects. It then pairs each user with their seenAt time and saves the result locally as a
     * side effect.
     */
    fun getStatusSeenBy(statusId: String): Observable<Pair<String, List<UserTimestamp>>> {
        val ref = FirebaseHelper.statusSeenUidsRef
                .child(FireManager.uid)
                .child(statusId)

        return ref.observeSingleValue()
                .flatMapObservable { loadSeenByUids(it) }
                .map { buildSeenByList(statusId, it) }
                .doOnNext { saveSeenByList(statusId, it) }
    }

    private fun loadSeenByUids(dataSnapshot: DataSnapshot): Observable<Pair<List<User>, DataSnapshot>> {
        // Returns empty rather than an empty list, so a status nobody has seen emits nothing and
        // nothing is saved locally.
        if (!dataSnapshot.exists()) return Observable.empty()
        return UsersRepository.fetchUsers(dataSnapshot.children.map { it.key }.toList())
                .map { Pair(it, dataSnapshot) }
    }

    private fun buildSeenByList(statusId: String, pair: Pair<List<User>, DataSnapshot>): Pair<String, List<UserTimestamp>> {
        val (it, dataSnapshot) = pair
        // mapNotNull drops any child whose uid is not among the fetched users, and a missing or
        // non-Long seenAt becomes 0. For example, three seen entries with only two fetched users
        // give a list of two.
        val userTimestamps = dataSnapshot.children.mapNotNull { snapshot ->
            val uid = snapshot.key ?: ""
            val seenAt = snapshot.child("seenAt").value as? Long ?: 0L
            val user = it.find { user -> user.uid == uid }
            user?.let { foundUser ->
                UserTimestamp(foundUser, seenAt)
            }
        }

        return Pair(statusId, userTimestamps)
    }

    private fun saveSeenByList(statusId: String, seenBy: Pair<String, List<UserTimestamp>>) {
        MessageDatabase.getInstance().addStatusViewers(statusId, seenBy.second)
        // The stored count is the size of the resolved list, not the raw number of children.
        MessageDatabase.getInstance().setStatusSeenCount(statusId, seenBy.second.size)
    }

    /**
     * Writes the current user's entry under the status owner's uid, with seenAt filled in by the
     * server clock. The local "sent" flag is set only after that write completes.
     */
    fun markStatusSeen(uid: String, statusId: String): Completable {
        val myUid = FireManager.uid
        val seenInfo = mapOf(
                "uid" to myUid,
                "seenAt" to ServerValue.TIMESTAMP
        )

        val ref = FirebaseHelper.statusSeenUidsRef
                .child(uid)
                .child(statusId)
                .child(myUid)

        return ref.setValue2(seenInfo)
                .andThen(Completable.fromAction { markSeenSent(statusId) })
    }

    private fun markSeenSent(statusId: String) {
        MessageDatabase.getInstance().markStatusSeenCountSent(statusId)
    }


    /**
     * The Status is created before the upload so that its id is fixed. The file goes to the
     * storage ref FireManager.getRef returns for 8888 and the file name. Metadata is written next,
     * and the local save and notification run only on success.
     */
    fun uploadStatus(filePath: String, statusType: Int, isVideo: Boolean): Single<Status> {

        val fileName = FilePathUtils.getFileName(filePath)
        val status = if (isVideo) {
            StatusFactory.createVideoStatus(filePath)
        } else {
            StatusFactory.createImageStatus(filePath)
        }

        val statusRef = FireManager.getRef(8888, fileName)
        val uri = Uri.fromFile(File(filePath))

        return statusRef.uploadFile(uri).flatMap { uploadTask ->
            uploadStatusFile(isVideo, status, statusType, uploadTask)
        }.doOnSuccess { onStatusUploaded(it) }
    }

    private fun uploadStatusFile(isVideo: Boolean, status: Status, statusType: Int, uploadTask: UploadTask.TaskSnapshot): Single<Status> {
        return if (isVideo) {
            //save storage path for video
            status.content = uploadTask.storage.path
            val ref = FirebaseHelper.getMyStatusRef(statusType)
                    .child(status.statusId)
            // toSingle and map turn the Completable write into a Single that emits the same
            // status.
            ref.updateChildren2(status.toMap())
                    .toSingle { Unit }
                    .map { status }
        } else {
            //get status download url for photo
            uploadTask.storage.downloadUrl().flatMapSingle { downloadUrl ->
                status.content = downloadUrl.toString()

                val ref = FirebaseHelper.getMyStatusRef(statusType)
                        .child(status.statusId)
                ref.updateChildren2(status.toMap())
                        .toSingle { Unit }
                        .map { status }
            }
        }
    }

    private fun onStatusUploaded(status: Status) {
        MessageDatabase.getInstance().addStatus(FireManager.uid, status)
        StatusNotifier.notifyStatus(status.userId, status.statusId)
    }

    fun uploadTextStatus(textStatus: TextStatus): Completable {
        val status = StatusFactory.createTextStatus(textStatus)
        val ref = FirebaseHelper.getMyStatusRef(Status.TYPE_TEXT)
                .child(status.statusId)

        // Text needs no file upload, so the status metadata is written directly, and the local
        // save follows only after that write succeeds.
        return ref.updateChildren2(status.toMap())
                .andThen(Completable.fromAction {
                    onTextStatusUploaded(status)
                })
    }

    private fun onTextStatusUploaded(status: Status) {
        MessageDatabase.getInstance().addStatus(FireManager.uid, status)
        StatusNotifier.notifyStatus(status.userId, status.statusId)
    }

    fun deleteStatus(statusId: String, statusType: Int): Completable {
        val ref = FirebaseHelper.getMyStatusRef(statusType).child(statusId)
        // Writing null removes the remote node. The local record is deleted only after that
        // removal succeeds.
        return ref.setValue2(null).andThen(Completable.fromAction {
            deleteStatusRecord(statusId)
        })
    }

    private fun deleteStatusRecord(statusId: String) {
        MessageDatabase.getInstance().deleteStatus(FireManager.uid, statusId)
    }

    fun deleteStatuses(statuses: List<Status>): Completable {
        // Runs the deletes concurrently. The first failure ends the whole Completable with that
        // error, and an empty list completes at once.
        return Observable.fromIterable(statuses)
                .flatMapCompletable {
                    deleteStatus(it.statusId, it.type)
                }
    }


    fun downloadStatusFile(id: String, url: String, file: File): Single<String> {
        // A second call for an id still in progress fails immediately. The id is added when the
        // method is called, but it is removed only once the returned Single terminates or is
        // disposed.
        return if (downloadingIds.contains(id)) {
            Single.error(Throwable("already downloading"))
        } else {
            downloadingIds.add(id)
            // url is read as a path relative to the storage root.
            val ref = FirebaseHelper.storageRef.child(url)
            ref.downloadFile(file)
                    .map { file.path }
                    .doOnSuccess {
                        // The local path is recorded before file.path is emitted.
                        MessageDatabase.getInstance().setStatusLocalPath(id, file.path)
                    }
                    .doFinally { downloadingIds.remove(id) }
        }

    }
}
