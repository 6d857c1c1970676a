/*
 * Adapts Firebase Task and callback APIs to coroutines and RxJava. awaitTask suspends on a Task,
 * the storage, database and query helpers delegate to RxFirebase wrappers, and snapshotAtRefExists
 * and the topic helpers wrap single listeners in Rx emitters. toMap flattens a snapshot's direct
 * children. None of these functions keeps state between calls.
 */
package app.util

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import durdinapps.rxfirebase2.RxFirebaseChildEvent
import durdinapps.rxfirebase2.RxFirebaseDatabase
import durdinapps.rxfirebase2.RxFirebaseStorage
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import kotlinx.coroutines.CompletableDeferred
import java.io.File

/**
 * Suspends until the Task finishes and then either returns its result or throws its exception; a
 * null result comes back as null.
 */
suspend fun <T> Task<T?>.awaitTask(): T? {
    val deferred = CompletableDeferred<T?>()
    deferred.invokeOnCompletion {
        deferred.isCancelled
    }
    // This listener runs on both success and failure, so the exception check decides which way the
    // deferred completes.
    addOnCompleteListener {
        if (it.exception == null) {
            deferred.complete(it.result)
        } else {
            deferred.completeExceptionally(it.exception!!)
        }
    }
    return deferred.await()
}

fun StorageReference.downloadUrl(): Maybe<Uri> = RxFirebaseStorage.getDownloadUrl(this)
fun StorageReference.downloadFile(file: File): Single<FileDownloadTask.TaskSnapshot> =
    RxFirebaseStorage.getFile(this, file)

fun StorageReference.uploadFile(uri: Uri): Single<UploadTask.TaskSnapshot> =
    RxFirebaseStorage.putFile(this, uri)

/**
 * Writes all entries of map at this reference in one updateChildren call, and the Completable
 * reports the outcome of that write.
 */
fun DatabaseReference.updateChildren2(map: Map<String, Any>): Completable =
    RxFirebaseDatabase.updateChildren(this, map)

/**
 * Copies only the direct children, keyed by child key. Children with a null key or a null value
 * are skipped, so an empty snapshot gives an empty map.
 */
fun DataSnapshot.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    this.children.forEach {
        val key = it.key
        if (key != null) {
            val value = it.value
            if (value != null) {
                map[key] = value
            }
        }
    }
    return map
}

/**
 * The returned Completable reports when the write at this reference finishes or fails.
 */
fun DatabaseReference.setValue2(value: Any?): Completable =
    RxFirebaseDatabase.setValue(this, value)

fun Query.observeChildEvents(): Flowable<RxFirebaseChildEvent<DataSnapshot>> {
    return RxFirebaseDatabase.observeChildEvent(this)
}

/**
 * Reads the value once; observeValue below emits again on every change.
 */
fun Query.observeSingleValue(): Maybe<DataSnapshot> =
    RxFirebaseDatabase.observeSingleValueEvent(this)

fun Query.observeValue(): Flowable<DataSnapshot> =
    RxFirebaseDatabase.observeValueEvent(this)

/**
 * Emits whether data exists at this query on the first value event; the listener is removed after
 * that event.
 */
fun Query.snapshotAtRefExists(): Single<Boolean> = Single.create { emitter: SingleEmitter<Boolean> ->
    addListenerForSingleValueEvent(object : ValueEventListener {
        // A cancelled listen, such as one denied by database rules, fails the Single with the
        // converted exception.
        override fun onCancelled(error: DatabaseError) {
            emitter.onError(error.toException())
        }

        override fun onDataChange(data: DataSnapshot) {
            emitter.onSuccess(data.exists())
        }
    })
}

/**
 * Subscribes to the topic through the messaging Task. Success completes the Completable, and a
 * failure emits the Task's exception.
 */
fun FirebaseMessaging.subscribeToTopic(topicId: String): Completable =
    Completable.create { emitter: CompletableEmitter ->
        FirebaseMessaging.getInstance()
            .subscribeToTopic(topicId)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.onComplete()
                } else {
                    emitter.onError(task.exception!!)
                }
            }
    }

/**
 * Works like subscribeToTopic but removes the subscription instead.
 */
fun FirebaseMessaging.unsubscribeFromTopic(topicId: String): Completable =
    Completable.create { emitter: CompletableEmitter ->
        FirebaseMessaging.getInstance()
            .unsubscribeFromTopic(topicId)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    emitter.onComplete()
                } else {
                    emitter.onError(task.exception!!)
                }
            }
    }
