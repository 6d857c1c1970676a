// Stand-in for Realm's OrderedRealmCollection: an ordered list of objects of the in-memory store.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    /** The first element; IndexOutOfBoundsException when empty. */
    E first();

    /** The last element; IndexOutOfBoundsException when empty. */
    E last();
}
