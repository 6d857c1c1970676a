package call

/**
 * Why a call ended.
 */
enum class CallEndReason {
    /**
     * REMOTE_ values mean the other side ended the call, and LOCAL_ values mean this device did.
     */
    NO_ANSWER, REMOTE_REJECTED, ERROR, REMOTE_HUNG_UP, LOCAL_REJECTED, LOCAL_HUNG_UP
}
