/*
 * Zips one folder and one loose file with ZipUtil on an IO coroutine. Meanwhile the test pumps the
 * main looper, where the progress LiveData delivers one size per file. After the job completes, it
 * checks that no file under the temp folder is still open, that sizes 3, 5 and 7 arrived, and
 * which entry names the archive holds.
 */
package app.transfer

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ZipUtilTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun zipsAFolderAndReportsEachFileSize() {
        val images = File(tmp.newFolder("Chat"), "images").apply { mkdirs() }
        File(images, "a.jpg").writeText("abc")
        File(images, "b.jpg").writeText("hello")
        val loose = tmp.newFile("notes.txt").apply { writeText("1234567") }
        val target = File(tmp.root, "out.zip")
        val zipUtil = ZipUtil()
        val sizes = mutableListOf<Long>()
        // observeForever needs no lifecycle owner, so values are appended as soon as the main
        // looper delivers them.
        zipUtil.getProgress().observeForever { sizes += it }

        val job = GlobalScope.async(Dispatchers.IO) {
            zipUtil.zipFolders(arrayOf(images.path), arrayOf(loose.path), target.path)
        }
        // Idles the main looper until the job finishes, so posted progress values reach the
        // observer during the zip, not after it.
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        job.getCompleted()
        // no zipped file is left open (the process's open files, as Linux lists them)
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertEquals(emptyList<String>(), open.filter { it.startsWith(tmp.root.canonicalPath) })

        assertEquals(listOf(3L, 5L, 7L), sizes.sorted())
        val names = ZipFile(target).use { zip -> zip.entries().toList().map { it.name }.sorted() }
        // Files of the zipped folder sit under its name, images/, while the loose file's entry
        // begins with a slash.
        assertEquals(listOf("/notes.txt", "images/a.jpg", "images/b.jpg"), names)
    }
}
