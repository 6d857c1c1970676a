/*
 * Declares the Realm get and set pairs of FireCall: two int types, phone number, duration,
 * channel, call id, user, timestamp and a video flag.
 */
package io.realm;

import com.devlomi.fireapp.model.realms.User;

// Generated accessor interface of FireCall.
public interface com_devlomi_fireapp_model_realms_FireCallRealmProxyInterface {
    int realmGet$type();

    void realmSet$type(int type);

    int realmGet$callType();

    void realmSet$callType(int callType);

    String realmGet$phoneNumber();

    void realmSet$phoneNumber(String phoneNumber);

    void realmSet$duration(int duration);

    String realmGet$channel();

    void realmSet$channel(String channel);

    String realmGet$callId();

    void realmSet$callId(String callId);

    User realmGet$user();

    void realmSet$user(User user);

    /**
     * The timestamp is a long here, unlike the String time kept in Chat.
     */
    long realmGet$timestamp();

    void realmSet$timestamp(long timestamp);

    int realmGet$duration();

    boolean realmGet$video();

    void realmSet$video(boolean video);
}
