package app.account

import android.app.Application
import app.firebase.FireManager
import app.transfer.FirebaseHelper
import app.util.snapshotAtRefExists
import io.reactivex.Single

/**
 * Whether the signed-in account still exists on the server.
 */
class AccountChecker(context: Application) {
    /**
     * True when the signed-in user's node is on the server.
     */
    fun check(): Single<Boolean> =
        FirebaseHelper.usersRef.child(FireManager.uid).snapshotAtRefExists()
}
