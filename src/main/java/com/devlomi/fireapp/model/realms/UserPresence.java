/*
 * Holds one user's presence, keyed by userId, with an int lastSeen and an online flag. The
 * two-argument constructor sets all three fields through the realmSet$ accessors; only userId and
 * lastSeen have public getters, while isOnline is read only through realmGet$isOnline.
 */
package com.devlomi.fireapp.model.realms;

import app.transfer.MessageDatabase;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_UserPresenceRealmProxyInterface;

public class UserPresence extends RealmObject implements com_devlomi_fireapp_model_realms_UserPresenceRealmProxyInterface {
    @io.realm.annotations.PrimaryKey
    private String userId;
    private int lastSeen;
    private boolean isOnline;

    /**
     * Leaves userId null, lastSeen 0 and isOnline false.
     */
    public UserPresence() {
    }

    public UserPresence(String userId, boolean isOnline) {
        realmSet$userId(userId);
        // lastSeen is taken from the next value handed out by MessageDatabase, not from the clock.
        realmSet$lastSeen(MessageDatabase.getInstance().nextJobId());
        realmSet$isOnline(isOnline);
    }


    public String getUserId() {
        return realmGet$userId();
    }

    /**
     * Returns the stored int as is; no conversion to a time happens here.
     */
    public int getLastSeen() {
        return realmGet$lastSeen();
    }

    // Realm proxy accessors

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }

    @Override
    public int realmGet$lastSeen() {
        return lastSeen;
    }

    @Override
    public boolean realmGet$isOnline() {
        return isOnline;
    }

    @Override
    public void realmSet$isOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    @Override
    public void realmSet$lastSeen(int lastSeen) {
        this.lastSeen = lastSeen;
    }
}
