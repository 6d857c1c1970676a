package com.devlomi.fireapp.model.realms

import io.realm.RealmObject

open class UserTimestamp(user: User? = null, timestamp: Long = 0) : RealmObject() {
    private var user: User? = user
    private var timestamp: Long = timestamp
    fun getUser(): User? {
        return user
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    /**
     * Equality compares only the users' uids and ignores timestamps, so two entries with no user
     * count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is UserTimestamp) {
            //since it is realm object than just compare uids to check if its same user
            return user?.uid == other.user?.uid
        } else false
    }

}
