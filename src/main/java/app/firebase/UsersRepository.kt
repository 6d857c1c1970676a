package app.firebase

import app.transfer.FirebaseHelper
import app.util.observeSingleValue
import com.devlomi.fireapp.model.realms.User
import io.reactivex.Observable

/**
 * concatMapMaybe fetches one uid at a time, so users come back in the order of the given uids.
 * Null uids are dropped before any request.
 */
object UsersRepository {
    /**
     * The users stored on the server under the given uids, in the same order; uids with no user
     * are left out.
     */
    @JvmStatic
    fun fetchUsers(uids: List<String?>): Observable<List<User>> =
        Observable.fromIterable(uids.filterNotNull())
            .concatMapMaybe { uid -> FirebaseHelper.usersRef.child(uid).observeSingleValue() }
            .filter { it.exists() }
            .map { snapshot -> snapshot.getValue(User::class.java)!!.apply { uid = snapshot.key } }
            .toList()
            .toObservable()
}
