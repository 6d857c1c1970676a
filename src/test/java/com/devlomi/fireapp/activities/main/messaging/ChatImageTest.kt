package com.devlomi.fireapp.activities.main.messaging

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.crypto.CipherTextDecryptor
import app.crypto.MessageCryptoTest
import app.crypto.MessageDecryptor
import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import app.firebase.CallTimer
import app.transfer.CallRepository
import app.transfer.DownloadManager
import app.transfer.FirebaseHelper
import app.transfer.JobSchedulerHolder
import app.transfer.MessageMapper
import app.transfer.NewMessageHandler
import app.transfer.Prefs
import com.devlomi.fireapp.job.NetworkJobService
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.two3four.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Sending an image from the chat screen's attach button: the picked URI is copied by
 * MessageFactory, uploaded to storage by DownloadManager and written for the receiver, who
 * downloads it to a local file that their chat row shows.
 */
@RunWith(RobolectricTestRunner::class)
class ChatImageTest {
    /** The system picker's part: the picked image's type (its bytes are registered in the test). */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private lateinit var picked: File
    private lateinit var uid: String
    private lateinit var receiver: String
    private val screens = mutableListOf<ActivityController<ChatActivity>>()
    private val repository get() = CallRepository.getInstance()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val scheduler: JobScheduler get() = JobSchedulerHolder.getJobScheduler()

    @Before
    fun signedInWithAChat() {
        signInWithAChat().let { uid = it.first; receiver = it.second }
        picked = File(context.cacheDir, "picked-${UUID.randomUUID()}.png")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Robolectric.setupContentProvider(PickedImages::class.java, "test.picked")
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse("content://test.picked/1")) {
            picked.inputStream()
        }
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun open(partner: String): ChatActivity = openChat(partner, screens)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aPickedImageIsUploadedSentAndDownloadedByTheReceiverWhoseRowShowsIt() {
        val screen = open(receiver)
        screen.findViewById<android.view.View>(R.id.btn_attach).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_item_attach_photo))
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.picked/1")))
        idle()

        val message = repository.getChatMessages(receiver).single()
        assertEquals(Message.TYPE_IMAGE, message.type)
        assertArrayEquals(picked.readBytes(), File(message.localPath).readBytes())

        val node = FirebaseHelper.userMessages.child(receiver).child(message.messageId)
        runPendingJobs()
        await { snapshot(node) != null }
        val sent = snapshot(node)!!
        assertEquals(Message.TYPE_IMAGE.toLong(), sent.child("type").value)
        val link = repository.getChatMessages(receiver).single().content
        val stored = FirebaseHelper.storageRef.child(link).downloadUrl.result
        assertArrayEquals(picked.readBytes(), File(stored.path!!).readBytes())

        // The receiver, signed in on their device, gets the node and downloads the file.
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        MessageCryptoTest.signIn(receiver)
        runBlocking {
            NewMessageHandler(context, CallTimer(), MessageDecryptor(CipherTextDecryptor()), CompositeDisposable())
                .handleNewMessage(sent.child("phone").value as String, MessageMapper.toMessage(sent))
        }
        val received = repository.getChatMessages(uid).single { it.messageId == message.messageId }
        assertEquals(Message.TYPE_RECEIVED_IMAGE, received.type)
        assertEquals(link, received.content)
        var result: Boolean? = null
        DownloadManager().download(received, object : DownloadManager.CompletionListener {
            override fun onComplete(success: Boolean) {
                result = success
            }
        })
        await { result != null }
        assertEquals(true, result)
        val local = repository.getChatMessages(uid).single { it.messageId == message.messageId }.localPath
        assertArrayEquals(picked.readBytes(), File(local).readBytes())

        val list = open(uid).findViewById<RecyclerView>(R.id.rv_messages)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val images = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<ImageView>(R.id.img_msg) }
        // The holder names the image after the message only when it shows the local file.
        assertTrue(images.any { ViewCompat.getTransitionName(it) == received.messageId })
    }
}
