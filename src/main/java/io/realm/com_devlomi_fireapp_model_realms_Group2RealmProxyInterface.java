/*
 * Declares the Realm get and set pairs of Group2: a raw RealmList of members, plus name, id and a
 * long timestamp.
 */
package io.realm;

// Generated accessor interface of Group2.
public interface com_devlomi_fireapp_model_realms_Group2RealmProxyInterface {
    RealmList realmGet$members();

    void realmSet$members(RealmList members);

    String realmGet$groupName();

    void realmSet$groupName(String groupName);

    String realmGet$groupId();

    void realmSet$groupId(String groupId);

    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);
}
