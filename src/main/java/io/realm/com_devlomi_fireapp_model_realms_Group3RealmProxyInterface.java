package io.realm;

import com.devlomi.fireapp.model.realms.User;

// Generated accessor interface of Group3.
public interface com_devlomi_fireapp_model_realms_Group3RealmProxyInterface {
    boolean A1();

    RealmList<String> E0();

    void G(String groupId);

    String R();

    RealmList<User> S();

    String S0();

    void T(String name);

    String V();

    void W1(boolean isArchived);

    void a0(RealmList users);

    void c2(RealmList memberIds);

    void h1(boolean isActive);

    void o0(String description);

    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);

    boolean v0();
}
