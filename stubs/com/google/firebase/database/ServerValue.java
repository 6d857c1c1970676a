// Stand-in for Firebase Realtime Database: placeholders the database fills in at write time.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Becomes System.currentTimeMillis() of the write that stores it. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    static boolean isTimestamp(Map<?, ?> map) {
        return map.size() == 1 && "timestamp".equals(map.get(".sv"));
    }
}
