/*
 * Exercises BackupManager against the Realm store. Data is saved through the repository and
 * written to the backup file, the store is wiped, and the restore is checked by reading tables
 * back. The tests cover a full restore with moved media paths, the refusal of a backup whose only
 * user is not FireManager.uid, an empty file not counting as a backup, and the restore offered by
 * the name screen. Each test starts with an empty store and no backup file.
 */
package app.transfer

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.firebase.FireManager
import backup.InvalidBackupException
import com.devlomi.fireapp.activities.setup.EnterUsernameActivity
import com.devlomi.fireapp.model.realms.Chat
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.Group2
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import io.realm.Realm
import io.realm.RealmObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    private val repository get() = MessageDatabase.getInstance()
    // BackupManager keeps the backup folder of the first app of the process, and Robolectric gives
    // each test another files dir: read the one it uses.
    private val backupFolder
        get() = BackupManager::class.java.getDeclaredField("backupFolder").apply { isAccessible = true }.get(null) as File
    /**
     * This is the backup file inside that folder; the tests create, delete and empty it directly.
     */
    private val backupFile get() = File(backupFolder, "messages.fbup")

    @Before
    fun emptyStoreAndNoBackup() {
        repository.deleteAll()
        backupFolder.mkdirs()
        // Deleting it makes each test start with hasBackup false.
        backupFile.delete()
    }

    private fun user(uid: String) = User().apply { this.uid = uid; userName = uid }

    /**
     * The content mirrors the id and the timestamp is fixed, so only ids and paths tell messages
     * apart.
     */
    private fun message(id: String, chatId: String, path: String? = null) = Message().apply {
        messageId = id; this.chatId = chatId; content = id; timestamp = "1"; localPath = path
    }

    private fun chat(id: String, with: User, last: Message) = Chat().apply {
        chatId = id; user = with; lastMessage = last
    }

    /**
     * Reads straight from the default Realm, so the checks see the rows the restore wrote.
     */
    private fun <E : RealmObject> all(type: Class<E>): List<E> = Realm.getDefaultInstance().where(type).findAll()

    /**
     * Sorted so that comparisons do not depend on Realm's result order.
     */
    private fun messageIds() = all(Message::class.java).map { it.messageId }.sorted()

    @Test
    fun restoreBringsBackChatsMessagesGroupsCallsAndBroadcastsWithMovedPaths() {
        val friend = user("friend")
        // The group's user record carries a Group3 whose id equals both the user's uid and the
        // chat id.
        val group = user("group").apply { setGroup(Group3().apply { setGroupId("group"); setName("Team") }) }
        // The current user's own record is included. The second test shows that a backup holding
        // only another uid is refused.
        listOf(user(FireManager.uid), friend, group).forEach(repository::saveObject)
        // An absolute path under a Chat folder. After the restore it is expected under
        // FileGenerator.getFilesFolder(), keeping the part after Chat: /images/a.jpg.
        val m1 = message("m1", "friend", "/storage/emulated/0/Chat/images/a.jpg")
        val m2 = message("m2", "friend")
        val m3 = message("m3", "group")
        listOf(m1, m2, m3).forEach(repository::saveObject)
        repository.saveObject(chat("friend", friend, m2))
        repository.saveObject(chat("group", group, m3))
        repository.saveObject(FireCall("c1", friend, 1, 5L, "+1555", false, 0, "ch"))
        repository.saveObject(Group2().apply { setGroupId("b1"); setGroupName("News") })

        BackupManager().createBackupFile()
        assertTrue(BackupManager.hasBackup())
        repository.deleteAll()
        BackupManager().restoreFromBackup(true)

        assertEquals(listOf("m1", "m2", "m3"), messageIds())
        val paths = all(Message::class.java).associate { it.messageId to it.localPath }
        assertEquals(FileGenerator.getFilesFolder() + "/images/a.jpg", paths["m1"])
        // A message saved without a path stays without one.
        assertNull(paths["m2"])
        val chats = all(Chat::class.java).associateBy { it.chatId }
        assertEquals(setOf("friend", "group"), chats.keys)
        // The chat's links to its last message and to its user must survive the restore.
        assertEquals("m2", chats.getValue("friend").lastMessage.messageId)
        assertEquals("friend", chats.getValue("friend").user.uid)
        assertEquals(listOf("group"), all(Group3::class.java).map { it.groupId })
        assertEquals(listOf("c1"), all(FireCall::class.java).map { it.callId })
        assertEquals(1, all(Group2::class.java).size)
    }

    @Test
    fun backupOfAnotherUserIsRefusedAndTheNextRestoreStillWorks() {
        // The only user in this backup is not FireManager.uid.
        repository.saveObject(user(FireManager.uid + "-other"))
        repository.saveObject(message("old", "x"))
        BackupManager().createBackupFile()
        repository.deleteAll()
        repository.saveObject(user(FireManager.uid))
        repository.saveObject(message("live", "x"))

        try {
            BackupManager().restoreFromBackup(false)
            fail("expected InvalidBackupException")
        } catch (expected: InvalidBackupException) {
        }
        // The refused restore leaves the live data as it was.
        assertEquals(listOf("live"), messageIds())

        // A backup of this user made afterwards restores: the refused copy is not read again.
        BackupManager().createBackupFile()
        repository.deleteAll()
        // Reads the newer file, so the old message from the refused backup must not come back.
        BackupManager().restoreFromBackup(false)
        assertEquals(listOf("live"), messageIds())
    }

    @Test
    fun anEmptyBackupFileIsNoBackup() {
        assertFalse(BackupManager.hasBackup())
        // A zero-length file still counts as no backup.
        backupFile.createNewFile()
        assertFalse(BackupManager.hasBackup())
    }

    @Test
    fun theNameScreenOffersTheRestore() {
        repository.saveObject(user(FireManager.uid))
        repository.saveObject(message("m1", "x"))
        BackupManager().createBackupFile()
        repository.deleteAll()

        // Setting up the name screen is expected to show a dialog offering the restore, and its
        // positive button starts it.
        Robolectric.buildActivity(EnterUsernameActivity::class.java).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work queued there, including the toast, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("m1"), messageIds())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast())
    }
}
