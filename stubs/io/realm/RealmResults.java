// Stand-in for Realm's RealmResults: a read-only list over a snapshot of a query (or of a
// RealmList) of the in-memory store. The snapshot re-runs its query and sort after each commit;
// iterators walk the snapshot they started on, so deleting while iterating is safe.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    /** The thread whose looper registered the listeners. */
    private Handler listenerThread;


    private final Store store;  // null for results over a list no store holds
    private final Class<?> type;  // null for results over a list
    private final Supplier<List<E>> source;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long seen;
    private List<E> told;  // the rows the listeners were last told of, kept while listened to
    private List<String> prints;  // and their fingerprints

    RealmResults(Store store, Class<?> type, Supplier<List<E>> source, String[] sortFields, Sort[] sortOrders) {
        this.store = store;
        this.type = type;
        this.source = source;
        this.sortFields = sortFields == null ? new String[0] : sortFields.clone();
        this.sortOrders = sortOrders == null ? new Sort[0] : sortOrders.clone();
        if (this.sortFields.length != this.sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        if (type != null) {
            for (String field : this.sortFields) Fields.path(type, field);
        }
        refresh();
    }

    // ----- List

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    @Override
    public E first() {
        List<E> now = current();
        if (now.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return now.get(0);
    }

    @Override
    public E last() {
        List<E> now = current();
        if (now.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return now.get(now.size() - 1);
    }

    // ----- sorting

    public RealmResults<E> sort(String field) {
        return sort(new String[]{field}, new Sort[]{Sort.ASCENDING});
    }

    public RealmResults<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmResults<E> sort(String field1, Sort order1, String field2, Sort order2) {
        return sort(new String[]{field1, field2}, new Sort[]{order1, order2});
    }

    /** New results over the same query, sorted by these fields (null values first when ascending). */
    public RealmResults<E> sort(String[] fields, Sort[] orders) {
        return new RealmResults<>(store, type, source, fields, orders);
    }

    // ----- deleting (needs a write transaction)

    /** Deletes every object in these results; true when there was any. */
    public boolean deleteAllFromRealm() {
        List<E> doomed = current();
        Store.deleteEach(store, doomed);
        rows = new ArrayList<>();
        return !doomed.isEmpty();
    }

    /** Deletes the first object; false when the results are empty. */
    public boolean deleteFirstFromRealm() {
        List<E> now = current();
        if (store != null) store.checkWrite();
        if (now.isEmpty()) return false;
        Store.deleteEach(store, Collections.singletonList(now.get(0)));
        rows = new ArrayList<>(now.subList(1, now.size()));
        return true;
    }

    // ----- listeners

    /** Tells the listener after each commit that changed these results. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (store == null) throw new IllegalStateException("Results over an unmanaged list cannot be listened to");
        if (listeners.isEmpty()) {
            store.betweenWrites(() -> prints = printsOf(told = current()));
            store.watch(this);
            Looper looper = Looper.myLooper();
            // Without a looper, listeners are told on the committing thread; Realm instead throws
            // when a listener is added on a thread without a looper.
            listenerThread = looper == null ? null : new Handler(looper);
        }
        listeners.add(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        listeners.remove(listener);
        if (listeners.isEmpty() && store != null) {
            store.unwatch(this);
            prints = null;
        }
    }

    // ----- inner workings

    /** Whether a store backs these results, so that listeners can be told. */
    boolean isListenable() {
        return store != null;
    }

    /** Called by the store after a commit: re-run, diff against the rows last told of, tell listeners. */
    void committed() {
        if (listeners.isEmpty()) return;
        // as in Realm, listeners are told on the thread that registered them
        if (listenerThread != null && listenerThread.getLooper() != Looper.myLooper()) {
            listenerThread.post(this::committed);
            return;
        }
        List<E> before = told;
        List<String> beforePrints = prints;
        store.betweenWrites(() -> {
            refresh();
            prints = printsOf(told = rows);
        });
        OrderedCollectionChangeSet changes = OrderedCollectionChangeSet.diff(before, beforePrints, told, prints);
        if (changes.isEmpty()) return;
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this, changes);
        }
    }

    /**
     * Any thread may read these results here, whereas Realm throws IllegalStateException when
     * results are used off the thread that created them.
     */
    private List<E> current() {
        if (store != null && seen != store.version) refresh();
        return rows;
    }

    private void refresh() {
        long version = store == null ? 0 : store.version;
        List<E> fresh = new ArrayList<>(source.get());
        if (sortFields.length > 0) fresh.sort(comparator());
        rows = fresh;
        seen = version;
    }

    private Comparator<E> comparator() {
        return (a, b) -> {
            for (int i = 0; i < sortFields.length; i++) {
                int c = Fields.compare(value(a, sortFields[i]), value(b, sortFields[i]));
                if (c != 0) return sortOrders[i] == Sort.DESCENDING ? -c : c;
            }
            return 0;
        };
    }

    private static Object value(Object row, String field) {
        if (row == null) return null;
        Field[] chain = Fields.path(row.getClass(), field);
        Object v = Fields.follow(row, chain);
        return v == Fields.MISSING ? null : v;
    }

    private static List<String> printsOf(List<?> rows) {
        List<String> out = new ArrayList<>(rows.size());
        for (Object row : rows) out.add(Fields.print(row));
        return out;
    }
}
