/*
 * Realm record pairing a key and a value with an integer count. It has no setters, so the shown
 * code reads these fields but never writes them.
 */
package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;

public class RealmKeyCount extends RealmObject {

    private String key;
    private String value;
    private int count;

    public RealmKeyCount() {

    }

    public int getCountValue() {
        return count;

    }

    public String getKeyValue() {
        return key;

    }

    public String getValueValue() {
        return value;

    }
}
