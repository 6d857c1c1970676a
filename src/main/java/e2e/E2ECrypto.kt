package e2e

import app.encryption.EThreeProvider
import app.firebase.FireManager
import app.util.awaitResult
import kotlinx.coroutines.CoroutineScope

/**
 * End-to-end encryption of texts between the signed-in user and others, through their EThree.
 */
object E2ECrypto {

    suspend fun encrypt(scope: CoroutineScope, uid: String, text: String): String {
        // Every call uses the signed-in user's EThree and looks the recipient up again.
        val eThree = EThreeProvider.getAsync(scope, FireManager.uid).await()
        return eThree.authEncrypt(text, eThree.findUser(uid).awaitResult(scope))
    }

    suspend fun encryptToMany(scope: CoroutineScope, uids: List<String>, text: String): String {
        val eThree = EThreeProvider.getAsync(scope, FireManager.uid).await()
        // This gives one cipher text for all of uids.
        return eThree.authEncrypt(text, eThree.findUsers(uids).awaitResult(scope))
    }

    /** Throws when the text was not encrypted for this user or not signed by the sender. */
    suspend fun decrypt(scope: CoroutineScope, senderUid: String, cipherText: String): String {
        val eThree = EThreeProvider.getAsync(scope, FireManager.uid).await()
        // The sender is looked up so that the signature can be checked against them.
        return eThree.authDecrypt(cipherText, eThree.findUser(senderUid).awaitResult(scope))
    }
}
