// Stand-in for Virgil's common callback (com.virgilsecurity:common): told when a Completable ends.
package com.virgilsecurity.common.callback

interface OnCompleteListener {
    fun onSuccess()
    fun onError(throwable: Throwable)
}
