package app.firebase

import android.provider.Settings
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
import app.files.FileNameUtils
import app.transfer.CallRepository
import app.util.downloadFile
import app.util.observeSingleValue
import app.util.snapshotAtRefExists
import com.devlomi.fireapp.model.realms.User
import java.io.File

/**
 * The signed-in account's side of the server: who is signed in and where their files go.
 */
class CallTimer {
    /**
     * Writes this device's id under the user: users/<uid>/deviceId. Throws when the write fails.
     */
    suspend fun uploadDeviceId(uid: String) {
        val deviceId = Settings.Secure.getString(MyApp.context().contentResolver, Settings.Secure.ANDROID_ID)
        FirebaseHelper.usersRef.child(uid).child("deviceId").setValue(deviceId).awaitTask()
    }

    /**
     * Registers the account just signed in as [uid] on the server: its number is looked up
     * through uidByPhone, and its user node holds the number.
     */
    suspend fun setup(uid: String) {
        val phone = Prefs.getMyPhone()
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
            val folder = if (type == STATUS_TYPE) "status" else "media/$type"
            return FirebaseHelper.storageRef.child(folder).child(fileName)
        }

        // --- calls

        /** Reads the user [uid] from the server and keeps them on this device. */
        @JvmStatic
        fun fetchUserByUid(uid: String): Single<User> =
            FirebaseHelper.usersRef.child(uid).observeSingleValue().toSingle()
                .map { snapshot ->
                    val user = snapshot.getValue(User::class.java)!!.apply { this.uid = uid }
                    CallRepository.getInstance().saveObject(user)
                    user
                }

        /**
         * The user's photo on this device, downloaded from storage first when there is none yet
         * (the path is null when the user has no photo).
         */
        @JvmStatic
        fun checkAndDownloadUserPhoto(user: User): Single<FileNameUtils> {
            val local = user.userLocalPhoto
            if (local != null && File(local).exists()) return Single.just(FileNameUtils(local))
            val photo = user.photo ?: return Single.just(FileNameUtils(null))
            val uid = user.uid
            val file = File(MyApp.context().filesDir, "profile_$uid.jpg")
            return FirebaseHelper.storageRef.child(photo).downloadFile(file).map {
                CallRepository.getInstance().updateUserPhoto(uid, photo, file.path, local)
                FileNameUtils(file.path)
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

    // --- calls

    /**
     * Checks a call to [uid] before it is placed: emits true (an error) when no such user is on the
     * server.
     */
    fun checkCall(uid: String): Single<Boolean> =
        FirebaseHelper.usersRef.child(uid).snapshotAtRefExists().map { exists -> !exists }
}
