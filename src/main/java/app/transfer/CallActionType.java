package app.transfer;

/**
 * What an intent to the calling screen or the calling service asks for ("call-action-type").
 */
public class CallActionType {
    public static final int NONE = 0;
    /** Place a call (calling screen). */
    public static final int OUTGOING = 1;
    /** Calling service: a call came in, ring; calling screen: answer it. */
    public static final int ANSWER = 2;
    /** Hang up the call in progress (calling screen). */
    public static final int HANGUP = 3;
    /** Decline the ringing call. */
    public static final int REJECT = 4;
    /** Answer the ringing call shown on the calling screen. */
    public static final int INCOMING = 5;
}
