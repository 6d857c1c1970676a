/*
 * Checks that UriListConverter.toStringList keeps the list order and gives each Uri's string form.
 * The space in the file path comes out percent-encoded as %20.
 */
package app.transfer

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UriListConverterTest {
    @Test
    fun givesEachUriAsText() {
        val uris = listOf(Uri.parse("content://media/1"), Uri.fromFile(java.io.File("/sdcard/a b.jpg")))

        assertEquals(listOf("content://media/1", "file:///sdcard/a%20b.jpg"), UriListConverter.toStringList(uris))
    }
}
