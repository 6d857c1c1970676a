/*
 * Records an event that belongs to a group, pairing a group id and an int type with a GroupEvent.
 * Values enter only through the three-argument constructor, which writes them via the realmSet$
 * accessors; there are no public setters, so after construction the public methods only read.
 */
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


    public GroupEventInfo(String groupId, int type, GroupEvent event) {
        realmSet$groupId(groupId);
        realmSet$type(type);
        realmSet$event(event);
    }

    public GroupEvent getEvent() {
        return realmGet$event();
    }

    /**
     * Returns the same field that realmSet$groupId sets.
     */
    public String getGroupIdValue() {
        return realmGet$groupId();
    }

    /**
     * The meaning of each type number is not defined in this class; it is stored and returned
     * unchanged.
     */
    public int getType() {
        return realmGet$type();
    }

    // Realm proxy accessors

    @Override
    public void realmSet$groupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public GroupEvent realmGet$event() {
        return event;
    }

    @Override
    public String realmGet$groupId() {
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
    public void realmSet$event(GroupEvent event) {
        this.event = event;
    }
}
