/*
 * Empties the store, sets the logged-in flag to false and writes chat g_alice with its media at
 * timestamps "1" to "4", the text last. Each media message is marked STATE_DONE and points at a
 * 3-byte file written into the app's files dir. The video carries a mediaDuration of 65 000 ms.
 */
package com.devlomi.fireapp.activities

import org.robolectric.RuntimeEnvironment
import app.transfer.MessageDatabase
import app.transfer.Prefs
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import java.io.File

/**
 * A chat "g_alice" with two images, a video of 65 s and a text, each media with its file.
 */
object GalleryTestData {
    /**
     * Collects every media file written by chatWithMedia and is cleared at the start of each call.
     */
    val files = mutableListOf<File>()

    fun chatWithMedia() {
        MessageDatabase.getInstance().deleteAll()
        Prefs.setLoggedIn(false)
        files.clear()
        val repository = MessageDatabase.getInstance()
        repository.saveObject(User().apply { uid = "g_alice"; userName = "Alice" })
        val dir = RuntimeEnvironment.getApplication().filesDir
        // Builds a media row for chat g_alice and writes its file at once, so localPath names a
        // file that exists.
        fun media(id: String, type: Int, time: String, name: String) = Message().apply {
            messageId = id; chatId = "g_alice"; this.type = type; timestamp = time
            downloadUploadState = Message.STATE_DONE
            localPath = File(dir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.also { files += it }.path
        }
        repository.saveObject(media("img1", Message.TYPE_IMAGE, "1", "a.jpg"))
        repository.saveObject(media("img2", Message.TYPE_RECEIVED_IMAGE, "2", "b.jpg"))
        repository.saveObject(media("vid1", Message.TYPE_RECEIVED_VIDEO, "3", "c.mp4").apply { mediaDuration = 65_000 })
        repository.saveObject(Message().apply { messageId = "txt1"; chatId = "g_alice"; type = Message.TYPE_TEXT; timestamp = "4"; content = "hi" })
    }
}
