package app.firebase

import app.transfer.FirebaseHelper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.StorageReference

/**
 * The signed-in account's side of the server: who is signed in and where their files go.
 */
class CallTimer {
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
