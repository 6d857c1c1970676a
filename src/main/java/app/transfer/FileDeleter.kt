package app.transfer

import java.io.File

object FileDeleter {
    /**
     * Deletes the file at [path] when there is one; a null or empty path does nothing.
     */
    @JvmStatic
    fun delete(path: String?) {
        // The delete result is not checked, so a missing file or a failed delete goes unnoticed.
        if (!path.isNullOrEmpty()) File(path).delete()
    }
}
