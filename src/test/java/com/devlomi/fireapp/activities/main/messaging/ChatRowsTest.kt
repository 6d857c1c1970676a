package com.devlomi.fireapp.activities.main.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.text.format.Formatter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.crypto.CipherTextDecryptor
import app.crypto.MessageCryptoTest
import app.crypto.MessageDecryptor
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.MessageMapper
import app.transfer.NewMessageHandler
import com.aghajari.emojiview.view.AXStickerView
import com.devlomi.fireapp.model.realms.Message
import com.two3four.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration
import java.util.UUID

/**
 * The rows of documents, stickers, voice notes and audio files on the sender's and the receiver's
 * phone, and the unread count of a chat that is open.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRowsTest {
    private lateinit var uid: String
    private lateinit var receiver: String
    private val screens = mutableListOf<ActivityController<ChatActivity>>()
    private val repository get() = MessageDatabase.getInstance()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedInWithAChat() {
        signInWithAChat().let { uid = it.first; receiver = it.second }
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** The rows of [screen]'s chat, laid out again. */
    private fun rows(screen: ChatActivity): List<View> {
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.rv_messages)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts that [this] row shows. */
    private fun View.texts() = all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun handler() = NewMessageHandler(context, FireManager(), MessageDecryptor(CipherTextDecryptor()), CompositeDisposable())

    @Test
    fun documentsStickersVoiceNotesAndAudioShowInTheRowsOfBothPhones() {
        val doc = File(Environment.getExternalStorageDirectory(), "notes-${UUID.randomUUID()}.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val song = File(context.filesDir, "song-${UUID.randomUUID()}.mp3").apply { writeBytes(ByteArray(1000)) }
        val screen = openChat(receiver, screens)
        screen.findViewById<View>(R.id.img_attachment).performClick()
        screen.findViewById<View>(R.id.attachment_document).performClick()
        idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { clickOnItem(items.map { it.toString() }.indexOf(doc.name)) }
        // A new install's sticker page offers the app's stickers; the first one is sent.
        screen.findViewById<View>(R.id.emoji_btn).performClick()
        val keyboard = shadowOf(screen.application).latestPopupWindow.contentView
        keyboard.all().first { it is ImageView && shadowOf(it.drawable).createdFromResId == R.drawable.ic_sticker }.performClick()
        val stickers = keyboard.all().filterIsInstance<AXStickerView>().single().all().filterIsInstance<ImageView>()
        assertEquals(3, stickers.size)
        stickers.first().performClick()
        // A voice note held for 2 s and an audio file of 3 s.
        val record = screen.findViewById<View>(R.id.record_button)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        record.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10f, 10f, 0))
        screen.findViewById<View>(R.id.img_attachment).performClick()
        screen.findViewById<View>(R.id.attachment_audio).performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(picked("audio", song)))
        idle()
        val sent = repository.getChatMessages(receiver).toList()
        assertEquals(listOf(Message.TYPE_FILE, Message.TYPE_STICKER, Message.TYPE_VOICE, Message.TYPE_AUDIO), sent.map { it.type })
        val nodes = sent.map { FirebaseHelper.userMessages.child(receiver).child(it.messageId) }
        runPendingJobs()
        await { nodes.all { snapshot(it) != null } }

        val size = Formatter.formatShortFileSize(context, 2048)
        // Each phone's rows show the document's name and size and the voice note's and the audio's length.
        fun check(shown: List<View>) {
            val texts = shown.flatMap { it.texts() }
            assertEquals(listOf(doc.name, size, "00:02", "00:03"), listOf(doc.name, size, "00:02", "00:03").filter { it in texts })
        }
        check(rows(screen))
        closeScreens()
        // The receiver's phone gets the messages; the sticker downloads on arrival, with no tap.
        MessageCryptoTest.signIn(receiver)
        runBlocking { for (node in nodes.map { snapshot(it)!! }) handler().handleNewMessage(node.child("phone").value as String, MessageMapper.toMessage(node)) }
        nodes.forEach { it.setValue(null) } // handled, as the app removes them
        runPendingJobs()
        await { repository.getChatMessages(uid).single { it.type == Message.TYPE_RECEIVED_STICKER }.isDownloaded }
        val theirs = openChat(uid, screens)
        check(rows(theirs))
        assertEquals(View.GONE, rows(theirs).mapNotNull { it.findViewById<View>(R.id.progress_received_sticker) }.single().visibility)

        // The document downloads from its button and opens in the phone's viewer on a tap.
        fun docRow() = rows(theirs).single { doc.name in it.texts() }
        docRow().findViewById<View>(R.id.progress_button).performClick()
        runPendingJobs()
        await { repository.getChatMessages(uid).single { it.type == Message.TYPE_RECEIVED_FILE }.isDownloaded }
        docRow().performClick()
        val viewer = shadowOf(theirs).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // It reads the downloaded file through the app's file provider.
        context.contentResolver.query(viewer.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(listOf(doc.name, "2048"), listOf(it.getString(0), it.getString(1)))
        }
    }

    @Test
    fun anOpenChatKeepsNoUnreadCountAsMessagesArrive() {
        fun text(id: String) = Message().apply {
            messageId = id; fromId = receiver; receiverId = uid; type = Message.TYPE_TEXT; content = id
            timestamp = System.currentTimeMillis().toString(); encryptionType = "none"
        }.toMap() + ("phone" to "+15550004444")
        val first = FirebaseHelper.userMessages.child(uid).child("t1").apply { setValue(text("t1")) }
        runBlocking { handler().handleNewMessage("+15550004444", MessageMapper.toMessage(snapshot(first)!!)) }
        first.setValue(null)
        assertEquals(1, repository.getChat(receiver).unReadCount)

        openChat(receiver, screens)
        assertEquals(0, repository.getChat(receiver).unReadCount)
        // The open screen hears of a pushed message and stores it off the main thread.
        val next = FirebaseHelper.userMessages.child(uid).child("t2").apply { setValue(text("t2")) }
        repeat(500) { if (snapshot(next) != null) Thread.sleep(10) }
        idle()
        assertEquals(listOf("t1", "t2"), repository.getChatMessages(receiver).map { it.content })
        assertEquals(0, repository.getChat(receiver).unReadCount)
    }
}
