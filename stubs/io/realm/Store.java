// Stand-in for Realm's storage: one in-memory store per configuration name for the whole process.
// It keeps managed objects by reference, knows which store each managed object and list belongs
// to, guards writes with a write-transaction flag and tells results with listeners after a commit.
// One global monitor guards all stores; there is no thread confinement.
package io.realm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

final class Store {

    static final Object LOCK = new Object();
    private static final long WRITE_WAIT_MS = 10_000;
    private static final Map<String, Store> STORES = new HashMap<>();
    /** Managed objects and managed lists, each mapped to the store that holds it. */
    private static final Map<Object, Store> OWNERS = new IdentityHashMap<>();

    final String name;
    long schemaVersion;
    /** Schema version of the file this store was loaded from when a migration is due, else -1. */
    long migrateFrom = -1;
    /** Moves on every commit; results re-run their query when it has moved. */
    volatile long version;
    private int openCount;
    private Thread writer;
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final List<WeakReference<RealmResults<?>>> watched = new ArrayList<>();

    private Store(String name, long schemaVersion) {
        this.name = name;
        this.schemaVersion = schemaVersion;
    }

    /** The store of this configuration; the first open reads a file of that name in the files dir. */
    static Store open(RealmConfiguration config) {
        synchronized (LOCK) {
            Store store = STORES.get(config.name);
            if (store == null) {
                store = new Store(config.name, config.schemaVersion);
                File file = StoreFile.locate(config.name);
                if (file != null && file.isFile() && file.length() > 0) {
                    long fileVersion = StoreFile.read(file, store.tables);
                    Map<Object, Object> done = new IdentityHashMap<>();
                    for (Object row : store.allRows()) {
                        OWNERS.put(row, store);
                        done.put(row, row);
                    }
                    for (Object row : store.allRows()) store.manageFields(row, done);
                    if (fileVersion < config.schemaVersion && config.migration != null) {
                        store.migrateFrom = fileVersion;
                    }
                }
                STORES.put(config.name, store);
            }
            store.openCount++;
            return store;
        }
    }

    void closed() {
        synchronized (LOCK) {
            openCount--;
        }
    }

