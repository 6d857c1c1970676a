package app.transfer

import android.content.Context
import app.firebase.CallManager

/**
 * Sends a call's signals to the other side through the database.
 */
object CallSignaling {

    /** Declines the group call [callId] of [groupId]. */
    @JvmStatic
    fun sendRejectSignal(context: Context, callId: String, groupId: String) {
        CallManager().setCallRejected(callId, groupId).subscribe({}, {})
    }

    /** Tells [otherUid] that the call [callId] ended on this side. */
    @JvmStatic
    fun sendEndSignal(context: Context, callId: String, otherUid: String, isIncoming: Boolean) {
        CallManager().setCallEnded(callId, otherUid, isIncoming).subscribe({}, {})
    }
}
