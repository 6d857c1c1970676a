package io.realm;

// Generated accessor interface of Identifier.
public interface com_devlomi_fireapp_model_realms_IdentifierRealmProxyInterface {
    void i0(String value);

    String s1();
}
