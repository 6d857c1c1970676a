// Stand-in for Realm's list type as the first commit names it (io.realm.e0_2, read through get and
// size): the supertype of the stand-in's RealmList.
package io.realm;

public interface e0_2<E> extends OrderedRealmCollection<E> {
}
