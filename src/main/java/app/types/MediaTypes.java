package app.types;

import android.content.Context;

import com.devlomi.fireapp.model.realms.Message;
import com.two3four.R;

/**
 * Message types come in pairs: the type a sender stores and the one a receiver stores.
 */
public class MediaTypes {
    public static final int SENT_REVOKED = Message.TYPE_SENT_REVOKED;
    public static final int RECEIVED_REVOKED = Message.TYPE_RECEIVED_REVOKED;

    /**
     * TYPE_SENT_REVOKED is listed, so a revoked sent message counts as outgoing. isRecallableType
     * excludes it separately.
     */
    private static final int[] OUTGOING = {Message.TYPE_TEXT, Message.TYPE_IMAGE, Message.TYPE_VIDEO,
            Message.TYPE_AUDIO, Message.TYPE_VOICE, Message.TYPE_FILE, Message.TYPE_CONTACT,
            Message.TYPE_LOCATION, Message.TYPE_SENT_REVOKED, Message.TYPE_STICKER};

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
        // Any value other than 2, including 0 or 1, gives the typing text.
        return context.getString(stat == 2 ? R.string.recording : R.string.typing);
    }

    /**
     * Both the sent and received type of each kind are listed. Text, contact and location are not
     * media.
     */
    private static final int[] MEDIA = {Message.TYPE_IMAGE, Message.TYPE_RECEIVED_IMAGE, Message.TYPE_VIDEO,
            Message.TYPE_RECEIVED_VIDEO, Message.TYPE_AUDIO, Message.TYPE_RECEIVED_AUDIO, Message.TYPE_VOICE,
            Message.TYPE_RECEIVED_VOICE, Message.TYPE_FILE, Message.TYPE_RECEIVED_FILE, Message.TYPE_STICKER,
            Message.TYPE_RECEIVED_STICKER};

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
        return type == Message.TYPE_FILE || type == Message.TYPE_RECEIVED_FILE;
    }

    /**
     * The sender may delete the message for everyone: the sender's types that are not revoked yet.
     */
    public static boolean isRecallableType(int type) {
        // Only sent types qualify, so received types and TYPE_SENT_REVOKED give false.
        return isOutgoing(type) && !isRevoked(type);
    }

    /**
     * A plain text message, sent or received.
     */
    public static boolean isPlainType(int type) {
        return type == Message.TYPE_TEXT || type == Message.TYPE_RECEIVED_TEXT;
    }

    /**
     * Received audio and files: their downloaded file keeps the sender's file name.
     */
    public static boolean isDownloadable(int type) {
        return type == Message.TYPE_RECEIVED_AUDIO || type == Message.TYPE_RECEIVED_FILE;
    }

    /**
     * The sender's type of a received type (3 to 1, 4 to 2, ... 34 to 33); a sender's type stays
     * as it is.
     */
    public static int toOutgoingType(int type) {
        // Sent types, and types with no received pair such as group events, fall through to
        // default and come back unchanged.
        switch (type) {
            case Message.TYPE_RECEIVED_TEXT: return Message.TYPE_TEXT;
            case Message.TYPE_RECEIVED_IMAGE: return Message.TYPE_IMAGE;
            case Message.TYPE_RECEIVED_VIDEO: return Message.TYPE_VIDEO;
            case Message.TYPE_RECEIVED_AUDIO: return Message.TYPE_AUDIO;
            case Message.TYPE_RECEIVED_VOICE: return Message.TYPE_VOICE;
            case Message.TYPE_RECEIVED_FILE: return Message.TYPE_FILE;
            case Message.TYPE_RECEIVED_CONTACT: return Message.TYPE_CONTACT;
            case Message.TYPE_RECEIVED_LOCATION: return Message.TYPE_LOCATION;
            case Message.TYPE_RECEIVED_REVOKED: return Message.TYPE_SENT_REVOKED;
            case Message.TYPE_RECEIVED_STICKER: return Message.TYPE_STICKER;
            default: return type;
        }
    }
}
