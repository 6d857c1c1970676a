// Stand-in for Realm's Sort: the order of a sort key in the in-memory store.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
