package io.realm;

// Generated accessor interface of Token.
public interface com_devlomi_fireapp_model_realms_TokenRealmProxyInterface {
    void d(String token);

    String g();
}
