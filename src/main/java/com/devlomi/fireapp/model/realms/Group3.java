package com.devlomi.fireapp.model.realms;

import app.transfer.TimeFormatter;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_Group3RealmProxyInterface;

import java.util.List;

/**
 * Realm persists these fields. The public accessors below read and write them only through the
 * interface methods, never directly.
 */
public class Group3 extends RealmObject implements com_devlomi_fireapp_model_realms_Group3RealmProxyInterface {

          @io.realm.annotations.PrimaryKey
          private String groupId;
          private boolean isActive;

          private String name;
          private long timestamp;
          private RealmList<User> users;
          private RealmList<String> memberIds;
          private boolean isArchived;
          private String description;

          /**
           * Fills every field except groupId, which stays null until setGroupId is called. Lists
           * start empty rather than null, so getUsers() and getMemberIds() can be appended to
           * right away.
           */
          public Group3() {
                    // RealmObject subclasses need no-arg constructors

                    setActive(false);
                    setName("");
                    setTimestamp(0);
                    // Goes through a0 rather than a public setter, because the class has no
                    // setUsers.
                    a0(new RealmList<>());
                    setMemberIds(new RealmList<>());
                    setArchived(false);
                    setDescription("");
          }



          public void setDescription(String description) {
                    o0(description);
          }

          public String getDescription() {
                    return S0();
          }

          public void setArchived(boolean archived) {
                    W1(archived);
          }

          public boolean isArchived() {
                    return A1();
          }

          public void setName(String name) {
                    T(name);
          }


          public void setGroupId(String groupId) {
                    G(groupId);
          }

          public void setActive(boolean active) {
                    h1(active);
          }

          @Override
          public String toString() {
                    // Shows only id, active flag and users. Each User is printed through its own
                    // toString, so output grows with the member count.
                    return "Group{" +
                            "groupId='" + getGroupId() + '\'' +
                            ", isActive=" + isActive() +
                            ", users=" + getUsers() +
                            '}';
          }

          public String getName() {
                    return R();
          }

          public String getGroupId() {
                    return V();
          }

          public boolean isActive() {
                    return v0();
          }

          public RealmList<User> getUsers() {
                    return S();
          }

          public RealmList<String> getMemberIds() {
                    return E0();
          }

          public void setMemberIds(RealmList<String> memberIds) {
                    c2(memberIds);
          }

          public void setTimestamp(long value) {
                    realmSet$timestamp(value);
          }

          /**
           * An untouched group formats the default timestamp of 0.
           */
          public String getFormattedTimestamp() {
                    return TimeFormatter.formatTimestamp(realmGet$timestamp());
          }

          /**
           * Swaps in a fresh list before copying, so a list returned earlier by getUsers() is left
           * unchanged. An empty value leaves the group with no users. A null value throws when
           * addAll runs, after the old list is already dropped.
           */
          public void replaceUsers(List<User> value) {
                    a0(new RealmList<>());
                    getUsers().addAll(value);
          }

          // Realm proxy accessors

          @Override
          public boolean A1() {
                    return isArchived;
          }

          @Override
          public RealmList<String> E0() {
                    return memberIds;
          }

          @Override
          public void G(String groupId) {
                    this.groupId = groupId;
          }

          @Override
          public String R() {
                    return name;
          }

          @Override
          public RealmList<User> S() {
                    return users;
          }

          @Override
          public String S0() {
                    return description;
          }

          @Override
          public void T(String name) {
                    this.name = name;
          }

          @Override
          public String V() {
                    return groupId;
          }

          @Override
          public void W1(boolean isArchived) {
                    this.isArchived = isArchived;
          }

          @Override
          public void a0(RealmList users) {
                    this.users = users;
          }

          @Override
          public void c2(RealmList memberIds) {
                    this.memberIds = memberIds;
          }

          @Override
          public void h1(boolean isActive) {
                    this.isActive = isActive;
          }

          @Override
          public void o0(String description) {
                    this.description = description;
          }

          @Override
          public long realmGet$timestamp() {
                    return timestamp;
          }

          @Override
          public void realmSet$timestamp(long timestamp) {
                    this.timestamp = timestamp;
          }

          @Override
          public boolean v0() {
                    return isActive;
          }

          /** The phone number of the user who created the group (null when not known). */
          private String createdByPhone;

          /**
           * The creator's phone number, which an invite shows as "Created by" and the contact's
           * name.
           */
          public String getCreatedByPhone() {
                    return createdByPhone;
          }

          public void setCreatedByPhone(String phone) {
                    this.createdByPhone = phone;
          }
}
