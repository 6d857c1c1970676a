package app.transfer

import calls.CallType
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.User
import com.google.firebase.database.DataSnapshot

/**
 * Reads a call the way FireCall.toMap() sent it, as the callee logs it.
 */
object FireCallMapper {

    /**
     * Type of an incoming call in the call log until it is answered (1 is outgoing, 2 answered).
     */
    private const val TYPE_INCOMING = 3

    @JvmField
    val parser = Parser()

    class Parser {
        /** Null when the call has no id or no caller. */
        fun parse(snapshot: DataSnapshot): FireCall? {
            // as? String turns a missing or non-string child into null, and the whole call is
            // dropped.
            val callId = snapshot.child("callId").value as? String ?: return null
            val callerId = snapshot.child("callerId").value as? String ?: return null
            val phoneNumber = snapshot.child("phoneNumber").value as? String
            // The Realtime Database hands numbers back as Long or Double, so the value is read as
            // Number and narrowed. A missing type counts as a voice call.
            val callType = (snapshot.child("callType").value as? Number)?.toInt() ?: CallType.VOICE.value
            // A missing timestamp falls back to the time the snapshot is read on this device.
            val timestamp = (snapshot.child("timestamp").value as? Number)?.toLong()
                ?: System.currentTimeMillis()
            // A conference's user is the group it rings (toId), as on the caller's phone.
            val userId = if (CallType.fromValue(callType).isGroup) snapshot.child("toId").value as? String ?: callerId else callerId
            // The placeholder user is only linked to the returned call. It is not written to the
            // database here.
            val user = MessageDatabase.getInstance().getUser(userId) ?: User().apply {
                uid = userId
                phone = phoneNumber
            }
            val video = callType == CallType.VIDEO.value || callType == CallType.CONFERENCE_VIDEO.value
            return FireCall(
                callId, user, TYPE_INCOMING, timestamp, phoneNumber, video, callType,
                snapshot.child("channel").value as? String
            )
        }
    }
}
