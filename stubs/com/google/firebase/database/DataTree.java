// Stand-in for Firebase Realtime Database: the process's data tree, its listeners and their events.
// Nodes are never changed once stored (a write copies the maps along its path), so snapshots share
// them safely. Events go out synchronously when the write or registration happens on the main
// thread (or where there is no main Looper); from other threads they are posted to the main Looper.
// Either way they are delivered one at a time, in order.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class DataTree {
    private Object root;
    /** Read-only ".info" branch. */
    private final Map<String, Object> info = new LinkedHashMap<>();
    /** Writes registered through onDisconnect(), by path; a client that never drops never makes them. */
    private final Map<String, Object> onDisconnectWrites = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private boolean delivering;

    DataTree() {
        // This is always true here, while in Firebase it turns false whenever the client is
        // offline.
        info.put("connected", true);
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        /** What the listener was last told about: query.view of the node. */
        Object lastView;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    // ---- paths and nodes ----

    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return out.toString();
    }

    /** The node at a normalized relative path below node, or null. */
    static Object childAt(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String segment : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private Object read(String path) {
        if (path.equals(".info")) return info;
        if (path.startsWith(".info/")) return childAt(info, path.substring(6));
        return childAt(root, path);
    }

    private static Object replaceAt(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) return value;
        LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        Object child = replaceAt(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) copy.remove(segments[index]);
        else copy.put(segments[index], child);
        return copy.isEmpty() ? null : copy;
    }

    private static boolean overlaps(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    // ---- writes ----

    /** Writes each value at its absolute path in one step, then tells the listeners concerned. */
    void write(Map<String, Object> writes) {
        long now = System.currentTimeMillis();
        Map<String, Object> converted = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : writes.entrySet()) {
            if (e.getKey().startsWith(".info")) throw new DatabaseException("Invalid write location: " + e.getKey());
            converted.put(e.getKey(), ValueMapper.toTree(e.getValue(), now));
        }
        List<Runnable> raised = new ArrayList<>();
        synchronized (this) {
            Object newRoot = root;
            for (Map.Entry<String, Object> e : converted.entrySet()) {
                String[] segments = e.getKey().isEmpty() ? new String[0] : e.getKey().split("/");
                newRoot = replaceAt(newRoot, segments, 0, e.getValue());
            }
            root = newRoot;
            for (Registration r : registrations) {
                for (String path : converted.keySet()) {
                    if (overlaps(path, r.query.path)) {
                        raiseChanges(r, raised);
                        break;
                    }
                }
            }
        }
        deliver(raised);
    }

    void recordOnDisconnect(String path, Object value) {
        synchronized (this) {
            onDisconnectWrites.put(path, value);
        }
    }

    // ---- listeners ----

    void addValueListener(Query query, ValueEventListener listener, boolean once) {
        List<Runnable> raised = new ArrayList<>();
        synchronized (this) {
            Registration r = new Registration(query, listener);
            r.lastView = query.view(read(query.path));
            if (!once) registrations.add(r);
            raised.add(valueEvent(r, r.lastView));
        }
        deliver(raised);
    }

    void addChildListener(Query query, ChildEventListener listener) {
        List<Runnable> raised = new ArrayList<>();
        synchronized (this) {
            Registration r = new Registration(query, listener);
            registrations.add(r);
            raiseChanges(r, raised);
        }
        deliver(raised);
    }

    /** Removes the listener from every query it was added to at this location. */
    void removeListener(String path, Object listener) {
        synchronized (this) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.query.path.equals(path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    // ---- events ----

    /** Compares what r last saw with the data now and adds the events that tell the difference. */
    private void raiseChanges(Registration r, List<Runnable> raised) {
        Object view = r.query.view(read(r.query.path));
        Object before = r.lastView;
        r.lastView = view;
        if (r.listener instanceof ValueEventListener) {
            if (!Objects.equals(before, view)) raised.add(valueEvent(r, view));
            return;
        }
        ChildEventListener listener = (ChildEventListener) r.listener;
        DatabaseReference ref = r.query.getRef();
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new LinkedHashMap<>();
        List<Map.Entry<String, Object>> now = r.query.orderedChildren(view);
        Set<String> nowKeys = new HashSet<>(keysOf(now));
        List<String> oldOrder = keysOf(r.query.orderedChildren(before));

        for (String key : oldOrder) {
            if (!nowKeys.contains(key)) {
                DataSnapshot removed = snapshot(ref.child(key), old.get(key));
                raised.add(() -> { if (r.active) listener.onChildRemoved(removed); });
            }
        }
        List<String> nowOrder = keysOf(now);
        String previous = null;
        // Added, moved and changed events are raised child by child in the new order, whereas
        // Firebase raises all adds, then all moves, then all changes.
        for (Map.Entry<String, Object> e : now) {
            String key = e.getKey(), prev = previous;
            DataSnapshot child = snapshot(ref.child(key), e.getValue());
            if (!old.containsKey(key)) {
                raised.add(() -> { if (r.active) listener.onChildAdded(child, prev); });
            } else if (!Objects.equals(old.get(key), e.getValue())) {
                if (r.query.ordersByChild() && !Objects.equals(
                        previousAmong(oldOrder, nowKeys, old.keySet(), key), previousAmong(nowOrder, nowKeys, old.keySet(), key))) {
                    raised.add(() -> { if (r.active) listener.onChildMoved(child, prev); });
                }
                raised.add(() -> { if (r.active) listener.onChildChanged(child, prev); });
            }
            previous = key;
        }
    }

    private static List<String> keysOf(List<Map.Entry<String, Object>> entries) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) keys.add(e.getKey());
        return keys;
    }

    /** The key before key in order, counting only children present both before and after. */
    private static String previousAmong(List<String> order, Set<String> nowKeys, Set<?> oldKeys, String key) {
        String previous = null;
        for (String k : order) {
            if (k.equals(key)) return previous;
            if (nowKeys.contains(k) && oldKeys.contains(k)) previous = k;
        }
        return previous;
    }

    private static DataSnapshot snapshot(DatabaseReference ref, Object data) {
        return new DataSnapshot(ref, data, ref);
    }

    private static Runnable valueEvent(Registration r, Object view) {
        DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), view, r.query);
        ValueEventListener listener = (ValueEventListener) r.listener;
        return () -> { if (r.active) listener.onDataChange(snapshot); };
    }

    private void deliver(List<Runnable> raised) {
        if (raised.isEmpty()) return;
        synchronized (events) {
            events.addAll(raised);
        }
        Looper main = Looper.getMainLooper();
        // On the main thread, events run before the write or registration call returns; Firebase
        // always posts them, so they run after it returns.
        if (main == null || main.getThread() == Thread.currentThread()) drain();
        else new Handler(main).post(this::drain);
    }

    /** Runs queued events in order; an event raised while one runs waits for it to finish. */
    private void drain() {
        synchronized (events) {
            if (delivering) return;
            delivering = true;
        }
        try {
            while (true) {
                Runnable next;
                synchronized (events) {
                    next = events.poll();
                    if (next == null) return;
                }
                next.run();
            }
        } finally {
            synchronized (events) {
                delivering = false;
            }
        }
    }
}
