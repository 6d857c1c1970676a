package com.devlomi.fireapp.activities.main.messaging

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.view.View
import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ContactGroup
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.JobSchedulerHolder
import com.devlomi.fireapp.activities.ContactDetailsActivity
import com.devlomi.fireapp.activities.SelectContactNumbersActivity
import com.devlomi.fireapp.model.realms.Identifier
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.RealmItemGroup
import com.devlomi.fireapp.placespicker.Place
import com.devlomi.fireapp.placespicker.PlacesPickerActivity
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DatabaseReference
import com.two3four.R
import com.wafflecopter.multicontactpicker.ContactResult
import com.wafflecopter.multicontactpicker.MultiContactPicker
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity
import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/**
 * Sending a contact and a location from the chat screen's attachment panel: the picker's result goes
 * through MessageFactory and the network job to the receiver's node, and the row shows it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatAttachTest {
    private lateinit var uid: String
    private lateinit var receiver: String
    private val screens = mutableListOf<ActivityController<ChatActivity>>()
    private val repository get() = MessageDatabase.getInstance()
    private val scheduler: JobScheduler get() = JobSchedulerHolder.getJobScheduler()

    @Before
    fun signedInWithAChat() {
        signInWithAChat().let { uid = it.first; receiver = it.second }
    }

    @After
    fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
    }

    private fun open(): ChatActivity = openChat(receiver, screens)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the pending network jobs until the node is written. */
    private fun sendAndAwait(node: DatabaseReference) {
        runPendingJobs()
        await { snapshot(node) != null }
    }

    /** Taps the attach button and the given item of its panel; returns the picker it started. */
    private fun attach(screen: ChatActivity, item: Int): Intent? {
        screen.findViewById<View>(R.id.img_attachment).performClick()
        screen.findViewById<View>(item).performClick()
        idle()
        return shadowOf(screen).nextStartedActivityForResult?.intent
    }

    private fun rowWith(screen: ChatActivity, id: Int, text: String? = null): View {
        val list = screen.findViewById<RecyclerView>(R.id.rv_messages)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first {
            it.findViewById<View>(id)?.let { view -> text == null || (view as TextView).text.toString() == text } == true
        }
    }

    @Test
    fun aPickedLocationIsStoredSentToTheReceiverAndShownWithItsName() {
        val screen = open()
        val picker = attach(screen, R.id.attachment_location)!!
        assertEquals(PlacesPickerActivity::class.java.name, picker.component!!.className)
        val place = Place("Cafe Nero", "1 High St", "p1", LatLng(51.5, -0.12))
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("place", place))
        idle()

        val message = repository.getChatMessages(receiver).single()
        assertEquals(Message.TYPE_LOCATION, message.type)
        assertEquals("1 High St", message.location.addressValue)
        assertEquals(51.5, message.location.toLatLng().latitude, 0.0)

        val node = FirebaseHelper.userMessages.child(receiver).child(message.messageId)
        sendAndAwait(node)
        assertEquals(uid, snapshot(node)!!.child("fromId").value)
        assertEquals(Message.TYPE_LOCATION.toLong(), snapshot(node)!!.child("type").value)

        idle()
        val row = rowWith(screen, R.id.place_name, "Cafe Nero")
        assertEquals("1 High St", row.findViewById<TextView>(R.id.place_address).text.toString())
    }

    @Test
    fun aPickedContactGoesThroughTheNumberChoiceIsSentAndShownAndOpensItsNumbers() {
        val screen = open()
        val picker = attach(screen, R.id.attachment_contact)!!
        assertEquals(MultiContactPickerActivity::class.java.name, picker.component!!.className)
        val picked = arrayListOf(ContactResult("Bob Stone", listOf(PhoneNumber("Mobile", "+15550007777"))))
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(MultiContactPicker.EXTRA_RESULT_SELECTION, picked))

        val choice = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(SelectContactNumbersActivity::class.java.name, choice.component!!.className)
        val offered = choice.getParcelableArrayListExtra<ContactGroup>("contactList")!!
        assertEquals("Bob Stone", offered.single().title)
        val chosen = ContactGroup("Bob Stone", arrayListOf(Identifier("+15550007777"), Identifier("+15550008888")))
        shadowOf(screen).receiveResult(choice, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("contactList", arrayListOf(chosen)))
        idle()

        val message = repository.getChatMessages(receiver).single()
        assertEquals(Message.TYPE_CONTACT, message.type)
        assertEquals("Bob Stone", message.content)
        val node = FirebaseHelper.userMessages.child(receiver).child(message.messageId)
        sendAndAwait(node)
        assertEquals(Message.TYPE_CONTACT.toLong(), snapshot(node)!!.child("type").value)

        idle()
        val row = rowWith(screen, R.id.tv_contact_name, "Bob Stone")
        row.findViewById<View>(R.id.btn_message_contact).performClick()
        val details = shadowOf(screen).nextStartedActivity
        assertEquals(ContactDetailsActivity::class.java.name, details.component!!.className)
        val contact = details.getParcelableExtra<RealmItemGroup>("contact")!!
        assertEquals(listOf("+15550007777", "+15550008888"), contact.itemsValue.map { it.value })
    }

    @Test
    fun aReceivedContactWithNoNumbersGoesThroughAParcel() {
        // what MessageMapper makes of a received contact card that carries no label
        val parcel = android.os.Parcel.obtain()
        RealmItemGroup().apply { groupIdValue = "Bob Stone" }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val contact = RealmItemGroup.CREATOR.createFromParcel(parcel)
        assertEquals("Bob Stone", contact.groupIdValue)
        assertTrue(contact.itemsValue.isEmpty())
    }

    @Test
    fun aDocumentOverTheLimitIsRefusedAndOneWithinItIsSentAndUploaded() {
        val screen = open()
        val folder = Environment.getExternalStorageDirectory()
        val big = File(folder, "big-${UUID.randomUUID()}.pdf")
        RandomAccessFile(big, "rw").use { it.setLength((ChatActivity.MAX_FILE_SIZE + 1) * 1024L) }
        val doc = File(folder, "doc-${UUID.randomUUID()}.pdf").apply { writeBytes(ByteArray(100)) }
        fun pick(file: File) {
            attach(screen, R.id.attachment_document)
            val chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            chooser.clickOnItem(chooser.items.map { it.toString() }.indexOf(file.name))
            idle()
        }
        pick(big)
        assertEquals(screen.getString(R.string.file_is_too_big), ShadowToast.getTextOfLatestToast())
        assertTrue(repository.getChatMessages(receiver).isEmpty())
        pick(doc)

        val file = repository.getChatMessages(receiver).single()
        assertEquals(Message.TYPE_FILE, file.type)
        assertEquals(doc.name, file.fileName)
        sendAndAwait(FirebaseHelper.userMessages.child(receiver).child(file.messageId))
        val stored = FirebaseHelper.storageRef.child(repository.getMessage(file.messageId).content).downloadUrl.result
        assertArrayEquals(File(file.localPath).readBytes(), File(stored.path!!).readBytes())
    }
}
