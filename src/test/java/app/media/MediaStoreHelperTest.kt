/*
 * Checks media helpers against Robolectric's content resolver shadow. Saving a received image must
 * insert one row into the images collection with its display name and DCIM relative path, and copy
 * the file's bytes into the stream registered for that row. Name and size lookups must close their
 * cursors. Video and audio lookups on a Uri with no cursor must give their empty values.
 */
package app.media

import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.transfer.MediaPathResolver
import com.devlomi.fireapp.model.realms.Message
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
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
        // The shadow resolver writes whatever is opened for output on this row Uri into written,
        // which is how the copied bytes are checked.
        resolver.registerOutputStream(Uri.parse("$collection/1"), written)

        val uri = MediaStoreHelper.saveMessageMedia(
            Message().apply { type = Message.TYPE_RECEIVED_IMAGE; localPath = file.path }, "in.jpg")

        assertEquals("$collection/1", uri.toString())
        assertArrayEquals(byteArrayOf(7, 8, 9), written.toByteArray())
        // single() also requires that exactly one insert was made.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("in.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("DCIM/Chat Images", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }

    @Test
    fun nameAndSizeLookupsCloseTheirCursors() {
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // Each cursor has one row holding a name and a size, and is registered for its own Uri.
        // The same row shape serves both lookups.
        fun cursor(uri: Uri) = RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            setResults(arrayOf(arrayOf<Any>("a.jpg", 42L)))
            resolver.setCursor(uri, this)
        }
        val named = cursor(Uri.parse("content://test.files/1"))
        val sized = cursor(Uri.parse("content://test.files/2"))

        assertEquals("a.jpg", MediaFileUtils.getDisplayName(Uri.parse("content://test.files/1")))
        assertEquals(42L, MediaFileUtils.getFileSize(Uri.parse("content://test.files/2")))
        assertTrue(named.isClosed && sized.isClosed)
    }

    @Test
    fun videoAndAudioLookupsWithNoCursorGiveNoValue() {
        val context = RuntimeEnvironment.getApplication()
        val nowhere = Uri.parse("content://test.nowhere/1")
        assertEquals(-1, MediaPathResolver.getVideoDuration(context, nowhere))
        // The audio lookup gives a two-element array of nulls, and the duration lookup gives -1.
        assertArrayEquals(arrayOfNulls<String>(2), MediaPathResolver.getAudioInfo(context, nowhere))
    }
}
