/*
 * Checks FolderSizeCalculator.getFolderSize on a folder holding files of 10 and 32 bytes, which
 * must sum to 42. A path that names a plain file gives 0, not that file's length.
 */
package app.transfer

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FolderSizeCalculatorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun sumsTheFilesOfAFolderAndGivesZeroForAFile() {
        val folder = tmp.newFolder("media")
        File(folder, "a").writeBytes(ByteArray(10))
        File(folder, "b").writeBytes(ByteArray(32))

        assertEquals(42L, FolderSizeCalculator.getFolderSize(folder.path))
        assertEquals(0L, FolderSizeCalculator.getFolderSize(File(folder, "a").path))
    }
}
