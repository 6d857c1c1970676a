/*
 * A Realm record whose only field, the token string, is its primary key, so Realm stores each
 * distinct token at most once.
 */
package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_TokenRealmProxyInterface;

public class Token extends RealmObject implements com_devlomi_fireapp_model_realms_TokenRealmProxyInterface {
    @io.realm.annotations.PrimaryKey
    private String token;

    /**
     * The token is stored through realmSet$token and read back through realmGet$token.
     */
    public Token(String token) {
        realmSet$token(token);
    }

    /**
     * Realm needs this public no-arg constructor to create instances; the token stays null until
     * it is set.
     */
    public Token() {
    }

    @Override
    public void realmSet$token(String token) {
        this.token = token;
    }

    @Override
    public String realmGet$token() {
        return token;
    }
}
