package app.firebase

import app.transfer.FirebaseHelper
import app.util.setValue2
import io.reactivex.Completable

/**
 * A group's side of the server.
 */
class GroupRepository {
    /**
     * Takes [uid] out of the group's members on the server: groups/<group id>/users/<uid>.
     */
    fun leaveGroup(groupId: String, uid: String): Completable =
        FirebaseHelper.groupsRef.child(groupId).child("users").child(uid).setValue2(null)
}
