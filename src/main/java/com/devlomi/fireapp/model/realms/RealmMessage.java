/*
 * Stores a message as a flat Realm record and converts it to and from the app's Message model
 * through fromMessage and toMessage. Setters are named apply…, and most getters end in Value;
 * content and type are the exceptions and use plain get and set. The two converters pair fields
 * the same way in both directions. A Message copied in and back out therefore gets the same values
 * in the same fields for everything this class stores.
 */
package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;

public class RealmMessage extends RealmObject {
    private String content;
    private int type;
    private String senderId;
    private String receiverId;
    private String filePath;
    private boolean isRead;
    private String replyTo;
    private String mediaUrl;
    private String localPath;
    private Status status;
    private String remoteId;
    private String caption;
    private String fileName;
    private RealmItemGroup sender;
    private RealmLocation location;

    /**
     * Realm needs this no-argument constructor, and fromMessage uses it as well. All fields start
     * as null, false or 0.
     */
    public RealmMessage() {
    }

    public void applyMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }
    public String getMediaUrlValue() {
        return mediaUrl;
    }

    public String getFileNameValue() {
        return fileName;
    }

    public void applyFileName(String fileName) {
        this.fileName = fileName;
    }

    public void applyCaption(String caption) {
        this.caption = caption;
    }

    public String getCaptionValue() {
        return caption;
    }

    public Status getStatusValue() {
        return status;
    }

    public void applyStatus(Status status) {
        this.status = status;
    }

    public void applyReplyTo(String replyToId) {
        this.replyTo = replyToId;
    }

    public String getReplyToValue() {
        return replyTo;
    }

    public String getRemoteIdValue() {
        return remoteId;
    }

    public void applyRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getFilePathValue() {
        return filePath;
    }

    public void applyFilePath(String filePath) {
        this.filePath = filePath;
    }

    public RealmLocation getLocationValue() {
        return location;
    }

    public void applyLocation(RealmLocation location) {
        this.location = location;
    }

    public String getReceiverIdValue() {
        return receiverId;
    }

    public void applyRead(boolean read) {
        isRead = read;
    }

    public void applyReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderIdValue() {
        return senderId;
    }

    public void applySenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getLocalPathValue() {
        return localPath;
    }

    public void applyLocalPath(String localPath) {
        this.localPath = localPath;
    }


    public RealmItemGroup getSenderValue() {
        return sender;
    }

    public void applySender(RealmItemGroup sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * Several Message values land in fields with other names: subject goes to filePath, replyText
     * to mediaUrl, mediaUrl to caption and statusText to replyTo. Any change to this pairing has
     * to be repeated in toMessage, or a round trip will move values between fields.
     */
    public static RealmMessage fromMessage(Message message) {
        RealmMessage realmMessage = new RealmMessage();
        realmMessage.applySender(message.getSender());
        realmMessage.setContent(message.getContent());
        realmMessage.applyLocalPath(message.getLocalPath());
        realmMessage.applySenderId(message.getFromId());
        realmMessage.applyReceiverId(message.getReceiverId());
        realmMessage.applyLocation(message.getLocation());
        realmMessage.applyFilePath(message.getSubject());
        realmMessage.applyRemoteId(message.getMessageId());
        realmMessage.applyMediaUrl(message.getReplyText());
        realmMessage.setType(message.getType());
        realmMessage.applyFileName(message.getFileName());
        realmMessage.applyCaption(message.getMediaUrl());
        realmMessage.applyRead(message.isRead());
        realmMessage.applyStatus(message.getStatus());
        realmMessage.applyReplyTo(message.getStatusText());

        return realmMessage;
    }

    /**
     * Reverses fromMessage field by field, for example filePath back to subject and caption back
     * to mediaUrl. Message values that fromMessage never stores, such as delivered or starred
     * state, keep whatever new Message() gives them.
     */
    public static Message toMessage(RealmMessage realmMessage) {
        Message message = new Message();
        message.setSender(realmMessage.getSenderValue());
        message.setContent(realmMessage.getContent());
        message.setLocalPath(realmMessage.getLocalPathValue());
        message.setFromId(realmMessage.getSenderIdValue());
        message.setReceiverId(realmMessage.getReceiverIdValue());
        message.setLocation(realmMessage.getLocationValue());
        message.setSubject(realmMessage.getFilePathValue());
        message.setMessageId(realmMessage.getRemoteIdValue());
        message.setReplyText(realmMessage.getMediaUrlValue());
        message.setType(realmMessage.getType());
        message.setFileName(realmMessage.getFileNameValue());
        message.setMediaUrl(realmMessage.getCaptionValue());
        // Reads isRead straight from the field, because the class offers only applyRead and no
        // matching getter.
        message.setRead(realmMessage.isRead);
        message.setStatus(realmMessage.getStatusValue());
        message.setStatusText(realmMessage.getReplyToValue());

        return message;
    }

}
