package calls

/**
 * Where a call stands, as the calling screen shows it.
 */
enum class CallState {
    /**
     * Ordinals follow this listing order, so reordering changes the ordinal of each state.
     */
    NONE, INITIATING, CONNECTING, CONNECTED, RECONNECTING, FAILED, ANSWERED
}
