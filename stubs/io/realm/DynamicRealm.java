// Stand-in for Realm's DynamicRealm: handed to RealmMigration.migrate. The in-memory store has no
// schema to change, so it carries no operations.
package io.realm;

public final class DynamicRealm {

    final Realm realm;

    DynamicRealm(Realm realm) {
        this.realm = realm;
    }
}
