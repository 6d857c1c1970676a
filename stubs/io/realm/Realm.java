// Stand-in for Realm's Realm: a handle on an in-memory store of the process, one per
// configuration name. Objects are kept by reference, so objects read from it are "managed":
// setters called on them inside a write transaction change the stored data. Writes outside a
// write transaction, and a second beginTransaction, throw IllegalStateException as in Realm.
package io.realm;

import java.io.File;
import java.io.IOException;
import java.util.IdentityHashMap;

public class Realm {

    /** A unit of work for executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static volatile RealmConfiguration defaultConfiguration = new RealmConfiguration.Builder().build();

    private final Store store;
    private boolean closed;

    Realm(Store store) {
        this.store = store;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    /** The configuration getDefaultInstance opens from now on. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    /**
     * A Realm over the store named by the configuration. The first open of a name in this process
     * reads the file of that name in the app's files dir when there is one (as written by
     * writeCopyTo), running the configuration's migration if the file's schema version is lower.
     */
    public static Realm getInstance(RealmConfiguration config) {
        if (config == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        Store store = Store.open(config);
        // A new handle on every call, while Realm hands back the thread's cached instance and
        // counts references.
        Realm realm = new Realm(store);
        long from;
        synchronized (Store.LOCK) {
            from = store.migrateFrom;
            store.migrateFrom = -1;
        }
        if (from >= 0) {
            realm.beginTransaction();
            try {
                config.migration.migrate(new DynamicRealm(realm), from, config.schemaVersion);
            } finally {
                realm.commitTransaction();
            }
            synchronized (Store.LOCK) {
                store.schemaVersion = config.schemaVersion;
            }
        }
        return realm;
    }

    /** Drops the store of this configuration and its file; all its Realms must be closed. */
    public static boolean deleteRealm(RealmConfiguration config) {
        if (config == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return Store.remove(config);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(store, type);
    }

    // ----- transactions

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.end(true);
    }

    public boolean isInTransaction() {
        checkOpen();
        return store.inTransaction();
    }

    /**
     * Runs the transaction and commits it. If it throws, the write transaction is ended and the
     * exception rethrown; changes already made stay (there is no rollback).
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Unlike Realm, which cancels the transaction and drops its writes, this only ends it.
            if (store.inTransaction()) store.end(false);
            throw e;
        }
        commitTransaction();
    }

    // ----- writes (need a write transaction)

    /** Stores the object (and linked objects); one with the same @PrimaryKey takes its values. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.put(object);
    }

    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        store.put(object);
    }

    /** Empties the store. */
    public void deleteAll() {
        checkOpen();
        store.clear();
    }

    // ----- other

    /** A deep copy that the store does not hold: linked objects and lists are copied too. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        return (E) Fields.detach(object, new IdentityHashMap<>());
    }

    /** Writes the store's objects to a new file, readable by getInstance with that file's name. */
    public void writeCopyTo(File destination) {
        checkOpen();
        if (destination == null) throw new IllegalArgumentException("The destination argument cannot be null");
        if (destination.exists()) {
            throw new IllegalArgumentException("The destination file already exists: " + destination);
        }
        try {
            StoreFile.write(store, destination);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + destination, e);
        }
    }

    public void close() {
        if (!closed) {
            closed = true;
            store.closed();
        }
    }

    /**
     * Only closing is checked here; Realm also throws IllegalStateException when used from a
     * thread other than the one that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
