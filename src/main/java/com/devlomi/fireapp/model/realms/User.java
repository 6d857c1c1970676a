package com.devlomi.fireapp.model.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A contact, a group or a broadcast list: the one row a chat points at. Groups carry a Group3 and
 * broadcasts a Group2; the name of either is kept in userName.
 */
public class User extends RealmObject {
    /**
     * The primary key; equals and hashCode use only this field.
     */
    @PrimaryKey
    private String uid;
    private String userName;
    private String phone;
    private String status;
    private String thumbImg;
    private String photo;
    private String userLocalPhoto;
    private String appVer;
    private boolean isBlocked;
    private long lastTimeFetchedImage;
    private boolean isStoredInContacts;
    /**
     * These flags are set apart from group and broadcast. Setting a Group3 or Group2 does not
     * change them.
     */
    private boolean isGroupBool;
    private boolean isBroadcastBool;
    private Group3 group;
    private Group2 broadcast;

    public User() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The name, or the phone number when there is no name.
     */
    public String getProperUserName() {
        // An empty name falls back to the phone too. The result is null when neither is set.
        return userName == null || userName.isEmpty() ? phone : userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The user's status line (about text).
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Small Base64 picture shown in lists.
     */
    public String getThumbImg() {
        return thumbImg;
    }

    public void setThumbImg(String thumbImg) {
        this.thumbImg = thumbImg;
    }

    /**
     * Remote URL of the full-size photo.
     */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Path of the downloaded full-size photo.
     */
    public String getUserLocalPhoto() {
        return userLocalPhoto;
    }

    public void setUserLocalPhoto(String userLocalPhoto) {
        this.userLocalPhoto = userLocalPhoto;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    /**
     * The version code that the user's app writes to users/&lt;uid&gt;/ver (MainViewModel.checkVersion)
     * is read from the server into appVer.
     */
    public void setVer(long ver) {
        // Stored as decimal text, for example 42 becomes "42".
        this.appVer = String.valueOf(ver);
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public long getLastTimeFetchedImage() {
        return lastTimeFetchedImage;
    }

    public void setLastTimeFetchedImage(long lastTimeFetchedImage) {
        this.lastTimeFetchedImage = lastTimeFetchedImage;
    }

    public boolean isStoredInContacts() {
        return isStoredInContacts;
    }

    public void setStoredInContacts(boolean storedInContacts) {
        isStoredInContacts = storedInContacts;
    }

    public boolean isGroupBool() {
        return isGroupBool;
    }

    public void setGroupBool(boolean groupBool) {
        isGroupBool = groupBool;
    }

    public boolean isBroadcastBool() {
        return isBroadcastBool;
    }

    public void setBroadcastBool(boolean broadcastBool) {
        isBroadcastBool = broadcastBool;
    }

    /**
     * Null unless this user is a group.
     */
    public Group3 getGroup() {
        return group;
    }

    public void setGroup(Group3 group) {
        this.group = group;
    }

    /**
     * Null unless this user is a broadcast list.
     */
    public Group2 getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(Group2 broadcast) {
        this.broadcast = broadcast;
    }

    /**
     * Two users are the same when their uids match, so a copy read elsewhere (for example the
     * current user kept in the preferences) is found in a member list.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof User)) return false;
        String otherUid = ((User) object).getUid();
        // Two users with no uid count as equal.
        return uid == null ? otherUid == null : uid.equals(otherUid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    @Override
    public String toString() {
        // Photos, status text and the group and broadcast links are left out of the log line.
        return "User{" +
                "uid='" + uid + '\'' +
                ", userName='" + userName + '\'' +
                ", phone='" + phone + '\'' +
                ", isGroupBool=" + isGroupBool +
                ", isBroadcastBool=" + isBroadcastBool +
                '}';
    }
}
