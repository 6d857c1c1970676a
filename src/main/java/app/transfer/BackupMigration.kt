package app.transfer

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Brings a restored backup's store up to the current schema version. No older layout of the
 * models is known, and fields missing from an older file are left at their defaults when it is
 * read, so there is nothing to change.
 */
class BackupMigration : RealmMigration {
    /**
     * Any later schema version bump needs its steps added here, keyed on oldVersion.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }
}
