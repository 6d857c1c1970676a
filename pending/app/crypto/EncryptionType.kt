package app.crypto

import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.utils.MyApp
import com.two3four.R

object EncryptionType {

    fun resolveEncryptionType(message: Message): String {
        val appConfigEncryptionType =
            MyApp.context().getString(R.string.encryption_type)
        // Unencrypted messages, or a config of "none", use the configured type. Every other
        // message is forced to AES.
        val encryptionType =
            if (!message.isEncrypted || appConfigEncryptionType.equals("none", ignoreCase = true)) appConfigEncryptionType else "AES"
        return encryptionType
    }

}
