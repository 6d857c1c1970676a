/*
 * Covers voice and audio messages in the chat under Robolectric. receiveVoiceNote sends a note
 * from the signed-in user through the job path, then feeds the written node to NewMessageHandler
 * as the receiver. The tests therefore work on a received copy with an uploaded file behind it.
 * Row tests re-lay the list through voiceRow to read the current state, and download taps the
 * transfer button and runs the scheduled job. Playback tests build AudioService from the intent
 * the row starts, after ShadowMediaPlayer is given the clip's length. They then advance the main
 * looper's clock to see progress.
 */
package com.devlomi.fireapp.activities.main.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.chat.base.MessageViewHolder
import app.chat.holders.AudioMessageViewHolder
import app.chat.holders.VoiceCircleViewHolder
import app.chat.holders.WaveAudioViewHolder
import app.chat.holders.WaveVoiceViewHolder
import app.crypto.CipherTextDecryptor
import app.crypto.MessageCryptoTest
import app.crypto.MessageDecryptor
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.CallSignaling
import app.transfer.FirebaseHelper
import app.transfer.JobSchedulerHolder
import app.transfer.MessageFactory
import app.transfer.MessageMapper
import app.transfer.NewMessageHandler
import app.transfer.ProximitySensor
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.services.AudioService
import com.github.abdularis.buttonprogress.DownloadButtonProgress
import com.two3four.R
import events.AudioErrorEvent
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.runBlocking
import listeners.VoiceViewBinder
import models.MessageState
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
import org.robolectric.android.controller.ServiceController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.UUID

