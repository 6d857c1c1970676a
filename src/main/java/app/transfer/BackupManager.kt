package app.transfer

import app.firebase.FireManager
import backup.InvalidBackupException
import com.devlomi.fireapp.model.realms.Chat
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.Group2
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.MyApp
import com.two3four.R
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

/**
 * Creates, restores and inspects backups.
 *
 */
class BackupManager {

    private val realm: Realm = Realm.getDefaultInstance()
    private val folderName = MyApp.context().getString(R.string.app_folder_name)

    private fun copyFile(src: String, target: String): String {
        // Target is resolved inside the app's internal files folder, and any earlier copy is
        // removed first.
        val tmp = File(MyApp.context().filesDir, target)
        FileDeleter.delete(tmp.path)

        val fileOutputStream = FileOutputStream(tmp)
        val fileInputStream = FileInputStream(File(src))
        val buffer = ByteArray(1024)
        while (true) {
            val read = fileInputStream.read(buffer)
            if (read <= 0) {
                break
            }
            //write the file to the output
            fileOutputStream.write(buffer, 0, read)
        }
        fileInputStream.close()
        //close the output stream
        fileOutputStream.close()
        // The caller gets the absolute path of the copy.
        return tmp.absolutePath
    }

    /**
     * Writes a copy of the current realm to the backup file, closes the realm
     * and records the backup time.
     */
    fun createBackupFile(): File {
        // Backups always use this one name, so each backup replaces the previous one.
        val outputFile = File(backupFolder, "messages.fbup")
        outputFile.delete()
        realm.writeCopyTo(outputFile)
        // The realm is closed here, so this instance cannot be used again after a backup.
        realm.close()
        Prefs.setLastBackupTime(Date().time)
        return outputFile
    }

    /**
     * This will copy the old realm to new location in the apps internal files
     * then opens it using [BackupMigration] to make sure we are migrated the old schema to the new schema version
     * then loop through all old model objects and insert it into new realm objects
     * then delete the temp realm
     */
    fun restoreFromBackup(fileMessages: Boolean) {
        // The backup is copied before opening so migration changes the copy, not the backup file.
        copyFile(backupFolder.toString() + "/messages.fbup", "temp.realm")

        val config = RealmConfiguration.Builder()
                .name("temp.realm")
                .schemaVersion(9)
                .migration(BackupMigration())
                .build()

        val oldRealm = Realm.getInstance(config)

        val user = oldRealm.where(User::class.java).findFirst()
        // Rejects a backup with no user or one made by a different account; the temp realm is
        // closed and deleted first, so that the next restore reads its own copy.
        if (user == null || user.uid != FireManager.uid) {
            oldRealm.close()
            Realm.deleteRealm(config)
            throw InvalidBackupException()
        }

        val messages = oldRealm.where(Message::class.java).findAll()
        val chats = oldRealm.where(Chat::class.java).findAll()
        val groups = oldRealm.where(Group3::class.java).findAll()
        val calls = oldRealm.where(FireCall::class.java).findAll()
        val broadcasts = oldRealm.where(Group2::class.java).findAll()

        val realmManager = MessageDatabase.getInstance()
        messages.forEach {
            // A detached copy is edited so the path rewrite never writes into the temp realm.
            realmManager.saveObject(it.detachedCopy().apply {
                if (fileMessages && !localPath.isNullOrEmpty()) {
                    // Keeps the part after "/<app folder>/" and puts it under the current files
                    // folder, for example ".../<app folder>/images/a.jpg" becomes "<files
                    // folder>/images/a.jpg".
                    localPath = FileGenerator.getFilesFolder() + "/" + localPath.substringAfter("/$folderName/")
                }
            })
        }
        groups.forEach { realmManager.saveObject(it) }
        chats.forEach { realmManager.refreshChat(it) }
        calls.forEach { realmManager.saveObject(it) }
        broadcasts.forEach { realmManager.saveObject(it) }
        // The temp realm must be closed before deleteRealm can remove its files.
        oldRealm.close()
        Realm.deleteRealm(config)
    }

    companion object {
        private val backupFolder: File = FileGenerator.getBackupFolder()

        fun hasBackup(): Boolean {
            val messagesFile = File(backupFolder, "messages.fbup")
            // An empty file counts as no backup.
            return messagesFile.exists() && messagesFile.length() > 0
        }

        private val TAG: String = BackupManager::class.java.name

        private val STORAGE_PERMISSIONS = arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")
    }

}
