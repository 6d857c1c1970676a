package com.devlomi.fireapp.model.realms;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One message in one chat. Types come in pairs: the type the sender stores and the type the
 * receiver stores (text 1/3, image 2/4, video 5/6, audio 9/10, voice 11/12, file 13/14, contact
 * 16/17, location 18/19, sticker 33/34, revoked 30/31); 9999 is a group event line. A broadcast
 * message is stored once per member chat under the same messageId, so there is no primary key:
 * messageId and chatId together name a row.
 */
public class Message extends RealmObject {
    /**
     * The type values are stored in rows and sent under "type" by toMap, so renumbering one
     * changes the meaning of stored rows and of messages from other devices. isOutgoing relies on
     * each sender type being paired with its receiver type.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_RECEIVED_TEXT = 3;
    public static final int TYPE_RECEIVED_IMAGE = 4;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_RECEIVED_VIDEO = 6;
    public static final int TYPE_AUDIO = 9;
    public static final int TYPE_RECEIVED_AUDIO = 10;
    public static final int TYPE_VOICE = 11;
    public static final int TYPE_RECEIVED_VOICE = 12;
    public static final int TYPE_FILE = 13;
    public static final int TYPE_RECEIVED_FILE = 14;
    public static final int TYPE_CONTACT = 16;
    public static final int TYPE_RECEIVED_CONTACT = 17;
    public static final int TYPE_LOCATION = 18;
    public static final int TYPE_RECEIVED_LOCATION = 19;
    public static final int TYPE_SENT_REVOKED = 30;
    public static final int TYPE_RECEIVED_REVOKED = 31;
    public static final int TYPE_STICKER = 33;
    public static final int TYPE_RECEIVED_STICKER = 34;
    public static final int TYPE_GROUP_EVENT = 9999;

    /**
     * messageStatus values: waiting to be sent, sent, received by the other side, read.
     */
    public static final int STATUS_PENDING = 0;
    /**
     * isDelivered counts only 2 and 3, so the order pending < sent < received < read is part of
     * the meaning. A new Message starts at 0, pending.
     */
    public static final int STATUS_SENT = 1;
    public static final int STATUS_RECEIVED = 2;
    public static final int STATUS_READ = 3;

    /**
     * downloadUploadState value of a file that is fully uploaded or downloaded.
     */
    public static final int STATE_DONE = 2;

    /**
     * equals and hashCode use messageId together with chatId; a change to either field changes
     * both methods.
     */
    private String messageId;
    private String chatId;
    private String fromId;
    private String receiverId;
    /**
     * Holds one of the TYPE_ values. The default 0 matches none of them, so every type test
     * returns false until this is set.
     */
    private int type;
    /**
     * Epoch milliseconds as decimal text, for example "1700000000000".
     */
    private String timestamp;

    /**
     * The text of a text message, the place name of a location, the title of a contact card, the
     * storage link of a received file, the encoded event of a group event line.
     */
    private String content;
    /**
     * Encrypted first half of a long text, sent next to the full encrypted content.
     */
    private String partialText;
    private String caption;
    private String subject;
    private String replyText;
    private String statusText;
    private String fileName;

    /**
     * The file on this device.
     */
    private String localPath;
    /**
     * The media store URI of the file once it is saved to the shared collections.
     */
    private String databasePath;
    /**
     * Download URL of the uploaded file.
     */
    private String mediaUrl;
    private String thumbnail;
    private String thumbnailHash;
    /**
     * File size in bytes.
     */
    private int mediaSize;
    /**
     * Play time of audio, voice and video in milliseconds.
     */
    private int mediaDuration;

    private int messageStatus;
    /**
     * STATE_DONE (2) is the only named value here. isDownloaded also needs localPath, so 2 with no
     * path still means not downloaded.
     */
    private int downloadUploadState;
    /**
     * These flags, messageStatus and isHandled belong to one chat's copy; cloneMessage clears them
     * for each new chat.
     */
    private boolean isRead;
    private boolean isSeen;
    private boolean isHandled;
    private boolean isForwarded;
    private boolean isStarred;
    private boolean isGroup;
    private boolean isBroadcast;
    /**
     * Uids of the broadcast members the message goes to.
     */
    private RealmList<String> broadcastItems;
    private String encryptionType;