/**
 * A voice note sent by another user (MessageFactory type 11, uploaded by DownloadManager) arrives
 * in the chat: its row's transfer button downloads it, its play button plays it through
 * AudioService with progress, and a failed download can be started again from the same button.
 */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {
    /**
     * The signed-in user's uid; once receiveVoiceNote signs in as the receiver, it is the chat id
     * of the received copy.
     */
    private lateinit var sender: String
    private lateinit var receiver: String
    /**
     * A 2048-byte file of counting bytes, written fresh before each test; every download and
     * upload is compared byte for byte against it.
     */
    private lateinit var voice: File
    private val screens = mutableListOf<ActivityController<ChatActivity>>()
    /**
     * AudioService controllers to destroy after the test; a test that destroys one itself removes
     * it first so it is not destroyed twice.
     */
    private val services = mutableListOf<ServiceController<AudioService>>()
    private val repository get() = MessageDatabase.getInstance()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedInWithAChat() {
        signInWithAChat().let { sender = it.first; receiver = it.second }
        voice = File(context.filesDir, "voice-${UUID.randomUUID()}.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        services.forEach { it.destroy() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The sender sends a recorded voice note; the receiver's device gets it and stores it. */
    private fun receiveVoiceNote(): Message {
        // A TYPE_VOICE message to the receiver, built on the local file. The test relies on
        // CallSignaling.sendMessage scheduling the send job for its id and chat, which
        // runPendingJobs then runs.
        val message = MessageFactory.Builder(repository.getUser(receiver), Message.TYPE_VOICE)
            .setFilePath(voice.path)
            .setFileName("00:03")
            .build()
        CallSignaling.sendMessage(context, message.messageId, message.chatId)
        val node = FirebaseHelper.userMessages.child(receiver).child(message.messageId)
        runPendingJobs()
        // The sender's copy is marked uploaded just after the node is written; the receiver's copy
        // shares its id, so it is stored only after that mark.
        await { snapshot(node) != null && repository.getMessage(message.messageId)?.downloadUploadState == Message.STATE_DONE }
        val sent = snapshot(node)!!

        // From here on the signed-in identity is the receiver, so the handler works with the
        // receiver's keys and stores the copy under the sender's chat id.
        MessageCryptoTest.signIn(receiver)
        runBlocking {
            NewMessageHandler(context, FireManager(), MessageDecryptor(CipherTextDecryptor()), CompositeDisposable())
                .handleNewMessage(sent.child("phone").value as String, MessageMapper.toMessage(sent))
        }
        node.setValue(null) // handled, as the app removes it
        // The received copy lives in the sender's chat; single fails if it is missing or stored
        // twice.
        return repository.getChatMessages(sender).single { it.messageId == message.messageId }
    }

    private fun open(partner: String): RecyclerView =
        openChat(partner, screens).findViewById(R.id.rv_messages)

    /** The voice row, laid out again so that it shows the message's current state. */
    private fun voiceRow(list: RecyclerView): View {
        // Idle first, so queued state updates reach the adapter before the layout.
        idle()
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        // single: the chat must hold exactly one row with a play button.
        return (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<View>(R.id.voice_play_btn) != null }
    }

    /** Taps the row's transfer button and runs the job it schedules until the download ends in [state]. */
    private fun download(list: RecyclerView, received: Message, state: Int) {
        voiceRow(list).findViewById<View>(R.id.progress_button).performClick()
        runPendingJobs()
        // Polls the stored state, since the job works off the main thread. After 500 tries of
        // about 10 ms, await gives up and the caller's assertion decides.
        await { repository.getMessage(received.messageId).downloadUploadState == state }
    }

    @Test
    fun aReceivedVoiceNoteIsDownloadedFromItsRowAndPlaysWithProgress() {
        val received = receiveVoiceNote()
        // On the receiving side the handler turns the sent TYPE_VOICE into TYPE_RECEIVED_VOICE.
        assertEquals(Message.TYPE_RECEIVED_VOICE, received.type)
        val list = open(sender)
        download(list, received, Message.STATE_DONE)
        val local = repository.getMessage(received.messageId).localPath
        // The downloaded local file must hold the original bytes.
        assertArrayEquals(voice.readBytes(), File(local).readBytes())

        voiceRow(list).findViewById<View>(R.id.voice_play_btn).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication())
        // Pulls started-service intents until the one aimed at AudioService, skipping any other
        // services started on the way; first throws once the queue is empty.
        val play = generateSequence { started.nextStartedService }.first { it.component?.className == AudioService::class.java.name }
        assertEquals("start_play", play.action)
        // The shadow player needs the clip registered for this path before the service opens it:
        // 3000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), ShadowMediaPlayer.MediaInfo(3000, 0))
        val service = Robolectric.buildService(AudioService::class.java, play).create().startCommand(0, 1)
        services += service
        // Advancing the clock 1.1 s lets the service post progress. The bar's max is the clip's
        // 3000 ms, and its progress is accepted anywhere in a window around 1000 to allow for
        // update steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

        val seekBar = voiceRow(list).findViewById<SeekBar>(R.id.voice_seekbar)
        assertEquals(3000, seekBar.max)
        assertTrue("progress ${seekBar.progress}", seekBar.progress in 800..1200)

        // A tap at two thirds of the bar seeks the playing clip there.
        val x = seekBar.paddingLeft + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) * 2f / 3
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.height / 2f, 0))
        val seek = generateSequence { started.nextStartedService }.first { it.component?.className == AudioService::class.java.name }
        service.withIntent(seek).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue("progress ${seekBar.progress}", seekBar.progress in 1950..2400)

        // A service that is gone posts no more progress, so the bar keeps its place.
        services.remove(service)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue("progress ${seekBar.progress}", seekBar.progress in 1950..2400)
    }

    /** Starts AudioService playing [path] at list position 0 of the sender's chat. */
    private fun play(path: String): AudioService {
        val intent = Intent(context, AudioService::class.java).setAction("start_play")
            .putExtra("id", sender).putExtra("url", path).putExtra("pos", 0).putExtra("progress", 0)
        return Robolectric.buildService(AudioService::class.java, intent).create().startCommand(0, 1).also { services += it }.get()
    }

    @Test
    fun aPlayingClipGoesToTheEarpieceWhileThePhoneIsAtTheEar() {
        // A proximity sensor with a maximum range of 5; a reading of 0 must report near and 5 must
        // report far, in that order.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(proximity)
        val heard = mutableListOf<String>()
        val sensor = ProximitySensor(context, object : ProximitySensor.ProximityListener {
            override fun onNear() { heard += "near" }
            override fun onFar() { heard += "far" }
        })
        for (distance in listOf(0f, 5f)) sensor.onSensorChanged(SensorEventBuilder.newBuilder(proximity, floatArrayOf(distance)).build())
        assertEquals(listOf("near", "far"), heard)

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val service = play(voice.path)
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        // Playback first requests focus on the music stream. onNear must keep playing, move focus
        // to the voice-call stream and hold a wake lock, and onFar must stop playback and release
        // it.
        assertEquals(AudioManager.STREAM_MUSIC, audio.lastAudioFocusRequest.streamType)
        // Half a second of looper time, so the clip is playing before it moves to the earpiece.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        service.onNear()
        assertTrue(service.isPlaying)
        assertEquals(AudioManager.STREAM_VOICE_CALL, audio.lastAudioFocusRequest.streamType)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        service.onFar()
        assertFalse(service.isPlaying)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    class Errors {
        val chats = mutableListOf<String>()

        @Subscribe
        fun on(event: AudioErrorEvent) {
            chats += event.chatId
        }
    }

    @Test
    fun aClipThatCannotBeOpenedReportsAnError() {
        // The shadow player throws when this path is opened, so play's start command must make the
        // service post an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(voice.path), IOException("cannot open"))
        val errors = Errors()
        EventBus.getDefault().register(errors)
        try {
            play(voice.path)
        } finally {
            // Unregistered even if play throws, so the subscriber never stays on the default bus
            // for later tests.
            EventBus.getDefault().unregister(errors)
        }
        // Exactly one error, carrying the chat id passed in the intent's id extra.
        assertEquals(listOf(sender), errors.chats)
    }

    @Test
    fun aTapOnARunningDownloadCancelsIt() {
        val received = receiveVoiceNote()
        val list = open(sender)
        voiceRow(list).findViewById<View>(R.id.progress_button).performClick()
        // The first tap sets the stored state to 1 before any job runs. The second tap must move
        // it to 4, leave no scheduled job and return the button to idle.
        assertEquals(1, repository.getMessage(received.messageId).downloadUploadState)
        voiceRow(list).findViewById<View>(R.id.progress_button).performClick()
        assertEquals(4, repository.getMessage(received.messageId).downloadUploadState)
        assertTrue(JobSchedulerHolder.getJobScheduler().allPendingJobs.isEmpty())
        assertEquals(DownloadButtonProgress.STATE_IDLE, voiceRow(list).findViewById<DownloadButtonProgress>(R.id.progress_button).currState)
    }

    @Test
    fun aFailedDownloadShowsTheRetryButtonAndARetryDownloadsTheFile() {
        val received = receiveVoiceNote()
        // The uploaded file behind the note's content reference. Deleting it makes the next
        // download fail, and writing the same bytes back lets the retry succeed.
        val stored = File(FirebaseHelper.storageRef.child(received.content).downloadUrl.result.path!!)
        val bytes = stored.readBytes()
        stored.delete()
        val list = open(sender)
        // Waits until the stored state is 3 after the failed download.
        download(list, received, 3)
        assertEquals(3, repository.getMessage(received.messageId).downloadUploadState)
        val button = voiceRow(list).findViewById<DownloadButtonProgress>(R.id.progress_button)
        // After the failure the transfer button stays visible and idle, ready for another tap.
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(DownloadButtonProgress.STATE_IDLE, button.currState)

        stored.writeBytes(bytes)
        download(list, received, Message.STATE_DONE)
        assertEquals(Message.STATE_DONE, repository.getMessage(received.messageId).downloadUploadState)
        assertArrayEquals(voice.readBytes(), File(repository.getMessage(received.messageId).localPath).readBytes())
        // Once the download is done the transfer button is hidden.
        assertEquals(View.GONE, voiceRow(list).findViewById<View>(R.id.progress_button).visibility)
    }

    @Test
    fun aRecycledVoiceRowShowsOnlyItsNewMessagesStateAndAReceivedNoteTheSendersPicture() {
        val screen = openChat(receiver, screens)
        fun inflate(layout: Int) = LayoutInflater.from(screen).inflate(layout, null)
        // thumbnail writes a small PNG as Rita's picture, which the circle holder must load for a
        // note from her.
        val rita = User().apply { uid = receiver; userName = "Rita"; thumbImg = thumbnail("rita").path }
        // Minimal received notes from the receiver; only id and state differ, so updates keyed by
        // one id must not reach a holder bound to the other.
        fun note(id: String, state: Int) = Message().apply {
            messageId = id; type = Message.TYPE_RECEIVED_VOICE; fromId = receiver; timestamp = "1000"
            downloadUploadState = state; mediaDuration = 5000
        }
        val states = MutableLiveData<Map<String, MessageState>>()
        val progress = MutableLiveData<Map<String, Int>>()
        // Kept apart so its avatar can be checked after the loop.
        val circle = VoiceCircleViewHolder(screen, inflate(R.layout.row_sent_message_voice), "")
        val holders = listOf(WaveAudioViewHolder(screen, inflate(R.layout.row_sent_message_audio)),
            WaveVoiceViewHolder(screen, inflate(R.layout.row_received_message_audio)), circle,
            AudioMessageViewHolder(screen, inflate(R.layout.row_received_message_voice)))
        // Each row shows a downloading note that plays, then is rebound to a downloaded one; the
        // first note's progress and playback must not reach it.
        val stale = holders.filter { holder: MessageViewHolder ->
            holder.lifecycleOwner = screen
            // All holders share the same LiveData, as rows of one list would, so a post keyed by
            // "first" reaches every holder.
            holder.progressLiveData = progress
            (holder as VoiceViewBinder).setStateLiveData(states)
            // Bound to a note that is still downloading, then rebound to a downloaded one, as a
            // recycled row is.
            holder.bind(note("first", 1), rita)
            holder.bind(note("second", Message.STATE_DONE), rita)
            // Playback state and download progress are posted for "first" only, after the
            // rebinding.
            states.value = mapOf("first" to MessageState().apply { this.progress = 700; max = 1000; isPlaying = true })
            progress.value = mapOf("first" to 50)
            // A holder counts as stale if its seekbar moved off zero or its transfer button shows;
            // the downloaded "second" note should show neither.
            holder.itemView.findViewById<SeekBar>(R.id.voice_seekbar).progress != 0 ||
                holder.itemView.findViewById<View>(R.id.progress_button).visibility == View.VISIBLE
        }
        // Comparing class names makes a failure list the holders that kept the old note's state.
        assertEquals(emptyList<String>(), stale.map { it.javaClass.simpleName })
        // The circle row of a received note shows its sender's picture, not mine.
        val avatar = circle.itemView.findViewById<ImageView>(R.id.voice_circle_img)
        // The picture may not be set at once, so await polls until a bitmap appears before the
        // assertion.
        await { avatar.drawable is BitmapDrawable }
        assertTrue(avatar.drawable is BitmapDrawable)
    }

    /** Runs the send job of [message]; the receiver's node is written and the file uploaded. */
    private fun assertSentAndUploaded(message: Message) {
        runPendingJobs()
        await { snapshot(FirebaseHelper.userMessages.child(receiver).child(message.messageId)) != null }
        // The sent copy's content names the storage child. The file behind its download URL must
        // match the local file byte for byte.
        val stored = FirebaseHelper.storageRef.child(repository.getMessage(message.messageId).content).downloadUrl.result
        assertArrayEquals(File(message.localPath).readBytes(), File(stored.path!!).readBytes())
    }

    @Test
    fun aVoiceNoteHeldOverASecondAndAPickedAudioFileAreSentFromTheBoxAndUploaded() {
        val screen = openChat(receiver, screens)
        val button = screen.findViewById<View>(R.id.record_button)
        // Holds the record button for 1.5 s of looper time; the test expects a stored duration of
        // 1000, not 1500.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
        // single: the hold must have stored exactly one message in the chat.
        val note = repository.getChatMessages(receiver).single()
        assertEquals(Message.TYPE_VOICE, note.type)
        assertEquals(1000, note.mediaDuration)
        assertSentAndUploaded(note)

        // The audio attachment opens an ACTION_PICK picker. The test answers it with a PickedMedia
        // URI whose query reports a 3000 duration and whose stream reads the voice file.
        screen.findViewById<View>(R.id.img_attachment).performClick()
        screen.findViewById<View>(R.id.attachment_audio).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked("audio", voice)))
        idle()
        // The picked file's message is the one whose id differs from the voice note's.
        val audio = repository.getChatMessages(receiver).single { it.messageId != note.messageId }
        assertEquals(Message.TYPE_AUDIO, audio.type)
        assertEquals(3000, audio.mediaDuration)
        // The picked audio is copied to a local file with the same bytes.
        assertArrayEquals(voice.readBytes(), File(audio.localPath).readBytes())
        assertSentAndUploaded(audio)
    }
}
