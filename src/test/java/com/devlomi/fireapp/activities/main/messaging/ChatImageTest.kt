package com.devlomi.fireapp.activities.main.messaging

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.crypto.CipherTextDecryptor
import app.crypto.MessageCryptoTest
import app.crypto.MessageDecryptor
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.CallSignaling
import app.transfer.DownloadManager
import app.transfer.FirebaseHelper
import app.transfer.JobSchedulerHolder
import app.transfer.MessageFactory
import app.transfer.MessageMapper
import app.transfer.NewMessageHandler
import com.devlomi.fireapp.activities.CameraActivity
import com.devlomi.fireapp.activities.FullscreenActivity
import com.devlomi.fireapp.activities.MediaGalleryActivity
import com.devlomi.fireapp.model.realms.Message
import com.google.firebase.database.DataSnapshot
import com.two3four.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import com.zhihu.matisse.ui.MatisseActivity
import java.io.File
import java.util.UUID

/**
 * Sending photos and videos from the chat screen's box (gallery, camera): the picked file is
 * copied by MessageFactory, uploaded to storage by DownloadManager and written for the receiver,
 * who downloads it (on arrival when the media auto-download setting ticks its kind) to a local
 * file that their chat row shows.
 */
@RunWith(RobolectricTestRunner::class)
class ChatImageTest {
    private lateinit var picked: File
    private lateinit var uid: String
    private lateinit var receiver: String
    private val screens = mutableListOf<ActivityController<ChatActivity>>()
    private val repository get() = MessageDatabase.getInstance()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val scheduler: JobScheduler get() = JobSchedulerHolder.getJobScheduler()

