/*
 * Declares the Realm get and set pairs of Group3: id, name, description, timestamp, archived and
 * active flags, member ids and users.
 */
package io.realm;

import com.devlomi.fireapp.model.realms.User;

// Generated accessor interface of Group3.
public interface com_devlomi_fireapp_model_realms_Group3RealmProxyInterface {
    boolean realmGet$isArchived();

    RealmList<String> realmGet$memberIds();

    void realmSet$groupId(String groupId);

    String realmGet$name();

    RealmList<User> realmGet$users();

    String realmGet$description();

    void realmSet$name(String name);

    String realmGet$groupId();

    void realmSet$isArchived(boolean isArchived);

    /**
     * The setters for users and memberIds take raw RealmLists, while their getters are typed as
     * lists of User and of String.
     */
    void realmSet$users(RealmList users);

    void realmSet$memberIds(RealmList memberIds);

    void realmSet$isActive(boolean isActive);

    void realmSet$description(String description);

    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);

    boolean realmGet$isActive();
}
