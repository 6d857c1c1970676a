/*
 * A Realm record of one call, keyed by callId, that holds the User, two integer kinds (callType
 * and type), a millisecond timestamp, a duration, a phone number, a video flag and a channel. The
 * full constructor sets everything but duration and normalizes the timestamp; setters exist only
 * for user, type and duration. isConference classifies the call by callType, and toMap builds a
 * map for a Firebase write, taking callerId from FireManager and toId from the stored User.
 */
package com.devlomi.fireapp.model.realms;

import com.google.firebase.database.ServerValue;

import app.firebase.FireManager;
import app.transfer.TimeUtils;

import calls.CallType;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_FireCallRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;

public class FireCall extends RealmObject implements com_devlomi_fireapp_model_realms_FireCallRealmProxyInterface {
    @io.realm.annotations.PrimaryKey
    private String callId;
    private User user;
    /**
     * callType holds a CallType value and drives isConference; type is a separate int that this
     * class never interprets.
     */
    private int callType;
    private int type;
    /**
     * Holds milliseconds once the full constructor has run; the no-arg constructor leaves it at 0.
     */
    private long timestamp;
    private int duration;
    private String phoneNumber;
    private boolean video;
    private String channel;


    /**
     * Argument order differs from field order: type comes third and callType seventh, and both are
     * ints, so swapping them still compiles. If TimeUtils.isInMilliseconds(1500) returns false,
     * 1500 is stored as 1500000, and a value it accepts is stored unchanged.
     */
    public FireCall(String callId, User user, int type, long timestamp, String phoneNumber, boolean video, int callType, String channel) {
        realmSet$callId(callId);
        realmSet$user(user);
        realmSet$type(type);
        realmSet$phoneNumber(phoneNumber);
        realmSet$video(video);
        realmSet$callType(callType);
        realmSet$channel(channel);
        // timestamps given in seconds are stored in milliseconds
        realmSet$timestamp((!TimeUtils.isInMilliseconds(timestamp) ? timestamp * 1000 : timestamp));
    }

    public FireCall() {
    }

    public String getCallId() {
        return realmGet$callId();
    }

    public User getUser() {
        return realmGet$user();
    }

    public void setUser(User user) {
        realmSet$user(user);
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setDuration(int duration) {
        realmSet$duration(duration);
    }

    public String getPhoneNumber() {
        return realmGet$phoneNumber();
    }

    public boolean isVideo() {
        return realmGet$video();
    }


    /**
     * True for either conference kind, voice or video; any other callType value gives false,
     * whatever the video flag says.
     */
    public boolean isConference() {
        return realmGet$callType() == CallType.CONFERENCE_VIDEO.getValue() || realmGet$callType() == CallType.CONFERENCE_VOICE.getValue();
    }

    public int getCallType() {
        return realmGet$callType();
    }

    public String getChannel() {
        return realmGet$channel();
    }

    @Override
    public String toString() {
        // Leaves out callType and channel.
        return "FireCall{" +
                "callId='" + realmGet$callId() + '\'' +
                ", user=" + realmGet$user() +
                ", type=" + realmGet$type() +
                ", timestamp=" + realmGet$timestamp() +
                ", duration=" + realmGet$duration() +
                ", phoneNumber='" + realmGet$phoneNumber() + '\'' +
                ", isVideo=" + realmGet$video() +
                '}';
    }

    /**
     * timestamp is ServerValue.TIMESTAMP, which Firebase replaces with server time on write, so
     * the local timestamp is never sent. Duration, type and video are not sent either. callerId
     * comes from FireManager.getUid(), not from this record. User must be set, because toId reads
     * its uid.
     */
    public Map toMap() {
        // A HashMap gives no key order; the map always has seven entries.
        Map<String, Object> map = new HashMap<>();
        map.put("timestamp", ServerValue.TIMESTAMP);
        map.put("callType", realmGet$callType());
        map.put("callId", realmGet$callId());
        map.put("callerId", FireManager.getUid());
        map.put("phoneNumber", realmGet$phoneNumber());
        // Throws NullPointerException on a FireCall built with the no-arg constructor and never
        // given a User.
        map.put("toId", realmGet$user().getUid());
        map.put("channel", realmGet$channel());
        return map;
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
    public int realmGet$callType() {
        return callType;
    }

    @Override
    public void realmSet$callType(int callType) {
        this.callType = callType;
    }

    @Override
    public String realmGet$phoneNumber() {
        return phoneNumber;
    }

    @Override
    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Duration has a setter and realmGet$duration but no public getter; toString is its only
     * reader in this class.
     */
    @Override
    public void realmSet$duration(int duration) {
        this.duration = duration;
    }


    @Override
    public String realmGet$channel() {
        return this.channel;
    }

    @Override
    public void realmSet$channel(String channel) {
        this.channel = channel;
    }

    @Override
    public String realmGet$callId() {
        return callId;
    }

    @Override
    public void realmSet$callId(String callId) {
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
    public boolean realmGet$video() {
        return video;
    }

    @Override
    public void realmSet$video(boolean video) {
        this.video = video;
    }
}
