package app.update

import android.content.Context
import app.transfer.AppVersion
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Whether this build is older than the oldest version the server still serves. The server's
 * minimum is kept once heard, so a check that runs before the server answers uses the last one.
 */
class UpdateChecker(private val context: Context) {

    fun isUpdateRequired(): Boolean {
        FirebaseHelper.minVersionRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or non-numeric value stores 0, which lets every version through.
                Prefs.setMinVersion((snapshot.value as? Number)?.toInt() ?: 0)
            }

            // A cancelled read leaves the stored minimum as it was.
            override fun onCancelled(error: DatabaseError) {}
        })
        // The read above is asynchronous, so this compares against the minimum stored earlier. The
        // value fetched now applies from the next call.
        return AppVersion.get(context) < Prefs.getMinVersion()
    }
}
