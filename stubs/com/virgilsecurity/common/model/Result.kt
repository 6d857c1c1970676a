// Stand-in for Virgil's common Result (com.virgilsecurity:common): a value made on a scope and handed
// to a listener.
package com.virgilsecurity.common.model

import com.virgilsecurity.common.callback.OnResultListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

interface Result<T> {
    fun get(): T

    fun addCallback(onResultListener: OnResultListener<T>, scope: CoroutineScope = GlobalScope) {
        scope.launch {
            val result = try {
                get()
            } catch (throwable: Throwable) {
                onResultListener.onError(throwable)
                return@launch
            }
            onResultListener.onSuccess(result)
        }
    }
}
