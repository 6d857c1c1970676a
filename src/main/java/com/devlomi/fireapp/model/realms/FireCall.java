package com.devlomi.fireapp.model.realms;

import com.google.firebase.database.ServerValue;

import app.firebase.FireManager;
import app.transfer.TimeUtils;

import calls.CallType;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_FireCallRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * type and callType are separate fields. getType returns type, while isConference and getCallType
 * use callType.
 */
public class FireCall extends RealmObject implements com_devlomi_fireapp_model_realms_FireCallRealmProxyInterface {
    @io.realm.annotations.PrimaryKey
    private String callId;
    private User user;
    private int callType;
    private int type;
    private long timestamp;
    private int duration;
    private String phoneNumber;
    private boolean video;
    private String channel;


    /**
     * Example: a timestamp that TimeUtils does not report as milliseconds, such as 1500, is stored
     * as 1500000.
     */
    public FireCall(String callId, User user, int type, long timestamp, String phoneNumber, boolean video, int callType, String channel) {
        d1(callId);
        realmSet$user(user);
        D1(type);
        u0(phoneNumber);
        o1(video);
        k1(callType);
        y1(channel);
        // timestamps given in seconds are stored in milliseconds
        realmSet$timestamp((!TimeUtils.isInMilliseconds(timestamp) ? timestamp * 1000 : timestamp));
    }

    /**
     * Realm needs a public no-argument constructor to create the instances it loads.
     */
    public FireCall() {
    }

    public String getCallId() {
        return X1();
    }

    public User getUser() {
        return realmGet$user();
    }

    public void setUser(User user) {
        realmSet$user(user);
    }

    public int getType() {
        return m0();
    }

    public void setType(int type) {
        D1(type);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setDuration(int duration) {
        m1(duration);
    }

    public String getPhoneNumber() {
        return r1();
    }

    public boolean isVideo() {
        return b2();
    }


    /**
     * True for either conference call type, whatever the video flag holds.
     */
    public boolean isConference() {
        return x0() == CallType.CONFERENCE_VIDEO.getValue() || x0() == CallType.CONFERENCE_VOICE.getValue();
    }

    public int getCallType() {
        return x0();
    }

    public String getChannel() {
        return h2();
    }

    /**
     * Leaves out callType and channel.
     */
    @Override
    public String toString() {
        return "FireCall{" +
                "callId='" + X1() + '\'' +
                ", user=" + realmGet$user() +
                ", type=" + m0() +
                ", timestamp=" + realmGet$timestamp() +
                ", duration=" + realmGet$duration() +
                ", phoneNumber='" + r1() + '\'' +
                ", isVideo=" + b2() +
                '}';
    }

    /**
     * timestamp is ServerValue.TIMESTAMP, which Firebase replaces with server time on write, so
     * the local timestamp is never sent. Duration, type and video are not sent either. callerId
     * comes from FireManager.getUid(), not from this record. User must be set, because toId reads
     * its uid.
     */
    public Map toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("timestamp", ServerValue.TIMESTAMP);
        map.put("callType", x0());
        map.put("callId", X1());
        map.put("callerId", FireManager.getUid());
        map.put("phoneNumber", r1());
        map.put("toId", realmGet$user().getUid());
        map.put("channel", h2());
        return map;
    }

    @Override
    public int m0() {
        return type;
    }

    @Override
    public void D1(int type) {
        this.type = type;
    }


    @Override
    public int x0() {
        return callType;
    }

    @Override
    public void k1(int callType) {
        this.callType = callType;
    }

    @Override
    public String r1() {
        return phoneNumber;
    }

    @Override
    public void u0(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void m1(int duration) {
        this.duration = duration;
    }


    @Override
    public String h2() {
        return this.channel;
    }

    @Override
    public void y1(String channel) {
        this.channel = channel;
    }

    @Override
    public String X1() {
        return callId;
    }

    @Override
    public void d1(String callId) {
        this.callId = callId;
    }

    @Override
    public User realmGet$user() {
        return user;
    }

    @Override
    public void realmSet$user(User user) {
        this.user = user;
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
    public int realmGet$duration() {
        return duration;
    }

    @Override
    public boolean b2() {
        return video;
    }

    @Override
    public void o1(boolean video) {
        this.video = video;
    }
}
