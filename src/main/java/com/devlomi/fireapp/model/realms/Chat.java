/*
 * A Realm record for one chat, keyed by chatId, that holds the last message and its timestamp
 * string, a mute flag, an unread count, the first unread message id, a notification id, the
 * message list and a User. Callers read and write it through the public getters and setters.
 * Equality depends on chatId alone, so two instances with the same id compare equal whatever their
 * other fields hold.
 */
package com.devlomi.fireapp.model.realms;

import app.transfer.TimeUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_ChatRealmProxyInterface;

/**
 * Public getters and setters forward to the com_devlomi_fireapp_model_realms_ChatRealmProxyInterface accessors, which are the only code that touches
 * the fields.
 */
public class Chat extends RealmObject implements com_devlomi_fireapp_model_realms_ChatRealmProxyInterface {
    /**
     * Primary key, so Realm keeps at most one stored Chat for each id.
     */
    @io.realm.annotations.PrimaryKey
    private String chatId;
    private Message lastMessage;
    /**
     * Kept as a String, not a number; formatLastMessageTimestamp passes this string to
     * TimeUtils.formatDateString.
     */
    private String lastMessageTimestamp;
    private boolean isMuted;
    /**
     * Starts at 0 on a new Chat, and nothing in this class increments or resets it, so callers
     * keep the count through setUnReadCount.
     */
    private int unReadCount;
    private String firstUnreadMessageId;
    private int notificationId;

    private RealmList<Message> messages;
    private User user;

    /**
     * Sets firstUnreadMessageId to an empty string through the accessor, so a fresh Chat reports
     * an empty id rather than null; the other fields keep Java defaults of null, false and 0.
     */
    public Chat() {
        realmSet$firstUnreadMessageId("");
    }

    public int getNotificationId() {
        return realmGet$notificationId();
    }

    public void setNotificationId(int notificationId) {
        realmSet$notificationId(notificationId);
    }

    public int getUnReadCount() {
        return realmGet$unReadCount();
    }

    public void setUnReadCount(int unReadCount) {
        realmSet$unReadCount(unReadCount);
    }

    public User getUser() {
        return realmGet$user();
    }

    public void setUser(User user) {
        realmSet$user(user);
    }

    public boolean isMuted() {
        return realmGet$isMuted();
    }

    public void setMuted(boolean muted) {
        realmSet$isMuted(muted);
    }

    public String getFirstUnreadMessageId() {
        return realmGet$firstUnreadMessageId();
    }

    public void setFirstUnreadMessageId(String firstUnreadMessageId) {
        realmSet$firstUnreadMessageId(firstUnreadMessageId);
    }

    /**
     * Messages have a getter but no public setter. The list is assigned only through realmSet$messages.
     */
    public RealmList<Message> getMessages() {
        return realmGet$messages();
    }


    public Message getLastMessage() {
        return realmGet$lastMessage();
    }

    public void setLastMessage(Message lastMessage) {
        realmSet$lastMessage(lastMessage);
    }

    public String getLastMessageTimestamp() {
        return realmGet$lastMessageTimestamp();
    }

    /**
     * Formats the stored string on every call without caching, so a new lastMessageTimestamp shows
     * up at once.
     */
    public String formatLastMessageTimestamp() {
        return TimeUtils.formatDateString(realmGet$lastMessageTimestamp());
    }

    public void setLastMessageTimestamp(String lastMessageTimestamp) {
        realmSet$lastMessageTimestamp(lastMessageTimestamp);
    }

    @Override
    public String toString() {
        // Leaves out lastMessage and messages; user is printed through its own toString.
        return "Chat{" +
                "chatId='" + realmGet$chatId() + '\'' +
                ", lastMessageTimestamp='" + realmGet$lastMessageTimestamp() + '\'' +
                ", isMuted=" + realmGet$isMuted() +
                ", unReadCount=" + realmGet$unReadCount() +
                ", firstUnreadMessageId='" + realmGet$firstUnreadMessageId() + '\'' +
                ", notificationId='" + realmGet$notificationId() + '\'' +
                ", user=" + realmGet$user() +
                '}';
    }

    public String getChatId() {
        return realmGet$chatId();
    }

    public void setChatId(String chatId) {
        realmSet$chatId(chatId);
    }

    @Override
    public boolean equals(Object object) {
        // A non-Chat, including null, gives false because instanceof is false for null; the other
        // chat's getChatId() result is dereferenced, so that chat must hold an id.
        if (object instanceof Chat) {
            return ((Chat) object).getChatId().equals(realmGet$chatId());
        } else {
            return false;
        }
    }

    /**
     * From here on, each accessor reads or writes exactly one field with no checks, so null, an
     * empty string or any int is stored as given.
     */
    @Override
    public String realmGet$chatId() {
        return chatId;
    }

    @Override
    public void realmSet$chatId(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public Message realmGet$lastMessage() {
        return lastMessage;
    }

    @Override
    public void realmSet$lastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public String realmGet$lastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    @Override
    public void realmSet$lastMessageTimestamp(String lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    @Override
    public boolean realmGet$isMuted() {
        return isMuted;
    }

    @Override
    public void realmSet$isMuted(boolean muted) {
        isMuted = muted;
    }

    @Override
    public int realmGet$unReadCount() {
        return unReadCount;
    }

    @Override
    public void realmSet$unReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    @Override
    public String realmGet$firstUnreadMessageId() {
        return firstUnreadMessageId;
    }

    @Override
    public void realmSet$firstUnreadMessageId(String firstUnreadMessageId) {
        this.firstUnreadMessageId = firstUnreadMessageId;
    }

    @Override
    public int realmGet$notificationId() {
        return notificationId;
    }

    @Override
    public void realmSet$notificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Returns the raw RealmList type that the interface declares; getMessages narrows it to
     * RealmList<Message> by unchecked conversion.
     */
    @Override
    public RealmList realmGet$messages() {
        return messages;
    }

    @Override
    public void realmSet$messages(RealmList messages) {
        this.messages = messages;
    }

    @Override
    public User realmGet$user() {
        return user;
    }

    @Override
    public void realmSet$user(User user) {
        this.user = user;
    }
}
