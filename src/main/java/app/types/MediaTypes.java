package app.types;

import android.content.Context;

import com.two3four.R;

/**
 * Message types come in pairs: the type a sender stores and the one a receiver stores.
 */
public class MediaTypes {
    public static final int SENT_REVOKED = 30;
    public static final int RECEIVED_REVOKED = 31;

    private static final int[] OUTGOING = {1, 2, 5, 9, 11, 13, 16, 18, 30, 33};

    public static boolean isRevoked(int type) {
        return type == SENT_REVOKED || type == RECEIVED_REVOKED;
    }

    public static boolean isOutgoing(int type) {
        for (int outgoing : OUTGOING) {
            if (outgoing == type) return true;
        }
        return false;
    }

    /**
     * What a chat partner is doing: "recording" for 2, "typing" otherwise.
     */
    public static String getStatText(Context context, int stat) {
        return context.getString(stat == 2 ? R.string.recording : R.string.typing);
    }
}
