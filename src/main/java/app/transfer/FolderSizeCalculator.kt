package app.transfer

import java.io.File

/**
 * Sums the sizes of the files directly inside a folder.
 */
object FolderSizeCalculator {

    /**
     * Only direct children are counted; nested folders add their directory entry length, not their
     * contents.
     */
    private fun calculateFolderSize(directory: File): Long {
        var length: Long = 0
        if (directory.isDirectory) {
            // listFiles() returns null for an unreadable folder, which counts as empty.
            for (file in directory.listFiles().orEmpty()) {
                length += file.length()
            }
        }
        return length
    }

    /**
     * A path that is not a folder gives 0.
     */
    fun getFolderSize(srcFolder: String): Long {
        return calculateFolderSize(File(srcFolder))
    }
}
