/*
 * Turns the callback-based Completable and Result into suspending calls. Each registers a listener
 * on the given scope that completes a CompletableDeferred, then suspends on await until the
 * callback fires.
 */
package app.util

import com.virgilsecurity.common.callback.OnCompleteListener
import com.virgilsecurity.common.callback.OnResultListener
import com.virgilsecurity.common.model.Completable
import com.virgilsecurity.common.model.Result
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

suspend fun Completable.awaitComplete(scope: CoroutineScope) {
    val deferred = CompletableDeferred<Unit>()
    addCallback(object : OnCompleteListener {
        override fun onSuccess() {
            deferred.complete(Unit)
        }

        // The listener's throwable is rethrown from await in the suspended caller, so the caller
        // can handle failure with try/catch.
        override fun onError(throwable: Throwable) {
            deferred.completeExceptionally(throwable)
        }
    }, scope)
    deferred.await()
}

suspend fun <T> Result<T>.awaitResult(scope: CoroutineScope): T {
    val deferred = CompletableDeferred<T>()
    addCallback(object : OnResultListener<T> {
        override fun onSuccess(result: T) {
            deferred.complete(result)
        }

        override fun onError(throwable: Throwable) {
            deferred.completeExceptionally(throwable)
        }
    }, scope)
    return deferred.await()
}
