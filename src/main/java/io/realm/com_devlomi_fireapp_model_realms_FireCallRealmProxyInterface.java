package io.realm;

import com.devlomi.fireapp.model.realms.User;

// Generated accessor interface of FireCall.
public interface com_devlomi_fireapp_model_realms_FireCallRealmProxyInterface {
    int m0();

    void D1(int type);

    int x0();

    void k1(int callType);

    String r1();

    void u0(String phoneNumber);

    void m1(int duration);

    String h2();

    void y1(String channel);

    String X1();

    void d1(String callId);

    User realmGet$user();

    void realmSet$user(User user);

    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);

    int realmGet$duration();

    boolean b2();

    void o1(boolean video);
}
