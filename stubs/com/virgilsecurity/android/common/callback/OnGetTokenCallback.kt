// Stand-in for E3Kit's token callback (com.virgilsecurity:ethree): gives the Virgil JWT of the identity.
package com.virgilsecurity.android.common.callback

interface OnGetTokenCallback {
    fun onGetToken(): String
}
