// Stand-in for Firebase Realtime Database: an unchanging copy of the data at a location.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    /** Stored form (see ValueMapper); never changed after the write that made it. */
    private final Object data;
    /** Gives the order of getChildren(). */
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object data, Query order) {
        this.ref = ref;
        this.data = data;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return data != null;
    }

    /** Map, List, String, Long, Double, Boolean or null; maps and lists are fresh copies. */
    public Object getValue() {
        return ValueMapper.plain(data);
    }

    /** Null when there is no data; models are built with their no-argument constructor. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.fromTree(data, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        Type superclass = typeIndicator.getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)
                || ((ParameterizedType) superclass).getRawType() != GenericTypeIndicator.class) {
            throw new DatabaseException("Not a direct subclass of GenericTypeIndicator: " + superclass);
        }
        return (T) ValueMapper.fromTree(data, ((ParameterizedType) superclass).getActualTypeArguments()[0]);
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, DataTree.childAt(data, DataTree.normalize(path)), childRef);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    /** By key, or in the order of the query the snapshot was made for. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : order.orderedChildren(data)) {
            DatabaseReference childRef = ref.child(e.getKey());
            children.add(new DataSnapshot(childRef, e.getValue(), childRef));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
