package io.realm;

// Generated accessor interface of Token.
public interface com_devlomi_fireapp_model_realms_TokenRealmProxyInterface {
    /**
     * The only field is token, read and written through this pair.
     */
    void realmSet$token(String token);

    String realmGet$token();
}
