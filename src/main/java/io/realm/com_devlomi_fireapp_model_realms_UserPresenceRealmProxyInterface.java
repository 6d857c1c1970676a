package io.realm;

// Generated accessor interface of UserPresence.
public interface com_devlomi_fireapp_model_realms_UserPresenceRealmProxyInterface {
    String O1();

    void T1(String userId);

    int W0();

    boolean Y0();

    void i1(boolean isOnline);

    void t0(int lastSeen);
}
