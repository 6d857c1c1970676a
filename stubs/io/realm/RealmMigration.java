// Stand-in for Realm's RealmMigration: run when the in-memory store loads a file written by
// Realm.writeCopyTo with a lower schema version than the configuration asks for.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
