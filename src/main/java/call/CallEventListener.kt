package call

/**
 * What the call engine reports about a call in progress (through MyApp).
 */
interface CallEventListener {
    /** A remote user left the channel. */
    fun onUserOffline(uid: Int, reason: Int)

    /** A remote user's video changed state (the engine's remote video state). */
    fun onUserVideoChanged(uid: Int, state: Int)

    /** Other engine events: 6 = [uid, video muted], 19 = [connection state 2..5]. */
    fun onEngineEvent(eventId: Int, data: Array<Any?>)

    /** A remote user joined the channel, which means that they answered. */
    fun onUserJoined(uid: Int)

    /**
     * The first video frame of a remote user arrived in the channel.
     */
    fun onFirstRemoteVideoFrame(channel: String, uid: Int, elapsed: Int)

    /** This side is in the channel and waits for the other side. */
    fun onRingbackStart()

    /** The other side is in the channel. */
    fun onRingbackStop()
}
