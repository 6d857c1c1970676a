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
        T1(userId);
        // lastSeen is taken from the next value handed out by MessageDatabase, not from the clock.
        t0(MessageDatabase.getInstance().nextJobId());
        i1(isOnline);
    }


    public String getUserId() {
        return O1();
    }

    public int getLastSeen() {
        return W0();
    }

    // Realm proxy accessors

    @Override
    public String O1() {
        return userId;
    }

    @Override
    public void T1(String userId) {
        this.userId = userId;
    }

    @Override
    public int W0() {
        return lastSeen;
    }

    /**
     * The only reader of isOnline; there is no public getter for it.
     */
    @Override
    public boolean Y0() {
        return isOnline;
    }

    @Override
    public void i1(boolean isOnline) {
        this.isOnline = isOnline;
    }

    @Override
    public void t0(int lastSeen) {
        this.lastSeen = lastSeen;
    }
}
