package calls

import app.firebase.FireManager

/**
 * The call engine's settings for the signed-in user: their uid in a channel and the channel they
 * are in.
 */
class CallConfig {
    /** The signed-in user's uid in call channels (a positive number made from their uid). */
    val uid: Int
        get() = FireManager.uid.hashCode() and Int.MAX_VALUE

    /** The channel joined, or null. */
    var channelName: String? = null

    /** Forgets the channel after leaving it. */
    fun reset() {
        // The uid is recomputed on every read, so only the channel needs clearing.
        channelName = null
    }
}
