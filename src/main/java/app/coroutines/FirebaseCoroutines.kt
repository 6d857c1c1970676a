/*
 * Turns a one-time Firebase Realtime Database read into a coroutine Deferred: the listener
 * completes it with the snapshot, or fails it with the cancellation error.
 */
package app.coroutines

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object FirebaseCoroutines {
    /**
     * The query's value, read once; a snapshot with a null value when nothing is there.
     */
    @JvmStatic
    fun observeSingleValue(query: Query): Deferred<DataSnapshot> {
        val deferred = CompletableDeferred<DataSnapshot>()
        // A single-value listener fires once and then detaches itself, so the deferred is
        // completed only once and no listener is left to remove.
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                deferred.complete(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                deferred.completeExceptionally(error.toException())
            }
        })
        return deferred
    }
}