    /** Drops the store of this configuration and its file; open instances make it fail. */
    static boolean remove(RealmConfiguration config) {
        synchronized (LOCK) {
            Store store = STORES.get(config.name);
            if (store != null) {
                if (store.openCount > 0) {
                    throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                            + "Remember to close() all the instances of the Realm before deleting its file: " + config.name);
                }
                store.forgetAll();
                STORES.remove(config.name);
            }
            File file = StoreFile.locate(config.name);
            return file == null || !file.exists() || file.delete();
        }
    }

    static Store ownerOf(Object object) {
        synchronized (LOCK) {
            return OWNERS.get(object);
        }
    }

    // ----- transactions

    void begin() {
        synchronized (LOCK) {
            Thread me = Thread.currentThread();
            if (writer == me) {
                throw new IllegalStateException("The Realm is already in a write transaction in " + name);
            }
            // After ten seconds this throws, while Realm's beginTransaction blocks until the other
            // writer finishes.
            awaitOtherWriter();
            writer = me;
        }
    }

    /** Runs a read while no other thread is inside a write transaction: readers never see a write in progress. */
    void betweenWrites(Runnable read) {
        synchronized (LOCK) {
            awaitOtherWriter();
            read.run();
        }
    }

    /** Waits, holding LOCK, until no other thread is inside a write transaction. */
    private void awaitOtherWriter() {
        long deadline = System.currentTimeMillis() + WRITE_WAIT_MS;
        while (writer != null && writer != Thread.currentThread()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new IllegalStateException("Another thread has held the write transaction of " + name
                        + " for " + WRITE_WAIT_MS + " ms");
            }
            try {
                LOCK.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    boolean inTransaction() {
        synchronized (LOCK) {
            return writer != null;
        }
    }

    void checkWrite() {
        synchronized (LOCK) {
            if (writer == null) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }
    }

    /**
     * Ends the write transaction. On commit, objects newly linked from managed objects or added
     * to managed lists are stored, and results with listeners re-run and tell their listeners.
     */
    void end(boolean commit) {
        List<RealmResults<?>> toTell = new ArrayList<>();
        synchronized (LOCK) {
            if (writer == null) {
                throw new IllegalStateException("Changes cannot be committed: the Realm is not in a write transaction.");
            }
            // A cancelled transaction keeps every change already made, including objects put
            // during it, whereas Realm's cancelTransaction rolls them back.
            if (commit) {
                Map<Object, Object> done = new IdentityHashMap<>();
                for (Object row : allRows()) manageFields(row, done);
            }
            writer = null;
            version++;
            LOCK.notifyAll();
            if (commit) {
                watched.removeIf(ref -> ref.get() == null);
                for (WeakReference<RealmResults<?>> ref : watched) {
                    RealmResults<?> results = ref.get();
                    if (results != null) toTell.add(results);
                }
            }
        }
        for (RealmResults<?> results : toTell) results.committed();
    }

    void watch(RealmResults<?> results) {
        synchronized (LOCK) {
            for (WeakReference<RealmResults<?>> ref : watched) {
                if (ref.get() == results) return;
            }
            watched.add(new WeakReference<>(results));
        }
    }

    void unwatch(RealmResults<?> results) {
        synchronized (LOCK) {
            watched.removeIf(ref -> ref.get() == null || ref.get() == results);
        }
    }

    // ----- reads

    <E> List<E> select(Class<E> type, Predicate<Object> filter) {
        synchronized (LOCK) {
            List<E> out = new ArrayList<>();
            List<Object> rows = tables.get(type);
            if (rows != null) {
                for (Object row : rows) {
                    if (filter.test(row)) out.add(type.cast(row));
                }
            }
            return out;
        }
    }

    /** Every stored object, class by class in the order the classes were first stored. */
    Map<Class<?>, List<Object>> snapshot() {
        synchronized (LOCK) {
            Map<Class<?>, List<Object>> copy = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : tables.entrySet()) copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            return copy;
        }
    }

    // ----- writes

    /** Stores the object and everything it links to; returns the stored instance. */
    @SuppressWarnings("unchecked")
    <E> E put(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        synchronized (LOCK) {
            checkWrite();
            return (E) manage(object, new IdentityHashMap<>());
        }
    }

    void delete(Collection<?> objects) {
        synchronized (LOCK) {
            checkWrite();
            Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object o : objects) {
                if (OWNERS.get(o) == this) dead.add(o);
            }
            if (dead.isEmpty()) return;
            for (List<Object> rows : tables.values()) rows.removeIf(dead::contains);
            for (Object o : dead) forget(o);
            // As in Realm, links to a deleted object become null and lists drop it.
            for (Object row : allRows()) {
                for (Field f : Fields.all(row.getClass())) {
                    Object value = Fields.get(f, row);
                    if (value instanceof RealmObject && dead.contains(value)) {
                        Fields.set(f, row, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(dead::contains);
                    }
                }
            }
        }
    }

    /** Deletes objects that may belong to several stores (results over a list). */
    static void deleteEach(Store expected, Collection<?> objects) {
        synchronized (LOCK) {
            if (expected != null) expected.checkWrite();
            Map<Store, List<Object>> byStore = new IdentityHashMap<>();
            for (Object o : objects) {
                Store owner = OWNERS.get(o);
                if (owner != null) byStore.computeIfAbsent(owner, s -> new ArrayList<>()).add(o);
            }
            for (Map.Entry<Store, List<Object>> e : byStore.entrySet()) e.getKey().delete(e.getValue());
        }
    }

    void clear() {
        synchronized (LOCK) {
            checkWrite();
            forgetAll();
        }
    }

    private void forgetAll() {
        for (Object row : allRows()) forget(row);
        tables.clear();
    }

    private List<Object> allRows() {
        List<Object> all = new ArrayList<>();
        for (List<Object> rows : tables.values()) all.addAll(rows);
        return all;
    }

    private void forget(Object row) {
        OWNERS.remove(row);
        for (Field f : Fields.all(row.getClass())) {
            Object value = Fields.get(f, row);
            if (value instanceof RealmList && OWNERS.get(value) == this) OWNERS.remove(value);
        }
    }

    /**
     * Makes a model object managed here. An object of another store is copied first. With a
     * @PrimaryKey, an existing object of the same key takes the new values and stays the stored
     * instance, so links and results that hold it see the update.
     */
    private Object manage(Object object, Map<Object, Object> done) {
        if (!(object instanceof RealmObject)) return object;
        Object seen = done.get(object);
        if (seen != null) return seen;
        Store owner = OWNERS.get(object);
        if (owner == this) {
            done.put(object, object);
            manageFields(object, done);
            return object;
        }
        Object source = owner == null ? object : Fields.detach(object, new IdentityHashMap<>());
        Class<?> type = source.getClass();
        List<Object> rows = tables.computeIfAbsent(type, t -> new ArrayList<>());
        Object existing = null;
        Field key = Fields.primaryKey(type);
        // A duplicate primary key always updates the stored object here, whereas Realm's
        // copyToRealm throws on one and only copyToRealmOrUpdate updates.
        if (key != null) {
            Object keyValue = Fields.get(key, source);
            for (Object row : rows) {
                if (Objects.equals(Fields.get(key, row), keyValue)) {
                    existing = row;
                    break;
                }
            }
        }
        if (existing == null) {
            // The caller's own object becomes the managed one, while Realm returns a separate
            // managed copy and leaves the argument unmanaged.
            rows.add(source);
            OWNERS.put(source, this);
            done.put(object, source);
            manageFields(source, done);
            return source;
        }
        done.put(object, existing);
        for (Field f : Fields.all(type)) {
            Object value = Fields.get(f, source);
            Object current = Fields.get(f, existing);
            if (value instanceof RealmList && current instanceof RealmList) {
                if (value != current) {
                    List<Object> items = new ArrayList<>((RealmList<?>) value);
                    @SuppressWarnings("unchecked") RealmList<Object> target = (RealmList<Object>) current;
                    target.clear();
                    target.addAll(items);
                }
                manageList((RealmList<?>) current, done);
            } else {
                Fields.set(f, existing, manageValue(listOrValue(f, value), done));
            }
        }
        return existing;
    }

    private void manageFields(Object row, Map<Object, Object> done) {
        for (Field f : Fields.all(row.getClass())) {
            Object value = Fields.get(f, row);
            Object managed = manageValue(listOrValue(f, value), done);
            if (managed != value) Fields.set(f, row, managed);
        }
    }

    /** A stored object's list field is never null: an unset one is stored as an empty list. */
    private static Object listOrValue(Field f, Object value) {
        return value == null && f.getType() == RealmList.class ? new RealmList<>() : value;
    }

    private Object manageValue(Object value, Map<Object, Object> done) {
        if (value instanceof RealmObject) return manage(value, done);
        if (value instanceof RealmList) manageList((RealmList<?>) value, done);
        return value;
    }

    @SuppressWarnings("unchecked")
    private void manageList(RealmList<?> list, Map<Object, Object> done) {
        if (done.containsKey(list)) return;
        done.put(list, list);
        OWNERS.put(list, this);
        RealmList<Object> items = (RealmList<Object>) list;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            Object managed = manage(item, done);
            if (managed != item) items.set(i, managed);
        }
    }
}
