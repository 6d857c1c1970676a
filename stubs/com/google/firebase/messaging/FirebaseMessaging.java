// Stand-in for Firebase Cloud Messaging: one random token per install (kept for the process) and
// the subscribed topics remembered in a set. Nothing is ever delivered.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;
    private final Set<String> topics = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private FirebaseMessaging() {
        byte[] bytes = new byte[96];
        new SecureRandom().nextBytes(bytes);
        String random = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        token = random.substring(0, 22) + ":APA91b" + random.substring(22);
    }

    /**
     * The library's getInstance throws IllegalStateException when the default FirebaseApp is not
     * initialized; this stub needs no FirebaseApp.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(checkTopic(topic));
        // This task is already complete when returned, unlike the library's, which completes only
        // after the server answers.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(checkTopic(topic));
        return Tasks.forResult(null);
    }

    private static String checkTopic(String topic) {
        if (topic != null && topic.startsWith("/topics/")) topic = topic.substring("/topics/".length());
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic
                    + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}.");
        }
        return topic;
    }
}
