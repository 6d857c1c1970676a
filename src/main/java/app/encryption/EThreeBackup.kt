package app.encryption

import app.crypto.BackupPasswordGenerator
import app.transfer.FirebaseHelper
import app.util.awaitComplete
import app.util.observeSingleValue
import com.virgilsecurity.android.common.exception.EThreeException
import com.virgilsecurity.android.ethree.interaction.EThree
import kotlinx.coroutines.CoroutineScope

/**
 * Registers an identity's key and backs it up; brings it back on another device (or after a
 * cleanup). The backup password is made by BackupPasswordGenerator and kept under the account, so
 * that it can be used again for the restore.
 */
object EThreeBackup {

    /**
     * Throws EThreeException(USER_IS_ALREADY_REGISTERED) when the identity was registered before:
     * its key is then to be restored, not made again.
     */
    suspend fun backup(eThree: EThree, scope: CoroutineScope) {
        eThree.register().awaitComplete(scope)
        val password = BackupPasswordGenerator.generate()
        // The key is backed up before the password is stored, so a failed backup leaves no
        // password on the server.
        eThree.backupPrivateKey(password).awaitComplete(scope)
        // This write is not awaited: backup can return before the password is on the server.
        FirebaseHelper.backupPasswordsRef.child(eThree.identity).setValue(password)
    }

    /** Nothing to do when the key is already on this device. */
    suspend fun restore(eThree: EThree, scope: CoroutineScope) {
        if (eThree.hasLocalPrivateKey()) return
        // This blocks the calling thread until the read ends. A password that is absent ends in
        // NO_PRIVATE_KEY_BACKUP.
        val password = FirebaseHelper.backupPasswordsRef.child(eThree.identity).observeSingleValue()
            .blockingGet()?.getValue(String::class.java)
            ?: throw EThreeException(EThreeException.Description.NO_PRIVATE_KEY_BACKUP)
        eThree.restorePrivateKey(password).awaitComplete(scope)
    }
}
