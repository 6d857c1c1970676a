package app.firebase

import app.transfer.FirebaseHelper
import app.util.observeSingleValue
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

    // --- chat: network jobs

    /**
     * Brings the group [groupId] on this device up to date with the server after [event] (its
     * info and members, groups/<group id>/info and users); emits the group's members here.
     */
    fun updateGroup(groupId: String, event: com.devlomi.fireapp.model.realms.GroupEvent): io.reactivex.Single<List<com.devlomi.fireapp.model.realms.User>> =
        FirebaseHelper.groupsRef.child(groupId).observeSingleValue().toSingle().map { snapshot ->
            val repository = app.transfer.CallRepository.getInstance()
            repository.syncGroupFromServer(groupId, snapshot.child("info"), snapshot.child("users"))
            repository.getUser(groupId)?.group?.users?.toList() ?: emptyList()
        }

    /**
     * The same without an event.
     */
    fun syncGroup(groupId: String): Completable =
        updateGroup(groupId, com.devlomi.fireapp.model.realms.GroupEvent()).ignoreElement()

    /**
     * Leaves the group event [event] for the other members: groups/<group id>/events/<new id>
     * (contextStart, eventType, contextEnd).
     */
    fun sendGroupEvent(groupId: String, event: com.devlomi.fireapp.model.realms.GroupEvent): Completable =
        FirebaseHelper.groupsRef.child(groupId).child("events").push().setValue2(
            mapOf("contextStart" to event.contextStart, "eventType" to event.eventType, "contextEnd" to event.contextEnd)
        )
}
