// Stand-in for Firebase Realtime Database: a location with an optional order and start bound;
// listeners registered here are told of every change under it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    /** Slash-separated, no leading or trailing slash; "" is the root. */
    final String path;
    /** Child path to order by, or null to order by key. */
    private final String orderByChild;
    private final boolean hasStart;
    private final Object startValue;

    Query(FirebaseDatabase database, String path, String orderByChild, boolean hasStart, Object startValue) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasStart = hasStart;
        this.startValue = startValue;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree().addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree().addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree().addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree().removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        tree().removeListener(path, listener);
    }

    public Query orderByChild(String childPath) {
        if (childPath == null) throw new NullPointerException("Key can't be null");
        return new Query(database, path, DataTree.normalize(childPath), hasStart, startValue);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderByChild, true, ValueMapper.normalizeNumber(value));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    DataTree tree() {
        return database.tree;
    }

    // ---- ordering and filtering of the children at this location ----

    /** Firebase's order: integer-like keys numerically first, then other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }

    /** Values order as null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private Object orderValue(Object child) {
        return orderByChild == null ? null : DataTree.childAt(child, orderByChild);
    }

    Comparator<Map.Entry<String, Object>> childOrder() {
        return (a, b) -> {
            int c = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
            return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
        };
    }

    boolean ordersByChild() {
        return orderByChild != null;
    }

    /** The children of node in this query's order, start bound applied. */
    List<Map.Entry<String, Object>> orderedChildren(Object node) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                @SuppressWarnings("unchecked") Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
                if (!hasStart || compareValues(orderValue(entry.getValue()), startValue) >= 0) children.add(entry);
            }
        }
        children.sort(childOrder());
        return children;
    }

    /** What a listener on this query sees of node: all of it, or the children within the bound. */
    Object view(Object node) {
        if (!hasStart) return node;
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : orderedChildren(node)) view.put(e.getKey(), e.getValue());
        return view.isEmpty() ? null : view;
    }
}
