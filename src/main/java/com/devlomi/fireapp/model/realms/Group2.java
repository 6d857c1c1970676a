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
        return S();
    }

    /**
     * Returns uids in list order and keeps duplicates. An empty member list gives an empty list.
     * Members must be set first, because the list is iterated directly.
     */
    public List<String> getMemberIds() {
        List<String> ids = new ArrayList<>();
        for (User user : (RealmList<User>) S()) {
            ids.add(user.getUid());
        }

        return ids;

    }

    public void setMembers(RealmList<User> members) {
        a0(members);
    }

    public void setGroupId(String groupId) {
        d2(groupId);
    }

    public void setGroupName(String groupName) {
        T(groupName);
    }

    @Override
    public RealmList S() {
        return members;
    }

    @Override
    public void a0(RealmList members) {
        this.members = members;
    }

    @Override
    public String R() {
        return groupName;
    }

    @Override
    public void T(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String q0() {
        return groupId;
    }

    @Override
    public void d2(String groupId) {
        this.groupId = groupId;
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    /**
     * The stored long is passed unchanged to TimeUtils.formatDate.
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
