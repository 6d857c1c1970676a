package app.rx

import com.google.firebase.database.DataSnapshot
import durdinapps.rxfirebase2.RxFirebaseChildEvent
import io.reactivex.Completable

/** A database write as a Completable. */
typealias Completable2 = Completable

/** One child event of a database location. */
typealias ValueEvent = RxFirebaseChildEvent<DataSnapshot>
