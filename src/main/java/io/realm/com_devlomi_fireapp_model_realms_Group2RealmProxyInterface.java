package io.realm;

// Generated accessor interface of Group2.
public interface com_devlomi_fireapp_model_realms_Group2RealmProxyInterface {
    RealmList S();

    void a0(RealmList members);

    String R();

    void T(String groupName);

    String q0();

    void d2(String groupId);

    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);
}
