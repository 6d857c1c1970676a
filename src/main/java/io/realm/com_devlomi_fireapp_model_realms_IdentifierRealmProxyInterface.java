package io.realm;

// Generated accessor interface of Identifier.
public interface com_devlomi_fireapp_model_realms_IdentifierRealmProxyInterface {
    /**
     * The only field is value, read and written through this pair.
     */
    void realmSet$value(String value);

    String realmGet$value();
}
