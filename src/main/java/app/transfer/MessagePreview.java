/*
 * Turns a message or a numeric type code into display text, an emoji or an icon for chat lists and
 * notifications. Captions and contact or location details win when present. Otherwise text falls
 * back to getTypeLabel, which maps pairs of type codes to one localized string through the
 * application context.
 */
package app.transfer;

import android.content.Context;

import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.RealmLocation;
import com.devlomi.fireapp.utils.MyApp;
import com.two3four.R;

public class MessagePreview {

    /**
     * Priority is caption first, then contact label, then a location that has data, then the plain
     * type label. A location message without a location object falls through to the type label.
     */
    public static String getPreviewText(Message message) {
        if ((message.getCaption() != null && !message.getCaption().isEmpty())) {
            return message.getCaption();
        } else if (message.isContactMessage()) {
            return message.getSender().getLabelValue();
        } else if (message.isLocationMessage() && message.getLocation() != null) {
            boolean isNameEmpty = FilePathUtils.isEmpty(message.getLocation().getNameValue());
            RealmLocation location = message.getLocation();
            // An empty place name falls back to the address.
            return isNameEmpty ? location.getAddressValue() : location.getNameValue();
        } else {
            return getTypeLabel(message.getType());
        }
    }

    /**
     * Each case is one code of a pair that getTypeLabel and getIconForType map together, for
     * example 4 alongside 2. Unknown codes give an empty string.
     */
    public static String getEmojiForType(int type) {
        switch (type) {
            case 4:
                return "📷";
            case 6:
                return "📹";
            case 10:
                return "🎵";
            case 12:
                return "🎤";
            case 14:
                return "📄";
            case 19:
                return "📍";
            case 17:
                return "👥";
            default:
                return "";
        }
    }

    /**
     * Text messages return their raw content with no emoji. For other types the emoji, when
     * requested, is followed by one space.
     */
    public static String describeMessage(Message message, boolean includeEmoji) {
        if (message.isTextMessage()) {
            return message.getContent();
        }

        String emoji = includeEmoji ? getEmojiForType(message.getType()) + " " : "";

        if ((message.getCaption() != null && !message.getCaption().isEmpty())) {
            return emoji + getTypeLabel(message.getType()) + " (" + message.getCaption() + ")";
        } else if (message.isContactMessage()) {
            // getTypeLabel has no case for the contact codes, so this yields the emoji plus the
            // sender label alone.
            return emoji + message.getSender().getLabelValue() + getTypeLabel(message.getType());
        } else {
            return emoji + getTypeLabel(message.getType());
        }
    }

    /**
     * Returns -1 for unlisted codes such as stickers, so callers must check the result before
     * using it as a drawable id.
     */
    public static int getIconForType(int type) {
        switch (type) {
            case 2:
            case 4:
                return R.drawable.ic_photo_camera;
            case 5:
            case 6:
                return R.drawable.ic_videocam;
            case 9:
            case 10:
                return R.drawable.ic_music_note;
            case 11:
            case 12:
                return R.drawable.mic_icon;
            case 16:
            case 17:
                return R.drawable.ic_person;
            case 18:
            case 19:
                return R.drawable.ic_location_on;
            case 13:
            case 14:
                return R.drawable.ic_insert_drive_file;
            default:
                return -1;
        }
    }

    /**
     * Reads strings through the application context rather than a caller context. Unlisted codes
     * give an empty string.
     */
    public static String getTypeLabel(int type) {
        switch (type) {
            case 2:
            case 4:
                return MyApp.context().getString(R.string.photo);
            case 5:
            case 6:
                return MyApp.context().getString(R.string.video);
            case 9:
            case 10:
                return MyApp.context().getString(R.string.audio);
            case 11:
            case 12:
                return MyApp.context().getString(R.string.voice_message);
            case 13:
            case 14:
                return MyApp.context().getString(R.string.file);
            case 18:
            case 19:
                return MyApp.context().getString(R.string.location);
            case 33:
            case 34:
                return MyApp.context().getString(R.string.sticker);
            default:
                return "";
        }
    }
}
