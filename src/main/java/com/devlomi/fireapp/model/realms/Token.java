package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_TokenRealmProxyInterface;

public class Token extends RealmObject implements com_devlomi_fireapp_model_realms_TokenRealmProxyInterface {
    @io.realm.annotations.PrimaryKey
    private String token;

    /**
     * The token is stored through d and read back through g.
     */
    public Token(String token) {
        d(token);
    }

    public Token() {
    }

    @Override
    public void d(String token) {
        this.token = token;
    }

    @Override
    public String g() {
        return token;
    }
}
