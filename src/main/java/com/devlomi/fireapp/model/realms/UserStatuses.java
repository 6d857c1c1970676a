/*
 * Realm row that groups one user's statuses under that user's id as primary key, with the time of
 * the newest status and a seen flag. The constructor and setters only store what callers give, and
 * getFilteredStatuses queries the stored list on demand.
 */
package com.devlomi.fireapp.model.realms;

import app.transfer.TimeFormatter;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * All statuses of one user, with the time of the newest and whether the current user has seen
 * them all.
 */
public class UserStatuses extends RealmObject {
    @PrimaryKey
    private String userId;
    /**
     * Not derived from statuses here, so callers must keep it in step with the list when statuses
     * are added.
     */
    private long lastStatusTimestamp;
    private User user;
    private RealmList<Status> statuses;
    /**
     * Never computed in this class; it stays false until setAreAllSeen is called.
     */
    private boolean areAllSeen;

    public UserStatuses() {
    }

    /**
     * Leaves areAllSeen at its default of false.
     */
    public UserStatuses(String userId, long lastStatusTimestamp, User user, RealmList<Status> statuses) {
        this.userId = userId;
        this.lastStatusTimestamp = lastStatusTimestamp;
        this.user = user;
        this.statuses = statuses;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getLastStatusTimestamp() {
        return lastStatusTimestamp;
    }

    public void setLastStatusTimestamp(long lastStatusTimestamp) {
        this.lastStatusTimestamp = lastStatusTimestamp;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public RealmList<Status> getStatuses() {
        return statuses;
    }

    public void setStatuses(RealmList<Status> statuses) {
        this.statuses = statuses;
    }

    public boolean isAreAllSeen() {
        return areAllSeen;
    }

    public void setAreAllSeen(boolean areAllSeen) {
        this.areAllSeen = areAllSeen;
    }

    /**
     * The statuses of the last 24 hours (from TimeFormatter.getStatusMinTimestamp()), oldest
     * first, so the last one is the newest.
     */
    public RealmResults<Status> getFilteredStatuses() {
        // Realm's between is inclusive at both ends, so a status stamped exactly at the minimum is
        // kept, and Long.MAX_VALUE removes any upper limit.
        return statuses.where()
                .between("timestamp", TimeFormatter.getStatusMinTimestamp(), Long.MAX_VALUE)
                .findAll()
                .sort("timestamp", Sort.ASCENDING);
    }
}
