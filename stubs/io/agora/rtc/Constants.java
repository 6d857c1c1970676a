// Stand-in for Agora RTC's Constants (io.agora.rtc, not served): the connection states used.
package io.agora.rtc;

public class Constants {
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_RECONNECTING = 4;
    public static final int CONNECTION_STATE_FAILED = 5;

    public static final int CONNECTION_CHANGED_JOIN_SUCCESS = 5;
    public static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 6;

    public static final int USER_OFFLINE_QUIT = 0;
}
