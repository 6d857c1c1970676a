// Stand-in for Realm's OrderedRealmCollectionChangeListener: told after each commit of the
// in-memory store that changed the collection.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T collection, OrderedCollectionChangeSet changeSet);
}
