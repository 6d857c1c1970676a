// Stand-in for E3Kit's EThreeException (com.virgilsecurity:ethree): what went wrong, as a Description.
package com.virgilsecurity.android.common.exception

class EThreeException @JvmOverloads constructor(
    val description: Description,
    throwable: Throwable? = null
) : Exception(description.errorMessage, throwable) {

    enum class Description(val errorMessage: String) {
        USER_IS_ALREADY_REGISTERED("User is already registered"),
        USER_IS_NOT_REGISTERED("User is not registered"),
        PRIVATE_KEY_EXISTS("Private key already exists in local key storage"),
        MISSING_PRIVATE_KEY("No private key on device. You should call register() or restorePrivateKey()"),
        NO_PRIVATE_KEY_BACKUP("Can't restore private key: private key backup has not been found"),
        WRONG_PASSWORD("Wrong password"),
    }
}
