// Stand-in for Firebase Realtime Database: a location in the one in-memory tree of this process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        // Unlike Firebase, which throws DatabaseException for a path holding '.', '#', '$', '[' or
        // ']', this stub accepts any characters.
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        String sub = DataTree.normalize(pathString);
        if (sub.isEmpty()) return this;
        return new DatabaseReference(database, path.isEmpty() ? sub : path + "/" + sub);
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Null at the root. */
    public DatabaseReference getParent() {
        if (path.isEmpty()) return null;
        int slash = path.lastIndexOf('/');
        return new DatabaseReference(database, slash < 0 ? "" : path.substring(0, slash));
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    /** Writes at once; a null value removes the location. */
    public Task<Void> setValue(Object value) {
        Map<String, Object> writes = new LinkedHashMap<>();
        writes.put(path, value);
        tree().write(writes);
        // Completes at once, whereas Firebase completes the task only when the server confirms the
        // write.
        return Tasks.forResult(null);
    }

    /** Keys may be paths ("a/b"); every listed path is written in one step. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, e.getValue());
        }
        tree().write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /** The location's URL, which FirebaseDatabase.getReferenceFromUrl reads back. */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(FirebaseDatabase.URL);
        try {
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return url.toString();
    }

    // ---- push keys: 8 characters of time in ms, then 12 random ones (counted up within one ms) ----

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameMillis = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameMillis) {
            int i = 11;
            while (i > 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            lastRandom[i] = (lastRandom[i] + 1) % 64;
        } else {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }
}
