/*
 * Lets Realm read and write one user's presence: the user id, an online flag, and an int last-seen
 * time.
 */
package io.realm;

// Generated accessor interface of UserPresence.
public interface com_devlomi_fireapp_model_realms_UserPresenceRealmProxyInterface {
    String realmGet$userId();

    void realmSet$userId(String userId);

    int realmGet$lastSeen();

    boolean realmGet$isOnline();

    void realmSet$isOnline(boolean isOnline);

    void realmSet$lastSeen(int lastSeen);
}