    @Before
    fun signedInWithAChat() {
        signInWithAChat().let { uid = it.first; receiver = it.second }
        picked = File(context.cacheDir, "picked-${UUID.randomUUID()}.png")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun open(partner: String): ChatActivity = openChat(partner, screens)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks [uri] in the box's gallery (Matisse). */
    private fun pickFromGallery(screen: ChatActivity, uri: Uri) {
        screen.findViewById<View>(R.id.img_attachment).performClick()
        screen.findViewById<View>(R.id.attachment_gallery).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MatisseActivity::class.java.name, picker.component!!.className)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, arrayListOf(uri)))
        idle()
    }

    /** Runs the send jobs; returns the receiver's node of [message]. */
    private fun sent(message: Message): DataSnapshot {
        val node = FirebaseHelper.userMessages.child(receiver).child(message.messageId)
        runPendingJobs()
        // The sender's copy is marked uploaded just after the node is written; the receiver's copy
        // shares its id, so it is stored only after that mark.
        await { snapshot(node) != null && repository.getMessage(message.messageId)?.downloadUploadState == Message.STATE_DONE }
        return snapshot(node)!!
    }

    /** The receiver, signed in on their device, gets the nodes; returns their stored copies. */
    private fun receive(vararg nodes: DataSnapshot): List<Message> {
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
        MessageCryptoTest.signIn(receiver)
        val handler = NewMessageHandler(context, FireManager(), MessageDecryptor(CipherTextDecryptor()), CompositeDisposable())
        runBlocking { for (node in nodes) handler.handleNewMessage(node.child("phone").value as String, MessageMapper.toMessage(node)) }
        return nodes.map { node -> repository.getChatMessages(uid).single { it.messageId == node.key } }
    }

    private fun rows(partner: String): RecyclerView = open(partner).findViewById<RecyclerView>(R.id.rv_messages).apply {
        measure(0, 0)
        layout(0, 0, 1080, 4000)
    }

    @Test
    fun aPickedImageIsUploadedSentAndDownloadedByTheReceiverWhoseRowShowsIt() {
        val screen = open(receiver)
        pickFromGallery(screen, picked("image", picked))

        val message = repository.getChatMessages(receiver).single()
        assertEquals(Message.TYPE_IMAGE, message.type)
        assertArrayEquals(picked.readBytes(), File(message.localPath).readBytes())

        val sent = sent(message)
        assertEquals(Message.TYPE_IMAGE.toLong(), sent.child("type").value)
        val link = repository.getChatMessages(receiver).single().content
        val stored = FirebaseHelper.storageRef.child(link).downloadUrl.result
        assertArrayEquals(picked.readBytes(), File(stored.path!!).readBytes())

        val received = receive(sent).single()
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

        val list = rows(uid)
        val images = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<ImageView>(R.id.img_msg) }
        // The holder names the image after the message only when it shows the local file.
        assertTrue(images.any { ViewCompat.getTransitionName(it) == received.messageId })
    }

    @Test
    fun aCameraPhotoAndAGalleryVideoAreSentUploadedAndShownInTheirRows() {
        val screen = open(receiver)
        screen.findViewById<View>(R.id.camera_btn).performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        val photo = File(context.cacheDir, "photo-${UUID.randomUUID()}.png").apply { writeBytes(picked.readBytes()) }
        shadowOf(screen).receiveResult(camera, CameraActivity.RESULT_PHOTO, Intent().putExtra("path_result", photo.path))
        idle()
        val image = repository.getChatMessages(receiver).single()
        assertEquals(Message.TYPE_IMAGE.toLong(), sent(image).child("type").value)
        val clip = File(context.cacheDir, "clip-${UUID.randomUUID()}.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        pickFromGallery(screen, picked("video", clip))
        val video = repository.getChatMessages(receiver).single { it.messageId != image.messageId }
        assertEquals(Message.TYPE_VIDEO.toLong(), sent(video).child("type").value)
        for (message in listOf(image, video)) {
            val stored = FirebaseHelper.storageRef.child(repository.getMessage(message.messageId).content).downloadUrl.result
            assertArrayEquals(File(message.localPath).readBytes(), File(stored.path!!).readBytes())
        }
        assertArrayEquals(clip.readBytes(), File(video.localPath).readBytes())
        val list = rows(receiver)
        val shown = (0 until list.childCount).map { list.getChildAt(it) }
        assertTrue(shown.any { it.findViewById<View>(R.id.img_msg) != null })
        assertTrue(shown.any { it.findViewById<View>(R.id.btn_play_video) != null })
    }

    @Test
    fun aCameraVideoShowsItsFrameInTheSendersRowAndInTheEvenlySpacedGalleryBesideAPhoto() {
        val screen = open(receiver)
        val clip = File(context.cacheDir, "clip-${UUID.randomUUID()}.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        ShadowMediaMetadataRetriever.addFrame(clip.path, 1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        for ((code, file) in listOf(CameraActivity.RESULT_PHOTO to picked, CameraActivity.RESULT_VIDEO to clip)) {
            screen.findViewById<View>(R.id.camera_btn).performClick()
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, code, Intent().putExtra("path_result", file.path))
            idle()
        }
        val list = rows(receiver)
        val frame = (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<ImageView>(R.id.thumb_img) }
        await { frame.drawable is BitmapDrawable }
        assertTrue(frame.drawable is BitmapDrawable)

        val gallery = Robolectric.buildActivity(MediaGalleryActivity::class.java,
            Intent(context, MediaGalleryActivity::class.java).putExtra("uid", receiver)).setup().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.rv_gallery).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) }
        await { cells.all { it.findViewById<ImageView>(R.id.image_view_gallery).drawable is BitmapDrawable } }
        assertEquals(2, cells.size)
        assertTrue(cells.all { it.findViewById<ImageView>(R.id.image_view_gallery).drawable is BitmapDrawable })
        assertTrue(cells[0].left > 0)
        assertEquals(cells[0].left, cells[1].left - cells[0].right)
    }

    @Test
    fun aReceivedVideoDownloadsOnArrivalWhenVideosAreTickedAndOpensInTheFullScreenViewer() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("media_auto_download", setOf("2")).commit()
        val clip = File(context.filesDir, "clip-${UUID.randomUUID()}.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val user = repository.getUser(receiver)
        val video = MessageFactory.Builder(user, Message.TYPE_VIDEO).setContext(context).setFilePath(clip.path).setLocalFile(true).build()
        val image = MessageFactory.Builder(user, Message.TYPE_IMAGE).setFilePath(picked("image", picked).toString()).build()
        val nodes = listOf(video, image).map { CallSignaling.sendMessage(context, it.messageId, it.chatId); sent(it) }

        val (receivedVideo, receivedImage) = receive(*nodes.toTypedArray())
        runPendingJobs()
        fun copy(message: Message) = repository.getChatMessages(uid).single { it.messageId == message.messageId }
        await { copy(receivedVideo).isDownloaded }
        val local = copy(receivedVideo).localPath
        assertArrayEquals(clip.readBytes(), File(local).readBytes())
        // Photos are not ticked: the photo waits for a tap on its row.
        assertFalse(copy(receivedImage).isDownloaded)

        val list = rows(uid)
        (0 until list.childCount).firstNotNullOf { list.getChildAt(it).findViewById<View>(R.id.btn_play_video) }.performClick()
        val viewer = shadowOf(screens.last().get()).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, viewer.component!!.className)
        assertEquals(local, viewer.getStringExtra("path"))
    }
}
