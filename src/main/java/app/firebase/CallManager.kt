package app.firebase

import app.transfer.FirebaseHelper
import app.util.observeSingleValue
import app.util.observeValue
import app.util.setValue2
import app.util.updateChildren2
import com.devlomi.fireapp.model.realms.FireCall
import com.google.firebase.database.DataSnapshot
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * A call's side of the server: the offer that rings at the callee (userCalls/<callee>/<call id>),
 * the end signal each side leaves for the other (endedCalls/<uid>/<call id>) and the members of a
 * group call who answered or declined (groupCalls/<group id>/<call id>).
 */
class CallManager {

    /** Rings at [uid]: the call goes into their userCalls. */
    fun saveOutgoingCall(fireCall: FireCall, uid: String): Completable =
        FirebaseHelper.userCalls.child(uid).child(fireCall.callId).setValue2(fireCall.toMap())

    /** Rings at every member of the group [groupId] but the caller. */
    fun saveOutgoingGroupCall(fireCall: FireCall, groupId: String): Completable =
        FirebaseHelper.groupsRef.child(groupId).child("users").observeSingleValue()
            .flatMapCompletable { members ->
                val update = HashMap<String, Any>()
                // Child keys are the member uids. The caller is skipped so that their own device
                // does not ring.
                members.children.mapNotNull { it.key }.filter { it != FireManager.uid }.forEach {
                    // Paths are relative to userCalls; members a and b give "a/<call id>" and
                    // "b/<call id>".
                    update["$it/${fireCall.callId}"] = fireCall.toMap()
                }
                // One multi-path update: the offers for all members are written together or not at
                // all.
                FirebaseHelper.userCalls.updateChildren2(update)
            }

    /** The end signal the other side ([uid]) left for the signed-in user; a snapshot that exists means it ended. */
    fun listenForEnd(callId: String, uid: String, isIncoming: Boolean): Flowable<DataSnapshot> =
        FirebaseHelper.endedCallsRef.child(FireManager.uid).child(callId).observeValue()
            .observeOn(AndroidSchedulers.mainThread())

    /** Tells [otherId] that the call ended on this side. */
    fun setCallEnded(callId: String, otherId: String, isIncoming: Boolean): Completable =
        FirebaseHelper.endedCallsRef.child(otherId).child(callId).setValue2(true)

    /** The signed-in user answered the group call [callId] of [groupId]. */
    fun markCallConnected(callId: String, groupId: String) {
        // No Completable is returned: the write starts, but its result is not observed.
        FirebaseHelper.groupCallsRef.child(groupId).child(callId).child(FireManager.uid).setValue(true)
    }

    /** The signed-in user declined the group call [callId] of [groupId]. */
    fun setCallRejected(callId: String, groupId: String): Completable =
        FirebaseHelper.groupCallsRef.child(groupId).child(callId).child(FireManager.uid).setValue2(false)
}
