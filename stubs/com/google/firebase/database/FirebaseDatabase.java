// Stand-in for Firebase Realtime Database: one in-memory tree per process, no server.
package com.google.firebase.database;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Gives one process-wide instance over an in-memory tree at a fixed URL; unlike the library,
 * getInstance needs no FirebaseApp or configured database URL, and nothing reaches a server or
 * persists.
 */
public class FirebaseDatabase {
    static final String URL = "https://stand-in-default-rtdb.firebaseio.com";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final DataTree tree = new DataTree();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** ".info/connected" reads true: the in-process database is always connected. */
    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Takes the URL that DatabaseReference.toString() gives. */
    public DatabaseReference getReferenceFromUrl(String url) {
        if (url == null || !(url.equals(URL) || url.startsWith(URL + "/"))) {
            throw new DatabaseException("Invalid URL (" + url + ") passed to getReferenceFromUrl(). URL was expected "
                    + "to match configured Database URL: " + URL);
        }
        DatabaseReference ref = getReference();
        try {
            for (String segment : url.substring(URL.length()).split("/")) {
                if (!segment.isEmpty()) ref = ref.child(URLDecoder.decode(segment, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return ref;
    }
}
