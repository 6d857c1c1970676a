// Stand-in for Realm's RealmObject: base class of models kept by reference in the in-memory store.
// It declares only deleteFromRealm(); the models implement interfaces with short accessor names, so
// all bookkeeping lives in Store.
package io.realm;

import java.util.Collections;

public abstract class RealmObject {

    public RealmObject() {
    }

    /** Removes this object from its store; needs an open write transaction. */
    public final void deleteFromRealm() {
        Store owner = Store.ownerOf(this);
        if (owner == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        owner.delete(Collections.singletonList(this));
    }
}
