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

    private static final int[] MEDIA = {2, 4, 5, 6, 9, 10, 11, 12, 13, 14, 33, 34};

    /**
     * Types that carry a file: image, video, audio, voice, file and sticker.
     */
    public static boolean isMediaType(int type) {
        for (int media : MEDIA) {
            if (media == type) return true;
        }
        return false;
    }

    /**
     * A document sent or received as a file.
     */
    public static boolean isFileType(int type) {
        return type == 13 || type == 14;
    }

    /**
     * The sender may delete the message for everyone: the sender's types that are not revoked yet.
     */
    public static boolean isRecallableType(int type) {
        return isOutgoing(type) && !isRevoked(type);
    }

    /**
     * A plain text message, sent or received.
     */
    public static boolean isPlainType(int type) {
        return type == 1 || type == 3;
    }

    /**
     * Received audio and files: their downloaded file keeps the sender's file name.
     */
    public static boolean isDownloadable(int type) {
        return type == 10 || type == 14;
    }

    /**
     * The sender's type of a received type (3 to 1, 4 to 2, ... 34 to 33); a sender's type stays
     * as it is.
     */
    public static int toOutgoingType(int type) {
        switch (type) {
            case 3: return 1;
            case 4: return 2;
            case 6: return 5;
            case 10: return 9;
            case 12: return 11;
            case 14: return 13;
            case 17: return 16;
            case 19: return 18;
            case 31: return 30;
            case 34: return 33;
            default: return type;
        }
    }
}
