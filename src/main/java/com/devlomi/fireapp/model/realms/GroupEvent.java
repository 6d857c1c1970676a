package com.devlomi.fireapp.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import app.firebase.FireManager;
import app.transfer.MessageDatabase;

import io.realm.RealmObject;

import java.util.Date;
import java.util.UUID;

/**
 * A change in a group: who did it (contextStart, a uid), what (eventType) and to whom
 * (contextEnd, a uid, or null). In a chat it is shown as a message of type 9999 whose content is
 * the event encoded as "contextStart|eventType|contextEnd".
 */
public class GroupEvent extends RealmObject implements Parcelable {
    /**
     * These numbers are stored inside message content, so changing one changes how existing events
     * read.
     */
    public static final int CREATED = 1;
    public static final int ADDED = 2;
    public static final int REMOVED = 3;
    public static final int LEFT = 4;
    public static final int ADMIN_ADDED = 5;
    public static final int ADMIN_REMOVED = 6;
    public static final int SETTINGS_CHANGED = 7;

    /**
     * Uids must not contain "|": extractString would then find more than three parts and show the
     * raw content.
     */
    private static final String SEPARATOR = "|";

    public static final Creator<GroupEvent> CREATOR = new Creator<GroupEvent>() {
        @Override
        public GroupEvent createFromParcel(Parcel in) {
            return new GroupEvent(in);
        }

        @Override
        public GroupEvent[] newArray(int size) {
            return new GroupEvent[size];
        }
    };

    private String contextStart;
    private int eventType;
    private String contextEnd;

    /**
     * Realm needs a constructor with no arguments.
     */
    public GroupEvent() {
    }

    public GroupEvent(String contextStart, int eventType, String contextEnd) {
        this.contextStart = contextStart;
        this.eventType = eventType;
        this.contextEnd = contextEnd;
    }

    /**
     * Reads the three fields in the order writeToParcel writes them.
     */
    protected GroupEvent(Parcel in) {
        // Must stay in the same order as writeToParcel, or the fields are read into the wrong
        // places.
        contextStart = in.readString();
        eventType = in.readInt();
        contextEnd = in.readString();
    }

    public String getContextStart() {
        return contextStart;
    }

    public void setContextStart(String contextStart) {
        this.contextStart = contextStart;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getContextEnd() {
        return contextEnd;
    }

    public void setContextEnd(String contextEnd) {
        this.contextEnd = contextEnd;
    }

    /**
     * Stores the event as a line in the group's chat: a message of type 9999 from contextStart,
     * saved with the chat. A null eventId gets a new random id. Returns the saved message.
     */
    public Message createGroupEvent(User group, String eventId) {
        Message message = new Message();
        // A given eventId is used as it is; only null gets a random UUID.
        message.setMessageId(eventId != null ? eventId : UUID.randomUUID().toString());
        // Chat and receiver are both the group's uid.
        message.setChatId(group.getUid());
        message.setReceiverId(group.getUid());
        message.setFromId(contextStart);
        message.setType(Message.TYPE_GROUP_EVENT);
        message.setGroup(true);
        message.setContent(encode());
        // Milliseconds since the epoch by the device clock, as a string.
        message.setTimestamp(String.valueOf(new Date().getTime()));
        MessageDatabase.getInstance().saveMessageWithUser(message, group);
        return message;
    }

    private String encode() {
        // A null side becomes empty: ("uidA", LEFT, null) encodes as "uidA|4|".
        return (contextStart == null ? "" : contextStart) + SEPARATOR + eventType + SEPARATOR
                + (contextEnd == null ? "" : contextEnd);
    }

    /**
     * The sentence for an encoded event (see createGroupEvent), for example "Sam added Ann" or
     * "You created group \"Friends\"". Uids are shown as the stored user's name, "You" for the
     * current user, or as they are when no user is stored. Content that is no encoded event is
     * returned as it is.
     */
    public static String extractString(String content, String groupName) {
        if (content == null) return "";
        // The limit -1 keeps trailing empty parts: "uidA|4|" gives three parts. Without it, it
        // would give two and show as raw text.
        String[] parts = content.split("\\|", -1);
        // Anything not of exactly three parts is treated as ordinary text.
        if (parts.length != 3) return content;
        int type;
        try {
            type = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return content;
        }
        // Both sides are looked up even when the sentence uses only one.
        String start = displayName(parts[0]);
        String end = displayName(parts[2]);
        switch (type) {
            case CREATED:
                // Java concatenation writes a null groupName as "null".
                return start + " created group \"" + groupName + "\"";
            case ADDED:
                return start + " added " + end;
            case REMOVED:
                return start + " removed " + end;
            case LEFT:
                return start + " left";
            case ADMIN_ADDED:
                return start + " made " + end + " an admin";
            case ADMIN_REMOVED:
                return start + " removed " + end + " as admin";
            case SETTINGS_CHANGED:
                return start + " changed the settings of \"" + groupName + "\"";
            default:
                return content;
        }
    }

    private static String displayName(String uid) {
        // An empty side, as written for a null uid, shows as nothing.
        if (uid == null || uid.isEmpty()) return "";
        if (uid.equals(FireManager.getUid())) return "You";
        User user = MessageDatabase.getInstance().getUser(uid);
        // Falls back to the raw uid when no user or name is stored.
        return user != null && user.getProperUserName() != null ? user.getProperUserName() : uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contextStart);
        dest.writeInt(eventType);
        dest.writeString(contextEnd);
    }
}
