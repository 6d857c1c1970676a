package app.crypto

import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.utils.MyApp
import com.two3four.R

object EncryptionType {

    fun resolveEncryptionType(message: Message): String {
        val appConfigEncryptionType =
            MyApp.context().getString(R.string.encryption_type)
        // Messages outside groups, or a config of "none", use the configured type. Group messages
        // are forced to AES.
        val encryptionType =
            if (!message.isGroup || appConfigEncryptionType.equals("none", ignoreCase = true)) appConfigEncryptionType else "AES"
        return encryptionType
    }

}
