/*
 * A Realm group record keyed by groupId that holds a name, a long timestamp and a list of member
 * Users. getMemberIds maps the members to their uids and formatTimestamp renders the timestamp;
 * the id and name have setters but no public getters.
 */
package com.devlomi.fireapp.model.realms;

import app.transfer.TimeUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_Group2RealmProxyInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The public setters write through the com_devlomi_fireapp_model_realms_Group2RealmProxyInterface accessors below, not to the fields directly.
 */
public class Group2 extends RealmObject implements com_devlomi_fireapp_model_realms_Group2RealmProxyInterface {
    @io.realm.annotations.PrimaryKey
    private String groupId;
    private String groupName;
    private long timestamp;
    private RealmList<User> members;

    public Group2() {
    }

    public RealmList<User> getMembers() {
        return realmGet$members();
    }

    /**
     * Builds a fresh ArrayList in member order, one uid per User and duplicates included. Members
     * must be set first, because a new Group2 has a null list and the loop would throw on it.
     */
    public List<String> getMemberIds() {
        List<String> ids = new ArrayList<>();
        for (User user : (RealmList<User>) realmGet$members()) {
            ids.add(user.getUid());
        }

        return ids;

    }

    public void setMembers(RealmList<User> members) {
        realmSet$members(members);
    }

    public void setGroupId(String groupId) {
        realmSet$groupId(groupId);
    }

    public void setGroupName(String groupName) {
        realmSet$groupName(groupName);
    }

    @Override
    public RealmList realmGet$members() {
        return members;
    }

    @Override
    public void realmSet$members(RealmList members) {
        this.members = members;
    }

    @Override
    public String realmGet$groupName() {
        return groupName;
    }

    @Override
    public void realmSet$groupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String realmGet$groupId() {
        return groupId;
    }

    @Override
    public void realmSet$groupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    /**
     * Unlike in Chat, the timestamp here is a long and goes to TimeUtils.formatDate rather than
     * formatDateString.
     */
    public String formatTimestamp() {
        return TimeUtils.formatDate(realmGet$timestamp());
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
