package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_GroupEventInfoRealmProxyInterface;

public class GroupEventInfo extends RealmObject implements com_devlomi_fireapp_model_realms_GroupEventInfoRealmProxyInterface {
    private String groupId;
    private int type;
    private GroupEvent event;

    /**
     * Leaves groupId and event null and type 0.
     */
    public GroupEventInfo() {
        // RealmObject subclasses need no-arg constructors
    }


    /**
     * Stores the arguments as given. Nothing here checks type or nulls.
     */
    public GroupEventInfo(String groupId, int type, GroupEvent event) {
        G(groupId);
        realmSet$type(type);
        z0(event);
    }

    public GroupEvent getEvent() {
        return T0();
    }

    /**
     * Returns the same field that G sets.
     */
    public String getGroupIdValue() {
        return V();
    }

    public int getType() {
        return realmGet$type();
    }

    // Realm proxy accessors

    @Override
    public void G(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public GroupEvent T0() {
        return event;
    }

    @Override
    public String V() {
        return groupId;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    @Override
    public void z0(GroupEvent event) {
        this.event = event;
    }
}
