// Stand-in for Realm's RealmList: a plain ArrayList (equals-based contains/remove) that the
// in-memory store takes over when its owner is stored; unmanaged model objects added to a stored
// list are stored at the next commit.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E>, e0_2<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... items) {
        super(Arrays.asList(items));
    }

    @Override
    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    @Override
    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    /** A query over this list's current elements. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        Class<E> type = isEmpty() ? null : (Class<E>) get(0).getClass();
        return new RealmQuery<>(Store.ownerOf(this), type, () -> new ArrayList<>(this));
    }

    public RealmResults<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    /** Results over this list's current elements, sorted by a field of the elements. */
    public RealmResults<E> sort(String field, Sort order) {
        return new RealmResults<>(Store.ownerOf(this), null, () -> new ArrayList<>(this),
                new String[]{field}, new Sort[]{order});
    }
}
