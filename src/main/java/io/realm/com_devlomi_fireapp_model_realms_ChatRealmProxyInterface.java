/*
 * Declares the get and set pairs that Realm's proxy of Chat implements: id, last message and its
 * time, mute flag, unread count and first unread id, notification id, message list and user.
 */
package io.realm;

import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.User;

// Generated accessor interface of Chat.
public interface com_devlomi_fireapp_model_realms_ChatRealmProxyInterface {
    String realmGet$chatId();

    void realmSet$chatId(String chatId);

    Message realmGet$lastMessage();

    void realmSet$lastMessage(Message lastMessage);

    /**
     * The last message's time is kept as a String here, not as a number.
     */
    String realmGet$lastMessageTimestamp();

    void realmSet$lastMessageTimestamp(String lastMessageTimestamp);

    boolean realmGet$isMuted();

    void realmSet$isMuted(boolean muted);

    int realmGet$unReadCount();

    void realmSet$unReadCount(int unReadCount);

    String realmGet$firstUnreadMessageId();

    void realmSet$firstUnreadMessageId(String firstUnreadMessageId);

    int realmGet$notificationId();

    void realmSet$notificationId(int notificationId);

    /**
     * The message list is a raw RealmList, with no element type given.
     */
    RealmList realmGet$messages();

    void realmSet$messages(RealmList messages);

    User realmGet$user();

    void realmSet$user(User user);
}
