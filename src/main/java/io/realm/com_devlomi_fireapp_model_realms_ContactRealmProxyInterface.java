package io.realm;

// Generated accessor interface of Contact.
public interface com_devlomi_fireapp_model_realms_ContactRealmProxyInterface {
    /**
     * One getter and setter pair per field, here uid and phone.
     */
    String realmGet$uid();

    void realmSet$uid(String uid);

    String realmGet$phone();

    void realmSet$phone(String phone);
}
