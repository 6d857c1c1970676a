package io.realm;

// Generated accessor interface of Contact.
public interface w0_2 {
    String realmGet$uid();

    void realmSet$uid(String uid);

    String realmGet$phone();

    void realmSet$phone(String phone);
}
