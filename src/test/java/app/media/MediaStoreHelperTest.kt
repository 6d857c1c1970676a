package app.media

import android.provider.MediaStore
import com.devlomi.fireapp.model.realms.Message
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaStoreHelperTest {

    @Test
    fun aReceivedImageIsWrittenToTheMediaStoreUnderDcim() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "in.jpg").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        val resolver = shadowOf(context.contentResolver)
        val written = ByteArrayOutputStream()
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        resolver.registerOutputStream(android.net.Uri.parse("$collection/1"), written)

        val uri = MediaStoreHelper.saveMessageMedia(
            Message().apply { type = Message.TYPE_RECEIVED_IMAGE; localPath = file.path }, "in.jpg")

        assertEquals("$collection/1", uri.toString())
        assertArrayEquals(byteArrayOf(7, 8, 9), written.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("in.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("DCIM/Chat Images", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }
}
