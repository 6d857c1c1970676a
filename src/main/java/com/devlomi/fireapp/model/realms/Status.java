package com.devlomi.fireapp.model.realms;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * One status (story) of a user. Type 1 is an image, 2 a video and 3 a text status, whose text is
 * in textStatus.
 */
public class Status extends RealmObject {
    /**
     * statusToMessage maps 1 to message type 2, 2 to 5 and 3 to 1. Any other value is treated as
     * an image.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;

    /**
     * This is the only field used by equals and hashCode.
     */
    @PrimaryKey
    private String statusId;
    private String userId;
    private int type;
    /**
     * The download URL of an image, the storage path of a video; unused for text.
     */
    private String content;
    private String localPath;
    /**
     * Stored as a long here and turned into decimal text for Message.timestamp in statusToMessage.
     */
    private long timestamp;
    private String thumbImg;
    /**
     * Play time of a video status in milliseconds.
     */
    private long duration;
    private boolean isSeen;
    private int seenCount;
    private boolean isSeenCountSent;
    /**
     * Starts as an empty list, so a new unmanaged status never returns null here unless the setter
     * is given null.
     */
    private RealmList<UserTimestamp> seenBy = new RealmList<>();
    private TextStatus textStatus;

    public Status() {
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getThumbImg() {
        return thumbImg;
    }

    public void setThumbImg(String thumbImg) {
        this.thumbImg = thumbImg;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public int getSeenCount() {
        return seenCount;
    }

    public void setSeenCount(int seenCount) {
        this.seenCount = seenCount;
    }

    public boolean isSeenCountSent() {
        return isSeenCountSent;
    }

    public void setSeenCountSent(boolean seenCountSent) {
        isSeenCountSent = seenCountSent;
    }

    public RealmList<UserTimestamp> getSeenBy() {
        return seenBy;
    }

    public void setSeenBy(RealmList<UserTimestamp> seenBy) {
        this.seenBy = seenBy;
    }

    public TextStatus getTextStatus() {
        return textStatus;
    }

    public void setTextStatus(TextStatus textStatus) {
        this.textStatus = textStatus;
    }

    public boolean isTextStatus() {
        return type == TYPE_TEXT;
    }

    public boolean isVideoStatus() {
        return type == TYPE_VIDEO;
    }

    /**
     * The fields written to the server under the status' id. The id and owner are the node's key
     * and parent, and the local state (path, seen flags, viewers) stays on the device. A text
     * status puts its text, font and background on the same node.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Type and timestamp are always written. A zero duration and null strings are left out.
        map.put("type", type);
        map.put("timestamp", timestamp);
        if (content != null) map.put("content", content);
        if (thumbImg != null) map.put("thumbImg", thumbImg);
        if (duration != 0) map.put("duration", duration);
        if (textStatus != null) {
            // The text fields are written flat beside the status fields, under their own keys. A
            // TextStatus with no text still writes a null "text".
            map.put("text", textStatus.getText());
            map.put("fontName", textStatus.getFontName());
            map.put("backgroundColor", textStatus.getBackgroundColor());
        }
        return map;
    }

    /**
     * The message a reply quotes: it carries the status itself, has the status' id and owner, and
     * the message type of the status' kind (text 1, image 2, video 5).
     */
    public static Message statusToMessage(Status status, String userId) {
        Message message = new Message();
        message.setMessageId(status.getStatusId());
        message.setFromId(userId);
        // Both the sender and the chat take the status owner's id.
        message.setChatId(userId);
        message.setTimestamp(String.valueOf(status.getTimestamp()));
        message.setStatus(status);
        message.setThumbnail(status.getThumbImg());
        message.setLocalPath(status.getLocalPath());
        switch (status.getType()) {
            case TYPE_TEXT:
                message.setType(Message.TYPE_TEXT);
                // A text status with no TextStatus gives a quote with null content.
                message.setContent(status.getTextStatus() != null ? status.getTextStatus().getText() : null);
                break;
            case TYPE_VIDEO:
                message.setType(Message.TYPE_VIDEO);
                break;
            default:
                message.setType(Message.TYPE_IMAGE);
                break;
        }
        return message;
    }

    /**
     * Two statuses are the same when their ids match.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Status)) return false;
        String otherId = ((Status) object).getStatusId();
        return statusId == null ? otherId == null : statusId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return statusId == null ? 0 : statusId.hashCode();
    }
}
