package app.firebase

import app.transfer.FirebaseHelper
import app.util.observeSingleValue
import app.util.setValue2
import app.util.toMap
import io.reactivex.Completable
import io.reactivex.Single
import app.transfer.MessageDatabase
import app.util.observeSingleValue
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.User
import io.reactivex.Maybe

/**
 * A group's side of the server.
 */
class GroupRepository {
    /**
     * Takes [uid] out of the group's members on the server: groups/<group id>/users/<uid>.
     */
    fun leaveGroup(groupId: String, uid: String): Completable =
        FirebaseHelper.groupsRef.child(groupId).child("users").child(uid).setValue2(null)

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
                // Active only while the signed-in user is still listed among the members.
                setActive(snapshot.child("users").hasChild(FireManager.uid))
            }
            val user = User().apply {
                uid = groupId
                userName = name
                isGroupBool = true
                setGroup(group)
            }
            // The group is stored as a User whose uid is the group id, and it is saved before it
            // is emitted.
            MessageDatabase.getInstance().saveObject(user)
            user
        }

    /**
     * Creates the group on the server: groups/<group id>/info (name, creator, settings),
     * groups/<group id>/users/<uid> = admin flag (the creator is the only admin), and a
     * newGroups/<uid>/<group id> notice to every member but the creator, carrying the same
     * (read by NewMessageHandler.handleNewGroup).
     */
    fun createGroup(groupId: String, name: String, creatorUid: String, creatorPhone: String, memberUids: List<String>): Completable {
        val users = LinkedHashMap<String, Any>()
        // The creator is the only admin (true). The loop skips the creator, so the flag is never
        // lowered even when the creator is in memberUids.
        users[creatorUid] = true
        // Duplicate uids collapse into one key: creator c and members [c, a, a] give {c=true,
        // a=false}.
        for (uid in memberUids) if (uid != creatorUid) users[uid] = false
        // The timestamp comes from this device's clock, not the server's.
        val info = mapOf(
            "name" to name, "thumbImg" to "", "onlyAdminsCanPost" to false,
            "createdBy" to creatorUid, "createdByPhone" to creatorPhone, "timestamp" to System.currentTimeMillis()
        )
        val notice = mapOf(
            "groupId" to groupId, "name" to name, "createdBy" to creatorUid,
            "createdByPhone" to creatorPhone, "users" to users
        )
        val group = FirebaseHelper.groupsRef.child(groupId)
        // Members get a notice, but the creator does not.
        val notices = users.keys.filter { it != creatorUid }
            .map { FirebaseHelper.newGroups.child(it).child(groupId).setValue2(notice) }
        // andThen and concat subscribe to each write after the previous one completes. A failure
        // skips the remaining writes, and earlier writes stay.
        return group.child("info").setValue2(info)
            .andThen(group.child("users").setValue2(users))
            .andThen(Completable.concat(notices))
    }

    /**
     * Makes [uid] an admin of the group or a plain member again: groups/<group id>/users/<uid>.
     */
    fun setAdmin(groupId: String, uid: String, isAdmin: Boolean): Completable =
        FirebaseHelper.groupsRef.child(groupId).child("users").child(uid).setValue2(isAdmin)

    /**
     * Reads the group's info node and its members (uid to admin flag); empty when there is no
     * such group.
     */
    fun fetchGroup(groupId: String): Maybe<Pair<Map<String, Any>, Map<String, Any>>> {
        val group = FirebaseHelper.groupsRef.child(groupId)
        // A group without an info node counts as absent, and the Maybe completes empty.
        return group.observeSingleValue().filter { it.child("info").exists() }
            .map { Pair(it.child("info").toMap(), it.child("users").toMap()) }
    }

    /**
     * Brings the group [groupId] on this device up to date with the server after [event] (its
     * info and members, groups/<group id>/info and users; members not stored here are fetched);
     * emits the group's members here.
     */
    fun updateGroup(groupId: String, event: com.devlomi.fireapp.model.realms.GroupEvent): io.reactivex.Single<List<com.devlomi.fireapp.model.realms.User>> =
        FirebaseHelper.groupsRef.child(groupId).observeSingleValue().toSingle().flatMap { snapshot ->
            val repository = app.transfer.MessageDatabase.getInstance()
            // These are the uids of members not yet stored here. A null result counts as none.
            val unknown = repository.syncGroupFromServer(groupId, snapshot.child("info"), snapshot.child("users")).orEmpty()
            // The fetch must emit exactly one list; otherwise the Single fails.
            UsersRepository.fetchUsers(unknown).singleOrError().map {
                repository.addUsersToGroup(groupId, ArrayList(it))
                // The members are read back from this device after being added. An unknown group
                // gives an empty list.
                repository.getUser(groupId)?.group?.users?.toList() ?: emptyList()
            }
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
