package app.firebase

import app.transfer.FirebaseHelper
import app.util.setValue2
import io.reactivex.Completable
import io.reactivex.Single
import app.transfer.CallRepository
import app.util.observeSingleValue
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.User

/**
 * A group's side of the server.
 */
class GroupRepository {
    /**
     * Takes [uid] out of the group's members on the server: groups/<group id>/users/<uid>.
     */
    fun leaveGroup(groupId: String, uid: String): Completable =
        FirebaseHelper.groupsRef.child(groupId).child("users").child(uid).setValue2(null)

    // --- calls

    /**
     * Reads the group [groupId] from the server (groups/<group id>: "name" and "users") and keeps
     * it on this device as a group user.
     */
    fun fetchAndCreateGroup(groupId: String): Single<User> =
        FirebaseHelper.groupsRef.child(groupId).observeSingleValue().toSingle().map { snapshot ->
            val name = snapshot.child("name").value as? String ?: ""
            val group = Group3().apply {
                setGroupId(groupId)
                setName(name)
                setActive(snapshot.child("users").hasChild(CallTimer.uid))
            }
            val user = User().apply {
                uid = groupId
                userName = name
                isGroupBool = true
                setGroup(group)
            }
            CallRepository.getInstance().saveObject(user)
            user
        }
}
