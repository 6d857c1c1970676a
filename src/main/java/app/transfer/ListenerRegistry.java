/*
 * Tracks Firebase value listeners by the reference's URL string, so one location is not subscribed
 * twice and everything can be detached together. Each add method attaches a listener only when its
 * URL is not yet a key in that method's map, and a second listener for the same URL is dropped
 * without notice. removeAllListeners rebuilds each reference from its stored URL and detaches the
 * entries of all three maps.
 */
package app.transfer;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ListenerRegistry {
    HashMap<String, ValueEventListener> valueListeners = new HashMap<>();
    HashMap<String, ChildEventListener> childListeners = new HashMap<>();
    HashMap<String, ValueEventListener> otherValueListeners = new HashMap<>();
    FirebaseDatabase database;


    public ListenerRegistry() {
        database = FirebaseDatabase.getInstance();
    }

    /**
     * A DatabaseReference's toString gives its full URL, so getReferenceFromUrl turns the stored
     * keys back into the same locations.
     */
    private DatabaseReference ref(String url) {
        return database.getReferenceFromUrl(url);
    }

    public void addValueListener(DatabaseReference ref, ValueEventListener listener) {
        String refUrl = ref.toString();
        if (valueListeners.containsKey(refUrl))
            return;
        ref.addValueEventListener(listener);
        valueListeners.put(refUrl, listener);

    }

    public void addOtherValueListener(DatabaseReference ref, ValueEventListener listener) {
        String refUrl = ref.toString();
        if (otherValueListeners.containsKey(refUrl))
            return;
        ref.addValueEventListener(listener);
        otherValueListeners.put(refUrl, listener);

    }

    public void removeAllListeners() {
        Iterator<Map.Entry<String, ValueEventListener>> iterator = valueListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = iterator.next();
            ref(entry.getKey()).removeEventListener(entry.getValue());
            // Removing through the iterator empties the map while walking it, which avoids a
            // ConcurrentModificationException.
            iterator.remove();
        }
        iterator = otherValueListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = iterator.next();
            ref(entry.getKey()).removeEventListener(entry.getValue());
            iterator.remove();
        }


        Iterator<Map.Entry<String, ChildEventListener>> iterator1 = childListeners.entrySet().iterator();
        while (iterator1.hasNext()) {
            Map.Entry<String, ChildEventListener> entry = iterator1.next();
            ref(entry.getKey()).removeEventListener(entry.getValue());
            iterator1.remove();
        }
    }


    /**
     * Forgetting the URL lets a later addValueListener for the same location attach again.
     */
    public void removeValueListener(DatabaseReference ref, ValueEventListener listener) {
        ref.removeEventListener(listener);
        valueListeners.remove(ref.toString());
    }


}
