/*
 * A Realm record that pairs a user id with a phone number; the two-argument constructor stores
 * both through the accessors, and only uid has a public getter, so phone is read through
 * realmGet$phone.
 */
package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_ContactRealmProxyInterface;

public class Contact extends RealmObject implements com_devlomi_fireapp_model_realms_ContactRealmProxyInterface {
    private String uid;
    private String phone;

    public Contact(String uid, String phone) {
        realmSet$uid(uid);
        realmSet$phone(phone);
    }

    public Contact() {
    }

    public String getUid() {
        return realmGet$uid();
    }

    @Override
    public String realmGet$uid() {
        return uid;
    }

    @Override
    public void realmSet$uid(String uid) {
        this.uid = uid;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }
}
