// Stand-in for Virgil's common Completable (com.virgilsecurity:common): work run on a scope, its end
// reported to a listener.
package com.virgilsecurity.common.model

import com.virgilsecurity.common.callback.OnCompleteListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

interface Completable {
    fun execute()

    fun addCallback(onCompleteListener: OnCompleteListener, scope: CoroutineScope = GlobalScope) {
        scope.launch {
            try {
                execute()
            } catch (throwable: Throwable) {
                onCompleteListener.onError(throwable)
                return@launch
            }
            onCompleteListener.onSuccess()
        }
    }
}
