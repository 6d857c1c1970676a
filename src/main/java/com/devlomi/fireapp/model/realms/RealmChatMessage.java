/*
 * Holds one chat message as a Realm record, with sender and receiver ids, text, media details,
 * delivery and read flags, an optional location, a sender group and a quoted reply. A record is
 * built either empty or through fromMessage, which copies every value from a Message in one call
 * to the long constructor. remoteId is the only field with a getter here.
 */
package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;

public class RealmChatMessage extends RealmObject {
    private String senderId;
    private String receiverId;
    private String mediaUrl;
    private String thumbnail;
    private String mediaPath;
    private boolean isDelivered;
    private String caption;
    private boolean isRead;
    private RealmItemGroup sender;
    private boolean isForwarded;
    private RealmLocation location;
    private String fileName;
    Status status;
    private int mediaSize;
    private String subject;
    private String replyText;
    private String remoteId;
    private int mediaDuration;
    /**
     * Keeps the replied-to message as a linked RealmMessage record rather than just its id.
     */
    private RealmMessage replyMessage;
    private boolean isSeen;
    private boolean isStarred;
    private String statusText;
    private int type;

    private String content;
    private String timestamp;
    private String localPath;

    /**
     * Realm needs a no-argument constructor. Objects made this way start with statusText set to
     * "none" instead of null, and every other field keeps its Java default.
     */
    public RealmChatMessage() {
        statusText = "none";
    }

    /**
     * The parameter order must match the argument order in fromMessage exactly. Many neighbouring
     * parameters share a type, so a swap would still compile. The parameter seen fills the field
     * isSeen.
     */
    public RealmChatMessage(String remoteId,String senderId, String receiverId, String fileName, int type, String content, String timestamp, String caption, int mediaSize, String localPath, int mediaDuration, String mediaUrl, boolean isStarred, String subject, String replyText, boolean isDelivered, String thumbnail, String mediaPath, RealmItemGroup sender, RealmLocation location, boolean isForwarded, boolean isRead, boolean seen, Status status, RealmMessage replyMessage, String statusText) {
        this.statusText = "none";

        this.remoteId = remoteId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.fileName = fileName;
        this.type = type;
        this.content = content;
        this.timestamp = timestamp;
        this.caption = caption;
        this.mediaSize = mediaSize;
        this.localPath = localPath;
        this.mediaDuration = mediaDuration;
        this.mediaUrl = mediaUrl;
        this.isStarred = isStarred;
        this.subject = subject;
        this.replyText = replyText;
        this.isDelivered = isDelivered;
        this.thumbnail = thumbnail;
        this.mediaPath = mediaPath;
        this.sender = sender;
        this.location = location;
        this.isForwarded = isForwarded;
        this.isRead = isRead;
        this.isSeen = seen;
        this.status = status;
        this.replyMessage = replyMessage;
        this.statusText = statusText;
    }

    /**
     * Maps the Message's getMessageId to remoteId and its getFromId to senderId, and passes the
     * other values by position into the full constructor.
     */
    public static RealmChatMessage fromMessage(Message message) {
        return new RealmChatMessage(message.getMessageId(),message.getFromId(), message.getReceiverId(), message.getFileName(), message.getType(), message.getContent(), message.getTimestamp(), message.getCaption(),
                message.getMediaSize(), message.getLocalPath(), message.getMediaDuration(), message.getMediaUrl(), message.isStarred(),
                message.getSubject(), message.getReplyText(), message.isDelivered(), message.getThumbnail(),
                message.getLocalPath(), message.getSender(), message.getLocation(), message.isForwarded(),
                message.isRead(), message.isSeen(), message.getStatus(), message.getReplyMessage(), message.getStatusText());
    }

    public String getRemoteIdValue() {
        return remoteId;
    }
}
