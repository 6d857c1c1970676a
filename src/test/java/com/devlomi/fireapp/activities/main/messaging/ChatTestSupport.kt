package com.devlomi.fireapp.activities.main.messaging

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.encryption.EThreeBackup
import app.encryption.EThreeProvider
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.JobSchedulerHolder
import app.transfer.Prefs
import com.devlomi.fireapp.job.NetworkJobService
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit

// Test helpers shared by the chat screen tests.

internal fun signIn(phone: String): String {
    val host = Robolectric.buildActivity(Activity::class.java).setup()
    // Read right after verifyPhoneNumber returns. This relies on onCodeSent having already run.
    var verificationId = ""
    PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, host.get(),
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                verificationId = id
            }

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            override fun onVerificationFailed(exception: FirebaseException) {}
        })
    // The verification code is the last six characters of the newest log line under this tag.
    val code = ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg.takeLast(6)
    FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code))
    host.pause().stop().destroy()
    return FireManager.uid
}

/**
 * A clean store and tree, a signed-in user with a random number and a receiver "Rita", both with
 * E2E keys registered; returns (uid, receiver).
 */
internal fun signInWithAChat(): Pair<String, String> {
    // Writing null to the main reference clears the whole tree.
    FirebaseHelper.mainRef.setValue(null)
    MessageDatabase.getInstance().deleteAll()
    JobSchedulerHolder.getJobScheduler().cancelAll()
    // 1000000 plus nextInt(8999999) always has seven digits, 1000000..9999998. For example, 234
    // gives "+15551000234".
    val uid = signIn("+1555" + (1000000 + Random().nextInt(8999999)))
    Prefs.setLoggedIn(true)
    val receiver = "r-" + UUID.randomUUID()
    // The receiver is stored locally so a chat with them can be opened.
    MessageDatabase.getInstance().saveObject(User().apply { this.uid = receiver; userName = "Rita"; phone = "+15550004444" })
    registerE2E(uid, receiver)
    return uid to receiver
}

/** Registers the E2E identities of [ids] with the card directory. */
internal fun registerE2E(vararg ids: String) = runBlocking {
    for (id in ids) {
        try {
            EThreeBackup.backup(EThreeProvider.getAsync(this, id).await(), this)
        } catch (e: Exception) {
            // registered in an earlier test of this process
        }
    }
}

/** Opens the chat with [partner]; [screens] keeps it to be closed after the test. */
internal fun openChat(partner: String, screens: MutableList<ActivityController<ChatActivity>>): ChatActivity {
    val intent = Intent(Intent.ACTION_VIEW).setClassName("com.two3four", ChatActivity::class.java.name)
        .putExtra("uid", partner)
    // The controller is listed before setup runs, so it is closed even if setup throws.
    return Robolectric.buildActivity(ChatActivity::class.java, intent).also { screens += it }.setup().get()
}

/**
 * Reads synchronously: the value is set only if the listener fires before
 * addListenerForSingleValueEvent returns. A missing node or a cancelled read gives null.
 */
internal fun snapshot(ref: DatabaseReference): DataSnapshot? {
    var value: DataSnapshot? = null
    ref.addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot
        }

        override fun onCancelled(error: DatabaseError) {}
    })
    return value?.takeIf { it.exists() }
}

/** The value at [ref], or null. */
internal fun read(ref: DatabaseReference): Any? = snapshot(ref)?.value

/** Runs the main looper until [done] holds (the work also runs off the main thread). */
internal fun await(done: () -> Boolean) {
    // At most 500 rounds of idle plus 10 ms, about 5 s. On timeout it returns without failing, so
    // callers assert afterwards.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
}

/** JobScheduler's part: hands each pending job to a NetworkJobService once. */
internal fun runPendingJobs(service: NetworkJobService = Robolectric.setupService(NetworkJobService::class.java)) {
    val scheduler = JobSchedulerHolder.getJobScheduler()
    // Copied before cancelling, because cancel changes the pending list. Jobs scheduled while
    // these run stay pending for a later call.
    val jobs = scheduler.allPendingJobs.toList()
    jobs.forEach { scheduler.cancel(it.id) }
    jobs.forEach { service.onStartJob(parameters(it)) }
}

internal fun parameters(job: JobInfo): JobParameters {
    // Builds JobParameters through its longest hidden constructor, filling each argument by its
    // type.
    val constructor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
    constructor.isAccessible = true
    var idSet = false
    val args = constructor.parameterTypes.map { type ->
        when (type) {
            // The first int argument gets the job id and every later int gets 0.
            Int::class.javaPrimitiveType -> if (!idSet) job.id.also { idSet = true } else 0
            Boolean::class.javaPrimitiveType -> false
            // The job's extras become the parameters' extras, so the service sees what was
            // scheduled.
            PersistableBundle::class.java -> job.extras
            Bundle::class.java -> Bundle()
            else -> null
        }
    }
    return constructor.newInstance(*args.toTypedArray()) as JobParameters
}

/**
 * The system pickers' part: content://test.picked/<kind>/<name> is a picked image, "video" or
 * "audio" (whose path and 3 s duration the audio picker's query answers).
 */
class PickedMedia : ContentProvider() {
    override fun onCreate() = true
    /**
     * The first path segment picks the MIME type, and anything but "video" or "audio" is a PNG
     * image.
     */
    override fun getType(uri: Uri) = mapOf("video" to "video/mp4", "audio" to "audio/mpeg")[uri.pathSegments[0]] ?: "image/png"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: arrayOf()).apply { addRow(projection.orEmpty().map { if (it == MediaStore.Audio.Media.DURATION) 3000 else uri.path }) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/** [file] as a picked item of [kind] ("image", "video", "audio"): its URI, which reads the file's bytes. */
internal fun picked(kind: String, file: File): Uri {
    Robolectric.setupContentProvider(PickedMedia::class.java, "test.picked")
    val uri = Uri.parse("content://test.picked/$kind/${file.name}")
    // Each open of the URI streams the file again, so it can be read more than once.
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    return uri
}

/** A small PNG in the cache folder, to serve as [name]'s thumbnail. */
internal fun thumbnail(name: String): File = File(RuntimeEnvironment.getApplication().cacheDir, "$name.png").apply {
    // An 8 x 8 bitmap, enough to decode as a BitmapDrawable.
    outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The user list's row of [pictured] shows their picture; recycled for [unpictured], who has none, it shows the default one. */
internal fun assertARowReboundToAUserWithoutAPictureShowsTheDefaultOne(list: RecyclerView, pictured: String, unpictured: String) {
    list.measure(0, 0); list.layout(0, 0, 1080, 4000)
    val rows = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    fun row(name: String) = rows.single { it.itemView.findViewById<TextView>(R.id.tv_name).text.toString() == name }
    val photo = row(pictured).itemView.findViewById<ImageView>(R.id.user_photo)
    fun shown() = photo.drawable?.let { shadowOf(it).createdFromResId }
    // The picture loads asynchronously, so wait until the view holds a bitmap.
    await { photo.drawable is BitmapDrawable }
    assertTrue(photo.drawable is BitmapDrawable && shown() != R.drawable.ic_person)
    @Suppress("UNCHECKED_CAST")
    (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(row(pictured), row(unpictured).adapterPosition)
    assertEquals(R.drawable.ic_person, shown())
}
