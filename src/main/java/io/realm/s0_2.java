package io.realm;

// Generated accessor interface of Group2.
public interface s0_2 {
    RealmList S();

    void a0(RealmList members);

    String R();

    void T(String groupName);

    String q0();

    void d2(String groupId);

    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);
}
