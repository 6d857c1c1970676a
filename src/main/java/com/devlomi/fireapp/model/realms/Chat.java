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
    @io.realm.annotations.PrimaryKey
    private String chatId;
    private Message lastMessage;
    private String lastMessageTimestamp;
    private boolean isMuted;
    private int unReadCount;
    private String firstUnreadMessageId;
    private int notificationId;

    private RealmList<Message> messages;
    private User user;

    /**
     * A new chat reports an empty first-unread id, not null, until it is set otherwise.
     */
    public Chat() {
        O0("");
    }

    public int getNotificationId() {
        return J0();
    }

    public void setNotificationId(int notificationId) {
        R1(notificationId);
    }

    public int getUnReadCount() {
        return f0();
    }

    public void setUnReadCount(int unReadCount) {
        t1(unReadCount);
    }

    public User getUser() {
        return realmGet$user();
    }

    public void setUser(User user) {
        realmSet$user(user);
    }

    public boolean isMuted() {
        return N1();
    }

    public void setMuted(boolean muted) {
        C0(muted);
    }

    public String getFirstUnreadMessageId() {
        return s0();
    }

    public void setFirstUnreadMessageId(String firstUnreadMessageId) {
        O0(firstUnreadMessageId);
    }

    /**
     * Messages have a getter but no public setter. The list is assigned only through I0.
     */
    public RealmList<Message> getMessages() {
        return N0();
    }


    public Message getLastMessage() {
        return j1();
    }

    public void setLastMessage(Message lastMessage) {
        M1(lastMessage);
    }

    public String getLastMessageTimestamp() {
        return h0();
    }

    /**
     * lastMessageTimestamp is kept as a String, so it goes through TimeUtils.formatDateString
     * rather than formatDate.
     */
    public String formatLastMessageTimestamp() {
        return TimeUtils.formatDateString(h0());
    }

    public void setLastMessageTimestamp(String lastMessageTimestamp) {
        g0(lastMessageTimestamp);
    }

    /**
     * Leaves out lastMessage and the message list. notificationId is printed in quotes even though
     * it is an int.
     */
    @Override
    public String toString() {
        return "Chat{" +
                "chatId='" + o() + '\'' +
                ", lastMessageTimestamp='" + h0() + '\'' +
                ", isMuted=" + N1() +
                ", unReadCount=" + f0() +
                ", firstUnreadMessageId='" + s0() + '\'' +
                ", notificationId='" + J0() + '\'' +
                ", user=" + realmGet$user() +
                '}';
    }

    public String getChatId() {
        return o();
    }

    public void setChatId(String chatId) {
        l(chatId);
    }

    /**
     * Two chats are equal when their chat ids match, and no other field is compared. The other
     * chat's id is dereferenced, so it must be set.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Chat) {
            return ((Chat) object).getChatId().equals(o());
        } else {
            return false;
        }
    }

    @Override
    public String o() {
        return chatId;
    }

    @Override
    public void l(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public Message j1() {
        return lastMessage;
    }

    @Override
    public void M1(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public String h0() {
        return lastMessageTimestamp;
    }

    @Override
    public void g0(String lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    @Override
    public boolean N1() {
        return isMuted;
    }

    @Override
    public void C0(boolean muted) {
        isMuted = muted;
    }

    @Override
    public int f0() {
        return unReadCount;
    }

    @Override
    public void t1(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    @Override
    public String s0() {
        return firstUnreadMessageId;
    }

    @Override
    public void O0(String firstUnreadMessageId) {
        this.firstUnreadMessageId = firstUnreadMessageId;
    }

    @Override
    public int J0() {
        return notificationId;
    }

    @Override
    public void R1(int notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public RealmList N0() {
        return messages;
    }

    @Override
    public void I0(RealmList messages) {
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
