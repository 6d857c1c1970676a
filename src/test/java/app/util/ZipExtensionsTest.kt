/*
 * Tests the unzip extension against archives built by zipOf. With a null target it extracts into a
 * folder named after the archive, beside it, and reports each entry's size. An entry name that
 * climbs above the target must fail with an IOException that names the entry.
 */
package app.util

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipExtensionsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes each name and text pair as one entry of tmp/backup.zip. use closes the stream, so the
     * archive is complete before unzip reads it.
     */
    private fun zipOf(vararg entries: Pair<String, String>): File {
        val zip = File(tmp.root, "backup.zip")
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return zip
    }

    @Test
    fun unzipsNextToTheArchiveAndReportsEachEntry() = runBlocking {
        val zip = zipOf("images/a.txt" to "abc", "b.txt" to "hello")
        val sizes = mutableListOf<Long>()

        unzip(zip, null) { sizes += it }

        assertEquals("abc", File(tmp.root, "backup/images/a.txt").readText())
        assertEquals("hello", File(tmp.root, "backup/b.txt").readText())
        // Sizes come in archive order: 3 bytes for "abc", then 5 for "hello".
        assertEquals(listOf(3L, 5L), sizes)
    }

    @Test
    fun refusesAnEntryOutsideTheTarget() = runBlocking {
        val zip = zipOf("../evil.txt" to "x")
        val target = File(tmp.root, "out")
        try {
            unzip(zip, target) {}
            throw AssertionError("expected IOException")
        } catch (expected: IOException) {
            assertTrue(expected.message!!.contains("../evil.txt"))
        }
        // The ../ entry would resolve to the temp root beside out, so its absence there shows that
        // nothing was written before the failure.
        assertFalse(File(tmp.root, "evil.txt").exists())
    }
}
