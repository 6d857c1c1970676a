/*
 * Represents a chat group as a Realm object: every public getter and setter forwards to a
 * realmGet$/realmSet$ accessor from the proxy interface, so each field is reached through one pair
 * of methods. The constructor fills defaults and leaves only the primary key groupId null until
 * setGroupId is called. The timestamp is written as a raw long but read back only as a string
 * through getFormattedTimestamp. createdByPhone is the one field read and written directly,
 * without an accessor pair.
 */
package com.devlomi.fireapp.model.realms;

import app.transfer.TimeFormatter;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_Group3RealmProxyInterface;

import java.util.List;

public class Group3 extends RealmObject implements com_devlomi_fireapp_model_realms_Group3RealmProxyInterface {

          /**
           * Primary key of the group; no constructor sets it, so a new Group3 carries null here
           * until setGroupId runs.
           */
          @io.realm.annotations.PrimaryKey
          private String groupId;
          private boolean isActive;

          private String name;
          private long timestamp;
          private RealmList<User> users;
          private RealmList<String> memberIds;
          private boolean isArchived;
          private String description;

          public Group3() {
                    // RealmObject subclasses need no-arg constructors

                    setActive(false);
                    // These defaults give empty strings and empty lists instead of null, so
                    // getName, getDescription, getUsers and getMemberIds return usable values on a
                    // fresh object.
                    setName("");
                    setTimestamp(0);
                    // Goes through realmSet$users rather than a public setter, because the class has no
                    // setUsers.
                    realmSet$users(new RealmList<>());
                    setMemberIds(new RealmList<>());
                    setArchived(false);
                    setDescription("");
          }



          public void setDescription(String description) {
                    realmSet$description(description);
          }

          public String getDescription() {
                    return realmGet$description();
          }

          public void setArchived(boolean archived) {
                    realmSet$isArchived(archived);
          }

          public boolean isArchived() {
                    return realmGet$isArchived();
          }

          public void setName(String name) {
                    realmSet$name(name);
          }


          public void setGroupId(String groupId) {
                    realmSet$groupId(groupId);
          }

          public void setActive(boolean active) {
                    realmSet$isActive(active);
          }

          @Override
          public String toString() {
                    // Prints only groupId, isActive and the users list, under the label Group;
                    // name, members, description and timestamp are left out.
                    return "Group{" +
                            "groupId='" + getGroupId() + '\'' +
                            ", isActive=" + isActive() +
                            ", users=" + getUsers() +
                            '}';
          }

          public String getName() {
                    return realmGet$name();
          }

          public String getGroupId() {
                    return realmGet$groupId();
          }

          public boolean isActive() {
                    return realmGet$isActive();
          }

          public RealmList<User> getUsers() {
                    return realmGet$users();
          }

          public RealmList<String> getMemberIds() {
                    return realmGet$memberIds();
          }

          public void setMemberIds(RealmList<String> memberIds) {
                    realmSet$memberIds(memberIds);
          }

          public void setTimestamp(long value) {
                    realmSet$timestamp(value);
          }

          /**
           * Passes the stored long, which the constructor sets to 0, to TimeFormatter; the class
           * offers no getter for the raw value.
           */
          public String getFormattedTimestamp() {
                    return TimeFormatter.formatTimestamp(realmGet$timestamp());
          }

          /**
           * Swaps in a fresh empty RealmList before adding the given users, rather than clearing
           * the current one, so the list object that getUsers returned earlier is no longer the
           * one this group holds.
           */
          public void replaceUsers(List<User> value) {
                    realmSet$users(new RealmList<>());
                    // Reads the list back through getUsers so the additions land on the list just
                    // set, not on the replaced one.
                    getUsers().addAll(value);
          }

          // Realm proxy accessors

          @Override
          public boolean realmGet$isArchived() {
                    return isArchived;
          }

          @Override
          public RealmList<String> realmGet$memberIds() {
                    return memberIds;
          }

          @Override
          public void realmSet$groupId(String groupId) {
                    this.groupId = groupId;
          }

          @Override
          public String realmGet$name() {
                    return name;
          }

          @Override
          public RealmList<User> realmGet$users() {
                    return users;
          }

          @Override
          public String realmGet$description() {
                    return description;
          }

          @Override
          public void realmSet$name(String name) {
                    this.name = name;
          }

          @Override
          public String realmGet$groupId() {
                    return groupId;
          }

          @Override
          public void realmSet$isArchived(boolean isArchived) {
                    this.isArchived = isArchived;
          }

          /**
           * Takes a raw RealmList to match the interface signature and keeps the given reference
           * itself, so later changes the caller makes to that list show through getUsers.
           */
          @Override
          public void realmSet$users(RealmList users) {
                    this.users = users;
          }

          @Override
          public void realmSet$memberIds(RealmList memberIds) {
                    this.memberIds = memberIds;
          }

          @Override
          public void realmSet$isActive(boolean isActive) {
                    this.isActive = isActive;
          }

          @Override
          public void realmSet$description(String description) {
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
          public boolean realmGet$isActive() {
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

          /**
           * Stores the number exactly as given, null included, with no check or formatting.
           */
          public void setCreatedByPhone(String phone) {
                    this.createdByPhone = phone;
          }
}
