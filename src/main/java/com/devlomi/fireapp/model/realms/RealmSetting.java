/*
 * Realm record for one named setting with a text value and an enabled flag. The primary key on key
 * allows at most one record per key name.
 */
package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;

public class RealmSetting extends RealmObject {
    @io.realm.annotations.PrimaryKey
    private String key;
    private String value;
    private boolean enabled;

    public RealmSetting() {
    }

    public RealmSetting(String key, String value, boolean enabled) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
    }

    public String getKeyValue() {
        return key;

    }

    public String getValueValue() {
        return value;

    }
}
