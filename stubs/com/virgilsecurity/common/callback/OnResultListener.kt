// Stand-in for Virgil's common callback (com.virgilsecurity:common): given a Result's value or error.
package com.virgilsecurity.common.callback

interface OnResultListener<T> {
    fun onSuccess(result: T)
    fun onError(throwable: Throwable)
}
