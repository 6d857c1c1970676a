// Stand-in for Realm's RealmRecyclerViewAdapter: a RecyclerView adapter over a collection of the
// in-memory store; with autoUpdate it listens to RealmResults and redraws after each commit that
// changes them.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final OrderedRealmCollectionChangeListener<RealmResults<T>> listener;
    private OrderedRealmCollection<T> data;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        // Every change here redraws the whole list, while Realm's adapter notifies the changed
        // item ranges instead.
        this.listener = autoUpdate ? (results, changes) -> notifyDataSetChanged() : null;
        this.data = data;
        follow(data, true);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /** The item at this position, or null when there is none. */
    public T getItem(int index) {
        return data == null || index < 0 || index >= data.size() ? null : data.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return data;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        follow(this.data, false);
        this.data = data;
        follow(data, true);
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private void follow(OrderedRealmCollection<T> collection, boolean on) {
        if (listener == null || !(collection instanceof RealmResults)) return;
        RealmResults<T> results = (RealmResults<T>) collection;
        if (!results.isListenable()) return;
        if (on) {
            results.addChangeListener(listener);
        } else {
            results.removeChangeListener(listener);
        }
    }
}
