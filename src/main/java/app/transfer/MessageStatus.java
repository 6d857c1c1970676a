/*
 * Maps message status to icons and answers yes or no questions about a selection of messages, used
 * to decide which actions apply. Each list check returns on the first message that settles the
 * answer. Several checks return false for an empty list, because their flag starts false and is
 * only set inside the loop.
 */
package app.transfer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import app.types.MediaTypes;

import com.devlomi.fireapp.model.realms.Message;
import com.two3four.R;

import java.util.Date;
import java.util.List;

public class MessageStatus {

    public static Drawable getTintedStatusIcon(Context context, int status) {
        Drawable drawable = context.getResources().getDrawable(getStatusDrawableRes(status));
        // mutate gives this drawable its own state, so tinting it does not recolor other users of
        // the same resource.
        drawable.mutate();

        // The read icon keeps its own colors, and every other status is tinted to the description
        // text color.
        if (status != Message.STATUS_READ) {
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
            DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.colorTextDesc));
        }

        return drawable;
    }

    public static int getStatusDrawableRes(int status) {
        switch (status) {
            case Message.STATUS_PENDING:
                return R.drawable.ic_watch_later_green;
            case Message.STATUS_RECEIVED:
                return R.drawable.ic_done_all;

            case Message.STATUS_READ:
                return R.drawable.ic_check_read;
            default:
                // Any status other than pending, received or read gets the single check.
                return R.drawable.ic_check;
        }
    }

    public static int getPlayPauseIcon(boolean isPlaying) {
        return isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow;
    }

    public static int getVoiceStatusIcon(boolean isRead) {
        return isRead ? R.drawable.ic_mic_read_with_stroke : R.drawable.ic_mic_sent_with_stroke;
    }

    /**
     * An empty list returns true. The first pending, media, non-recallable or expired message
     * returns false. A timestamp that is not a decimal number throws NumberFormatException.
     */
    public static boolean allRecallable(List<Message> messageList) {
        for (Message message : messageList) {

            long timestamp = Long.parseLong(message.getTimestamp());
            // The clock is read per message. It is compared with that message's timestamp by
            // TimeFormatter.hasTimeLimitPassed.
            long currentMillis = new Date().getTime();

            if (message.getMessageStatus() == Message.STATUS_PENDING ||
                    MediaTypes.isMediaType(message.getType())) {
                return false;
            }

            if (!MediaTypes.isRecallableType(message.getType())
                    || TimeFormatter.hasTimeLimitPassed(currentMillis, timestamp)) {
                return false;
            }

        }
        return true;
    }

    public static boolean containsMediaType(List<Message> messageList) {
        for (Message message : messageList) {
            if (MediaTypes.isMediaType(message.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite the name, this checks MediaTypes.isPlainType. It is true only for a non-empty list
     * where every type passes, so an empty list gives false.
     */
    public static boolean allMediaType(List<Message> messageList) {
        boolean isMedia = false;
        for (Message message : messageList) {
            if (!MediaTypes.isPlainType(message.getType())) {
                return false;
            }
            isMedia = true;
        }
        return isMedia;
    }

    public static boolean allSentOrReceived(List<Message> messageList) {
        boolean allSentOrReceived = false;
        for (Message message : messageList) {
            // Accepts STATE_DONE or 0, the state build gives non-media messages. An empty list
            // gives false.
            if (message.getDownloadUploadState() == Message.STATE_DONE || message.getDownloadUploadState() == 0) {
                allSentOrReceived = true;
            } else {
                return false;
            }
        }
        return allSentOrReceived;
    }

    public static boolean allDeliveredAndRead(List<Message> messageList) {
        boolean allDeliveredAndRead = false;
        for (Message message : messageList) {
            // Requires each message to be both delivered and a text message. An empty list gives
            // false.
            if (message.isDelivered() && message.isTextMessage()) {
                allDeliveredAndRead = true;
            } else {
                return false;
            }
        }
        return allDeliveredAndRead;
    }

    public static boolean allStatusOnly(List<Message> messageList) {
        return allSentOrReceived(messageList) && !containsMediaType(messageList);
    }

    public static boolean hasNonFileItem(List<Message> messageListToForward) {
        for (Message message : messageListToForward) {
            // True as soon as any message is not a file type. An empty list gives false.
            if (!MediaTypes.isFileType(message.getType()))
                return true;
        }
        return false;
    }

    public static boolean isSingleReadMessage(List<Message> messageList) {

        // Exactly one message. Both checks below also need a non-empty list, so size 1 is the only
        // way through.
        if (messageList.size() != 1) return false;

        return allMediaType(messageList) && allSentOrReceived(messageList);
    }

    public static Boolean canShowOptions(List<Message> selectedMessages, Boolean isGroup, Boolean isAdmin) {
        // Needs exactly one selected message that is not media and is not an outgoing pending one,
        // and in groups only admins pass. isGroup and isAdmin unbox here, so a null value throws
        // NullPointerException.
        return selectedMessages.size() == 1 &&
                !MediaTypes.isMediaType(selectedMessages.get(0).getType()) &&
                !(selectedMessages.get(0).isOutgoing() && selectedMessages.get(0).getMessageStatus() == Message.STATUS_PENDING) &&
                (!isGroup || isAdmin);
    }
}
