package app.firebase

import app.transfer.FirebaseHelper
import app.transfer.Prefs
import app.util.awaitTask
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.StorageReference

/**
 * The signed-in account's side of the server: who is signed in and where their files go.
 */
class CallTimer {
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
}
