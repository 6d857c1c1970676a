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
}