    /**
     * The contact card of a contact message.
     */
    private RealmItemGroup sender;
    /**
     * toMap sends this as text coordinates when the latitude text is set, and as numbers
     * otherwise.
     */
    private RealmLocation location;
    /**
     * The status a reply quotes.
     */
    private Status status;
    /**
     * The message a reply quotes.
     */
    private RealmMessage replyMessage;

    public Message() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPartialText() {
        return partialText;
    }

    public void setPartialText(String partialText) {
        this.partialText = partialText;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailHash() {
        return thumbnailHash;
    }

    public void setThumbnailHash(String thumbnailHash) {
        this.thumbnailHash = thumbnailHash;
    }

    public int getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(int mediaSize) {
        this.mediaSize = mediaSize;
    }

    public int getMediaDuration() {
        return mediaDuration;
    }

    public void setMediaDuration(int mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public int getDownloadUploadState() {
        return downloadUploadState;
    }

    public void setDownloadUploadState(int downloadUploadState) {
        this.downloadUploadState = downloadUploadState;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public boolean isHandled() {
        return isHandled;
    }

    public void setHandled(boolean handled) {
        isHandled = handled;
    }

    public boolean isForwarded() {
        return isForwarded;
    }

    public void setForwarded(boolean forwarded) {
        isForwarded = forwarded;
    }

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean starred) {
        isStarred = starred;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public void setBroadcast(boolean broadcast) {
        isBroadcast = broadcast;
    }

    public RealmList<String> getBroadcastItems() {
        return broadcastItems;
    }

    /**
     * Stores a copy of the ids, so later changes to the given list do not reach the message.
     */
    public void setBroadcastItems(List<String> broadcastItems) {
        // Null clears the list instead of storing an empty one, so detachedCopy keeps a null list
        // null.
        if (broadcastItems == null) {
            this.broadcastItems = null;
            return;
        }
        RealmList<String> items = new RealmList<>();
        items.addAll(broadcastItems);
        this.broadcastItems = items;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public RealmItemGroup getSender() {
        return sender;
    }

    public void setSender(RealmItemGroup sender) {
        this.sender = sender;
    }

    public RealmLocation getLocation() {
        return location;
    }

    public void setLocation(RealmLocation location) {
        this.location = location;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public RealmMessage getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(RealmMessage replyMessage) {
        this.replyMessage = replyMessage;
    }

    // Type tests

    public boolean isTextMessage() {
        return type == TYPE_TEXT || type == TYPE_RECEIVED_TEXT;
    }

    /**
     * Types that carry a file: image, video, audio, voice, file and sticker.
     */
    public boolean isMediaMessage() {
        // Contact, location, revoked and group-event types carry no file and fall to false, as
        // does text.
        switch (type) {
            case TYPE_IMAGE:
            case TYPE_RECEIVED_IMAGE:
            case TYPE_VIDEO:
            case TYPE_RECEIVED_VIDEO:
            case TYPE_AUDIO:
            case TYPE_RECEIVED_AUDIO:
            case TYPE_VOICE:
            case TYPE_RECEIVED_VOICE:
            case TYPE_FILE:
            case TYPE_RECEIVED_FILE:
            case TYPE_STICKER:
            case TYPE_RECEIVED_STICKER:
                return true;
            default:
                return false;
        }
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO || type == TYPE_RECEIVED_VIDEO;
    }

    public boolean isVoiceMessage() {
        return type == TYPE_VOICE || type == TYPE_RECEIVED_VOICE;
    }

    public boolean isContactMessage() {
        return type == TYPE_CONTACT || type == TYPE_RECEIVED_CONTACT;
    }

    public boolean isLocationMessage() {
        return type == TYPE_LOCATION || type == TYPE_RECEIVED_LOCATION;
    }

    /**
     * True for the sender's types (1, 2, 5, 9, 11, 13, 16, 18, 30, 33).
     */
    public boolean isOutgoing() {
        // All receiver types return false, and so do 9999 and an unset 0.
        switch (type) {
            case TYPE_TEXT:
            case TYPE_IMAGE:
            case TYPE_VIDEO:
            case TYPE_AUDIO:
            case TYPE_VOICE:
            case TYPE_FILE:
            case TYPE_CONTACT:
            case TYPE_LOCATION:
            case TYPE_SENT_REVOKED:
            case TYPE_STICKER:
                return true;
            default:
                return false;
        }
    }

    // State tests

    /**
     * Received by the other side, or read.
     */
    public boolean isDelivered() {
        // Pending (0) and sent (1) are not delivered.
        return messageStatus == STATUS_RECEIVED || messageStatus == STATUS_READ;
    }

    /**
     * The file is on this device: the transfer finished and a path is set.
     */
    public boolean isDownloaded() {
        return downloadUploadState == STATE_DONE && localPath != null;
    }

    public boolean hasUploadedUrl() {
        // An empty URL counts as not uploaded.
        return mediaUrl != null && !mediaUrl.isEmpty();
    }

    /**
     * A broadcast message is stored once per member chat under the same messageId.
     */
    public boolean hasCopies() {
        return isBroadcast;
    }

    /**
     * The broadcast copies point at the same local file, so deleting one must keep the file.
     */
    public boolean isFileShared() {
        return isBroadcast;
    }

    // Copies

    /**
     * An unmanaged copy of every field; the copy and this message share the linked sender,
     * location, status and quoted message, but not the broadcast id list.
     */
    public Message detachedCopy() {
        Message copy = new Message();
        copy.messageId = messageId;
        copy.chatId = chatId;
        copy.fromId = fromId;
        copy.receiverId = receiverId;
        copy.type = type;
        copy.timestamp = timestamp;
        copy.content = content;
        copy.partialText = partialText;
        copy.caption = caption;
        copy.subject = subject;
        copy.replyText = replyText;
        copy.statusText = statusText;
        copy.fileName = fileName;
        copy.localPath = localPath;
        copy.databasePath = databasePath;
        copy.mediaUrl = mediaUrl;
        copy.thumbnail = thumbnail;
        copy.thumbnailHash = thumbnailHash;
        copy.mediaSize = mediaSize;
        copy.mediaDuration = mediaDuration;
        copy.messageStatus = messageStatus;
        copy.downloadUploadState = downloadUploadState;
        copy.isRead = isRead;
        copy.isSeen = isSeen;
        copy.isHandled = isHandled;
        copy.isForwarded = isForwarded;
        copy.isStarred = isStarred;
        copy.isGroup = isGroup;
        copy.isBroadcast = isBroadcast;
        // This goes through the setter so the copy gets its own list; edits to the copy's member
        // ids do not reach this message.
        copy.setBroadcastItems(broadcastItems);
        copy.encryptionType = encryptionType;
        copy.sender = sender;
        copy.location = location;
        copy.status = status;
        copy.replyMessage = replyMessage;
        return copy;
    }

    /**
     * The same message for another chat of one send (a broadcast member): every field is copied,
     * and the per-chat state starts fresh (pending, unread, unseen, not handled, not starred).
     * The caller sets the chat.
     */
    public Message cloneMessage() {
        Message clone = detachedCopy();
        // messageId and chatId are kept, so the clone equals this message until the caller sets
        // the new chat.
        clone.messageStatus = STATUS_PENDING;
        clone.isRead = false;
        clone.isSeen = false;
        clone.isHandled = false;
        clone.isStarred = false;
        return clone;
    }

    /**
     * The content of this message for a new message: type, text, file, size, duration, contact
     * card and location. The caller sets id, chat, sender, time and the forwarded flag; delivery
     * state, quote and broadcast list start empty.
     */
    public Message cloneForForward() {
        // The id, chat, partialText, encryptionType, databasePath, group and broadcast flags are
        // not carried. A new object leaves them null or false.
        Message forward = new Message();
        forward.type = type;
        forward.content = content;
        forward.caption = caption;
        forward.subject = subject;
        forward.fileName = fileName;
        forward.localPath = localPath;
        forward.mediaUrl = mediaUrl;
        forward.thumbnail = thumbnail;
        forward.thumbnailHash = thumbnailHash;
        forward.mediaSize = mediaSize;
        forward.mediaDuration = mediaDuration;
        // This is kept together with localPath, so a file that is already on the device still
        // counts as downloaded for the forward.
        forward.downloadUploadState = downloadUploadState;
        forward.sender = sender;
        forward.location = location;
        return forward;
    }

    /**
     * What the server keeps of the message, keyed by field name. The chat id is left out (the
     * receiver files the message under the sender), as is the state that belongs to this device
     * (paths, delivery and read state); the sender's number goes with it. A location goes as its
     * text coordinates when they are set (encrypted messages) and as numbers otherwise.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // These five keys are always written, even when null. The rest are written only when set.
        map.put("messageId", messageId);
        map.put("fromId", fromId);
        map.put("receiverId", receiverId);
        map.put("type", type);
        map.put("timestamp", timestamp);
        putIfSet(map, "content", content);
        putIfSet(map, "partialText", partialText);
        putIfSet(map, "caption", caption);
        putIfSet(map, "fileName", fileName);
        putIfSet(map, "mediaUrl", mediaUrl);
        putIfSet(map, "thumbnail", thumbnail);
        putIfSet(map, "thumbnailHash", thumbnailHash);
        putIfSet(map, "encryptionType", encryptionType);
        // Zero sizes and durations and false flags are left out, so a reader must take a missing
        // key as 0 or false.
        if (mediaSize != 0) map.put("mediaSize", mediaSize);
        if (mediaDuration != 0) map.put("mediaDuration", mediaDuration);
        if (isGroup) map.put("isGroup", true);
        if (isBroadcast) map.put("isBroadcast", true);
        if (isForwarded) map.put("isForwarded", true);
        if (location != null) {
            map.put("location", location.toMap(location.getLatitudeTextValue() != null));
        }
        if (sender != null) {
            Map<String, Object> card = new HashMap<>();
            // Only the group id and label of the contact card go to the server.
            card.put("groupId", sender.getGroupIdValue());
            card.put("label", sender.getLabelValue());
            map.put("sender", card);
        }
        // A quote goes by the quoted message's remote id only, not by its content.
        if (replyMessage != null) map.put("replyMessageId", replyMessage.getRemoteIdValue());
        if (status != null) map.put("statusId", status.getStatusId());
        // The sender's number: the receiver files an unknown sender under it.
        map.put("phone", app.transfer.Prefs.getMyPhone());
        return map;
    }

    /**
     * Only null is skipped. An empty string is still written.
     */
    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (value != null) map.put(key, value);
    }

    /**
     * Two messages are the same when both messageId and chatId match.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Message)) return false;
        Message other = (Message) object;
        // The same messageId in two chats, such as two broadcast copies, gives two different
        // messages.
        return same(messageId, other.messageId) && same(chatId, other.chatId);
    }

    private static boolean same(String a, String b) {
        // Two null ids count as equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. For example, null messageId and null chatId give 31
        // * 0 + 0 = 0.
        int result = messageId == null ? 0 : messageId.hashCode();
        return 31 * result + (chatId == null ? 0 : chatId.hashCode());
    }

    @Override
    public String toString() {
        // Content, paths and URLs are kept out of the log line.
        return "Message{" +
                "messageId='" + messageId + '\'' +
                ", chatId='" + chatId + '\'' +
                ", fromId='" + fromId + '\'' +
                ", type=" + type +
                ", timestamp='" + timestamp + '\'' +
                ", messageStatus=" + messageStatus +
                '}';
    }
}
